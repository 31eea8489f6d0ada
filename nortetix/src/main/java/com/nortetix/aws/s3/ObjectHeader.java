/*
 * Holds one listed object's key, size in bytes and last-modified time, built by GetBucketRequest
 * from a Contents element. The package-private constructor keeps creation inside the package.
 */
package com.nortetix.aws.s3;

import java.util.Date;

public class ObjectHeader {

	private final String key;
	private final long size;
	private final Date lastModified;

	ObjectHeader(String key, long size, Date lastModified) {
		this.key = key;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getKey() {
		return key;
	}

	public long getSize() {
		return size;
	}

	public Date getLastModified() {
		return lastModified;
	}

}

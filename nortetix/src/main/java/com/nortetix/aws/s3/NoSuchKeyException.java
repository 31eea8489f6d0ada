/*
 * Marks an S3 missing-key answer so that callers can tell it apart from other IOExceptions.
 */
package com.nortetix.aws.s3;

import java.io.IOException;

public class NoSuchKeyException extends IOException {

	public NoSuchKeyException(String message) {
		super(message);
	}

}

package com.nortetix.aws.s3;

import java.io.IOException;

/**
 * S3 has no object under the requested key.
 */
public class NoSuchKeyException extends IOException {

	public NoSuchKeyException(String message) {
		super(message);
	}

}

/*
 * Deletes one object with a signed DELETE that has no body and no extra headers. send throws when
 * the status is 300 or above, and otherwise the response stream is opened and closed.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.HashMap;

public class DeleteObjectRequest extends S3Request {

	private final String key;

	public DeleteObjectRequest(Signer signer, boolean https, String bucket, String key) {
		super(signer, https, bucket);
		this.key = key;
	}

	public void call() throws IOException {
		send("DELETE", url(key, null), new HashMap<>(), null, 0).getInputStream().close();
	}

}

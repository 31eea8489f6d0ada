/*
 * Fetches one object, or only its headers when setHead(true) is set, and can presign a GET URL for
 * it.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class GetObjectRequest extends S3Request {

	private final String key;
	private boolean head;

	public GetObjectRequest(Signer signer, boolean https, String bucket, String key) {
		super(signer, https, bucket);
		this.key = key;
	}

	public GetObjectRequest setHead(boolean head) {
		this.head = head;
		return this;
	}

	public S3ObjectResult call() throws IOException {
		// The connection is returned open, and the body or headers are read through
		// S3ObjectResult.
		return new S3ObjectResult(send(head ? "HEAD" : "GET", url(key, null), new HashMap<>(), null, 0));
	}

	public URL generatePresignedUrl(Date expiration) throws IOException {
		final Date now = new Date();
		// The expiry is whole seconds from now, truncated: an expiration 90.5 s ahead gives 90.
		return signer.presign("GET", url(key, null), now, (expiration.getTime() - now.getTime()) / 1000);
	}

}

/*
 * Puts an object into S3, either by uploading a stream of known length or by a server-side copy
 * from another bucket and key. Both constructors fill one header map that call() passes to send.
 * call() recognises the copy form by its x-amz-copy-source header.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class PutObjectRequest extends S3Request {

	private final String key;
	private final InputStream content;
	private final long length;
	private final Map<String, String> headers = new HashMap<>();

	/**
	 * @param metadata user metadata, sent as x-amz-meta- headers
	 */
	public PutObjectRequest(Signer signer, boolean https, String bucket, String key, InputStream content, long length, @Nullable Map<String, String> metadata) {
		super(signer, https, bucket);
		this.key = key;
		this.content = content;
		this.length = length;
		headers.put("content-type", "application/octet-stream");
		if (metadata != null) {
			// Names are lowercased because the signer sorts them case-sensitively, so "Author"
			// becomes x-amz-meta-author. Values are kept as given.
			metadata.forEach((name, value) -> headers.put("x-amz-meta-" + name.toLowerCase(), value));
		}
	}

	public PutObjectRequest(Signer signer, boolean https, String bucket, String sourceBucket, String sourceKey, String destinationKey) {
		super(signer, https, bucket);
		this.key = destinationKey;
		// With a null content and a length of 0, send writes an empty body and signs the empty
		// payload hash.
		this.content = null;
		this.length = 0;
		// The bucket is encoded with '/' escaped, while the key keeps its slashes: "dir/a b"
		// becomes dir/a%20b.
		headers.put("x-amz-copy-source", "/" + Signer.uriEncode(sourceBucket, true) + "/" + Signer.uriEncode(sourceKey, false));
	}

	public void call() throws IOException {
		// The try closes the response stream on every path, including the error thrown below.
		try (InputStream in = send("PUT", url(key, null), headers, content, length).getInputStream()) {
			// A copy can still fail after S3 has sent its 200 status: the body is then an Error
			if (headers.containsKey("x-amz-copy-source")) {
				final Document answer = parse(in);
				if ("Error".equals(answer.getDocumentElement().getNodeName())) {
					// The status is 200 here, so the message shows it. A NoSuchKey code still
					// gives a NoSuchKeyException.
					throw toException(answer, 200, "PUT " + key);
				}
			}
		}
	}

}

package com.nortetix.aws;

import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The GET Object examples of the AWS Signature Version 4 documentation for S3.
 */
class SignerTest {

	private final Signer signer = new Signer("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", Region.getRegionByCode("us-east-1"));
	private final Date date = Date.from(Instant.parse("2013-05-24T00:00:00Z"));

	@Test
	void authorizationHeader() throws Exception {
		final Map<String, String> headers = new HashMap<>(Map.of("range", "bytes=0-9"));
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request,"
				+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date,"
				+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
			signer.authorize("GET", new URL("https://examplebucket.s3.amazonaws.com/test.txt"), headers, Signer.EMPTY_PAYLOAD_HASH, date));
		assertEquals("20130524T000000Z", headers.get("x-amz-date"));
	}

	@Test
	void presignedUrl() throws Exception {
		assertEquals("https://examplebucket.s3.amazonaws.com/test.txt?X-Amz-Algorithm=AWS4-HMAC-SHA256"
				+ "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"
				+ "&X-Amz-Date=20130524T000000Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host"
				+ "&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404",
			signer.presign("GET", new URL("https://examplebucket.s3.amazonaws.com/test.txt"), date, 86400).toString());
	}

}

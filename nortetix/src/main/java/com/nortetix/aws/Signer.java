/*
 * Computes AWS Signature Version 4 for S3, either as an Authorization header through authorize or
 * as query parameters of a presigned URL through presign. Both build a canonical request from the
 * method, the path, the sorted query and the sorted headers. That request is hashed into a string
 * to sign together with the credential scope. The string is signed with a key derived by chained
 * HMAC-SHA256 over the date, the region, the service and "aws4_request". The signer holds only the
 * credentials and the region, and each call supplies its own date.
 */
package com.nortetix.aws;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4. URLs passed in must already be encoded with {@link #uriEncode(String, boolean)}.
 */
public class Signer {

	private static final String ALGORITHM = "AWS4-HMAC-SHA256";
	public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
	/**
	 * This is the hex SHA-256 of zero bytes, which is the payload hash for requests sent without a
	 * body.
	 */
	public static final String EMPTY_PAYLOAD_HASH = sha256Hex(new byte[0]);
	private static final String SERVICE = "s3";
	/**
	 * The timestamp always has 16 characters in UTC, and its first 8 (yyyyMMdd) are the date used
	 * in the scope and in the signing key.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

	private final String accessKeyId;
	private final String secretKey;
	private final Region region;

	public Signer(String accessKeyId, String secretKey, Region region) {
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		this.region = region;
	}

	public Region getRegion() {
		return region;
	}

	/**
	 * Adds the host, x-amz-date and x-amz-content-sha256 headers to the given ones (names in lower
	 * case) and returns the Authorization header.
	 */
	public String authorize(String method, URL url, Map<String, String> headers, String payloadHash, Date date) {
		final String timestamp = TIMESTAMP.format(date.toInstant());
		// The TreeMap sorts the headers by name, as both the canonical headers and SignedHeaders
		// need. The sort is case-sensitive, so names must already be in lower case.
		final TreeMap<String, String> signed = new TreeMap<>(headers);
		signed.put("host", hostHeader(url));
		signed.put("x-amz-content-sha256", payloadHash);
		signed.put("x-amz-date", timestamp);
		// The added headers are written back so that the sent request carries exactly the values
		// that were signed, which means the caller's map must be mutable.
		headers.putAll(signed);

		final StringBuilder canonicalHeaders = new StringBuilder();
		// Each header becomes "name:value\n" with the value trimmed.
		signed.forEach((name, value) -> canonicalHeaders.append(name).append(':').append(value.trim()).append('\n'));
		// For example, with one content-type header this gives
		// content-type;host;x-amz-content-sha256;x-amz-date.
		final String signedHeaders = String.join(";", signed.keySet());
		// The URL's path and query are taken as they are and are not encoded again here.
		final String signature = signature(method, url.getPath(), url.getQuery(), canonicalHeaders.toString(), signedHeaders, payloadHash, timestamp);
		return ALGORITHM + " Credential=" + accessKeyId + "/" + scope(timestamp) + ",SignedHeaders=" + signedHeaders + ",Signature=" + signature;
	}

	/** The url must have no query. */
	public URL presign(String method, URL url, Date date, long expiresSeconds) throws MalformedURLException {
		final String timestamp = TIMESTAMP.format(date.toInstant());
		// The credential is encoded with '/' escaped as %2F. The other values need no escaping.
		final String query = "X-Amz-Algorithm=" + ALGORITHM
			+ "&X-Amz-Credential=" + uriEncode(accessKeyId + "/" + scope(timestamp), true)
			+ "&X-Amz-Date=" + timestamp
			+ "&X-Amz-Expires=" + expiresSeconds
			+ "&X-Amz-SignedHeaders=host";
		// Only the host is signed, and the payload stays unsigned for a presigned URL.
		final String signature = signature(method, url.getPath(), query, "host:" + hostHeader(url) + "\n", "host", UNSIGNED_PAYLOAD, timestamp);
		// The signature is appended after signing, so it is not part of the signed query.
		return new URL(url + "?" + query + "&X-Amz-Signature=" + signature);
	}

	private String signature(String method, String path, String query, String canonicalHeaders, String signedHeaders, String payloadHash, String timestamp) {
		// The canonical request has these lines: the method, the path ("/" when empty), the query,
		// the header block, a blank line left by the block's trailing newline, the signed header
		// names, and the payload hash.
		final String canonicalRequest = method + "\n"
			+ (path == null || path.isEmpty() ? "/" : path) + "\n"
			+ canonicalQuery(query) + "\n"
			+ canonicalHeaders + "\n"
			+ signedHeaders + "\n"
			+ payloadHash;
		final String stringToSign = ALGORITHM + "\n" + timestamp + "\n" + scope(timestamp) + "\n" + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
		// timestamp.substring(0, 8) is the yyyyMMdd date.
		byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), timestamp.substring(0, 8));
		key = hmac(key, region.getCode());
		key = hmac(key, SERVICE);
		key = hmac(key, "aws4_request");
		// The signature is lower-case hex: 32 bytes give 64 characters.
		return HexFormat.of().formatHex(hmac(key, stringToSign));
	}

	private String scope(String timestamp) {
		return timestamp.substring(0, 8) + "/" + region.getCode() + "/" + SERVICE + "/aws4_request";
	}

	/** Sorts the already encoded parameters by name, then value; a bare name gets an empty value. */
	private static String canonicalQuery(String query) {
		if (query == null || query.isEmpty()) {
			return "";
		}
		// A bare name gains "=", which also guarantees that the indexOf('=') in the sort key is
		// found. For example, "prefix=a&acl&list-type=2" becomes "acl=&list-type=2&prefix=a".
		return Arrays.stream(query.split("&")).map(param -> param.indexOf('=') == -1 ? param + "=" : param)
			.sorted(Comparator.comparing((String param) -> param.substring(0, param.indexOf('='))).thenComparing(Comparator.naturalOrder()))
			.collect(Collectors.joining("&"));
	}

	/** The Host header as HttpURLConnection sends it: the port only when it is not the default. */
	private static String hostHeader(URL url) {
		final int port = url.getPort();
		// For example, https on port 443 gives only the host, while http on port 9000 gives
		// host:9000.
		return port == -1 || port == url.getDefaultPort() ? url.getHost() : url.getHost() + ":" + port;
	}

	/** Percent-encodes all but A-Z a-z 0-9 - _ . ~, and '/' unless encodeSlash is set. */
	public static String uriEncode(String text, boolean encodeSlash) {
		final StringBuilder result = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Masking to the unsigned value means each byte of a multi-byte UTF-8 character is
			// 0x80 or more and gets escaped.
			final char c = (char)(b & 0xff);
			// Letters and digits count only below 0x80, which limits them to ASCII.
			if ((c < 0x80 && Character.isLetterOrDigit(c)) || "-_.~".indexOf(c) != -1 || (c == '/' && !encodeSlash)) {
				result.append(c);
			} else {
				// Each byte becomes two upper-case hex digits: a space gives %20, and '/' gives
				// %2F when encodeSlash is set.
				result.append('%').append(HexFormat.of().withUpperCase().toHexDigits(b));
			}
		}
		return result.toString();
	}

	private static String sha256Hex(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (GeneralSecurityException e) {
			// SHA-256 and HmacSHA256 are required on every Java platform, so this checked
			// exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

}

/*
 * Base of the S3 requests: it builds the object URL, signs and sends the HTTP request, turns error
 * answers into exceptions and parses S3's XML. Subclasses call url() and then send(). send returns
 * the connection only when the status is below 300. Otherwise it throws an IOException, or a
 * NoSuchKeyException for a missing key. The endpoint property is read on each url() call, so
 * setting it affects later requests.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class S3Request {

	/** Scheme, host and port that replace the AWS endpoint; its scheme wins over the https flag. */
	private static final String ENDPOINT_PROPERTY = "com.nortetix.aws.endpoint";

	protected final Signer signer;
	protected final boolean https;
	protected final String bucket;

	S3Request(Signer signer, boolean https, String bucket) {
		this.signer = signer;
		this.https = https;
		this.bucket = bucket;
	}

	protected URL url(@Nullable String key, @Nullable String query) throws IOException {
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (endpoint == null || endpoint.isEmpty()) {
			endpoint = (https ? "https" : "http") + "://s3." + signer.getRegion().getCode() + ".amazonaws.com";
		} else if (endpoint.endsWith("/")) {
			// The trailing slash is dropped so that no double slash comes before the bucket.
			endpoint = endpoint.substring(0, endpoint.length() - 1);
		}
		// The URL is path-style: bucket "b" with key "a b/c" gives /b/a%20b/c. The query is
		// inserted as given, so it must already be encoded.
		return new URL(endpoint + "/" + Signer.uriEncode(bucket, true)
			+ (key == null ? "" : "/" + Signer.uriEncode(key, false))
			+ (query == null ? "" : "?" + query));
	}

	/** A body is sent for PUT, empty when body is null, its payload unsigned. */
	protected HttpURLConnection send(String method, URL url, Map<String, String> headers, @Nullable InputStream body, long length) throws IOException {
		// A sorted copy is made so that the caller's map is left unchanged while authorize adds
		// host, date and hash to it.
		final Map<String, String> allHeaders = new TreeMap<>(headers);
		// A request without a body signs the empty hash. A request with a body is sent unsigned,
		// so the stream is never hashed.
		final String authorization = signer.authorize(method, url, allHeaders, body == null ? Signer.EMPTY_PAYLOAD_HASH : Signer.UNSIGNED_PAYLOAD, new Date());
		// HttpURLConnection sends its own Host header, and Signer.hostHeader signed that same
		// value.
		allHeaders.remove("host");
		final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> entry : allHeaders.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		connection.setRequestProperty("Authorization", authorization);
		if ("PUT".equals(method)) {
			connection.setDoOutput(true);
			// The body must be exactly length bytes.
			connection.setFixedLengthStreamingMode(length);
			try (OutputStream out = connection.getOutputStream()) {
				// A PUT without a body, such as a copy with length 0, writes nothing.
				if (body != null) {
					body.transferTo(out);
				}
			}
		}
		// Reading the response code sends the request if it has not been sent yet, as happens for
		// GET, HEAD and DELETE.
		final int status = connection.getResponseCode();
		if (status >= 300) {
			Document error = null;
			try (InputStream in = connection.getErrorStream()) {
				// The error stream is null when the answer has no body, as with a HEAD that gets a
				// 404.
				if (in != null) {
					error = parse(in);
				}
			} catch (IOException e) {
				// The status alone is reported
			}
			// Only the path goes into the message, not the query.
			throw toException(error, status, method + " " + url.getPath());
		}
		return connection;
	}

	/** A missing key, or a 404 without a body as HEAD gets, is a NoSuchKeyException. */
	static IOException toException(@Nullable Document error, int status, String request) {
		final String code = error == null ? null : childText(error.getDocumentElement(), "Code");
		final String message = "S3 error " + (code == null ? "" : code + " ") + "(HTTP " + status + ") for " + request
			+ (error == null ? "" : ": " + childText(error.getDocumentElement(), "Message"));
		// A 404 with another code, such as NoSuchBucket, stays a plain IOException.
		if ("NoSuchKey".equals(code) || (code == null && status == 404)) {
			return new NoSuchKeyException(message);
		}
		return new IOException(message);
	}

	static Document parse(InputStream in) throws IOException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// An answer that contains a DOCTYPE fails to parse and so becomes an IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			// I/O failures pass through unchanged, while parser and configuration errors are
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not parse S3's answer", e);
		}
	}

	@Nullable
	static String childText(Element parent, String name) {
		// Only direct children are searched, the first match wins, and null comes back when there
		// is none.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return node.getTextContent();
			}
		}
		return null;
	}

}

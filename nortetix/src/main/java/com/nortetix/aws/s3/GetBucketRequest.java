/*
 * Lists a bucket's keys with S3's ListObjectsV2, one page per request. The prefix and delimiter
 * are set fluently before call(). Each page's query is built from them plus an optional
 * continuation token, and the XML answer is parsed into ObjectHeaders and common prefixes. The
 * returned GetBucketResult keeps this request so that it can fetch the following pages with the
 * same settings.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ListObjects version 2, one page of up to 1000 keys per call.
 */
public class GetBucketRequest extends S3Request {

	private String prefix;
	private String delimiter;

	public GetBucketRequest(Signer signer, boolean https, String bucket) {
		super(signer, https, bucket);
	}

	public GetBucketRequest setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public GetBucketRequest setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		return this;
	}

	public GetBucketResult call() throws IOException {
		// The first page has no token and starts a new list, which all later pages share.
		return call(null, new ArrayList<>());
	}

	/** Adds the page's common prefixes to subdirs. */
	GetBucketResult call(@Nullable String continuationToken, List<String> subdirs) throws IOException {
		// list-type=2 selects version 2 of the listing.
		final StringBuilder query = new StringBuilder("list-type=2");
		if (continuationToken != null) {
			// Query values are encoded with '/' escaped, as the signer expects an already encoded
			// query.
			query.append("&continuation-token=").append(Signer.uriEncode(continuationToken, true));
		}
		if (delimiter != null) {
			query.append("&delimiter=").append(Signer.uriEncode(delimiter, true));
		}
		// An empty prefix is left out just as null is, while an empty delimiter is still sent.
		if (prefix != null && !prefix.isEmpty()) {
			query.append("&prefix=").append(Signer.uriEncode(prefix, true));
		}
		final Document document;
		try (InputStream in = send("GET", url(null, query.toString()), new HashMap<>(), null, 0).getInputStream()) {
			document = parse(in);
		}
		final List<ObjectHeader> headers = new ArrayList<>();
		// getElementsByTagName searches the whole document, not only the root's children.
		final NodeList contents = document.getElementsByTagName("Contents");
		for (int i = 0; i < contents.getLength(); i++) {
			final Element content = (Element)contents.item(i);
			// Size is read as a long, and LastModified as an ISO-8601 instant.
			headers.add(new ObjectHeader(childText(content, "Key"),
				Long.parseLong(childText(content, "Size")),
				Date.from(Instant.parse(childText(content, "LastModified")))));
		}
		final NodeList prefixes = document.getElementsByTagName("CommonPrefixes");
		for (int i = 0; i < prefixes.getLength(); i++) {
			// The prefixes are appended to the caller's list, so across pages one list gathers all
			// of them.
			subdirs.add(childText((Element)prefixes.item(i), "Prefix"));
		}
		final Element root = document.getDocumentElement();
		// The page counts as truncated only if IsTruncated is exactly "true". The token is null
		// when the answer has none.
		return new GetBucketResult(this, headers, subdirs, "true".equals(childText(root, "IsTruncated")), childText(root, "NextContinuationToken"));
	}

}

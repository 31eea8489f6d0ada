/*
 * Holds one page of a bucket listing and fetches the rest lazily. getAllObjectHeaders walks the
 * pages by calling the originating request with each stored continuation token. The subdirs list
 * is one shared object across pages, so it grows as pages are fetched.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Stream;

public class GetBucketResult {

	private final GetBucketRequest request;
	private final List<ObjectHeader> objectHeaders;
	private final List<String> subdirs;
	private final boolean truncated;
	private final String nextContinuationToken;

	GetBucketResult(GetBucketRequest request, List<ObjectHeader> objectHeaders, List<String> subdirs, boolean truncated, String nextContinuationToken) {
		this.request = request;
		this.objectHeaders = objectHeaders;
		this.subdirs = subdirs;
		this.truncated = truncated;
		this.nextContinuationToken = nextContinuationToken;
	}

	public List<ObjectHeader> getObjectHeaders() {
		return objectHeaders;
	}

	/** Also gets the common prefixes of the pages that {@link #getAllObjectHeaders()} fetches. */
	public List<String> getSubdirs() {
		return subdirs;
	}

	public boolean isTruncated() {
		return truncated;
	}

	/** Fetches each following page when the stream reaches it; a failure is an UncheckedIOException. */
	public Stream<ObjectHeader> getAllObjectHeaders() {
		// The stream stops when nextPage returns null, which happens after the page whose
		// truncated flag is false. Three pages yield the first page's headers, then the second's,
		// then the third's.
		return Stream.iterate(this, page -> page != null, GetBucketResult::nextPage)
			.flatMap(page -> page.objectHeaders.stream());
	}

	private GetBucketResult nextPage() {
		if (!truncated) {
			return null;
		}
		try {
			// This reuses the request's prefix and delimiter and the shared subdirs list. Each new
			// traversal fetches the pages again and adds their prefixes to subdirs again.
			return request.call(nextContinuationToken, subdirs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}

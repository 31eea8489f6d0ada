package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Stream;

/**
 * One page of a bucket listing.
 */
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

	/** The objects of this page. */
	public List<ObjectHeader> getObjectHeaders() {
		return objectHeaders;
	}

	/**
	 * The common prefixes, each ending with the delimiter. While {@link #getAllObjectHeaders()}
	 * fetches the following pages, their common prefixes are added to this list.
	 */
	public List<String> getSubdirs() {
		return subdirs;
	}

	/** Whether more keys follow this page. */
	public boolean isTruncated() {
		return truncated;
	}

	/**
	 * The objects of this page and of every following one, each page fetched when the stream
	 * reaches it. A failed fetch is thrown as an UncheckedIOException.
	 */
	public Stream<ObjectHeader> getAllObjectHeaders() {
		return Stream.iterate(this, page -> page != null, GetBucketResult::nextPage)
			.flatMap(page -> page.objectHeaders.stream());
	}

	private GetBucketResult nextPage() {
		if (!truncated) {
			return null;
		}
		try {
			return request.call(nextContinuationToken, subdirs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}

/*
 * Wraps the open connection of a GET or HEAD object request. The caller reads the body or headers
 * from it, and nothing here closes the stream.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class S3ObjectResult {

	private final HttpURLConnection connection;

	S3ObjectResult(HttpURLConnection connection) {
		this.connection = connection;
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

}

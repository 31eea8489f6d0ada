package com.nortetix.aws.s3;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class S3ObjectResult {

	private final InputStream inputStream;
	private final HttpURLConnection connection;

	S3ObjectResult(InputStream inputStream, HttpURLConnection connection) {
		this.inputStream = inputStream;
		this.connection = connection;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

}

/*
 * Runs S3Interface against an in-process S3Proxy backed by a jclouds transient in-memory blob
 * store, reached through the com.nortetix.aws.endpoint system property. Each test gets a fresh
 * bucket, created directly in the store, and a new connection signed with V4 credentials. The
 * tests then drive the FTP-like operations: listing with directories shown as prefixes, paging
 * past one page, wildcard and recursive deletes, rename, download, size and date lookups,
 * presigned links and refused logins. Data is seeded either through S3Interface or straight into
 * the store, so some checks see objects the interface never wrote.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPTransferType;
import com.nortetix.aws.s3.NoSuchKeyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class S3InterfaceTest {

	/**
	 * The proxy verifies V4 signatures against this pair, so refusedConnections can break one by
	 * changing only the secret.
	 */
	private static final String ACCESS_KEY = "AKIDTEST";
	private static final String SECRET_KEY = "test-secret";
	private static S3Proxy proxy;
	private static BlobStore store;
	private static int bucketCount;
	private String bucket;
	private S3Interface s3;

	@BeforeAll
	static void startProxy() throws Exception {
		// The transient provider keeps blobs in memory; its identity and credential here are
		// unrelated to the S3 keys the proxy checks.
		store = ContextBuilder.newBuilder("transient").credentials("identity", "credential").build(BlobStoreContext.class).getBlobStore();
		proxy = S3Proxy.builder().blobStore(store)
			.awsAuthentication(AuthenticationType.AWS_V4, ACCESS_KEY, SECRET_KEY)
			.endpoint(URI.create("http://127.0.0.1:0")).build();
		proxy.start();
		// Polls until the proxy reports STARTED, so the port read below belongs to a listening
		// server.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		// Set once before any S3Interface is built, so every connection made in connect goes to
		// the local proxy.
		System.setProperty("com.nortetix.aws.endpoint", "http://127.0.0.1:" + proxy.getPort());
	}

	@AfterAll
	static void stopProxy() throws Exception {
		proxy.stop();
		System.clearProperty("com.nortetix.aws.endpoint");
	}

	@BeforeEach
	void connect() throws Exception {
		// The static counter gives each test its own bucket (bucket1, bucket2, and so on), so no
		// test sees another's objects in the shared store.
		bucket = "bucket" + ++bucketCount;
		store.createContainerInLocation(null, bucket);
		s3 = new S3Interface();
		// The text before the slash is the region and the rest is the bucket; refusedConnections
		// shows that a location with no bucket part is refused.
		s3.connect("us-east-1/" + bucket, ACCESS_KEY, SECRET_KEY);
	}

	private void upload(String... paths) throws Exception {
		for (String path : paths) {
			final byte[] data = ("content of " + path).getBytes(StandardCharsets.UTF_8);
			// Each body is "content of " plus the path, so s.txt gives 11 + 5 = 16 bytes, the size
			// sizeAndModDateByHeadAndFromListing expects.
			s3.uploadFile(path, new ByteArrayInputStream(data), data.length, FTPTransferType.BINARY, false);
		}
	}

	private List<String> list() throws Exception {
		return Arrays.asList(s3.getFileList());
	}

	@Test
	void uploadListAndChangeDirs() throws Exception {
		upload("a.txt", "docs/b.txt", "docs/img/c.png");
		// A listing shows only the current level: files by name, and each deeper prefix once with
		// a trailing slash, so docs/img/c.png appears as docs/.
		assertEquals(List.of("a.txt", "docs/"), list());
		s3.changeDir("docs");
		assertEquals(List.of("b.txt", "img/"), list());
		// Uploads are relative to the current directory, so d.txt is stored as docs/d.txt.
		upload("d.txt");
		s3.changeDir("img");
		assertEquals("docs/img/", s3.getCurrentDir());
		assertEquals(List.of("c.png"), list());
		s3.changeDirUp();
		assertEquals(List.of("b.txt", "d.txt", "img/"), list());
		s3.changeDir("img");
		s3.changeDirRoot();
		assertEquals("/", s3.getCurrentDir());
	}

	@Test
	void listingPastOnePage() throws Exception {
		// 1001 keys exceed the 1000 keys S3 returns per listing page by default, so the listing
		// must follow the continuation to see them all.
		for (int i = 0; i < 1001; i++) {
			store.putBlob(bucket, store.blobBuilder("many/f%04d".formatted(i)).payload("x").build());
		}
		// Sorts after every file, so its common prefix comes on the second page
		store.putBlob(bucket, store.blobBuilder("many/zz/x").payload("x").build());
		s3.changeDir("many");
		final List<String> names = list();
		// 1001 files plus the single zz/ prefix.
		assertEquals(1002, names.size());
		assertEquals("zz/", names.get(1001));
		// Deletes reach the second page too: f1000 matches alone, and zz/x is listed last
		s3.deleteFile("f1*", true);
		assertFalse(list().contains("f1000"));
		s3.changeDirRoot();
		s3.deleteDir("many", true);
		// The recursive deleteDir removed the whole many/ tree, leaving the bucket empty.
		assertEquals(List.of(), list());
	}

	@Test
	void downloadAndRename() throws Exception {
		upload("old.txt");
		s3.rename("old.txt", "new.txt");
		assertTrue(s3.exists("new.txt"));
		assertFalse(s3.exists("old.txt"));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		s3.downloadFile(out, "new.txt", FTPTransferType.BINARY, false);
		assertEquals("content of old.txt", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void sizeAndModDateByHeadAndFromListing() throws Exception {
		final long start = System.currentTimeMillis();
		upload("s.txt");
		// An unparsed Last-Modified would give the time of asking
		Thread.sleep(1100);
		final Date headDate = s3.getModDate("s.txt");
		assertEquals(16, s3.getSize("s.txt"));
		// Last-Modified has whole-second precision, so one second either side of the upload start
		// is allowed; the 1.1 s sleep puts the time of asking outside that window.
		assertTrue(headDate.getTime() > start - 1000 && headDate.getTime() < start + 1000, headDate.toString());
		// A missing key raises NoSuchKeyException rather than returning some size.
		assertThrows(NoSuchKeyException.class, () -> s3.getSize("missing.txt"));

		list();
		// Gone from the store, but the last listing still answers
		store.removeBlob(bucket, "s.txt");
		assertEquals(16, s3.getSize("s.txt"));
		// Compared in whole seconds, since only second precision is expected from either source.
		assertEquals(headDate.getTime() / 1000, s3.getModDate("s.txt").getTime() / 1000);
	}

	@Test
	void deleteFileWithWildcardsAndDirRecursively() throws Exception {
		upload("b.log", "sub/a.txt", "d/x", "d/e/y", "d/e/f/z", "dd/w");
		// More than eight matches go to the thread pool
		for (int i = 0; i < 10; i++) {
			upload("n" + i + ".txt");
		}
		s3.deleteFile("*.txt", true);
		assertEquals(List.of("b.log", "d/", "dd/", "sub/"), list());
		s3.deleteFile("sub/*.txt", true);
		// Removes d/x and the nested d/e keys but leaves dd/, whose name merely starts with d.
		s3.deleteDir("d", true);
		assertEquals(List.of("b.log", "dd/"), list());
	}

	@Test
	void downloadLinkWithPlainGet() throws Exception {
		// The key holds a space, which the generated link must carry so that a plain GET finds the
		// object.
		upload("link me.txt");
		// Without an expiration date the link gets the longest life S3 allows
		try (InputStream in = new URL(s3.createDownloadLink("link me.txt", null, null)).openStream()) {
			assertEquals("content of link me.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void refusedConnections() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new S3Interface().connect("us-east-1", ACCESS_KEY, SECRET_KEY));
		final S3Interface wrongKey = new S3Interface();
		// connect with a wrong secret does not fail; the mismatch surfaces on the first request,
		// as an IOException whose message carries the proxy's SignatureDoesNotMatch code.
		wrongKey.connect("us-east-1/" + bucket, ACCESS_KEY, "wrong-secret");
		final IOException e = assertThrows(IOException.class, wrongKey::getFileList);
		assertTrue(e.getMessage().contains("SignatureDoesNotMatch"), e.getMessage());
	}

}

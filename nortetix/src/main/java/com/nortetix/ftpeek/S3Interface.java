/*
 * Adapts an S3 bucket to the FTP-style FTPInterface. connect splits a "region/bucket" string and
 * builds the Signer that every later request uses, so it must run before any remote call. A
 * current-directory prefix emulates directories over flat keys, and remotePathToKey turns each
 * path into a key. Listings return names relative to the listed prefix and refill lastHeaders,
 * which getSize and getModDate consult before sending HEAD requests. Wildcard and recursive
 * deletes collect headers and pass them to deleteS3ObjectBatch, which switches to an eight-thread
 * pool for larger batches.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.GetBucketRequest;
import com.nortetix.aws.s3.GetBucketResult;
import com.nortetix.aws.s3.GetObjectRequest;
import com.nortetix.aws.s3.NoSuchKeyException;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.io.IOUtils;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for accessing Amazon S3. Use the {@link #connect(String, String, String)} method to connect to a bucket.
 */
public class S3Interface implements FTPInterface {

	private static final Logger log = Logger.getLogger(S3Interface.class.getName());
	/**
	 * Null before connect and after disconnect; isConnected reports exactly that.
	 */
	private Signer signer;
	private String bucket;
	/**
	 * Empty means the bucket root; otherwise it ends with "/" because changeDir builds it with
	 * isDir true and changeDirUp cuts just after a slash.
	 */
	private String prefix = "";
	/**
	 * Holds the headers from the most recent listing, keyed by object key. getSize and
	 * getModDate read it before making a request; an upload or rename drops its target.
	 */
	private Map<String, ObjectHeader> lastHeaders = new HashMap<>();

	@Override
	public void connect(String regionAndBucket, String username, String password) throws FTPException, IOException {

		// Only the first slash splits: "us-east-1/bucket.example" gives mark 9, region "us-east-1"
		// and bucket "bucket.example".
		int mark = regionAndBucket.indexOf('/');
		if (mark == -1) {
			throw new IllegalArgumentException("Invalid regionAndBucket: " + regionAndBucket +
				". Correct format would look like 'us-east-1/bucket.example'");
		}

		String region = regionAndBucket.substring(0, mark);
		bucket = regionAndBucket.substring(mark + 1);

		signer = new Signer(username, password, Region.getRegionByCode(region));

	}

	@Override
	public String[] getFileList() throws FTPException, IOException {
		return getFileList("");
	}

	@Override
	public String[] getFileList(String dirName) throws FTPException, IOException {

		// The trailing slash added for directories makes the listing show the children, and index
		// is how much of each key is cut off: with prefix "docs/" and dirName "", key "docs/a.txt"
		// becomes "a.txt".
		String tempPrefix = remotePathToKey(dirName, true);
		int index = tempPrefix.length();
		GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
			.setPrefix(tempPrefix)
			.setDelimiter("/")
			.call();

		// Cleared before refilling so that headers from an earlier directory cannot answer getSize
		// or getModDate.
		lastHeaders.clear();
		List<String> subdirs = bucketResult.getSubdirs();
		List<String> names = new ArrayList<>();
		// A truncated first page switches to getAllObjectHeaders; otherwise only the headers of
		// the returned page are read.
		if (bucketResult.isTruncated()) {
			bucketResult.getAllObjectHeaders().forEach(header -> {
				String fileName = header.getKey().substring(index);
				names.add(fileName);
				lastHeaders.put(header.getKey(), header);
			});
		} else {
			for (ObjectHeader header : bucketResult.getObjectHeaders()) {
				String fileName = header.getKey().substring(index);
				names.add(fileName);
				lastHeaders.put(header.getKey(), header);
			}
		}

		// Subdirectory entries are appended after all file names, cut by the same prefix length.
		for (String subdir : subdirs) {
			names.add(subdir.substring(index));
		}

		return names.toArray(String[]::new);

	}

	@Override
	public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress) throws IOException, FTPException {

		// Streams with an 8192-byte buffer; the finally block closes the caller's output stream
		// too, even when the copy fails.
		S3ObjectResult result = new GetObjectRequest(signer, true, bucket, remotePathToKey(remoteFilePath, false)).call();
		InputStream in = result.getInputStream();
		try {
			IOUtils.writeInputToOutput(in, localFile, 8192);
		} finally {
			in.close();
			localFile.close();
		}

	}

	/**
	 * A path containing any slash is used as a full key and ignores the prefix. With prefix
	 * "docs/": "a.txt" gives "docs/a.txt", "x/a.txt" stays "x/a.txt", and "sub" with isDir gives
	 * "docs/sub/". An empty result gets no slash, so the root lists as "".
	 */
	private String remotePathToKey(String remoteFilePath, boolean isDir) {

		final String result;
		if (remoteFilePath.length() > 0 && remoteFilePath.indexOf('/') != -1) {
			result = remoteFilePath;
		} else {
			result = prefix + remoteFilePath;
		}

		if (isDir && result.length() > 0 && result.charAt(result.length() - 1) != '/') {
			return result + "/";
		} else {
			return result;
		}

	}

	@Override
	public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress) throws FTPException, IOException {
		// Drops the cached header so later size and date queries go to the new object instead of
		// the listing.
		lastHeaders.remove(remotePathToKey(remoteFile, false));
		new PutObjectRequest(signer, true, bucket, remotePathToKey(remoteFile, false), localFile, fileSize, null)
			.call();
	}

	@Override
	public void setFrame(Frame frame) {

	}

	@Override
	public void disconnect() throws FTPException, IOException {
		// Only the signer is dropped; bucket and prefix stay as they were.
		signer = null;
	}

	@Override
	public void rename(String from, String to) throws FTPException, IOException {
		// S3 has no move operation: copy to the new key, then delete the old one
		lastHeaders.remove(remotePathToKey(to, false));
		// The delete below runs only after the copy returns, so a failed copy leaves the source
		// key in place.
		new PutObjectRequest(signer, true, bucket, bucket, remotePathToKey(from, false), remotePathToKey(to, false))
			.call();
		new DeleteObjectRequest(signer, true, bucket, remotePathToKey(from, false))
			.call();
	}

	@Override
	public String getCurrentDir() throws FTPException, IOException {
		// The root is stored as an empty prefix but reported as "/".
		return prefix.length() == 0 ? "/" : prefix;
	}

	@Override
	public void changeDir(String remoteDir) throws FTPException, IOException {
		prefix = remotePathToKey(remoteDir, true);
	}

	@Override
	public void changeDirUp() throws FTPException, IOException {
		if (!prefix.isEmpty()) {
			// The search starts before the trailing slash: "a/b/" finds index 1 and becomes "a/",
			// while "a/" finds -1 and becomes "".
			int mark = prefix.lastIndexOf('/', prefix.length() - 2);
			prefix = prefix.substring(0, mark + 1);
		}
	}

	@Override
	public void changeDirRoot() throws FTPException, IOException {
		prefix = "";
	}

	@Override
	public void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException {

		if (remoteFile.endsWith("/")) {
			throw new FTPException("You cannot use deleteFile for a file that ends with a slash; use deleteDir instead.");
		}
		if (useWildcards) {
			int mark = remoteFile.lastIndexOf('/');
			String parentDir = remoteFile.substring(0, mark + 1);
			String tempPrefix = remotePathToKey(parentDir, true);
			GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
				.setPrefix(tempPrefix)
				.setDelimiter("/")
				.call();

			List<ObjectHeader> filesToDelete = new ArrayList<>(bucketResult.getObjectHeaders().size());
			String matchingPattern = remoteFile.substring(mark + 1);
			// Each literal segment is quoted and the segments are joined by ".*". split drops
			// trailing empty strings, so "a*" yields only ["a"] and the explicit ".*" below
			// restores the open end. "*.txt" yields ["", ".txt"], giving ^.*\Q.txt\E$.
			StringBuilder regex = new StringBuilder();
			String delim = "^";
			String[] segments = matchingPattern.split("\\*");
			for (String segment : segments) {
				regex.append(delim);
				if (segment.length() > 0) {
					regex.append(Pattern.quote(segment));
				}
				delim = ".*";
			}
			if (matchingPattern.endsWith("*")) {
				regex.append(".*");
			}
			regex.append('$');
			Pattern compiledPattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
			// Keys are cut by the prefix length so that the pattern, matched case-insensitively,
			// sees only the name.
			for (ObjectHeader header : bucketResult.getAllObjectHeaders().toList()) {
				String filename = header.getKey().substring(tempPrefix.length());
				if (compiledPattern.matcher(filename).matches()) {
					filesToDelete.add(header);
				}
			}

			deleteS3ObjectBatch(filesToDelete);

		} else {
			// Without wildcards exactly one key is deleted.
			new DeleteObjectRequest(signer, true, bucket, remotePathToKey(remoteFile, false))
				.call();
		}
	}

	@Override
	public void deleteLocalFile(String localFile) throws IOException {

	}

	@Override
	public void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException {
		if (recursive) {

			String tempPrefix = remotePathToKey(remoteDir, true);
			// No delimiter is set, so the listing covers every key under the prefix, nested ones
			// included.
			GetBucketResult bucketResult = new GetBucketRequest(signer, true, bucket)
				.setPrefix(tempPrefix)
				.call();
			deleteS3ObjectBatch(bucketResult.getAllObjectHeaders().toList());

		}
	}

	private void deleteS3ObjectBatch(List<ObjectHeader> headers) throws IOException {

		// Eight or fewer headers are deleted one by one on the calling thread, and the first
		// IOException stops the rest. More go to a fixed pool of eight threads.
		List<Future> futures = Collections.emptyList();
		ExecutorService threadPool = null;
		if (headers.size() > 8) {
			futures = new ArrayList<>(headers.size());
			threadPool = Executors.newFixedThreadPool(8, new MyThreadFactory("Delete S3 objects recursively"));
		}

		for (ObjectHeader header : headers) {

			Callable callable = new Callable() {
				@Override
				public Object call() throws IOException {
					new DeleteObjectRequest(signer, true, bucket, header.getKey()).call();
					return null;
				}
			};

			// Runs the callable inline, so an IOException keeps its type and any other exception
			// is wrapped unchecked.
			if (threadPool == null) {
				try {
					callable.call();
				} catch (Exception e) {
					if (e instanceof IOException) {
						throw (IOException)e;
					} else {
						throw new RuntimeException(e);
					}
				}
			} else {
				futures.add(threadPool.submit(callable));
			}
		}

		if (threadPool != null) {
			try {
				// Waits on the futures in submission order; the finally block shuts the pool down
				// whether or not a deletion fails.
				for (Future future : futures) {
					ThreadUtil.getNoInterrupt(future, true, IOException.class);
				}
			} finally {
				threadPool.shutdown();
			}
		}

	}

	@Override
	public void makeDir(String remoteDir) throws FTPException, IOException {
	}

	@Override
	public boolean isConnected() {
		return signer != null;
	}

	@Override
	public boolean exists(String path) throws FTPException, IOException {
		// A HEAD request; only a missing key becomes false, and other failures propagate.
		try {
			new GetObjectRequest(signer, true, bucket, remotePathToKey(path, false))
				.setHead(true)
				.call();
			return true;
		} catch (NoSuchKeyException e) {
			return false;
		}
	}

	@Override
	public long getSize(String path) throws FTPException, IOException {
		// Cache keys are the keys of the last listing, so a path names the same object here as in
		// a request. A key that was not listed falls back to a HEAD request.
		ObjectHeader cachedHeader = lastHeaders.get(remotePathToKey(path, false));
		if (cachedHeader == null) {
			S3ObjectResult result = new GetObjectRequest(signer, true, bucket, remotePathToKey(path, false))
				.setHead(true)
				.call();
			// Takes the size from the content-length header of the HEAD response.
			return Long.valueOf(result.getConnection().getHeaderField("content-length"));
		} else {
			return cachedHeader.getSize();
		}
	}

	@Override
	public Date getModDate(String path) throws FTPException, IOException {
		ObjectHeader cachedHeader = lastHeaders.get(remotePathToKey(path, false));
		if (cachedHeader == null) {
			S3ObjectResult result = new GetObjectRequest(signer, true, bucket, remotePathToKey(path, false)).setHead(true).call();
			String lastModifiedString = result.getConnection().getHeaderField("Last-Modified");
			// When parsing fails, the error is logged and the current time is returned instead of
			// throwing.
			DateFormat df = new FlexibleDateFormat();
			try {
				return df.parse(lastModifiedString);
			} catch (ParseException e) {
				log.log(Level.SEVERE, "Could not parse date string: " + lastModifiedString, e);
				return new Date();
			}
		} else {
			return cachedHeader.getLastModified();
		}
	}

	@Override
	public String executeCommand(String command) throws FTPException, IOException {
		throw new UnsupportedOperationException("S3 does not support arbitrary text commands");
	}

	public String createDownloadLink(String remoteFilePath,
		@Nullable Date expirationDate,
		@Nullable Map<String, String> properties) throws IOException {

		if (expirationDate == null) {
			// 7 days, the longest that a Signature Version 4 presigned URL may last: S3 refuses more.
			expirationDate = new Date(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000);
		}

		// The path is used as the key as given, so the current prefix is not applied here.
		URL url = new GetObjectRequest(signer, true, bucket, remoteFilePath)
			.generatePresignedUrl(expirationDate);
		return url.toString();

	}

}

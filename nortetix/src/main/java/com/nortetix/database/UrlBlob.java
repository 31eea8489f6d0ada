/*
 * Wraps a resource reachable by URL as a read-only JDBC Blob: each read opens a fresh
 * authenticated connection and turns I/O failures into SQLException. Its length comes from the
 * Content-Length of the most recent connection, or from a newly opened one if no read has happened
 * yet. The first stream from getBinaryStream computes an MD5 hash while it is read, and getMd5hash
 * returns that hash once the stream has reached its end. Writing, searching and partial-stream
 * methods are not implemented and throw AbstractMethodError.
 */
package com.nortetix.database;

import com.nortetix.io.IOUtils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the Blob interface for a URL.
 */
public class UrlBlob implements Blob {
    private static final Logger log = Logger.getLogger(UrlBlob.class.getName());

    /**
     * Credentials are sent with every connection this blob opens.
     */
    private final URL url;
    @NotNull
    private final String username;
    @NotNull
    private final String password;
    /**
     * Null until a digesting stream from getBinaryStream has been read to its end, and never
     * changed after that.
     */
    private String md5hash;
    /**
     * Set by every openConnection call, so length() reuses the connection of the last read instead
     * of connecting again.
     */
    URLConnection lastConnection;

    public UrlBlob(URL url, String username, String password) {
        this.url = url;
        // Null credentials become empty strings, which keeps the @NotNull contract and lets
        // openConnection log password.length() without failing.
        if (username == null)
            username = "";
        if (password == null)
           password = "";
        this.username = username;
        this.password = password;
    }

    public long length() throws SQLException {
        int contentLength;
        try {
            // With no earlier read this opens a connection only to read its headers; the content
            // is not fetched.
            URLConnection connection = lastConnection == null ? openConnection() : lastConnection;
            contentLength = connection.getContentLength();
        } catch (IOException e) {
            SQLException sqle = new SQLException(e.getMessage());
            sqle.initCause(e);
            throw sqle;
        }
        // URLConnection reports -1 when the server sends no usable Content-Length, so the length
        // cannot be known without reading everything.
        if (contentLength == -1) {
            throw new SQLException("Length is not available for this binary object");
        }

        return contentLength;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        // Blob positions are 1-based, so pos 1 skips nothing and pos 11 skips 10 bytes.
        long pos0 = pos - 1 ;
        try {

            // Opens a new stream for every call, so earlier reads do not affect where this one
            // starts.
            InputStream stream = openStream();
            try {
                if (pos0 > 0L) {
                    long skipped = stream.skip(pos0);
                    if (skipped != pos0)
                        throw new IOException("Requested to read from position " + pos + ", but could only skip " + skipped + " bytes ahead in the stream");
                }

                byte[] result = new byte[length];
                int totalBytes = 0;

                // read may return fewer bytes than asked, so this loops until the buffer is full;
                // for length 100 with reads of 60 and 40 it stops after two passes, and
                // end-of-stream before then fails.
                while (totalBytes < length) {
                    int bytesRead = stream.read(result, totalBytes, length - totalBytes);
                    if (bytesRead == -1)
                        throw new EOFException(length + " bytes were requested from position " + pos + ", but only " + totalBytes + " are available from that position.");

                    totalBytes += bytesRead;
                }

                return result;
            } finally {
                // Closes the stream on success and on error alike, before any IOException is
                // turned into SQLException.
                stream.close();
            }
        } catch (IOException e) {
            SQLException sqle = new SQLException("Could not get " + length + " bytes from position " + pos + ": " + e.getMessage());
            sqle.initCause(e);
            throw sqle;
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        InputStream in = openStream();
        // Only the first stream digests the content; once md5hash is set, callers get the plain
        // URL stream.
        if (md5hash == null) {
            final MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Couldn't create MD5 digester", e);
            }
            final DigestInputStream dis = new DigestInputStream(in, md);
            return new FilterInputStream(dis) {
                @Override
                public long skip(long n) throws IOException {
                    // Every byte must pass through the digest for the hash to match the whole
                    // content, so skipping is refused.
                    throw new IllegalStateException("You cannot call skip on this stream because that will skip MD5 generation");
                }

                @Override
                public int read() throws IOException {
                    int result = dis.read();
                    if (result == -1) {
                        // The hash is stored when a read first reports end-of-stream, so a caller
                        // that stops early or only closes the stream leaves md5hash null.
                        storeMD5Hash(md);
                    }
                    return result;
                }

                @Override
                public int read(byte[] b) throws IOException {
                    int result = dis.read(b);
                    if (result == -1) {
                        storeMD5Hash(md);
                    }
                    return result;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int result = dis.read(b, off, len);
                    if (result == -1) {
                        storeMD5Hash(md);
                    }
                    return result;
                }
            };
        }
        return in;
    }

    private void storeMD5Hash(MessageDigest md) {
        // A read past end-of-stream ends it again, after the first end has reset the digest: the first hash stays
        if (md5hash != null)
            return;
        byte[] digest = md.digest();
        String tmpHash = "";
        for (byte eachByte : digest) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading one, giving
            // two lowercase digits per byte: 0x0A gives 10a, then 0a. A 16-byte MD5 digest becomes
            // 32 characters.
            tmpHash += Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1);
        }
        md5hash = tmpHash;
    }

    public String getMd5hash() {
        return md5hash;
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int  setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void truncate(long len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void free() throws SQLException {
        // Nothing to release.
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    private InputStream openStream() throws SQLException {
        try {
            URLConnection connection = openConnection();
            // Both timeouts are 20000 milliseconds, so a stalled connect or read fails after 20
            // seconds rather than hanging.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            InputStream urlStream = null;
            try {
                urlStream = connection.getInputStream();
            } catch (IOException e) {
                // check to see if the URL is a container URL
                if (url.getPath().startsWith("/fmi/xml/cnt/size%3A")) {
                    // A URL path with this prefix gets a message that says why the content cannot
                    // be read, replacing the I/O error.
                    throw new SQLException("You cannot sync container fields inserted with the 'Store only a reference to the file' option selected.");
                }
                else if (connection instanceof HttpURLConnection) {
                    // HTTP failures go to IOUtils.rethrowHttpException, which gets the connection
                    // so it can take details from the response.
                    IOUtils.rethrowHttpException(e, (HttpURLConnection) connection);
                }
                else {
                    throw e;
                }
            }
            return urlStream;
        } catch (IOException e) {
            throw rethrowAsSQLException(e);
        }
    }

    private URLConnection openConnection() throws IOException {
        URLConnection connection = url.openConnection();
        // Only the password's length is logged, never its text.
        log.info("Setting authorization header to username " + username + " and password length " + password.length());
        IOUtils.setRequestAuthentication(connection, username, password);
        lastConnection = connection;
        return connection;
    }

    /**
     * Always throws; the SQLException return type lets callers write throw
     * rethrowAsSQLException(e), so the compiler sees that the method ends there.
     */
    private SQLException rethrowAsSQLException(IOException e) throws SQLException {
        SQLException sqle = new SQLException(e.toString());
        sqle.initCause(e);
        throw sqle;
    }


    /**
     * The password is left out.
     */
    public String toString() {
        return "UrlBlob{" +
                "url=" + url +
                ", username='" + username + '\'' +
                '}';
    }
}

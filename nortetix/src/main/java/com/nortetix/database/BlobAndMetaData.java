/*
 * Pairs a JDBC Blob with a filename and an MD5 hex digest that is computed lazily, so binary data
 * can be stored, compared and logged by its content. The first constructor wraps an existing Blob.
 * When it is given no filename, it reads the start of the data to guess a file type and builds an
 * "Untitled." name from that type. The second constructor wraps a local File in an anonymous Blob,
 * and freeing that Blob deletes the file when it was marked temporary. getBlob, hashCode and
 * toAuditableString all go through getMd5Hash, which caches its result in the one mutable field,
 * so the content is read for hashing at most once per instance.
 */
package com.nortetix.database;

import com.nortetix.io.FileType;
import com.nortetix.io.FileTypes;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a {@link Blob} and associated metadata (for example, the filename associated with a binary stream).
 *
 */
public class BlobAndMetaData {
    private static final Logger log = Logger.getLogger(BlobAndMetaData.class.getName());

    private final Blob blob;
    private final String filename;
    /**
     * Null until known. getMd5Hash fills it in, and an empty string stands for a null or empty
     * blob or for a read that failed.
     */
    private String md5Hash;

    public BlobAndMetaData(Blob blob, String filename, String md5Hash) {
        this.blob = blob;

        try {
            // The type is only guessed when the caller gave no name and the blob has content. Any
            // SQL or IO failure here is logged and leaves the filename null.
            if (filename == null && blob.length() > 0) {
                InputStream beginningStream;

                try {
                    // JDBC blob positions are 1-based, so this asks for the first 1024 bytes,
                    // which is enough for type detection without pulling the whole blob.
                    beginningStream = blob.getBinaryStream(1, 1024);
                }
                catch (SQLException e) {
                    // INFO: Support for this varies across drivers
                    beginningStream = blob.getBinaryStream();
                }

                try {
                    FileType fileType = FileTypes.guessTypeFromContents(beginningStream);
                    // The name is "Untitled." plus the guessed type's primary extension, e.g. a
                    // primary extension of png gives "Untitled.png".
                    filename = "Untitled." + fileType.getPrimaryExtension();
                }
                finally {
                    // The stream is closed in finally so the driver resource is released even when
                    // type guessing throws.
                    beginningStream.close();
                }
            }
        }
        catch (SQLException e) {
            log.log(Level.WARNING, "Could not get BLOB stream to determine filename", e);
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Error reading BLOB data to determine filename", e);
        }
        this.filename = filename;
        this.md5Hash = md5Hash;
    }

    /**
     * Wraps a file on disk. The name is required, and md5Hash may be null so that it is computed
     * from the file's bytes on first request.
     */
    public BlobAndMetaData(final File file, @NotNull String name, @Nullable String md5Hash,
                final boolean isTemporary) {
        //noinspection ConstantConditions
        if (name == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "name", "com/nortetix/database/BlobAndMetaData", "<init>"));
        }
        this.filename = name;
        this.md5Hash = md5Hash;

        // This Blob is a view of the file: length and getBinaryStream go to the file on each call,
        // so they reflect its current state rather than a snapshot.
        this.blob = new Blob() {
            @Override
            public long length() throws SQLException {
                return file.length();
            }

            @Override
            public byte[] getBytes(long pos, int length) throws SQLException {
                throw new AbstractMethodError("This feature has not been implemented yet.");
            }

            @Override
            public InputStream getBinaryStream() throws SQLException {
                try {
                    // Each call opens a new FileInputStream that the caller must close. A missing
                    // file is reported as an SQLException wrapping the FileNotFoundException.
                    return new FileInputStream(file);
                }
                catch (FileNotFoundException e) {
                    throw new SQLException(e);
                }
            }

            @Override
            public InputStream getBinaryStream(long pos, long length) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public long position(byte[] pattern, long start) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public long position(Blob pattern, long start) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public int setBytes(long pos, byte[] bytes) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public OutputStream setBinaryStream(long pos) throws SQLException {

                throw new AbstractMethodError("This feature has not been implemented yet.");

            }

            @Override
            public void truncate(long len) throws SQLException {
                throw new AbstractMethodError("This feature has not been implemented yet.");
            }

            @Override
            public void free() throws SQLException {
                // The isTemporary flag is captured from the constructor, so free() deletes the
                // file only for wrappers created as temporary.
                if (isTemporary) {
                    file.delete();
                }
            }
        };
    }

    public Blob getBlob() {
        // Makes sure the digest exists before the blob is handed out. UrlBlob instances are left
        // out here, so their hash is only resolved when getMd5Hash is called directly.
        if (this.md5Hash == null && !(blob instanceof UrlBlob)) {
            getMd5Hash();
        }
        return blob;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public int hashCode() {
        // The hash code comes from the content digest, so two wrappers of identical bytes hash
        // alike. Calling this forces the digest to be computed.
        return getMd5Hash().hashCode();
    }

    public String getMd5Hash() {
        // A UrlBlob supplies its own hash first. If that returns null, the code falls through and
        // digests the stream like any other blob.
        if (this.md5Hash == null && this.blob instanceof UrlBlob) {
            this.md5Hash = ((UrlBlob) this.blob).getMd5hash();
        }
        if (this.md5Hash == null) {
            try {
                // A null or zero-length blob gets an empty string, which toAuditableString shows
                // as "[Empty]".
                if (blob == null || blob.length() == 0) {
                    md5Hash = "";
                }
                else {
                    log.log(Level.INFO, "Calculating MD5 for " + filename + "; length " + blob.length());
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    DigestInputStream dis = new DigestInputStream(blob.getBinaryStream(), md);
                    try {
                        final int bufferSize = 8192;
                        byte[] buffer = new byte[bufferSize];

                        //noinspection StatementWithEmptyBody
                        while (dis.read(buffer) != -1) {
                            // Just iterate through
                        }

                        byte[] digest = md.digest();
                        String tmpHash = "";
                        for (byte eachByte : digest) {
                            // Adding 0x100 forces three hex digits, and substring(1) drops the
                            // leading 1, which keeps zero padding: byte 0x0A becomes 0x10A, then
                            // "10a", then "0a". A 16-byte MD5 yields 32 lowercase hex characters.
                            tmpHash = tmpHash + Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1);
                        }
                        md5Hash = tmpHash;
                    }
                    finally {
                        IOUtils.closeQuietly(dis);
                    }
                }
            }
            catch (NoSuchAlgorithmException e) {
                // Should never happen
                throw new RuntimeException(e);
            }
            catch (SQLException e) {
                // A read failure is logged and cached as an empty string, so later calls do not
                // retry and the object reports like an empty blob.
                log.log(Level.SEVERE, "Could not calculate MD5 hash for " + this, e);
                md5Hash = "";
            }
            catch (IOException e) {
                log.log(Level.SEVERE, "Could not calculate MD5 hash for " + this, e);
                md5Hash = "";
            }
        }
        return md5Hash;

    }

    @Override
    public String toString() {
        return "Binary object '" + filename + "'";
    }

    public String toAuditableString() {
        String tmpHash = this.getMd5Hash();
        if (StringUtils.isEmpty(tmpHash)) {
            return "[Empty]";
        }
        else {
            // The hash is uppercased for display, e.g. filename a.txt with hash 0a1b gives "a.txt
            // (0A1B)".
            return filename + " (" + tmpHash.toUpperCase() + ')';
        }
    }
}

/*
 * Collects static helpers for copying streams, reading text from streams and URL connections,
 * managing files and directories, and reporting HTTP errors. Text read from a connection uses the
 * charset that CHARSET_PATTERN finds in its Content-Type, or UTF-8. unzipStream and copyDirectory
 * call ensureDirectoryIsReady before writing, and copyDirectory recurses through copyFile.
 * Failures the caller cannot act on, such as a failed close or an unreadable error body, are
 * logged at FINE instead of thrown.
 */
package com.nortetix.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stream, file and URL helpers. No method closes a stream it is given, unless it says so.
 */
public class IOUtils {
    private static final Logger log = Logger.getLogger(IOUtils.class.getName());

    /**
     * Captures the value after charset=, with or without an opening quote, up to a quote,
     * semicolon or whitespace: `text/html; charset="ISO-8859-1"` gives ISO-8859-1.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /** For URLs known to be well formed: a malformed one throws IllegalArgumentException. */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a valid URL: " + url, e);
        }
    }

    /** @return the number of bytes copied */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be positive: with a zero-length buffer read returns 0, never -1, and the
        // loop does not end.
        final byte[] buffer = new byte[bufferSize];
        long total = 0;
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            total += bytesRead;
        }
        return total;
    }

    public static String inputStreamAsString(InputStream in) throws IOException {
        // The charset is passed by name, so an unknown name throws UnsupportedEncodingException
        // when the String is built.
        return inputStreamAsString(in, "utf-8");
    }

    public static String inputStreamAsString(InputStream in, String charset) throws IOException {
        return new String(in.readAllBytes(), charset);
    }

    /** In the charset that the content type names, or UTF-8; closes the stream. */
    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        // try-with-resources closes the connection's stream even when decoding fails.
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in, charsetOf(connection));
        }
    }

    /** @return true if the file is gone afterwards, also when it never existed */
    public static boolean deleteRecursive(File file) {
        // a symbolic link is deleted itself, never followed
        final File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        // children is null for a plain file, a symbolic link or an unreadable directory, which are
        // then deleted directly.
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // delete also fails on a directory that still has children, so a child left behind above
        // causes a warning for its parent as well.
        if (!file.delete() && file.exists()) {
            log.warning("Could not delete " + file);
        }
        return !file.exists();
    }

    /** Creates dir if needed; throws unless it ends up a writeable directory. */
    public static void ensureDirectoryIsReady(File dir) throws FileNotFoundException {
        // mkdirs returns false when the directory already exists, so isDirectory decides that
        // case; && binds tighter than ||, so canWrite is tested either way.
        if (!dir.mkdirs() && !dir.isDirectory() || !dir.canWrite()) {
            throw new FileNotFoundException("Could not create a writeable directory " + dir);
        }
    }

    public static void unzipStream(ZipInputStream zipStream, File destinationDir) throws IOException {
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            final File target = new File(destinationDir, entry.getName());
            if (entry.isDirectory()) {
                ensureDirectoryIsReady(target);
            }
            else {
                // Parents are created here too, since a zip need not hold directory entries before
                // the files inside them.
                ensureDirectoryIsReady(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream signals end of stream at the end of each entry, so this
                    // copies one entry only; it is not closed, so getNextEntry can go on.
                    writeInputToOutput(zipStream, out, 8192);
                }
                // -1 means the zip stored no time; the file then keeps the time it was written.
                if (entry.getTime() != -1) {
                    target.setLastModified(entry.getTime());
                }
            }
        }
    }

    /** Creates destination if needed; replaces files already there. */
    public static void copyDirectory(File source, File destination) throws IOException {
        final File[] children = source.listFiles();
        // listFiles returns null when source is not a directory or cannot be read.
        if (children == null) {
            throw new FileNotFoundException("Cannot read directory " + source);
        }
        ensureDirectoryIsReady(destination);
        for (File child : children) {
            final File target = new File(destination, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            }
            else {
                copyFile(child, target);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // COPY_ATTRIBUTES carries the modification time over; REPLACE_EXISTING overwrites a file
        // of the same name.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** @return file itself if its name is free, else the first free sibling "name-1.ext", "name-2.ext"... */
    public static File ensureUniqueFilename(File file) {
        final String name = file.getName();
        int dot = name.lastIndexOf('.');
        // With no dot, or only a leading one, the number goes at the end: "report.txt" becomes
        // "report-1.txt" and ".profile" becomes ".profile-1".
        if (dot <= 0) dot = name.length();
        File candidate = file;
        // Every candidate is built from the original name, so the second try is "report-2.txt",
        // not "report-1-2.txt".
        for (int n = 1; candidate.exists(); n++) {
            candidate = new File(file.getParentFile(), name.substring(0, dot) + "-" + n + name.substring(dot));
        }
        return candidate;
    }

    public static File findWriteableTempDirectory() throws IOException {
        // An unset property becomes new File(""), which is not a directory, so it is skipped and
        // the next one is tried.
        for (String property : new String[] {"java.io.tmpdir", "user.home", "user.dir"}) {
            final File dir = new File(System.getProperty(property, ""));
            if (dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        throw new IOException("Could not find a writeable temporary directory");
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.log(Level.FINE, "Ignoring error on close", e);
            }
        }
    }

    /**
     * Always throws: e itself if the connection has no HTTP status, else an IOException that gives the
     * status and the error text that the server sent.
     */
    public static void rethrowHttpException(@NotNull IOException e, @NotNull HttpURLConnection connection) throws IOException {
        final int status;
        try {
            // If the status itself cannot be read, for example because no response arrived, the
            // original exception is rethrown unchanged.
            status = connection.getResponseCode();
        } catch (IOException e1) {
            throw e;
        }
        // -1 means the response was not valid HTTP, so there is no status to report.
        if (status == -1) {
            throw e;
        }
        String errorText = "";
        // getErrorStream is null when there is no error body, and errorText then stays empty.
        try (InputStream errorStream = connection.getErrorStream()) {
            if (errorStream != null) {
                errorText = ": " + inputStreamAsString(errorStream, charsetOf(connection));
            }
        } catch (IOException e1) {
            log.log(Level.FINE, "Could not read error text", e1);
        }
        // The message reads like "HTTP 404 Not Found for <url>: <body>", and e is kept as the
        // cause so its stack trace survives.
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + connection.getURL() + errorText, e);
    }

    public static void setRequestAuthentication(URLConnection connection, String username, String password) {
        final String credentials = username + ":" + password;
        // HTTP Basic credentials: "user:pass" in UTF-8, then base64, sent in the Authorization
        // header.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    private static String charsetOf(URLConnection connection) {
        // String.valueOf turns a missing content type into "null", which holds no charset, so
        // UTF-8 is used.
        final Matcher matcher = CHARSET_PATTERN.matcher(String.valueOf(connection.getContentType()));
        return matcher.find() ? matcher.group(1) : "utf-8";
    }
}

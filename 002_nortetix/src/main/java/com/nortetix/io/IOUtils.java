package com.nortetix.io;

import java.io.ByteArrayOutputStream;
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
 * Stream, file and URL helpers.
 */
public class IOUtils {
    private static final Logger log = Logger.getLogger(IOUtils.class.getName());

    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Turns a string into a URL, for URLs that are known to be well formed.
     * @throws IllegalArgumentException if the string is not a valid URL
     */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a valid URL: " + url, e);
        }
    }

    /**
     * Copies everything from in to out. Neither stream is closed.
     * @return the number of bytes copied
     */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        long total = 0;
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            total += bytesRead;
        }
        return total;
    }

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is not closed.
     */
    public static String inputStreamAsString(InputStream in) throws IOException {
        return inputStreamAsString(in, "utf-8");
    }

    /**
     * Reads the rest of the stream as text in the given charset. The stream is not closed.
     */
    public static String inputStreamAsString(InputStream in, String charset) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeInputToOutput(in, bytes, 8192);
        return bytes.toString(charset);
    }

    /**
     * Reads the response of a connection as text, in the charset that its content type names, or
     * UTF-8. The stream is closed afterwards.
     */
    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        final InputStream in = connection.getInputStream();
        try {
            return inputStreamAsString(in, charsetOf(connection));
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     * @return true if the file is gone afterwards, also when it never existed
     */
    public static boolean deleteRecursive(File file) {
        // a symbolic link is deleted itself, never followed
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            log.warning("Could not delete " + file);
        }
        return !file.exists();
    }

    /**
     * Makes sure that a directory exists and is writeable, creating it and its parents if needed.
     * @throws FileNotFoundException if it cannot be created, is not a directory or is not writeable
     */
    public static void ensureDirectoryIsReady(File dir) throws FileNotFoundException {
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FileNotFoundException("Could not create directory " + dir);
        }
        if (!dir.isDirectory()) {
            throw new FileNotFoundException(dir + " is not a directory");
        }
        if (!dir.canWrite()) {
            throw new FileNotFoundException("Directory " + dir + " is not writeable");
        }
    }

    /**
     * Writes every entry of a zip stream below destinationDir, creating directories as needed. The
     * stream is not closed.
     * @throws IOException if reading or writing fails, or an entry names a path outside destinationDir
     */
    public static void unzipStream(ZipInputStream zipStream, File destinationDir) throws IOException {
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            final File target = new File(destinationDir, entry.getName());
            if (entry.isDirectory()) {
                ensureDirectoryIsReady(target);
            }
            else {
                ensureDirectoryIsReady(target.getParentFile());
                final OutputStream out = new FileOutputStream(target);
                try {
                    writeInputToOutput(zipStream, out, 8192);
                } finally {
                    out.close();
                }
                if (entry.getTime() != -1) {
                    target.setLastModified(entry.getTime());
                }
            }
            zipStream.closeEntry();
        }
    }

    /**
     * Copies a directory with everything in it into destination, which is created if needed; files
     * already there are replaced.
     */
    public static void copyDirectory(File source, File destination) throws IOException {
        final File[] children = source.listFiles();
        if (children == null) {
            throw new FileNotFoundException("Directory " + source + " does not exist or cannot be read");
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

    /**
     * Copies a file, with its modification date and permissions, replacing any file at destination.
     */
    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * @return file itself if nothing exists under its name, else the first free sibling numbered
     * before the extension: "name-1.ext", "name-2.ext" and so on
     */
    public static File ensureUniqueFilename(File file) {
        if (!file.exists()) {
            return file;
        }
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int n = 1;
        do {
            candidate = new File(file.getParentFile(), base + "-" + n++ + extension);
        } while (candidate.exists());
        return candidate;
    }

    /**
     * @return the first writeable directory of java.io.tmpdir, the user's home and the working directory
     * @throws IOException if none is writeable
     */
    public static File findWriteableTempDirectory() throws IOException {
        for (String property : new String[] {"java.io.tmpdir", "user.home", "user.dir"}) {
            final String path = System.getProperty(property);
            if (path != null) {
                final File dir = new File(path);
                if (dir.isDirectory() && dir.canWrite()) {
                    return dir;
                }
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
     * Replaces an exception from reading an HTTP response with one that gives the HTTP status and
     * the error text that the server sent. Always throws.
     * @param e the exception from reading the response
     * @param connection the connection it came from
     */
    public static void rethrowHttpException(@NotNull IOException e, @NotNull HttpURLConnection connection) throws IOException {
        final int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e1) {
            // no status, e.g. the server could not be reached
            throw e;
        }
        if (status == -1) {
            throw e;
        }
        String errorText = "";
        final InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try {
                errorText = inputStreamAsString(errorStream, charsetOf(connection));
            } catch (IOException e1) {
                log.log(Level.FINE, "Could not read error text", e1);
            } finally {
                closeQuietly(errorStream);
            }
        }
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + connection.getURL()
                + (errorText.isEmpty() ? "" : ": " + errorText), e);
    }

    /**
     * Sets an HTTP Basic authorization header on the connection.
     */
    public static void setRequestAuthentication(URLConnection connection, String username, String password) {
        final String credentials = username + ":" + password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the charset that the connection's content type names, or UTF-8
     */
    private static String charsetOf(URLConnection connection) {
        final String contentType = connection.getContentType();
        if (contentType != null) {
            final Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "utf-8";
    }
}

package com.nortetix.database;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HexFormat;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BlobTest {

    private static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    @Test
    void blobAndMetaData() throws Exception {
        final byte[] pdf = "%PDF-1.4 text".getBytes();
        assertEquals("Untitled.pdf (" + md5(pdf).toUpperCase() + ")", new BlobAndMetaData(new SerialBlob(pdf), null, null).toAuditableString());

        final File file = File.createTempFile("blob", ".txt");
        Files.write(file.toPath(), pdf);
        final BlobAndMetaData backed = new BlobAndMetaData(file, "a.txt", null, true);
        assertEquals(md5(pdf), backed.getMd5Hash());
        backed.getBlob().free();
        assertFalse(file.exists());
    }

    @Test
    void urlBlobWithBasicAuthentication() throws Exception {
        final byte[] body = "0123456789".repeat(10).getBytes();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blob", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("blobs") {
            public boolean checkCredentials(String username, String password) {
                return username.equals("user") && password.equals("secret");
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final UrlBlob blob = new UrlBlob(new URL(base + "blob"), "user", "secret");
            assertEquals(100, blob.length());
            assertArrayEquals("012".getBytes(), blob.getBytes(11, 3));
            final InputStream stream = blob.getBinaryStream();
            stream.readAllBytes();
            // a second end of stream keeps the hash
            assertEquals(-1, stream.read());
            assertEquals(md5(body), blob.getMd5hash());

            final String missing = assertThrows(SQLException.class, () -> new UrlBlob(new URL(base + "gone"), "user", "secret").getBytes(1, 1)).getMessage();
            assertTrue(missing.contains("HTTP 404") && missing.contains("No context found"), missing);
        } finally {
            server.stop(0);
        }
    }
}

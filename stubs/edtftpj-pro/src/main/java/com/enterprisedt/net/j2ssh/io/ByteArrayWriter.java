// Stand-in for edtFTPj/PRO's ByteArrayWriter, which no registry serves: writes the SSH wire encoding of RFC 4251.
package com.enterprisedt.net.j2ssh.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public void writeBinaryString(byte[] bytes) throws IOException {
        final int len = bytes.length;
        out.write(new byte[] {(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        out.write(bytes);
    }

    public void writeString(String str) throws IOException {
        writeBinaryString(str.getBytes(StandardCharsets.UTF_8));
    }

    // An mpint: zero has no bytes
    public void writeBigInteger(BigInteger value) throws IOException {
        writeBinaryString(value.signum() == 0 ? new byte[0] : value.toByteArray());
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}

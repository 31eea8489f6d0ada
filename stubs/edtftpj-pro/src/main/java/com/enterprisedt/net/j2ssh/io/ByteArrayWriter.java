// Stand-in for edtFTPj/PRO's ByteArrayWriter: writes the SSH wire encoding of RFC 4251.
package com.enterprisedt.net.j2ssh.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public void writeBinaryString(byte[] bytes) throws IOException {
        out.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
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

// Stand-in for edtFTPj/PRO's ByteArrayReader: reads the SSH wire encoding of RFC 4251.
package com.enterprisedt.net.j2ssh.io;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader {

    private final ByteBuffer data;

    public ByteArrayReader(byte[] data) {
        this.data = ByteBuffer.wrap(data);
    }

    public byte[] readBinaryString() throws IOException {
        return readBytes(Integer.MAX_VALUE);
    }

    public String readString() throws IOException {
        return new String(readBinaryString(), StandardCharsets.UTF_8);
    }

    public String readString(int max) throws IOException {
        return new String(readBytes(max), StandardCharsets.UTF_8);
    }

    public BigInteger readBigInteger() throws IOException {
        final byte[] bytes = readBinaryString();
        return bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
    }

    private byte[] readBytes(int max) throws IOException {
        if (data.remaining() < 4) {
            throw new EOFException("No length left to read at offset " + data.position());
        }
        final long len = data.getInt() & 0xffffffffL;
        if (len > max) {
            throw new IOException("String of " + len + " bytes is longer than " + max);
        }
        if (len > data.remaining()) {
            throw new EOFException("String of " + len + " bytes runs past the end of the data");
        }
        final byte[] bytes = new byte[(int) len];
        data.get(bytes);
        return bytes;
    }
}

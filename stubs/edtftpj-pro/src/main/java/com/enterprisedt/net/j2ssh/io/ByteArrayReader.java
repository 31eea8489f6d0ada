/*
 * Stand-in for com.enterprisedt.net.j2ssh.io.ByteArrayReader of edtFTPj/PRO, which no registry
 * serves: reads the SSH wire encoding of RFC 4251 (uint32-length strings, binary strings, mpints).
 */
package com.enterprisedt.net.j2ssh.io;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads SSH wire values from a byte array, front to back.
 */
public class ByteArrayReader {

    private final byte[] data;
    private int pos;

    public ByteArrayReader(byte[] data) {
        this.data = data;
    }

    /**
     * Reads a uint32 length and that many bytes.
     */
    public byte[] readBinaryString() throws IOException {
        return readBytes(data.length);
    }

    public String readString() throws IOException {
        return new String(readBinaryString(), StandardCharsets.UTF_8);
    }

    /**
     * As readString, but refuses a string longer than max bytes.
     */
    public String readString(int max) throws IOException {
        return new String(readBytes(max), StandardCharsets.UTF_8);
    }

    /**
     * Reads an mpint: a two's complement value, big-endian, length-prefixed; zero has no bytes.
     */
    public BigInteger readBigInteger() throws IOException {
        final byte[] bytes = readBinaryString();
        return bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
    }

    private byte[] readBytes(int max) throws IOException {
        if (data.length - pos < 4) {
            throw new EOFException("No length left to read at offset " + pos);
        }
        final long len = ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xffL) << 16)
                | ((data[pos + 2] & 0xffL) << 8) | (data[pos + 3] & 0xffL);
        if (len > max) {
            throw new IOException("String of " + len + " bytes is longer than " + max);
        }
        if (len > data.length - pos - 4) {
            throw new EOFException("String of " + len + " bytes runs past the end of the data");
        }
        pos += 4;
        final byte[] bytes = Arrays.copyOfRange(data, pos, pos + (int) len);
        pos += (int) len;
        return bytes;
    }
}

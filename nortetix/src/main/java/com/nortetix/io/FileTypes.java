package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Recognises the {@link FileType} of data from its first bytes.
 */
public class FileTypes {

    /** Reads (without closing) up to 8 KB, enough to find the first entries of an Office zip file. */
    public static FileType guessTypeFromContents(InputStream in) throws IOException {
        final byte[] head = in.readNBytes(8192);
        if (startsWith(head, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return FileType.png;
        if (startsWith(head, 0xFF, 0xD8, 0xFF)) return FileType.jpeg;
        if (startsWith(head, 'G', 'I', 'F', '8', '7', 'a') || startsWith(head, 'G', 'I', 'F', '8', '9', 'a')) return FileType.gif;
        if (startsWith(head, 'I', 'I', 42, 0) || startsWith(head, 'M', 'M', 0, 42)) return FileType.tiff;
        if (startsWith(head, '%', 'P', 'D', 'F', '-')) return FileType.pdf;
        if (startsWith(head, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) return FileType.doc;
        if (startsWith(head, 'P', 'K', 3, 4)) {
            // zip entry names are stored in plain text in each local file header
            final String text = new String(head, StandardCharsets.ISO_8859_1);
            if (text.contains("word/")) return FileType.docx;
            if (text.contains("xl/")) return FileType.xlsx;
            if (text.contains("ppt/")) return FileType.pptx;
            return FileType.zip;
        }
        return FileType.unknown;
    }

    private static boolean startsWith(byte[] data, int... prefix) {
        if (data.length < prefix.length) return false;
        for (int n = 0; n < prefix.length; n++) {
            if ((data[n] & 0xFF) != prefix[n]) return false;
        }
        return true;
    }
}

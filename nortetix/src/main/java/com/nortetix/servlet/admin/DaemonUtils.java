package com.nortetix.servlet.admin;

import com.nortetix.Platform;

import java.io.File;

public class DaemonUtils {

    public static File get360dir() {
        if (Platform.isMac()) {
            return getMac360dir();
        }
        if (Platform.isWin()) {
            return getWindows360dir();
        }
        // Only Mac and Windows are handled; every other platform throws.
        throw new UnsupportedOperationException("unsupported platform");
    }

    public static File getMac360dir() {
        return new File("/Library/ExampleVendor");
    }


    /**
     * Returns the vendor directory inside PROGRAMW6432, or PROGRAMFILES if that
     * is not set. If neither is set or the value points to an *(x86) directory,
     * C:\Program Files is used.
     */
    public static File getWindows360dir() {
        String programFiles = System.getenv("PROGRAMW6432");
        if (programFiles == null) {
            programFiles = System.getenv("PROGRAMFILES");
        }
        // A 32-bit JVM on 64-bit Windows sees PROGRAMFILES as the (x86) folder; this forces the
        // 64-bit one.
        if (programFiles == null || programFiles.contains("(x86)")) {
            programFiles = "C:\\Program Files";
        }
        return new File(programFiles + "\\ExampleVendor");
    }

}

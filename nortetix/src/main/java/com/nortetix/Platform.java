package com.nortetix;

import java.util.Locale;

/**
 * The operating system family that this JVM runs on, read from os.name.
 */
public enum Platform {

    mac(true),
    windows(false),
    /** also any other system that is neither Mac nor Windows */
    linux(true);

    public static final Platform current = fromOsName(System.getProperty("os.name", ""));

    /** Unix paths and tools: /tmp, ps, kill */
    public final boolean unixLike;

    Platform(boolean unixLike) {
        this.unixLike = unixLike;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isWin() {
        return current == windows;
    }

    public static boolean isLin() {
        return current == linux;
    }

    private static Platform fromOsName(String osName) {
        final String name = osName.toLowerCase(Locale.ROOT);
        return name.startsWith("windows") ? windows : name.startsWith("mac") || name.contains("os x") ? mac : linux;
    }
}

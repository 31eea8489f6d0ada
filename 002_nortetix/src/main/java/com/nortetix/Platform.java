package com.nortetix;

import java.util.Locale;

/**
 * The operating system family that this JVM runs on, read once from the os.name system property.
 */
public enum Platform {

    mac(true),
    windows(false),
    /** Linux, and any other Unix-like system that is neither Mac nor Windows. */
    linux(true);

    /** The platform of the running JVM. */
    public static final Platform current = fromOsName(System.getProperty("os.name", ""));

    /** True for platforms with Unix paths and tools (/tmp, ps, kill). */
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
        if (name.startsWith("windows")) {
            return windows;
        }
        if (name.startsWith("mac") || name.contains("os x")) {
            return mac;
        }
        return linux;
    }
}

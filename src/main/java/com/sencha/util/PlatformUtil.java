package com.sencha.util;

/**
 * Answers which operating system and Java the program runs on.
 */
public final class PlatformUtil {
    public static boolean isWindows() {
        return getPlatform().startsWith("windows");
    }

    public static boolean isMac() {
        return getPlatform().startsWith("mac");
    }

    public static boolean isLinux() {
        return getPlatform().startsWith("linux");
    }

    public static boolean is64bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * The operating system name, in lower case (e.g. "linux", "mac os x", "windows 10").
     */
    public static String getPlatform() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    /**
     * The running Java's version, e.g. 17.0.15.
     */
    public static Version getJavaVersion() {
        // "1.8.0_292" and "17.0.15" both become dotted numbers; a suffix such as "-ea" is dropped.
        return new Version(System.getProperty("java.version", "0").replaceAll("[^0-9.].*$", ""));
    }

    private PlatformUtil() {
    }
}

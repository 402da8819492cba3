/*
 * Reads os.name, os.arch and user.home on each call, so a system property changed at run time is
 * seen at once.
 */
package com.miredex.security.sp.util;

/**
 * Operating system facts read from the system properties.
 */
public class OsUtil {

    private OsUtil() {
    }

    public static String getOsName() {

        return System.getProperty("os.name");
    }

    public static String getOsArch() {

        return System.getProperty("os.arch");
    }

    public static String getUserHomeDirectory() {

        return System.getProperty("user.home");
    }

    public static boolean isLinux() {

        return getOsName().startsWith("Linux");
    }
}

/*
 * On Linux, loads the C library through JNA when the class is initialized, and fails the class on
 * any other system. setenv calls libc setenv with overwrite enabled.
 */
package com.miredex.security.sp.jna;

import com.sun.jna.Native;

public class Environment {

    static Object libc;

    static {

        String osName = System.getProperty("os.name");

        if (osName.startsWith("Linux")) {

            libc = Native.loadLibrary("c", LinuxLibC.class);
        } else {

            throw new RuntimeException("Unsupported operating system: '" + osName + "'");
        }
    }

    public static void setenv(String name, String value) {

        // Any other library type is rejected.
        if (libc instanceof LinuxLibC) {

            ((LinuxLibC)libc).setenv(name, value, 1);
        } else {

            throw new RuntimeException("Unsupported C library type: '" + libc.getClass().getSimpleName() + "'");
        }
    }
}

package com.miredex.security.sp.jna;

import com.sun.jna.Library;

/**
 * The part of the C library that Environment calls.
 */
public interface LinuxLibC extends Library {

    int setenv(String name, String value, int overwrite);
}

/*
 * Classifies a key as RSA or ECDSA from its algorithm name, or returns null when the name is not
 * recognised.
 */
package com.miredex.security.sp.provider;

import java.security.Key;
import java.util.Locale;

/** Cryptographic key family of a signing key. */
public enum KeyFamily {
    RSA,
    ECDSA;

    public static KeyFamily of(Key key) {
        if (key == null || key.getAlgorithm() == null) {
            return null;
        }
        String algorithm = key.getAlgorithm().toUpperCase(Locale.ROOT);
        if (algorithm.contains("RSA")) {
            return RSA;
        }
        // Matching is case-insensitive, so "ec" maps to ECDSA, while names such as "DSA" or "ECDH"
        // fall through to null.
        if (algorithm.equals("EC") || algorithm.contains("ECDSA")) {
            return ECDSA;
        }
        return null;
    }
}

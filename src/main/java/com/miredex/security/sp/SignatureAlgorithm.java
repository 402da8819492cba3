/*
 * Parses a requested signature algorithm string into a hash name and a key family, then rebuilds a
 * JCA name from the hash and a family that may differ from the requested one.
 */
package com.miredex.security.sp;

import com.miredex.security.sp.provider.KeyFamily;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Normalises the signature algorithm names used by this project to the strict
 * {@code <HASH>with<FAMILY>} JCA signature algorithm names.
 */
public final class SignatureAlgorithm {
    private static final String DEFAULT_ALGORITHM = "SHA1withRSA";
    private final String hash;
    private final KeyFamily keyFamily;

    private SignatureAlgorithm(String hash, KeyFamily keyFamily) {
        this.hash = hash;
        this.keyFamily = keyFamily;
    }

    public static SignatureAlgorithm parse(String algorithm) throws NoSuchAlgorithmException {
        // A null request falls back to SHA1withRSA; an empty or unrecognised string is rejected
        // below.
        String requested = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
        // Whitespace, underscores and hyphens are dropped and letters uppercased, so "sha-256 with
        // rsa" becomes SHA256WITHRSA and the hash part is SHA256.
        String normalised = requested.trim()
            .replaceAll("[\\s_-]", "")
            .toUpperCase(Locale.ROOT);
        KeyFamily family;
        String hash;
        if (normalised.endsWith("WITHRSA")) {
            family = KeyFamily.RSA;
            hash = normalised.substring(0, normalised.length() - "WITHRSA".length());
        } else if (normalised.endsWith("WITHECDSA")) {
            family = KeyFamily.ECDSA;
            hash = normalised.substring(0, normalised.length() - "WITHECDSA".length());
        } else {
            throw unsupported(algorithm);
        }
        // Only these four hash spellings pass; "SHA-256" works because its hyphen was already
        // removed, while an empty hash, as in "withRSA", is rejected.
        switch (hash) {
            case "SHA1":
            case "SHA256":
            case "SHA384":
            case "SHA512":
                return new SignatureAlgorithm(hash, family);
            default:
                throw unsupported(algorithm);
        }
    }

    private static NoSuchAlgorithmException unsupported(String algorithm) {
        return new NoSuchAlgorithmException("Unsupported signature algorithm: " + algorithm);
    }

    /** The requested hash name. */
    public String getHash() {
        return hash;
    }

    /** The family requested by the server. */
    public KeyFamily getKeyFamily() {
        return keyFamily;
    }

    /**
     * Any family other than RSA yields ECDSA, and the hash keeps its uppercase normalised form,
     * e.g. SHA256withECDSA.
     */
    public String jcaName(KeyFamily actualFamily) {
        return hash + "with" + (actualFamily == KeyFamily.RSA ? "RSA" : "ECDSA");
    }

    @Override
    public String toString() {
        return jcaName(keyFamily);
    }
}

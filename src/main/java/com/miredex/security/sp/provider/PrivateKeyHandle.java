/*
 * Carries a private key together with the family it was checked against and the byte length of one
 * ECDSA signature component. That length is zero for RSA keys, or when no curve order could be
 * found for the key.
 */
package com.miredex.security.sp.provider;

import java.security.PrivateKey;

/** Private key handle together with its key family and ECDSA component length. */
public final class PrivateKeyHandle {

    private final PrivateKey platformKey;
    private final KeyFamily keyFamily;
    private final int ecdsaComponentLength;

    PrivateKeyHandle(PrivateKey platformKey, KeyFamily keyFamily, int ecdsaComponentLength) {
        this.platformKey = platformKey;
        this.keyFamily = keyFamily;
        this.ecdsaComponentLength = ecdsaComponentLength;
    }

    PrivateKey getPlatformKey() {
        return platformKey;
    }

    public KeyFamily getKeyFamily() {
        return keyFamily;
    }

    public int getEcdsaComponentLength() {
        return ecdsaComponentLength;
    }
}

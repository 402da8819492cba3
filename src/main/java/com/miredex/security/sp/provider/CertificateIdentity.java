/*
 * Pairs an X.509 certificate and its alias with the keystore it was read from, so the private key
 * can later be fetched from that same opened store.
 */
package com.miredex.security.sp.provider;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** Certificate metadata kept together with the keystore that owns its key entry. */
public final class CertificateIdentity {

    private final X509Certificate certificate;
    private final String alias;
    private final KeyStore keyStore;

    CertificateIdentity(X509Certificate certificate, String alias, KeyStore keyStore) {
        this.certificate = certificate;
        this.alias = alias;
        this.keyStore = keyStore;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Package-private, so only same-package code such as acquirePrivateKey reaches the store
     * behind an identity.
     */
    KeyStore getKeyStore() {
        return keyStore;
    }
}

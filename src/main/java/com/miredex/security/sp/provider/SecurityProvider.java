/*
 * Opens a platform keystore and builds default operations on it to list signing certificates, look
 * one up by SHA-1 digest, fetch its private key and sign. A CertificateIdentity from
 * listSigningCertificates or findCertificate feeds acquirePrivateKey, and the PrivateKeyHandle it
 * returns feeds sign. Listing and lookup each call getKeyStore again, while acquirePrivateKey
 * reuses the store held by the identity. sign resolves its JCA provider through getProvider, using
 * the browser held in StompClient.
 */
package com.miredex.security.sp.provider;

import com.miredex.security.sp.SignatureAlgorithm;
import com.miredex.security.sp.StompClient;
import com.miredex.security.sp.log.Log;
import com.miredex.security.sp.util.EcdsaSignatureUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/** Platform keystore abstraction for listing certificates and signing. */
public interface SecurityProvider {

    /**
     * JCA security provider for the given browser.
     */
    Provider getProvider(String browser);

    /** Opens the keystore. */
    KeyStore getKeyStore() throws KeyStoreException, CertificateException,
        NoSuchAlgorithmException, IOException;

    /** Lists certificates with an accessible private key entry. */
    default List<CertificateIdentity> listSigningCertificates() throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        // A null store, such as the NSS provider returns after a cancelled password prompt, gives
        // an empty list rather than an exception.
        KeyStore keyStore = getKeyStore();
        List<CertificateIdentity> result = new ArrayList<>();
        if (keyStore == null) {
            return result;
        }
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Certificate-only entries are skipped, so every listed identity has a key entry under
            // its alias.
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                result.add(new CertificateIdentity((X509Certificate) certificate, alias, keyStore));
            }
        }
        return result;
    }

    /** Finds a certificate by SHA-1 fingerprint, separators accepted, or Base64 digest. */
    default CertificateIdentity findCertificate(String identifier) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        if (identifier == null || identifier.trim().isEmpty()) {
            return null;
        }
        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return null;
        }
        // For example, "ab:cd 12-..." carrying 40 hex digits normalizes to "ABCD12...". Any other
        // input gives null, and then only the Base64 comparison can match.
        String normalizedHex = normalizeFingerprint(identifier);
        String trimmed = identifier.trim();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Unlike listSigningCertificates, certificate-only entries can match here too, and the
            // first matching alias in enumeration order wins.
            Certificate value = keyStore.getCertificate(alias);
            if (!(value instanceof X509Certificate)) {
                continue;
            }
            X509Certificate certificate = (X509Certificate) value;
            String hex = fingerprint(certificate);
            // The Base64 form of a 20-byte digest is 28 characters long and is compared exactly,
            // with case, against the trimmed input.
            String base64 = Base64.getEncoder().encodeToString(sha1(certificate));
            if ((normalizedHex != null && hex.equalsIgnoreCase(normalizedHex)) || base64.equals(trimmed)) {
                return new CertificateIdentity(certificate, alias, keyStore);
            }
        }
        return null;
    }

    /** Obtains a key handle compatible with the requested family. */
    default PrivateKeyHandle acquirePrivateKey(CertificateIdentity identity, KeyFamily family)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (identity == null || family == null) {
            return null;
        }
        KeyStore keyStore = identity.getKeyStore();
        if (!keyStore.isKeyEntry(identity.getAlias())) {
            return null;
        }
        Key key = keyStore.getKey(identity.getAlias(), null);
        if (!(key instanceof PrivateKey)) {
            return null;
        }
        // A key of the other family, or an unrecognised one for which of returns null, yields null
        // instead of a handle.
        if (KeyFamily.of(key) != family) {
            return null;
        }
        int componentLength = 0;
        // The length is the number of bytes needed for the curve order: a 256-bit order gives (256
        // + 7) / 8 = 32, and a 521-bit order gives 66. The certificate's public key is consulted
        // only for ECDSA keys whose private key exposes no EC parameters. If neither source has
        // parameters, 0 is kept.
        if (key instanceof ECKey && ((ECKey) key).getParams() != null) {
            componentLength = (((ECKey) key).getParams().getOrder().bitLength() + 7) / 8;
        } else if (family == KeyFamily.ECDSA && identity.getCertificate().getPublicKey() instanceof ECKey) {
            ECKey publicKey = (ECKey) identity.getCertificate().getPublicKey();
            if (publicKey.getParams() != null) {
                componentLength = (publicKey.getParams().getOrder().bitLength() + 7) / 8;
            }
        }
        return new PrivateKeyHandle((PrivateKey) key, family, componentLength);
    }

    /** Signs the content with the selected algorithm and private key handle; ECDSA signatures are returned DER-encoded. */
    default byte[] sign(PrivateKeyHandle handle, SignatureAlgorithm algorithm, byte[] content)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Provider jcaProvider = getProvider(StompClient.browser);
        String jcaName = algorithm.jcaName(handle.getKeyFamily());
        Log.d("Signing with platform algorithm " + jcaName + " and " + handle.getKeyFamily() + " key");
        // With no provider, Signature.getInstance searches the installed providers for the JCA
        // name.
        Signature engine = jcaProvider == null
                ? Signature.getInstance(jcaName)
                : Signature.getInstance(jcaName, jcaProvider);
        engine.initSign(handle.getPlatformKey());
        engine.update(content);
        byte[] value = engine.sign();
        // RSA output is returned exactly as the engine produced it. Only ECDSA output passes
        // through ensureDer, together with the stored component length.
        return handle.getKeyFamily() == KeyFamily.ECDSA
                ? EcdsaSignatureUtil.ensureDer(value, handle.getEcdsaComponentLength())
                : value;
    }

    /** Exports the X.509 certificate as DER bytes. */
    default byte[] exportCertificate(CertificateIdentity identity) throws CertificateException {
        return identity.getCertificate().getEncoded();
    }

    /** Computes the uppercase hexadecimal SHA-1 fingerprint of a certificate. */
    default String fingerprint(X509Certificate certificate) throws CertificateException {
        byte[] digest = sha1(certificate);
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Masking with 0xff formats each byte as a value from 0 to 255, so 0xAB prints "AB"
            // and 0x05 prints "05". The 20 SHA-1 bytes give the 40 hex digits that
            // normalizeFingerprint accepts.
            result.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Digests the DER encoding, so fingerprint and the Base64 match in findCertificate work on the
     * same bytes. A missing SHA-1 algorithm is rethrown as CertificateException to fit the
     * callers' checked exceptions.
     */
    private static byte[] sha1(X509Certificate certificate) throws CertificateException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("SHA-1 fingerprint algorithm is unavailable", e);
        }
    }

    static String normalizeFingerprint(String fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        // Strips colons, hyphens and whitespace anywhere in the input, then upper-cases it. The
        // result must be exactly 40 hex digits, or null is returned.
        String normalized = fingerprint.trim().replaceAll("[:\\s-]", "").toUpperCase(Locale.ROOT);
        return normalized.matches("[0-9A-F]{40}") ? normalized : null;
    }
}

/*
 * Builds in a given folder everything a NetHSM key store test needs, then starts a NetHsmServer
 * over it. It writes two PKCS12 files protected by PASSWORD. One holds key "signer", with the
 * chain signer then a self-signed CA, plus a certificate entry "ca". The other holds self-signed
 * TLS keys "server" and "client". The constructor must do this in order, since the server is
 * started over both finished files; load then builds a properties text naming the server's port
 * and the TLS file and opens a "NetHSM" key store from it. close stops the one server each fixture
 * owns.
 */
package com.miredex.hsm.net.jca;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.nethsm.NetHsmServer;

/**
 * Test helper: keys and certificates made here, the HSM key store "test" (key "signer" with chain
 * signer, ca; certificate-only "ca") and the TLS store (keys "server" and "client") written to a folder,
 * the NetHSM stand-in started over them, and the properties stream KeyStore.load reads.
 */
public final class NetHsmFixture implements AutoCloseable {

    /**
     * Protects both PKCS12 files and every key entry; load writes "changeit" literally for the TLS
     * store and key, so changing this constant alone breaks the TLS setup.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();

    public final X509Certificate ca;
    public final X509Certificate signer;
    public final Path hsmFile;
    private final Path tlsFile;
    private final NetHsmServer server;

    public NetHsmFixture(Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair signerKeys = generator.generateKeyPair();
        // Subject and issuer are the same and it is signed with its own key, so the CA is
        // self-signed; the signer below is issued and signed by this CA key.
        ca = certificate("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
        signer = certificate("CN=Test Signer", signerKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
        KeyStore hsm = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; a null stream and password give an
        // empty store.
        hsm.load(null, null);
        // The chain is leaf first, the order the provider test expects back from
        // getCertificateChain.
        hsm.setKeyEntry("signer", signerKeys.getPrivate(), PASSWORD, new Certificate[] {signer, ca});
        hsm.setCertificateEntry("ca", ca);
        // The server is given this file's folder, not the file; the base name test matches
        // keyStoreName=test in load.
        hsmFile = save(hsm, dir.resolve("hsm/test.p12"));

        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        for (String alias : new String[] {"server", "client"}) {
            KeyPair keys = generator.generateKeyPair();
            tls.setKeyEntry(alias, keys.getPrivate(), PASSWORD, new Certificate[] {certificate("CN=" + alias,
                    keys.getPublic(), "CN=" + alias, keys.getPrivate(), new GeneralName(GeneralName.iPAddress, "127.0.0.1"))});
        }
        tlsFile = save(tls, dir.resolve("tls.p12"));
        // Port 0 lets the system choose a free port; load reads the real one with getPort.
        server = NetHsmServer.start(0, hsmFile.getParent(), tlsFile, PASSWORD);
    }

    /** A NetHSM key store loaded from the stand-in with this store password. */
    public KeyStore load(char[] storePassword) throws Exception {
        // In properties text a backslash starts an escape, so Windows path separators are turned
        // into slashes.
        String properties = "baseUrl=https://127.0.0.1:" + server.getPort() + "\nkeyStoreName=test\nsslKeyStore="
                + tlsFile.toString().replace('\\', '/') + "\nsslKeyStoreType=PKCS12\nsslKeyStorePassword=changeit"
                + "\nsslKeyAlias=client\nsslKeyPassword=changeit\n";
        KeyStore keyStore = KeyStore.getInstance("NetHSM");
        // ISO 8859-1 is the encoding of properties streams; the store password travels apart from
        // the stream, which holds only the TLS passwords.
        keyStore.load(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)), storePassword);
        return keyStore;
    }

    @Override
    public void close() {
        server.stop();
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            GeneralName... names) throws Exception {
        Instant now = Instant.now();
        // The serial is 64 random non-negative bits; validity starts 60 s back so small clock
        // differences can't make it not yet valid, and ends 86400 s, one day, after now.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                new BigInteger(64, new SecureRandom()), Date.from(now.minusSeconds(60)),
                Date.from(now.plusSeconds(86400)), new X500Name(subject), key);
        // Only the TLS certificates pass names, so the CA and signer carry no SAN extension.
        if (names.length > 0) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static Path save(KeyStore keyStore, Path file) throws Exception {
        // Creates the hsm subfolder when needed; an existing folder is no error.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
        return file;
    }
}

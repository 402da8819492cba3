/*
 * Makes a fresh RSA-2048 CA and a signer certificate issued by it, signs bytes with SHA256withRSA
 * outside any signing builder, exports the signer as PKCS12, builds a blank one-page PDF, and
 * checks signed output with DSS. Field initializers run before the constructor body, so caKeys and
 * keys already exist when ca and cert are issued. assertSignedBy picks out this signer's signature
 * by its certificate id, so one document may carry signatures from several TestPki instances.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made for the tests: a CA and a signer it issues (RSA 2048). */
public final class TestPki {

    /**
     * Shared by all instances and counted up atomically from the current time in milliseconds, so
     * certificates made in one run get distinct serials.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final KeyPair caKeys = rsa();
    public final X509Certificate ca;
    public final KeyPair keys = rsa();
    public final X509Certificate cert;

    public TestPki(String signer) {
        // Self-signed: with no issuer certificate, the issuer name is the subject and the CA signs
        // with its own key.
        ca = issue("C=SI,O=Miredex Test,CN=Test CA", caKeys.getPublic(), null, caKeys.getPrivate(), true);
        // The signer certificate takes its issuer name from the CA certificate and is signed with
        // the CA's private key.
        cert = issue("C=SI,O=Miredex Test,CN=" + signer, keys.getPublic(), ca, caKeys.getPrivate(), false);
    }

    /**
     * Signer first, CA second; this is the order the signing builders receive.
     */
    public Certificate[] chain() {
        return new Certificate[] { cert, ca };
    }

    public byte[] sign(byte[] data) throws Exception {
        // SHA256withRSA hashes the data itself, so callers pass the bytes the builders return, not
        // a digest.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /** PKCS12 with the signer's key and chain under alias "signer". */
    public byte[] pkcs12(String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store; setKeyEntry needs a loaded store.
        store.load(null, null);
        // The key and the store are protected by the same password.
        store.setKeyEntry("signer", keys.getPrivate(), password.toCharArray(), chain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** DSS reads the document back: it holds one signature by this signer, and its value verifies. */
    public SignatureWrapper assertSignedBy(byte[] signed) {
        // DSS picks the validator that fits the document's format, so PDF, XML and CMS output all
        // go through this method.
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(signed));
        // A default verifier; the asserts below check only the signature value, not trust in the
        // chain.
        validator.setCertificateVerifier(new CommonCertificateVerifier());
        DiagnosticData data = validator.validateDocument().getDiagnosticData();
        // The DSS id of this signer's certificate; signatures made with other certificates are
        // filtered out.
        String signer = new CertificateToken(cert).getDSSIdAsString();
        List<SignatureWrapper> signatures = data.getSignatures().stream()
                .filter(s -> signer.equals(s.getSigningCertificate().getId())).toList();
        assertEquals(1, signatures.size());
        assertTrue(signatures.get(0).isSignatureIntact() && signatures.get(0).isSignatureValid(), "signature value verifies");
        return signatures.get(0);
    }

    /** A one-page PDF made with PDFBox. */
    public static byte[] pdf() throws Exception {
        // The bytes are taken inside the try, before try-with-resources closes the document.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Checked exceptions become IllegalStateException, so this can be called from field
     * initializers.
     */
    public static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            boolean ca) {
        try {
            X500Name issuerName = issuer == null ? new X500Name(subject)
                    : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
            long now = System.currentTimeMillis();
            // Valid from one hour before now (3,600,000 ms) until 365 days after (86,400,000 ms ×
            // 365).
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                    BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 3_600_000L),
                    new Date(now + 86_400_000L * 365), new X500Name(subject), key);
            // Basic constraints are marked critical, with the CA flag taken from the parameter.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            // Key usage is critical: certificate and CRL signing for a CA, digital signature and
            // non-repudiation for a signer.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            // The issuer key signs with SHA256withRSA, and the converter turns the Bouncy Castle
            // holder into a JCA X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

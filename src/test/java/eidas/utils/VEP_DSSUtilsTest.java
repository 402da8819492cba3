/*
 * Tests VEP_DSSUtils conversions between a JCA certificate and a Bouncy Castle certificate holder,
 * and PKCS12 parsing from both bytes and a file path. Each parsed token is checked by signing with
 * it and verifying with the JCA. Its chain is compared with the one EsigDssUtils builds from the
 * same certificates.
 */
package eidas.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miredex.util.TestPki;

import eidas.xades.util.EsigDssUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VEP_DSSUtilsTest {

    /**
     * Built once when the class loads and shared by both tests.
     */
    static final TestPki PKI = new TestPki("Ana Novak");

    /** Certificate holder round trip; bytes that are no certificate give null. */
    @Test
    void holderRoundTrip() throws Exception {
        X509CertificateHolder holder = VEP_DSSUtils.x509CertificateToCertificateHolder(PKI.cert);
        // The holder must carry the same DER bytes as the original, and converting those bytes
        // back must give an equal certificate.
        assertArrayEquals(PKI.cert.getEncoded(), holder.getEncoded());
        assertEquals(PKI.cert, VEP_DSSUtils.x509certificateHolderTox509Certificate(holder.getEncoded()));
        // Three bytes that are no DER certificate give null instead of an exception.
        assertNull(VEP_DSSUtils.x509certificateHolderTox509Certificate(new byte[] { 1, 2, 3 }));
    }

    /** A PKCS12 from bytes or a file gives a token whose key signs; EsigDssUtils keeps the chain order. */
    @Test
    void parsePkcs12GivesAWorkingToken(@TempDir Path dir) throws Exception {
        // The same PKCS12 bytes go to a file, so the bytes overload and the path overload are
        // checked on identical content.
        Path file = Files.write(dir.resolve("signer.p12"), PKI.pkcs12("secret"));
        for (Pkcs12SignatureToken token : List.of(VEP_DSSUtils.parsePKCS12(PKI.pkcs12("secret"), "secret"),
                VEP_DSSUtils.parsePKCS12(file.toString(), "secret"))) {
            // Closes each token after its checks; the loop variable is effectively final, so it
            // can serve as the resource.
            try (token) {
                DSSPrivateKeyEntry key = token.getKeys().get(0);
                assertEquals(new CertificateToken(PKI.cert), key.getCertificate());
                // Signs the single byte 42. The JCA verification below with SHA256withRSA against
                // the certificate's public key proves the token used the certificate's own key.
                SignatureValue value = token.sign(new ToBeSigned(new byte[] { 42 }), DigestAlgorithm.SHA256, key);
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(PKI.cert);
                verifier.update(new byte[] { 42 });
                assertEquals(true, verifier.verify(value.getValue()));
                // assertArrayEquals compares element by element, so the chain order must match as
                // well as its members.
                assertArrayEquals(key.getCertificateChain(), EsigDssUtils.toJoinupCertificateChain(PKI.chain()));
            }
        }
    }
}

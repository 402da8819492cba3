/*
 * Signs the same bytes with a JcaSignatureToken opened two ways: from the NetHsmFixture's PKCS12
 * file, and from the KeyStore the fixture loads through NetHsmProvider. The JDK then checks the
 * value against the signer certificate. The provider is added once in @BeforeAll, before the
 * fixture is built, and the fixture is closed in @AfterAll.
 */
package eidas.jca;

import static com.miredex.hsm.net.jca.NetHsmFixture.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.hsm.net.jca.NetHsmFixture;
import com.miredex.hsm.net.jca.NetHsmProvider;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Security;
import java.security.Signature;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JcaSignatureTokenTest {

    private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    static NetHsmFixture hsm;

    @BeforeAll
    static void start() throws Exception {
        Security.addProvider(new NetHsmProvider());
        hsm = new NetHsmFixture(dir);
    }

    @AfterAll
    static void stop() {
        hsm.close();
    }

    @Test
    void signsWithTheKeyOfAPkcs12File() throws Exception {
        // Each call gets its own copy of PASSWORD, so whatever the token does with its array
        // leaves the shared one unchanged.
        try (JcaSignatureToken token = new JcaSignatureToken(hsm.hsmFile.toString(), "PKCS12", PASSWORD.clone())) {
            signsWithTheSignerKey(token);
        }
    }

    @Test
    void signsWithTheKeyOfTheNetHsmStore() throws Exception {
        try (JcaSignatureToken token = new JcaSignatureToken(hsm.load(PASSWORD.clone()), PASSWORD.clone())) {
            signsWithTheSignerKey(token);
        }
    }

    private static void signsWithTheSignerKey(JcaSignatureToken token) throws Exception {
        // Exactly one key entry, and none for the CA certificate.
        assertEquals(1, token.getKeys().size());
        assertNull(token.getKeyForCertificate(hsm.ca));
        // SHA-256 is named as the digest while DATA goes in whole, and SHA256withRSA over DATA
        // must verify the value, so the token hashes the data itself.
        SignatureValue value = token.sign(new ToBeSigned(DATA), DigestAlgorithm.SHA256, token.getKeyForCertificate(hsm.signer));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(hsm.signer);
        verifier.update(DATA);
        assertTrue(verifier.verify(value.getValue()));
    }
}

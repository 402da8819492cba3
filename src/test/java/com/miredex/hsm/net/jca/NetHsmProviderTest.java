/*
 * Checks the NetHSM JCA provider against a NetHsmFixture. start registers the provider, builds the
 * fixture in a class-wide temporary folder and loads one key store that every test shares; stop
 * shuts the server down. The tests cover entry lookup, key retrieval and password checks, and
 * signing on the server with the result verified by an ordinary provider. They also cover refusal
 * of foreign keys and wrong passwords, and the write calls that throw. Registration has to come
 * first, since the fixture's load asks for a KeyStore of type NetHSM.
 */
package com.miredex.hsm.net.jca;

import static com.miredex.hsm.net.jca.NetHsmFixture.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.hsm.net.model.NetHsmPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hc.core5.http.MethodNotSupportedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetHsmProviderTest {

    private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);

    /**
     * The field is static, so JUnit makes this folder once for the class before start runs and
     * removes it after stop.
     */
    @TempDir
    static Path dir;
    static NetHsmFixture hsm;
    static KeyStore keyStore;

    @BeforeAll
    static void start() throws Exception {
        Security.addProvider(new NetHsmProvider());
        hsm = new NetHsmFixture(dir);
        // A copy is passed so the shared PASSWORD array stays intact whatever load does with the
        // array it gets.
        keyStore = hsm.load(PASSWORD.clone());
    }

    @AfterAll
    static void stop() {
        hsm.close();
    }

    @Test
    void loadReadsTheEntriesOfTheHsmStore() throws Exception {
        // Aliases come as an enumeration with no set order, so they are compared as sets.
        assertEquals(Set.of("signer", "ca"), new HashSet<>(Collections.list(keyStore.aliases())));
        assertEquals(2, keyStore.size());
        assertTrue(keyStore.containsAlias("ca"));
        assertFalse(keyStore.containsAlias("other"));
        assertTrue(keyStore.isKeyEntry("signer") && !keyStore.isCertificateEntry("signer"));
        assertTrue(keyStore.isCertificateEntry("ca") && !keyStore.isKeyEntry("ca"));
        assertEquals(hsm.signer, keyStore.getCertificate("signer"));
        // Leaf first, the order in which the fixture stored the chain.
        assertArrayEquals(new Certificate[] {hsm.signer, hsm.ca}, keyStore.getCertificateChain("signer"));
        // ca also sits in the signer chain, yet the expected answer is the certificate entry's
        // alias.
        assertEquals("ca", keyStore.getCertificateAlias(hsm.ca));
        // An unknown alias gives null rather than an exception.
        assertNull(keyStore.getCertificate("other"));
        assertNull(keyStore.getCertificateChain("other"));
    }

    @Test
    void getKeyGivesAnHsmKeyForKeyEntriesOnly() throws Exception {
        NetHsmPrivateKey key = (NetHsmPrivateKey) keyStore.getKey("signer", PASSWORD);
        assertEquals("signer", key.getAlias());
        assertEquals("RSA", key.getAlgorithm());
        // Certificate-only and unknown aliases give null; a wrong key password on a key entry
        // throws instead.
        assertNull(keyStore.getKey("ca", PASSWORD));
        assertNull(keyStore.getKey("other", PASSWORD));
        assertThrows(UnrecoverableKeyException.class, () -> keyStore.getKey("signer", "wrong".toCharArray()));
    }

    @Test
    void theHsmSignsAndTheSignatureVerifies() throws Exception {
        PrivateKey key = (PrivateKey) keyStore.getKey("signer", PASSWORD);
        // Each pair is the name asked of the HSM provider and the standard name an ordinary
        // provider verifies with, so RSA/SHA512 must produce a SHA512withRSA signature.
        for (String[] names : new String[][] {{"SHA256withRSA", "SHA256withRSA"}, {"RSA/SHA512", "SHA512withRSA"}}) {
            Signature signature = Signature.getInstance(names[0]);
            signature.initSign(key);
            signature.update(DATA);
            // SHA256withRSA and SHA512withRSA signatures are deterministic, so signing the same
            // data again must give identical bytes; that is what lets the next steps compare
            // values.
            byte[] value = signature.sign();
            // After sign() the object must take fresh data: a second round over DATA alone gives
            // the same value.
            signature.update(DATA);
            assertArrayEquals(value, signature.sign(), "sign() starts over");
            // This stray byte must be dropped by the following initSign, or the value would
            // differ.
            signature.update(new byte[] {1});
            signature.initSign(key);
            signature.update(DATA);
            assertArrayEquals(value, signature.sign(), "initSign() starts over");
            // No provider was named in getInstance, so this checks that the NetHSM provider was
            // the one picked for its key.
            assertEquals(NetHsmProvider.PROVIDER_NAME, signature.getProvider().getName());
            Signature verifier = Signature.getInstance(names[1]);
            // Verification uses the fixture's certificate and whichever provider the platform
            // picks, independent of the HSM.
            verifier.initVerify(hsm.signer);
            verifier.update(DATA);
            assertTrue(verifier.verify(value), names[0]);
        }
    }

    @Test
    void keysTheHsmDoesNotSignWithAreRefused() throws Exception {
        PrivateKey plain = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // The provider is named so that its own implementation is the one asked to take the plain
        // key.
        Signature signature = Signature.getInstance("SHA256withRSA", NetHsmProvider.PROVIDER_NAME);
        InvalidKeyException e = assertThrows(InvalidKeyException.class, () -> signature.initSign(plain));
        // The message prefix is checked too, so an InvalidKeyException raised for another reason
        // would not pass.
        assertTrue(e.getMessage().startsWith("Unsupported key type"), e.getMessage());

        NetHsmPrivateKey refused = (NetHsmPrivateKey) keyStore.getKey("signer", PASSWORD);
        // The key object carries its own password; initSign accepts it regardless, and the refusal
        // only shows when sign() reaches the server.
        refused.setPassword("wrong".toCharArray());
        signature.initSign(refused);
        signature.update(DATA);
        assertThrows(SignatureException.class, signature::sign, "the HSM refuses the key password");
    }

    @Test
    void aWrongStorePasswordFailsTheLoad() {
        // Following the KeyStore.load contract, a wrong store password surfaces as IOException.
        assertThrows(IOException.class, () -> hsm.load("wrong".toCharArray()));
    }

    @Test
    void unsupportedCallsKeepThrowing() throws Exception {
        // Every write call, plus getCreationDate and store, is expected to throw
        // MethodNotSupportedException, whatever entry type is passed.
        Key key = keyStore.getKey("signer", PASSWORD);
        Certificate[] chain = {hsm.signer};
        assertThrows(MethodNotSupportedException.class, () -> keyStore.setKeyEntry("x", key, PASSWORD, chain));
        assertThrows(MethodNotSupportedException.class, () -> keyStore.setKeyEntry("x", new byte[1], chain));
        assertThrows(MethodNotSupportedException.class, () -> keyStore.setCertificateEntry("x", hsm.ca));
        assertThrows(MethodNotSupportedException.class, () -> keyStore.deleteEntry("ca"));
        assertThrows(MethodNotSupportedException.class, () -> keyStore.getCreationDate("ca"));
        assertThrows(MethodNotSupportedException.class, () -> keyStore.store(new ByteArrayOutputStream(), PASSWORD));
    }
}

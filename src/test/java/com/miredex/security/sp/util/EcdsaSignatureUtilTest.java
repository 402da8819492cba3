package com.miredex.security.sp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;

import org.junit.jupiter.api.Test;

class EcdsaSignatureUtilTest {

    /** A P1363 (r||s) signature of a real P-256 key becomes DER that verifies; DER is kept; bad lengths are refused. */
    @Test
    void p1363ToDer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(keys.getPrivate());
        signer.update(new byte[] { 42 });
        byte[] p1363 = signer.sign();

        byte[] der = EcdsaSignatureUtil.ensureDer(p1363, 32);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(new byte[] { 42 });
        assertTrue(verifier.verify(der));
        assertSame(der, EcdsaSignatureUtil.ensureDer(der, 32));

        // r with its top bit set gets a 0x00 byte, s = 1 with leading zeros is cut to one byte
        byte[] rs = new byte[8];
        rs[0] = (byte) 0x80;
        rs[7] = 1;
        assertArrayEquals(new byte[] { 0x30, 0x0A, 0x02, 0x05, 0, (byte) 0x80, 0, 0, 0, 0x02, 0x01, 1 },
                EcdsaSignatureUtil.ensureDer(rs, 0));

        assertThrows(SignatureException.class, () -> EcdsaSignatureUtil.ensureDer(new byte[63], 32));
        assertThrows(SignatureException.class, () -> EcdsaSignatureUtil.ensureDer(new byte[64], 48));
        assertThrows(SignatureException.class, () -> EcdsaSignatureUtil.ensureDer(new byte[0], 32));
    }
}

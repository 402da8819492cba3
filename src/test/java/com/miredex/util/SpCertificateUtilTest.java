/*
 * Checks that SpCertificateUtil turns a list of DER bytes into a chain in the same order and
 * throws CertificateException for bytes that are not a certificate. getFriendlyName must return
 * the CN value, or the whole name when there is no CN.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class SpCertificateUtilTest {

    /** A chain from DER bytes keeps its order; the friendly name is the CN, else the whole name. */
    @Test
    void chainFromBytesAndFriendlyName() throws Exception {
        TestPki pki = new TestPki("Ana Novak");
        Certificate[] chain = SpCertificateUtil.toX509CertificateChain(List.of(pki.cert.getEncoded(), pki.ca.getEncoded()));
        // The list order (signer, then CA) must come back unchanged.
        assertArrayEquals(pki.chain(), chain);
        assertThrows(CertificateException.class, () -> SpCertificateUtil.toX509Certificate(new byte[] { 1, 2, 3 }));

        assertEquals("Ana Novak", SpCertificateUtil.getFriendlyName(pki.cert.getSubjectX500Principal()));
        // The input has a space after the comma and the expected name does not, so the result is a
        // reformatted name, not the input string.
        assertEquals("O=Miredex,C=SI", SpCertificateUtil.getFriendlyName(new X500Principal("O=Miredex, C=SI")));
    }
}

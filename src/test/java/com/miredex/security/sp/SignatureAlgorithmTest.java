/*
 * Checks SignatureAlgorithm.parse and jcaName: case, spaces, hyphens and underscores are ignored,
 * null defaults to SHA1withRSA, and unsupported hashes, families, reversed word order and the
 * empty string throw.
 */
package com.miredex.security.sp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miredex.security.sp.provider.KeyFamily;

import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class SignatureAlgorithmTest {

    /** Names are normalised to HASHwithFAMILY, null means SHA1withRSA, other hashes and families are refused. */
    @Test
    void parsesNamesDefaultAndRefusals() throws Exception {
        assertEquals("SHA256withECDSA", SignatureAlgorithm.parse(" sha-256 with_ecdsa ").toString());
        assertEquals("SHA512withRSA", SignatureAlgorithm.parse("SHA512withRSA").jcaName(KeyFamily.RSA));
        // jcaName keeps the parsed hash but takes the family from its argument, so a name parsed
        // as RSA yields ECDSA.
        assertEquals("SHA384withECDSA", SignatureAlgorithm.parse("sha384withrsa").jcaName(KeyFamily.ECDSA));
        assertEquals("SHA1withRSA", SignatureAlgorithm.parse(null).toString());
        for (String refused : new String[] { "MD5withRSA", "SHA256withDSA", "RSA_SHA256", "" }) {
            assertThrows(NoSuchAlgorithmException.class, () -> SignatureAlgorithm.parse(refused), refused);
        }
    }
}

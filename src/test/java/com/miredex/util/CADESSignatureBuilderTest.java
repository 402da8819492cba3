/*
 * Signs a document in three calls: init builds the eidas.cades builder, getBytesToSign gives the
 * bytes that TestPki signs outside the builder, and signDocument embeds that value. The resulting
 * CMS is checked with Bouncy Castle and with DSS. The eidas.cades builder is also used on its own
 * with its default parameters. Unknown algorithm names must throw IllegalArgumentException: the
 * digest name already at init, the signature name only at signDocument.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eidas.cades.CAdESSignatureBuilder;
import eidas.cades.parameters.CAdESSignatureParametersFactory;
import eidas.cades.service.CAdESSignatureServiceFactory;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

class CADESSignatureBuilderTest {

    static final TestPki PKI = new TestPki("Ana Novak");
    static final byte[] DOCUMENT = "a document to sign".getBytes(StandardCharsets.UTF_8);

    /** The enveloping CMS holds the document and a signer info by the signer that verifies. */
    @Test
    void cmsSignsTheDocument() throws Exception {
        CADESSignatureBuilder builder = new CADESSignatureBuilder(new TSAConfig());
        CAdESSignatureBuilder cades = builder.init(PKI.cert, PKI.chain(), DOCUMENT);
        // PKI.sign uses SHA256withRSA over the bytes as given, so the builder's default digest and
        // signature algorithm must be SHA-256 with RSA for the checks below to pass.
        byte[] cms = builder.signDocument(cades, PKI.sign(builder.getBytesToSign(cades)));

        CMSSignedData signedData = new CMSSignedData(cms);
        // The CMS is enveloping, so its signed content is the document bytes themselves.
        assertArrayEquals(DOCUMENT, (byte[]) signedData.getSignedContent().getContent());
        // Only the first signer info is checked; assertSignedBy below also requires exactly one
        // signature by this certificate.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(PKI.cert)));
        PKI.assertSignedBy(cms);

        // eidas.cades with its default parameters and algorithm: SHA-256 with RSA
        CAdESSignatureBuilder defaults = new CAdESSignatureBuilder(CAdESSignatureServiceFactory.forVepCAdESBaselineB(),
                CAdESSignatureParametersFactory.forVepCAdESBaselineB(), DOCUMENT, PKI.cert, PKI.chain());
        PKI.assertSignedBy(defaults.getSignature(PKI.sign(defaults.getBytesToSign())));
    }

    @Test
    void unknownAlgorithmNamesAreRefused() {
        // The digest name "SHA999" is refused at init, before any signing.
        assertThrows(IllegalArgumentException.class,
                () -> new CADESSignatureBuilder(new TSAConfig(), "SHA999", "RSA_SHA256").init(PKI.cert, PKI.chain(), DOCUMENT));
        CADESSignatureBuilder builder = new CADESSignatureBuilder(new TSAConfig(), "SHA256", "RSA_SHA999");
        CAdESSignatureBuilder cades = builder.init(PKI.cert, PKI.chain(), DOCUMENT);
        // The signature name "RSA_SHA999" gets through init and is refused at signDocument; the
        // 256 zero bytes only match an RSA-2048 value in length.
        assertThrows(IllegalArgumentException.class, () -> builder.signDocument(cades, new byte[256]));
    }
}

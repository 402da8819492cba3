/*
 * Builds PAdES parameters from SignerParameters with getPadesSignatureParameters and checks the
 * visible text derived from the certificate. It then signs a one-page PDF with
 * PAdESSignatureBuilder and checks through DSS that the reason is kept.
 */
package eidas.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.util.TestPki;

import eidas.pades.parameters.SignerParameters;
import eidas.pades.service.PAdESSignatureServiceFactory;

import eu.europa.esig.dss.pades.PAdESSignatureParameters;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PAdESSignatureBuilderTest {

    static final TestPki PKI = new TestPki("Ana Novak");

    /** The visible text names the signer and issuer parsed from the certificate; then the PDF is signed. */
    @Test
    void signerTextFromCertificateThenSign(@TempDir Path dir) throws Exception {
        SignerParameters signer = new SignerParameters();
        signer.signatureImage = dir.resolve("signature.png").toString();
        // The image file must exist at signer.signatureImage, so a 40 by 20 PNG is written there.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", Path.of(signer.signatureImage).toFile());
        signer.signatureImageX = 100;
        signer.signatureImageY = 10;
        signer.reason = "Approval";
        byte[] pdf = TestPki.pdf();

        PAdESSignatureParameters parameters = PAdESSignatureBuilder.getPadesSignatureParameters(false, PKI.cert, pdf, signer);
        String text = parameters.getImageParameters().getTextParameters().getText();
        assertTrue(text.startsWith("Signer: Ana Novak"), text);
        // The CA name was built with C first, yet the text starts at CN=Test CA; the serial
        // appears in BigInteger's decimal form.
        assertTrue(text.contains("Iss: CN=Test CA,") && text.contains("S/N: " + PKI.cert.getSerialNumber()), text);

        PAdESSignatureBuilder builder = new PAdESSignatureBuilder(PAdESSignatureServiceFactory.forVepPAdESBaseline(),
                parameters, pdf, PKI.cert, PKI.chain());
        byte[] signed = builder.getSignature(PKI.sign(builder.getBytesToSign())); // SHA-256 with RSA, as the parameters
        // The reason set on SignerParameters comes back from DSS.
        assertEquals("Approval", PKI.assertSignedBy(signed).getReason());
    }
}

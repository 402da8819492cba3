/*
 * Signs a one-page PDF again and again through PdfSignatureBuilder, with the same visible
 * parameters each time (x 100, y 10, page 1, text and image) and a new signer each time. DSS and
 * SignaturePositioner then check where each signature field lands. The first field sits at the
 * requested x. Each later signer asks for that same spot and is moved to a free slot so that
 * fields don't overlap: the second goes 115 to the right on the same row, and the fifth ends up at
 * (100, 75).
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.security.sp.model.VisiblePdfSignatureParameters;

import eidas.pades.PAdESSignatureBuilder;
import eidas.utils.SignaturePositioner;
import eidas.utils.SignaturePositioner.SignaturePositionBean;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignatureBuilderTest {

    static final TestPki FIRST = new TestPki("Ana Novak");
    static final TestPki SECOND = new TestPki("Bor Kos");

    /** Visible signatures (text and image) at the default position; the second signer gets the next slot. */
    @Test
    void secondSignerTakesNextSlot(@TempDir Path dir) throws Exception {
        Path image = dir.resolve("signature.png");
        // A 40 by 20 RGB PNG, used for both the signature image and the timestamp image.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        // The text holds a literal backslash followed by n, not a line break.
        VisiblePdfSignatureParameters visible = VisiblePdfSignatureParameters.builder().x(100).y(10).page(1)
                .signatureText("Signed\\nby me").signatureImagePath(image.toString())
                .tsSignatureImagePath(image.toString()).build();

        byte[] once = sign(FIRST, visible, TestPki.pdf());
        // The second signer signs the bytes that already carry the first signature, so the first
        // must still verify afterwards.
        byte[] twice = sign(SECOND, visible, once);
        FIRST.assertSignedBy(twice);
        // DSS must report no page where signature annotations overlap.
        assertTrue(SECOND.assertSignedBy(twice).getPdfAnnotationsOverlapConcernedPages().isEmpty(), "no overlap");

        try (PDDocument pdf = PDDocument.load(twice)) {
            List<SignaturePositionBean> fields = SignaturePositioner.getAllSignaturePositions(pdf);
            assertEquals(2, fields.size());
            // Index 0 is the first signer's field at the requested x = 100; index 1 is 115 further
            // right, at the same y.
            assertEquals(100, fields.get(0).getRect().x);
            assertEquals(215, fields.get(1).getRect().x);
            assertEquals(fields.get(0).getRect().y, fields.get(1).getRect().y);
            assertFalse(SignaturePositioner.rectanglesOverlap(fields.get(0).getRect(), fields.get(1).getRect()));
        }

        // the fourth signer takes the slot left of the origin; the fifth still gets a free slot
        byte[] more = twice;
        // Three more signers on top of the two, five fields in all.
        for (String name : new String[] {"Cene Vrh", "Dan Mlakar", "Eva Zupan"}) {
            more = sign(new TestPki(name), visible, more);
        }
        try (PDDocument pdf = PDDocument.load(more)) {
            Rectangle fifth = SignaturePositioner.getAllSignaturePositions(pdf).get(4).getRect();
            // The fifth field has x back at the requested 100 and y 75 instead of 10.
            assertEquals(new Point(100, 75), fifth.getLocation());
        }
    }

    /**
     * A fresh builder with an empty TSAConfig per call, following the same init, getBytesToSign,
     * signDocument order as production use.
     */
    private static byte[] sign(TestPki signer, VisiblePdfSignatureParameters visible, byte[] pdf) throws Exception {
        PdfSignatureBuilder builder = new PdfSignatureBuilder(new TSAConfig());
        PAdESSignatureBuilder pades = builder.init(signer.cert, signer.chain(), visible, pdf);
        return builder.signDocument(pades, signer.sign(builder.getBytesToSign(pades)));
    }
}

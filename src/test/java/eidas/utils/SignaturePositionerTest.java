/*
 * Tests SignaturePositioner in two ways. The first uses pure geometry: strict rectangle overlap,
 * and the four ways a new box is placed beside a reference box. The second signs a small PDF with
 * a visible signature and checks that the field is read back at the requested place by both
 * position readers, and that a box over it is moved aside.
 */
package eidas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.security.sp.model.VisiblePdfSignatureParameters;
import com.miredex.util.PdfSignatureBuilder;
import com.miredex.util.TSAConfig;
import com.miredex.util.TestPki;

import eidas.pades.PAdESSignatureBuilder;

import eu.europa.esig.dss.pdf.AnnotationBox;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class SignaturePositionerTest {

    /** Overlap is strict, new positions leave a gap of 1 beside the reference box. */
    @Test
    void overlapAndNewPosition() {
        // The first box spans x 0 to 10 and the second starts at 10, so they only touch and do not
        // overlap. At 9,9 they share a 1 by 1 square and do overlap.
        assertFalse(SignaturePositioner.rectanglesOverlap(new Rectangle(0, 0, 10, 10), new Rectangle(10, 0, 10, 10)));
        assertTrue(SignaturePositioner.rectanglesOverlap(new Rectangle(0, 0, 10, 10), new Rectangle(9, 9, 10, 10)));
        // Corners 100,100 to 150,130, so the new box of 50 by 30 has the same size as the
        // reference.
        AnnotationBox box = new AnnotationBox(100, 100, 150, 130);
        // RIGHT: minX = 150 + 1 = 151, maxX = 151 + 50 = 201. LEFT: maxX = 100 − 1 = 99, minX = 99
        // − 50 = 49. TOP: minY = 130 + 1 = 131, maxY = 161. BOTTOM: maxY = 99, minY = 69. Y grows
        // upward, and the other axis is unchanged.
        assertBox(151, 100, 201, 130, SignaturePositioner.getNewSignaturePosition(box, 50, 30, NewSignaturePosition.RIGHT));
        assertBox(49, 100, 99, 130, SignaturePositioner.getNewSignaturePosition(box, 50, 30, NewSignaturePosition.LEFT));
        assertBox(100, 131, 150, 161, SignaturePositioner.getNewSignaturePosition(box, 50, 30, NewSignaturePosition.TOP));
        assertBox(100, 69, 150, 99, SignaturePositioner.getNewSignaturePosition(box, 50, 30, NewSignaturePosition.BOTTOM));
    }

    /** The field of a signed PDF is read back the same way by both readers (in whole units); a box over it is moved aside. */
    @Test
    void positionsReadFromSignedPdf() throws Exception {
        TestPki pki = new TestPki("Ana Novak");
        PdfSignatureBuilder builder = new PdfSignatureBuilder(new TSAConfig());
        // Requests the visible field at 300,400 on page 1, the values checked below.
        PAdESSignatureBuilder pades = builder.init(pki.cert, pki.chain(),
                VisiblePdfSignatureParameters.builder().x(300).y(400).page(1).signatureText("Signed").build(), TestPki.pdf());
        // The bytes to sign are signed outside the builder with the test key, then passed back to
        // finish the PDF.
        byte[] signed = builder.signDocument(pades, pki.sign(builder.getBytesToSign(pades)));

        try (PDDocument pdf = PDDocument.load(signed)) {
            Rectangle field = SignaturePositioner.getAllSignaturePositions(pdf).get(0).getRect();
            assertEquals(300, field.x);
            assertEquals(400, field.y);
            assertTrue(field.width > 0 && field.height > 0);
            // The corner must match the other reader exactly. Width and height may differ from it
            // by one unit, which the check below allows.
            Rectangle last = SignaturePositioner.getLastSignaturePosition(pdf, 0); // reads whole units, not rounded
            assertEquals(field.getLocation(), last.getLocation());
            // last::toString supplies the failure message lazily, showing the rectangle only when
            // the check fails.
            assertTrue(Math.abs(field.height - last.height) <= 1 && Math.abs(field.width - last.width) <= 1, last::toString);

            // Covers exactly the signature field, so it overlaps it.
            AnnotationBox over = new AnnotationBox(field.x, field.y, field.x + field.width, field.y + field.height);
            AnnotationBox moved = SignaturePositioner.setSignaturePosition(over, 1, signed);
            assertFalse(moved.isOverlap(over));
            // A box clear of every field yields null rather than a box.
            assertNull(SignaturePositioner.setSignaturePosition(new AnnotationBox(10, 10, 20, 20), 1, signed));
            // one slot, taken: no next slot in the list, so the box is placed as without a list
            assertNull(SignaturePositioner.setSignaturePositionNextFromList(new AnnotationBox(10, 10, 20, 20), 1,
                    new HashMap<>(Map.of(0L, new Rectangle(300, 400, 10, 10))), signed));
        }
    }

    /**
     * Compares the toString forms, so the float corners must print identically.
     */
    private static void assertBox(float minX, float minY, float maxX, float maxY, AnnotationBox box) {
        assertEquals(new AnnotationBox(minX, minY, maxX, maxY).toString(), box.toString());
    }
}

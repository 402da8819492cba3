/*
 * Tests XmlUtils: gathering signatures into one Signatures element by DOM and by text, listing and
 * marking element ids, and writing an object as XML. sanitize tries the DOM route first. byText
 * calls the text route directly, so inputs the parser would accept also reach it.
 */
package eidas.xades.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest {

    /** All signatures end up in one Signatures envelope, by DOM or, for XML the parser refuses, by text. */
    @Test
    void sanitizeGathersSignatures() {
        String root = "<r:Root xmlns:r=\"urn:r\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><r:Document>x</r:Document>";
        // DOM route: the loose s1 and the s2 already wrapped end up in one r:Signatures element
        // after r:Document, with s1 first. The wrapper takes the root's prefix.
        assertEquals(root + "<r:Signatures><ds:Signature Id=\"s1\"/><ds:Signature Id=\"s2\"/></r:Signatures></r:Root>",
                sanitize(root + "<ds:Signature Id=\"s1\"/><r:Signatures><ds:Signature Id=\"s2\"/></r:Signatures></r:Root>"));
        // "ds" is not declared, so the DOM route fails and the text route moves the Data out of the envelope
        assertEquals("<Root><Document>x<Data Id=\"v\">y</Data></Document><Signatures> <ds:Signature Id=\"s1\">"
                + "<ds:Object></ds:Object></ds:Signature> </Signatures></Root>",
                sanitize("<Root><Document>x</Document><ds:Signature Id=\"s1\"><ds:Object><Data Id=\"v\">y</Data>"
                        + "</ds:Object></ds:Signature></Root>"));
        // by text: signatures without a prefix, moved text with '$' or a backslash, a Document with a prefix
        assertEquals("<Root><Document>x<Data Id=\"v\">$0 \\</Data></Document><Signatures> <Signature Id=\"s1\">"
                + "<Object></Object></Signature> </Signatures></Root>", byText("<Root><Document>x</Document>"
                + "<Signature Id=\"s1\"><Object><Data Id=\"v\">$0 \\</Data></Object></Signature></Root>"));
        // With a prefixed Document, the text route keeps that prefix on both the moved Data and
        // the new Signatures element.
        String prefixed = "<r:Root xmlns:r=\"urn:r\" xmlns:ds=\"urn:ds\"><r:Document>x";
        assertEquals(prefixed + "<r:Data Id=\"v\">y</r:Data></r:Document><r:Signatures> <ds:Signature Id=\"s1\"><ds:Object>"
                + "</ds:Object></ds:Signature> </r:Signatures></r:Root>", byText(prefixed + "</r:Document><ds:Signature Id=\"s1\">"
                + "<ds:Object><r:Data Id=\"v\">y</r:Data></ds:Object></ds:Signature></r:Root>"));
    }

    @Test
    void elementIdsLeaveSignaturesOut() throws Exception {
        // Ids use three spellings (ID, Id, id) and sit on the root, on ordinary elements and on
        // signatures both inside and outside Signatures.
        Document document = XmlUtils.buildDOMDocument(("<Root ID=\"r\"><A Id=\"a\"><B ID=\"b\"/></A><Signatures><Signature Id=\"s\"/>"
                + "</Signatures><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" id=\"s2\"/></Root>")
                .getBytes(StandardCharsets.UTF_8));
        // Only a and b are listed: the root's id and both signature ids are left out.
        assertEquals(List.of("a", "b"), XmlUtils.getDocumentElementIds(document));
        // Registers all three spellings as DOM ID attributes; until then getElementById finds
        // nothing, because a parser without a schema knows no ID attributes.
        XmlUtils.markIdAttributes(document);
        assertNotNull(document.getElementById("b"));
        assertNotNull(document.getElementById("s2"));
        assertNotNull(document.getElementById("r"), "the root's ID too");
        // The expected form has a line feed and four spaces of indent before the field's element.
        assertTrue(XmlUtils.toXml(new Item()).contains("<item>\n    <name>x</name>\n</item>"));
    }

    private static String sanitize(String xml) {
        return new String(XmlUtils.sanitizeSignatureElements(xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * The expected output here keeps $0 and the backslash as written, characters a regex
     * replacement would read as a group reference and an escape.
     */
    private static String byText(String xml) {
        return new String(XmlUtils.sanitizeByStringReplacement(xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static class Item {
        public String name = "x";
    }
}

package eidas.xades.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest {

    /** J21: all signatures end up in one Signatures envelope, by DOM or, for XML the parser refuses, by text. */
    @Test
    void sanitizeGathersSignatures() {
        String root = "<r:Root xmlns:r=\"urn:r\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><r:Document>x</r:Document>";
        assertEquals(root + "<r:Signatures><ds:Signature Id=\"s1\"/><ds:Signature Id=\"s2\"/></r:Signatures></r:Root>",
                sanitize(root + "<ds:Signature Id=\"s1\"/><r:Signatures><ds:Signature Id=\"s2\"/></r:Signatures></r:Root>"));
        // "ds" is not declared, so the DOM route fails and the text route moves the Data out of the envelope
        assertEquals("<Root><Document>x<Data Id=\"v\">y</Data></Document><Signatures> <ds:Signature Id=\"s1\">"
                + "<ds:Object></ds:Object></ds:Signature> </Signatures></Root>",
                sanitize("<Root><Document>x</Document><ds:Signature Id=\"s1\"><ds:Object><Data Id=\"v\">y</Data>"
                        + "</ds:Object></ds:Signature></Root>"));
    }

    @Test
    void elementIdsLeaveSignaturesOut() throws Exception {
        Document document = XmlUtils.buildDOMDocument(("<Root><A Id=\"a\"><B ID=\"b\"/></A><Signatures><Signature Id=\"s\"/>"
                + "</Signatures><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" id=\"s2\"/></Root>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("a", "b"), XmlUtils.getDocumentElementIds(document));
        XmlUtils.markIdAttributes(document);
        assertNotNull(document.getElementById("b"));
        assertNotNull(document.getElementById("s2"));
        assertTrue(XmlUtils.toXml(new Item()).contains("<item>\n    <name>x</name>\n</item>"));
    }

    private static String sanitize(String xml) {
        return new String(XmlUtils.sanitizeSignatureElements(xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static class Item {
        public String name = "x";
    }
}

/*
 * Checks that com.miredex.util.SignedDocumentBuilder and eidas.xades.SignedDocumentBuilder both
 * gather every Visualisation element, prefixed or not, under Visualisations. Also checks that
 * markIdAttributes lets getElementById find elements by Id and iD attributes, the root included,
 * and that serialize writes with or without the XML declaration.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlUtilTest {

    /** Both SignedDocumentBuilder classes gather the Visualisation elements under Visualisations. */
    @Test
    void signedDocumentBuildersGatherVisualisations() throws Exception {
        // Five Visualisation elements: two before Visualisations, one inside it, one after it, and
        // one in namespace urn:x.
        byte[] xml = ("<Document><Visualisation Id=\"b1\"/><Visualisation Id=\"b2\"/><Visualisations><Visualisation Id=\"v0\"/></Visualisations><Data Id=\"d\"/>"
                + "<Visualisation Id=\"v1\"/><x:Visualisation xmlns:x=\"urn:x\" Id=\"v2\"/></Document>")
                .getBytes(StandardCharsets.UTF_8);
        for (byte[] signed : List.of(SignedDocumentBuilder.getSignedDocument(xml),
                new eidas.xades.SignedDocumentBuilder().getSignedDocument(new byte[0], xml))) {
            Element visualisations = (Element) XmlUtil.buildDOMDocument(signed).getElementsByTagName("Visualisations").item(0);
            assertEquals(5, visualisations.getElementsByTagNameNS("*", "Visualisation").getLength());
            // Five under Visualisations and five in the whole document, so they were moved, not
            // copied.
            assertEquals(5, visualisations.getOwnerDocument().getElementsByTagNameNS("*", "Visualisation").getLength());
        }
    }

    @Test
    void marksIdAttributesAndSerializes() throws Exception {
        Document document = XmlUtil.buildDOMDocument("<Root Id=\"r\"><A iD=\"a\"/></Root>".getBytes(StandardCharsets.UTF_8));
        XmlUtil.markIdAttributes(document);
        assertNotNull(document.getElementById("a"));
        assertNotNull(document.getElementById("r"), "the root's Id too");
        // With true there is no declaration, and the attributes keep their names and values.
        assertEquals("<Root Id=\"r\"><A iD=\"a\"/></Root>", new String(XmlUtil.serialize(document, true), StandardCharsets.UTF_8));
        assertTrue(new String(XmlUtil.serialize(document, false), StandardCharsets.UTF_8).startsWith("<?xml"));
    }
}

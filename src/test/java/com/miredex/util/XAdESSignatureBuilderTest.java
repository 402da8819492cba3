/*
 * Drives XAdESSignatureBuilder through init, getSignedInfo, getSignature and getSignedDocument,
 * with the value signed by TestPki, and checks the XML with DSS and with both verifyXmlSignature
 * methods. Success of those two methods is read from logback: a ListAppender on the
 * com.miredex.util logger collects events, and each method must log a line ending in "signature
 * valid (core): true". A changed signed element or an unsigned document must throw
 * XMLSignatureException, and an unknown id must throw IllegalArgumentException. An ENVELOPED init
 * with null ids is also signed and checked.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignatureException;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class XAdESSignatureBuilderTest {

    static final TestPki PKI = new TestPki("Ana Novak");
    /**
     * An empty Visualisations, a Visualisation with Id d1 outside it, a Data with Id d2, and a
     * Note with no Id.
     */
    static final byte[] XML = ("<Document><Visualisations/><Visualisation Id=\"d1\">first</Visualisation>"
            + "<Data Id=\"d2\">second</Data><Note>kept</Note></Document>").getBytes(StandardCharsets.UTF_8);

    /**
     * Bytes to sign for two element ids, signed elsewhere, embedded; the signed Visualisation goes back under
     * Visualisations, and DSS and both verifyXmlSignature methods accept the result.
     */
    @Test
    void signsElementIdsInternallyDetached() throws Exception {
        XAdESSignatureBuilder builder = new XAdESSignatureBuilder(new TSAConfig());
        XAdESSignatureParameters parameters = builder.init(PKI.cert, PKI.chain());
        VepXmlSignedInfo info = builder.getSignedInfo(XML, new String[] { "d1", "d2" }, parameters);
        // getSignature builds the signature from the value, and getSignedDocument puts it into the
        // document.
        byte[] signature = builder.getSignature(PKI.sign(info.toBeSigned.getBytes()), info);
        byte[] signed = builder.getSignedDocument(signature, info);
        PKI.assertSignedBy(signed);
        // The first Visualisation now sits under Visualisations, so it was moved, yet DSS accepted
        // the signature above.
        assertEquals("Visualisations", XmlUtil.buildDOMDocument(signed).getElementsByTagName("Visualisation").item(0)
                .getParentNode().getNodeName());

        Logger logger = (Logger) LoggerFactory.getLogger("com.miredex.util");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // Events below INFO would not reach the appender.
        logger.setLevel(Level.INFO);
        try {
            builder.verifyXmlSignature(signed);
            new XmlUtil().verifyXmlSignature(signed);
        } finally {
            // Detached in finally, so the appender stops collecting even if a verifier throws.
            logger.detachAppender(appender);
        }
        // One line per verifier, two in all.
        assertEquals(2, appender.list.stream()
                .filter(e -> e.getFormattedMessage().endsWith("signature valid (core): true")).count());

        // d2 is a signed element, so changing its text must make the check fail.
        byte[] changed = new String(signed, StandardCharsets.UTF_8).replace(">second<", ">changed<").getBytes(StandardCharsets.UTF_8);
        // XML is the input with no signature at all.
        for (byte[] refused : List.of(changed, XML)) { // a changed element, no signature at all
            assertThrows(XMLSignatureException.class, () -> builder.verifyXmlSignature(refused));
            assertThrows(XMLSignatureException.class, () -> new XmlUtil().verifyXmlSignature(refused));
        }
    }

    @Test
    void signsWholeDocumentEnveloped() throws Exception {
        XAdESSignatureBuilder builder = new XAdESSignatureBuilder(new TSAConfig());
        XAdESSignatureParameters parameters = builder.init(PKI.cert, PKI.chain(), SignaturePackaging.ENVELOPED);
        // Null ids and ENVELOPED packaging sign the whole document.
        VepXmlSignedInfo info = builder.getSignedInfo(XML, null, parameters);
        // Here DSS checks getSignature's output directly, without getSignedDocument.
        PKI.assertSignedBy(builder.getSignature(PKI.sign(info.toBeSigned.getBytes()), info));
    }

    @Test
    void unknownElementIdIsRefused() {
        XAdESSignatureBuilder builder = new XAdESSignatureBuilder(new TSAConfig());
        XAdESSignatureParameters parameters = builder.init(PKI.cert, PKI.chain());
        // "nope" matches no element's Id; the call is refused even though d1 exists.
        assertThrows(IllegalArgumentException.class,
                () -> builder.getSignedInfo(XML, new String[] { "d1", "nope" }, parameters));
    }
}

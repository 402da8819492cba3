/*
 * Signs a small XML document three times through XAdESSignatureBuilder, with two element ids, one
 * and none, with timestamps off. The flow is getSignedInfo, an external signature by the test key,
 * getSignature, then getSignedDocument. Each result must verify against the test certificate, and
 * a last run uses the service's default settings.
 */
package eidas.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miredex.util.TestPki;

import eidas.xades.parameters.TspParameters;
import eidas.xades.service.XAdESSSignatureServiceFactory;

import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XAdESSignatureBuilderTest {

    static final TestPki PKI = new TestPki("Ana Novak");
    /**
     * Two elements with Id attributes, so a call can sign both, one or neither of them.
     */
    static final byte[] XML = "<Document><Data Id=\"d1\">first</Data><Data Id=\"d2\">second</Data></Document>"
            .getBytes(StandardCharsets.UTF_8);

    /** Element ids sign internally detached, no ids sign the whole document enveloped. */
    @Test
    void signsElementIdsOrWholeDocument() throws Exception {
        TspParameters tsp = new TspParameters();
        // With the timestamp off, no time stamping service is needed.
        tsp.useTimestamp = false;
        for (String[] ids : new String[][] { { "d1", "d2" }, { "d2" }, {} }) {
            XAdESSignatureBuilder builder = new XAdESSignatureBuilder(
                    XAdESSSignatureServiceFactory.forVepXAdESBaseline(tsp), false, XML, ids, PKI.cert, PKI.chain());
            byte[] signature = builder.getSignature(PKI.sign(builder.getSignedInfo()));
            // Packaging is chosen from the id count: none means enveloped, one or more means
            // internally detached.
            assertEquals(ids.length == 0 ? SignaturePackaging.ENVELOPED : SignaturePackaging.INTERNALLY_DETACHED,
                    builder.parameters.getSignaturePackaging());
            PKI.assertSignedBy(builder.getSignedDocument(signature));
        }
        // the service with the default settings signs at level B
        XAdESSignatureBuilder builder = new XAdESSignatureBuilder(
                XAdESSSignatureServiceFactory.forVepXAdESBaseline(), false, XML, new String[] { "d1" }, PKI.cert, PKI.chain());
        PKI.assertSignedBy(builder.getSignedDocument(builder.getSignature(PKI.sign(builder.getSignedInfo()))));
    }
}

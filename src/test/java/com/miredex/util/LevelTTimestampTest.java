/*
 * Starts a TsaStandIn on a local URL and points both TSAConfig and TspParameters at it, using the
 * PKCS12 client store at a temporary path. It then signs the same XML with both XAdES builders and
 * with CAdES, and signs a PDF with PAdES. DSS must report each result at the matching BASELINE_T
 * level with exactly one timestamp that checks out. config and tsp are static, are filled once in
 * @BeforeAll and are shared by every signature; the TSA runs until @AfterAll closes it.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eidas.cades.CAdESSignatureBuilder;
import eidas.pades.PAdESSignatureBuilder;
import eidas.xades.parameters.TspParameters;
import eidas.xades.service.XAdESSSignatureServiceFactory;

import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.enumerations.SignatureLevel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsa.TsaStandIn;

/** Level T signatures get a timestamp token from the TSA stand-in over TLS with a client certificate. */
class LevelTTimestampTest {

    static final TestPki PKI = new TestPki("Ana Novak");
    static final byte[] XML = "<Document><Data Id=\"d1\">first</Data></Document>".getBytes(StandardCharsets.UTF_8);
    static TsaStandIn tsa;
    static final TSAConfig config = new TSAConfig();
    static final TspParameters tsp = new TspParameters();

    @BeforeAll
    static void startTsa(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("tsa-client.p12");
        // Port 0 is passed and the URL is read back from tsa.url() below rather than built from a
        // port. The store path and password given here are the ones both configurations use as
        // their TLS client store.
        tsa = TsaStandIn.start(0, store, "secret".toCharArray());
        config.setTsaAddTimestamp("true");
        config.setTsaServerUrl(tsa.url());
        config.setTsaSslKeyStoreFile(store.toString());
        config.setTsaSslKeyStorePassword("secret");
        config.setTsaSslKeyStoreType("PKCS12");
        // The com.miredex.util builders read TSA settings from TSAConfig, while the eidas.xades
        // service factory reads TspParameters, so both get the same URL and store.
        tsp.url = tsa.url();
        tsp.keyStoreFile = store.toString();
        tsp.keyStorePassword = "secret";
        tsp.keyStoreType = "PKCS12";
    }

    @AfterAll
    static void stopTsa() {
        tsa.close();
    }

    @Test
    void xadesCadesAndPadesCarryATimestamp() throws Exception {
        XAdESSignatureBuilder xades = new XAdESSignatureBuilder(config);
        VepXmlSignedInfo info = xades.getSignedInfo(XML, new String[] { "d1" }, xades.init(PKI.cert, PKI.chain()));
        // The value is signed over info.toBeSigned, and info is passed back so the builder can
        // place the value in the signature it prepared.
        assertTimestamped(xades.getSignature(PKI.sign(info.toBeSigned.getBytes()), info), SignatureLevel.XAdES_BASELINE_T);

        // tsp.useTimestamp is passed as it stands; startTsa does not set it.
        eidas.xades.XAdESSignatureBuilder eidasXades = new eidas.xades.XAdESSignatureBuilder(
                XAdESSSignatureServiceFactory.forVepXAdESBaseline(tsp), tsp.useTimestamp, XML, new String[0], PKI.cert,
                PKI.chain());
        // This builder's getSignedInfo returns the bytes to sign directly.
        assertTimestamped(eidasXades.getSignature(PKI.sign(eidasXades.getSignedInfo())), SignatureLevel.XAdES_BASELINE_T);

        CADESSignatureBuilder cades = new CADESSignatureBuilder(config);
        CAdESSignatureBuilder cadesBuilder = cades.init(PKI.cert, PKI.chain(), XML);
        assertTimestamped(cades.signDocument(cadesBuilder, PKI.sign(cades.getBytesToSign(cadesBuilder))),
                SignatureLevel.CAdES_BASELINE_T);

        PdfSignatureBuilder pades = new PdfSignatureBuilder(config);
        // No visible-signature parameters, and a fresh one-page PDF.
        PAdESSignatureBuilder padesBuilder = pades.init(PKI.cert, PKI.chain(), null, TestPki.pdf());
        assertTimestamped(pades.signDocument(padesBuilder, PKI.sign(pades.getBytesToSign(padesBuilder))),
                SignatureLevel.PAdES_BASELINE_T);
    }

    /**
     * Runs assertSignedBy first, then requires the expected level and exactly one timestamp on
     * that signature.
     */
    private static void assertTimestamped(byte[] signed, SignatureLevel level) {
        SignatureWrapper signature = PKI.assertSignedBy(signed);
        assertEquals(level, signature.getSignatureFormat());
        List<TimestampWrapper> timestamps = signature.getTimestampList();
        assertEquals(1, timestamps.size());
        // The imprint in the token must match the data it covers, and the token's own signature
        // must verify.
        assertTrue(timestamps.get(0).isMessageImprintDataIntact() && timestamps.get(0).isSignatureValid());
    }
}

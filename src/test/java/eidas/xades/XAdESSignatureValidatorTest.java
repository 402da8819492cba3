/*
 * Signs one element of an XML document with the test key, then validates it with trusted lists
 * that name the test CA. The lists come from LocalLotl and are loaded through
 * TslCertificateSourceClass. The checks cover the policy name, that there is one intact and valid
 * signature, that its chain starts at the signing certificate, and that it ends at the CA, trusted
 * through the trusted list.
 */
package eidas.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.util.TestPki;

import eidas.tsl.LocalLotl;
import eidas.tsl.TslCertificateSourceClass;
import eidas.xades.parameters.TspParameters;
import eidas.xades.service.XAdESSSignatureServiceFactory;

import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.enumerations.CertificateSourceType;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XAdESSignatureValidatorTest {

    /** The shipped constraintVep.xml over the local trusted list: the signature, its signer, the CA as trust anchor. */
    @Test
    void reportsSignerAndTrustAnchor(@TempDir Path dir) throws Exception {
        TestPki pki = new TestPki("Ana Novak");
        TspParameters tsp = new TspParameters();
        tsp.useTimestamp = false;
        // Timestamp off, so the signature is baseline B and validation needs no time stamping
        // service.
        XAdESSignatureBuilder builder = new XAdESSignatureBuilder(XAdESSSignatureServiceFactory.forVepXAdESBaseline(tsp),
                false, "<Document><Data Id=\"d1\">first</Data></Document>".getBytes(StandardCharsets.UTF_8),
                new String[] { "d1" }, pki.cert, pki.chain());
        byte[] signed = builder.getSignedDocument(builder.getSignature(pki.sign(builder.getSignedInfo())));

        // The trusted list names pki.ca as its granted CA; a separate list signer signs both
        // lists, as LocalLotl requires.
        Properties config = LocalLotl.write(dir, pki.ca, new TestPki("List Signer"));
        XAdESSignatureValidator validator = new XAdESSignatureValidator(
                LocalLotl.withCacheIn(dir, () -> new TslCertificateSourceClass(config).getTslCertificateSource()));
        Reports reports = validator.validateSignature(new ByteArrayInputStream(signed));

        assertEquals("VEP", reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyName());
        List<SignatureWrapper> signatures = reports.getDiagnosticData().getSignatures();
        assertEquals(1, signatures.size());
        assertTrue(signatures.get(0).isSignatureIntact() && signatures.get(0).isSignatureValid());
        List<CertificateWrapper> chain = signatures.get(0).getCertificateChain();
        // The chain starts at the signing certificate; certificates are compared by their DSS
        // identifier.
        assertEquals(new CertificateToken(pki.cert).getDSSIdAsString(), chain.get(0).getId());
        // The signer's name in the simple report is the common name TestPki was given.
        assertEquals("Ana Novak", reports.getSimpleReport().getSignedBy(signatures.get(0).getId()));
        // The last chain element is the CA. It must be trusted because the trusted list names it,
        // which is what TRUSTED_LIST marks.
        CertificateWrapper anchor = chain.get(chain.size() - 1);
        assertEquals(new CertificateToken(pki.ca).getDSSIdAsString(), anchor.getId());
        assertTrue(anchor.isTrusted() && anchor.getSources().contains(CertificateSourceType.TRUSTED_LIST));
    }
}

/*
 * Validates a signed XML document against the given trusted lists. Revocation is checked online
 * through CRL and OCSP. The validation policy is read on each call from the classpath resource
 * /constraintVep.xml.
 */
package eidas.xades;

import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.policy.ValidationPolicyFacade;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

public class XAdESSignatureValidator {
	private final TrustedListsCertificateSource tslCertificateSource;
	/**
	 * Replaced on every validateSignature call, so it holds the validator of the most recent call.
	 */
	public SignedDocumentValidator validator;

	public XAdESSignatureValidator(TrustedListsCertificateSource tslCertificateSource) {
		this.tslCertificateSource = tslCertificateSource;
	}

	public Reports validateSignature(InputStream input) {
		OnlineCRLSource crlSource = new OnlineCRLSource();
		// Only the CRL source gets an explicit CommonsDataLoader; the OCSP source keeps its own
		// default.
		crlSource.setDataLoader(new CommonsDataLoader());
		OnlineOCSPSource ocspSource = new OnlineOCSPSource();
		CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		certificateVerifier.setCrlSource(crlSource);
		certificateVerifier.setOcspSource(ocspSource);
		certificateVerifier.setTrustedCertSources(tslCertificateSource);

		validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(input));
		validator.setCertificateVerifier(certificateVerifier);

		// If the policy resource cannot be read or parsed, the stack trace is printed and
		// validation still runs with a null policy.
		ValidationPolicy policy = null;
		try (InputStream fileStream = getClass().getResourceAsStream("/constraintVep.xml")) {
			policy = ValidationPolicyFacade.newFacade().getValidationPolicy(fileStream);
		} catch (JAXBException | SAXException | XMLStreamException | IOException e) {
			e.printStackTrace();
		}
		
		return validator.validateDocument(policy);
	}

}

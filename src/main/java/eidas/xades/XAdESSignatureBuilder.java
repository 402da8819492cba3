/*
 * Drives a two-phase external signing flow over the DSS XAdESService. The constructor fixes the
 * parameters and document. getSignedInfo builds the bytes an outside signer must sign and stores
 * the documents it used in documentsToSign. getSignature then turns the raw signature value into
 * the XAdES signature over those same documents, so it must be called after getSignedInfo on the
 * same instance. getSignedDocument hands the original bytes and the finished signature to
 * SignedDocumentBuilder.
 */
package eidas.xades;

import eidas.xades.parameters.XAdESSignatureParametersFactory;
import eidas.xades.util.EsigDssUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.reference.CanonicalizationTransform;
import eu.europa.esig.dss.xades.reference.DSSTransform;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XAdESSignatureBuilder
 */
public class XAdESSignatureBuilder {

	public static final String TEXT_XML = "text/xml";

	/**
	 * Chosen in the constructor: baseline-T when timestamping is requested, otherwise baseline-B.
	 * Both getSignedInfo and getSignature read it, so changes between the two calls alter what is
	 * signed.
	 */
	public XAdESSignatureParameters parameters;
	private final XAdESService service;
	private final DSSDocument document;
	private final String[] elementIdsToSign;

	/**
	 * Stays null until getSignedInfo runs. It then holds either the whole document alone or one
	 * canonicalized fragment per requested element id.
	 */
	private List<DSSDocument> documentsToSign;

	public XAdESSignatureBuilder(XAdESService service, boolean useTimestamp, byte[] document, String[] elementIdsToSign, X509Certificate certificate,
			Certificate[] certificateChain) {
		// The factory uses this one digest for both the signature digest and the reference
		// digests.
		DigestAlgorithm digAlg = DigestAlgorithm.forName("SHA256");
		
		this.service = service;
		this.parameters = useTimestamp ? XAdESSignatureParametersFactory.forVepXAdESBaselineT(digAlg)
				: XAdESSignatureParametersFactory.forVepXAdESBaselineB(digAlg);
		this.document = new InMemoryDocument(document, "", MimeTypeEnum.XML);
		this.elementIdsToSign = elementIdsToSign;
		// With no certificate, the data to sign is generated without one; setCertificate can
		// supply it later.
		if (certificate != null) {
			parameters.setSigningCertificate(new CertificateToken(certificate));
		} else {
			parameters.setGenerateTBSWithoutCertificate(true);
		}
		if (certificateChain != null) {
			parameters.setCertificateChain(EsigDssUtils.toJoinupCertificateChain(certificateChain));
		}
	}

	/**
	 * Call before getSignedInfo so the certificate is already in the parameters when the data to
	 * sign is built.
	 */
	public void setCertificate(X509Certificate certificate) {
		parameters.setGenerateTBSWithoutCertificate(false);
		parameters.setSigningCertificate(new CertificateToken(certificate));
	}

	/**
	 * Without element ids the whole document is signed enveloped; otherwise each
	 * element is canonicalized, signed separately and removed from the root document.
	 */
	public byte[] getSignedInfo() {
		Document document = DomUtils.buildDOM(this.document);
		// Registers Id attributes as DOM ids so that getElementById below can find the requested
		// elements.
		DSSXMLUtils.recursiveIdBrowse(document.getDocumentElement());
		documentsToSign = new ArrayList<>();
		// An empty array signs the whole document enveloped; a null array fails here with
		// NullPointerException.
		if (elementIdsToSign.length == 0) {
			parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
			documentsToSign = Collections.singletonList(this.document);
		} else {
			for (String elementToSign : elementIdsToSign) {
				DSSTransform transform = new CanonicalizationTransform("http://www.w3.org/2001/10/xml-exc-c14n#");

				// An unknown id aborts the whole call, so nothing is prepared for signing.
				Element nodeToTransform = document.getElementById(elementToSign);
				if (nodeToTransform == null) {
					throw new IllegalArgumentException("Document element '" + elementToSign + "' not found");
				}

				documentsToSign.add(new InMemoryDocument(DSSXMLUtils.canonicalizeSubtree(transform.getAlgorithm(), nodeToTransform), elementToSign,
						MimeTypeEnum.XML));

				// The element is cut from the parsed tree, which becomes the root document. With
				// ids {"a","b"}, two detached fragments are signed and the root no longer holds
				// either element.
				nodeToTransform.getParentNode().removeChild(nodeToTransform);
			}
		}

		parameters.setRootDocument(document);

		ToBeSigned toBeSigned = null;
		// One document, whether the whole file or a single id, uses the single-document overload.
		// Two or more use the list overload, and getSignature makes the same choice.
		if (documentsToSign.size() == 1) {
			toBeSigned = service.getDataToSign(documentsToSign.get(0), parameters);
		} else {
			toBeSigned = service.getDataToSign(documentsToSign, parameters);
		}
		return toBeSigned.getBytes();
	}
	
	public byte[] getSignature(byte[] signatureValue) throws IOException {
		return getSignature(signatureValue, SignatureAlgorithm.RSA_SHA256);
	}

	/**
	 * signatureValue is the raw value computed externally over the bytes returned by
	 * getSignedInfo, and signatureAlgorithm must match how it was produced.
	 */
	public byte[] getSignature(byte[] signatureValue, SignatureAlgorithm signatureAlgorithm) throws IOException {
		DSSDocument signature = null;
		if (documentsToSign.size() == 1) {
			signature = service.signDocument(documentsToSign.get(0), parameters, new SignatureValue(signatureAlgorithm, signatureValue));
		} else {
			signature = service.signDocument(documentsToSign, parameters, new SignatureValue(signatureAlgorithm, signatureValue));
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		signature.writeTo(buffer);
		return buffer.toByteArray();
	}

	public byte[] getSignedDocument(byte[] signature) throws IOException, TransformerException, SAXException, ParserConfigurationException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The input bytes are written as given; the parsing and removals in getSignedInfo worked
		// on a separate DOM.
		document.writeTo(buffer);
		return new SignedDocumentBuilder().getSignedDocument(buffer.toByteArray(), signature);
	}


}

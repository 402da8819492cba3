/*
 * Wraps the DSS CAdES service for two-step external signing. The constructor loads the document
 * bytes into memory and writes the signing certificate and chain into the caller's parameters
 * object. getBytesToSign returns the data that a separate signer must sign. getSignature then
 * passes that signature value back to the service and returns the encoded signature. Both steps
 * read the same service, parameters and document, so the parameters must stay unchanged between
 * the two calls. When no certificate is given, the to-be-signed data is built without one, and
 * setCertificate can supply it later.
 */
package eidas.cades;

import eidas.xades.util.EsigDssUtils;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CAdESSignatureBuilder {

	private CAdESService service;
	/**
	 * This is the caller's own object, not a copy, so constructor and setter changes are visible
	 * to whoever passed it in.
	 */
	public CAdESSignatureParameters parameters;
	private DSSDocument document;
	
	public CAdESSignatureBuilder(CAdESService service, CAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, Certificate[] certificateChain) {
		this(service, parameters, document, certificate, certificateChain, null);
	}	

	public CAdESSignatureBuilder(CAdESService service, CAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, CertificateToken[] certificateTokensChain) {
		this(service, parameters, document, certificate, null, certificateTokensChain);
	}

	/**
	 * Callers pass at most one chain form; the JCA chain takes precedence, and if both are null no
	 * chain is set.
	 */
	private CAdESSignatureBuilder(CAdESService service, CAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, Certificate[] certificateChain, CertificateToken[] certificateTokensChain) {
		this.service = service;
		this.parameters = parameters;
		this.document = new InMemoryDocument(document);

		// Setup SigningCertificate information
		if (certificate != null)
			parameters.setSigningCertificate(new CertificateToken(certificate));
		// do not require signing certificate if no certificate provided
		else
			parameters.setGenerateTBSWithoutCertificate(true);

		// Setup CertificateChain
		if (certificateChain != null)
			parameters.setCertificateChain(EsigDssUtils.toJoinupCertificateChain(certificateChain));
		else if (certificateTokensChain != null)
			parameters.setCertificateChain(certificateTokensChain);
	}

	/**
	 * Use this after constructing without a certificate, and before getBytesToSign, so the signed
	 * data covers it.
	 */
	public void setCertificate(X509Certificate certificate) {
		parameters.setSigningCertificate(new CertificateToken(certificate));
	}

	public void setCertificateChain(Certificate[] certificateChain) {
		parameters.setCertificateChain(EsigDssUtils.toJoinupCertificateChain(certificateChain));
	}

	/**
	 * The service derives these bytes from the document and the current parameters; getSignature
	 * must later see the same state for the signature value to match.
	 */
	public byte[] getBytesToSign() {
		ToBeSigned dataToSign = service.getDataToSign(document, parameters);
		return dataToSign.getBytes();
	}
	
	/**
	 * Assumes an RSA key with SHA-256; use the two-argument overload for other key types.
	 */
	public byte[] getSignature(byte[] signatureValue) throws IOException {
		return getSignature(signatureValue, SignatureAlgorithm.RSA_SHA256);
	}
	
	public byte[] getSignature(byte[] signatureValue, SignatureAlgorithm signatureAlgorithm) throws IOException {
		// Sign the document
		DSSDocument signature = service.signDocument(document, parameters, new SignatureValue(signatureAlgorithm, signatureValue));
		
		// Serialises the signed DSS document into one byte array for the caller.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		signature.writeTo(buffer);
		return buffer.toByteArray();
	}
	
	// TODO: implement
	public byte[] getSignedDocument(byte[] signature) {
		return null;
	}
	
}

/*
 * Prepares CAdES signatures in two steps around an external signer. init builds an eidas
 * CAdESSignatureBuilder for the document and its certificates, getBytesToSign returns the data to
 * sign elsewhere, and signDocument inserts the returned signature value. The digest and signature
 * algorithm names are fixed per instance at construction. The TSA configuration decides between
 * baseline-T parameters, with a timestamp from an online TSP over client-certificate TLS, and
 * baseline-B parameters.
 */
package com.miredex.util;

import com.miredex.security.sp.model.SignatureParameters;

import eidas.cades.CAdESSignatureBuilder;
import eidas.cades.parameters.CAdESSignatureParametersFactory;
import eidas.cades.service.CAdESSignatureServiceFactory;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CADESSignatureBuilder {
	private static final Logger log = LoggerFactory.getLogger(CADESSignatureBuilder.class);
	private TSAConfig tsaConfig;

	/**
	 * The digest name is resolved with DigestAlgorithm.forName, for example "SHA256". The
	 * signature name goes through SignatureAlgorithm.valueOf, so it must match an enum constant
	 * name such as "RSA_SHA256".
	 */
	SignatureParameters m_signatureParameters;
	  
	public CADESSignatureBuilder(TSAConfig tsaConfig, String digestAlgorithm, String signatureAlgorithm) {
		this.tsaConfig = tsaConfig;
		this.m_signatureParameters = SignatureParameters.builder().digestAlgorithm(digestAlgorithm).signatureAlgorithm(signatureAlgorithm).build();
	}
	
	  /**
	   * Defaults to SHA256 digests and RSA_SHA256 signatures.
	   */
	  public CADESSignatureBuilder(TSAConfig tsaConfig) {
			this.tsaConfig = tsaConfig;
		    m_signatureParameters = SignatureParameters.builder().digestAlgorithm("SHA256").signatureAlgorithm("RSA_SHA256").build();
		  }
	  
		/// <summary>
		/// Inicializa el constructor de firmas CAdES
		/// </summary>
		/// <param name="certificate">Certificado del firmante</param>
		/// <param name="certificateChain">Cadena de confianza del certificado del firmante</param>
		/// <param name="document">Documento a firmar</param>
		/// <returns>Objecto constructor de firmas CAdES</returns>
		public CAdESSignatureBuilder init(@NonNull X509Certificate certificate, @NonNull Certificate[] certificateChain, byte[] document) {

			// The service comes from the baseline-B factory whatever the flag says; the T level
			// depends on the parameters chosen and the TSP source attached below.
			CAdESService service = CAdESSignatureServiceFactory.forVepCAdESBaselineB();
			DigestAlgorithm digestAlgorithm = DigestAlgorithm.forName(m_signatureParameters.getDigestAlgorithm());
			CAdESSignatureParameters parameters = null;

			// Any value other than "true" (case-insensitive), including null, means no timestamp.
			boolean addTimestamp = Boolean.parseBoolean(tsaConfig.getTsaAddTimestamp());
			if (addTimestamp) {
				parameters = CAdESSignatureParametersFactory.forVepCAdESBaselineT(digestAlgorithm);
			} else {
				parameters = CAdESSignatureParametersFactory.forVepCAdESBaselineB(digestAlgorithm);
			}

			if (addTimestamp) {
				OnlineTSPSource tspSource = new OnlineTSPSource(tsaConfig.getTsaServerUrl());

				CommonsDataLoader dataLoader = new CommonsDataLoader();
			    dataLoader.setContentType("application/timestamp-query");
				DSSDocument docKeystore = null;

			    // The keystore path is tried first as a file; if that throws, the same path is
			    // retried as a classpath resource.
			    try {
			        docKeystore = new FileDocument(tsaConfig.getTsaSslKeyStoreFile());
			    } catch (Exception e) {
				    try (InputStream stream = CADESSignatureBuilder.class.getResourceAsStream(tsaConfig.getTsaSslKeyStoreFile())) {
						docKeystore = new InMemoryDocument(stream.readAllBytes());
				    } catch (IOException e1) {
						log.info("Error loading TSA kestore", e);
						log.debug("Error loading TSA kestore", e1);
					}
			    }
				// One store serves as both the TLS client keystore and the truststore for the TSA,
				// with the same password and type.
				dataLoader.setSslKeystore(docKeystore);
				dataLoader.setSslTruststore(docKeystore);
				dataLoader.setSslKeystorePassword(tsaConfig.getTsaSslKeyStorePassword().toCharArray());
				dataLoader.setSslKeystoreType(tsaConfig.getTsaSslKeyStoreType());
				dataLoader.setSslTruststorePassword(tsaConfig.getTsaSslKeyStorePassword().toCharArray());
				dataLoader.setSslTruststoreType(tsaConfig.getTsaSslKeyStoreType());
				tspSource.setDataLoader(dataLoader);
				service.setTspSource(tspSource);
			}
			// The returned builder holds the service, parameters, document and certificates; the
			// same object must be passed to getBytesToSign and then to signDocument.
			return new CAdESSignatureBuilder(service, parameters, document, certificate, certificateChain);
		}

		/// <summary>
		/// Devuelve la cadena que hay que firmar con el certificado
		/// </summary>
		/// <param name="builder">Constructor de firmas CAdES</param>
		/// <returns>Cadena que hay que firmar</returns>
		public byte[] getBytesToSign(CAdESSignatureBuilder builder) {
			// The result is what the external key must sign with the configured signature
			// algorithm.
			return builder.getBytesToSign();
		}

		
		/// <summary>
		/// Añade la firma al documento CAdES. Devuelve null si hay algún error
		/// </summary>
		/// <param name="builder">Constructor de firmas CAdES</param>
		/// <param name="signatureBytes">Cadena con la firma</param>
		/// <returns>Cadena del documento firmado</returns>
		public byte[] signDocument(CAdESSignatureBuilder builder, @NonNull byte[] signatureBytes) {
			
			String method = "signDocument(): ";
			// An unknown algorithm name makes valueOf throw outside the try, so only an
			// IOException from the builder turns into a null result.
			SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.valueOf(m_signatureParameters.getSignatureAlgorithm());
			try {
				return builder.getSignature(signatureBytes, signatureAlgorithm);
			} catch (IOException e) {
				log.error(method + "Error writing signed CAdES document: " + e.getMessage(), e);
				return null;
			}
		}
	  
}

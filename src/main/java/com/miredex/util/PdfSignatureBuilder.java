/*
 * Prepares PAdES PDF signatures in two steps around an external signer and can add a visible
 * appearance. init picks baseline-T or baseline-B parameters from the TSA configuration, adds an
 * image and text appearance when asked, and attaches an online TSP source when timestamping. When
 * the appearance has text, positioning is done by SignaturePositioner. The default placement (page
 * 1 or lower, x 100, y 10) is expanded into seven candidate slots; any other position is passed on
 * directly. getBytesToSign and signDocument then complete the signature with the bytes signed
 * outside.
 */
package com.miredex.util;

import com.miredex.security.sp.model.SignatureParameters;
import com.miredex.security.sp.model.VisiblePdfSignatureParameters;

import eidas.pades.PAdESSignatureBuilder;
import eidas.pades.parameters.PAdESSignatureParametersFactory;
import eidas.pades.service.PAdESSignatureServiceFactory;
import eidas.utils.SignaturePositioner;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSignatureBuilder {
	private static final Logger log = LoggerFactory.getLogger(PdfSignatureBuilder.class);

	  /**
	   * Holds the digest name, resolved by DigestAlgorithm.forName, and the signature name, which
	   * must match a SignatureAlgorithm enum constant.
	   */
	  SignatureParameters m_signatureParameters;
	  private TSAConfig tsaConfig;
	  
	  public PdfSignatureBuilder(TSAConfig tsaConfig, String digestAlgorithm, String signatureAlgorithm) {
		this.tsaConfig = tsaConfig;
	    this.m_signatureParameters = SignatureParameters.builder().digestAlgorithm(digestAlgorithm).signatureAlgorithm(signatureAlgorithm).build();
	  }
	  
	  /**
	   * Defaults to SHA256 digests and RSA_SHA256 signatures.
	   */
	  public PdfSignatureBuilder(TSAConfig tsaConfig) {
		this.tsaConfig = tsaConfig;
	    m_signatureParameters = SignatureParameters.builder().digestAlgorithm("SHA256").signatureAlgorithm("RSA_SHA256").build();
	  }
	public PAdESSignatureBuilder init(@NonNull X509Certificate certificate, @NonNull Certificate[] certificateChain, VisiblePdfSignatureParameters visibleParameters, byte[] document) {

		PAdESService service = PAdESSignatureServiceFactory.forVepPAdESBaseline();
		DigestAlgorithm digestAlgorithm = DigestAlgorithm.forName(m_signatureParameters.getDigestAlgorithm());
		PAdESSignatureParameters parameters = null;
		
		// Any value other than "true" (case-insensitive), including null, means baseline-B without
		// a timestamp.
		boolean addTimestamp = Boolean.parseBoolean(tsaConfig.getTsaAddTimestamp());
		if (addTimestamp) {
			parameters = PAdESSignatureParametersFactory.forVepPAdESBaselineT(digestAlgorithm);
		} else {
			parameters = PAdESSignatureParametersFactory.forVepPAdESBaselineB(digestAlgorithm);
		}
		// The appearance is added only for non-null visible parameters that are not hidden, and it
		// modifies parameters in place. Otherwise the signature is invisible.
		if (visibleParameters != null && !visibleParameters.isHideVisualization()) {
			initSignatureImage(visibleParameters, parameters, document);
		}
		if (addTimestamp) {
			OnlineTSPSource tspSource = new OnlineTSPSource(tsaConfig.getTsaServerUrl());

			CommonsDataLoader dataLoader = new CommonsDataLoader();
		    dataLoader.setContentType("application/timestamp-query");
			DSSDocument docKeystore = null;

		    // The keystore path is tried first as a file; if that throws, the same path is retried
		    // as a classpath resource.
		    try {
		        docKeystore = new FileDocument(tsaConfig.getTsaSslKeyStoreFile());
		    } catch (Exception e) {
			    try (InputStream stream = PdfSignatureBuilder.class.getResourceAsStream(tsaConfig.getTsaSslKeyStoreFile())) {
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
		// The returned builder must be passed unchanged to getBytesToSign and then to
		// signDocument.
		return new PAdESSignatureBuilder(service, parameters, document, certificate, certificateChain);
	}

	/**
	 * Only the exact default placement gets a slot list. Slots are 110 by 60 with a gap of 5. With
	 * x 100 and y 10, slots 0 to 2 sit at x 100, 215 and 330 on y 10. Slots 4 to 6 repeat those x
	 * values on y 75, and slot 3 sits at x 5 on y 75. The result is ignored by init, since the
	 * parameters are changed in place.
	 */
	private PAdESSignatureParameters initSignatureImage(VisiblePdfSignatureParameters visibleParameters, PAdESSignatureParameters parameters, byte[] document) {
		
		if (visibleParameters != null && visibleParameters.getPage() <= 1
				&& visibleParameters.getX() == 100
				&& visibleParameters.getY() == 10) {
			HashMap<Long, Rectangle> rectangleHashMap = new HashMap<>();
			int startX = (int)visibleParameters.getX();
			int startY = (int)visibleParameters.getY();
			int width = 110;
			int height = 60;
			
			rectangleHashMap.put(0L, new Rectangle(startX, startY, width, height));
			rectangleHashMap.put(1L, new Rectangle(startX + 5 + width, startY, width, height));
			rectangleHashMap.put(2L, new Rectangle(startX + 2*(5 + width), startY, width, height));
			
			// The computed x of 100 minus 115 is -15, so Math.max keeps this slot at 5 inside the
			// page.
			rectangleHashMap.put(3L, new Rectangle(Math.max(startX - width - 5, 5), startY + 5 + height, width, height));
			rectangleHashMap.put(4L, new Rectangle(startX, startY + 5 + height, width, height));
			rectangleHashMap.put(5L, new Rectangle(startX + 5 + width, startY + 5 + height, width, height));
			rectangleHashMap.put(6L, new Rectangle(startX + 2*(5 + width), startY + 5 + height, width, height));
			
			return initSignatureImage(visibleParameters, parameters, document, rectangleHashMap);
		}
		return initSignatureImage(visibleParameters, parameters, document, null);
	}

	/**
	 * The page is set only when it is above 1, so page 1 or lower keeps the field's default page.
	 */
	private PAdESSignatureParameters initSignatureImage(VisiblePdfSignatureParameters visibleParameters, PAdESSignatureParameters parameters, byte[] document, HashMap<Long, Rectangle> rectangles) {
		boolean addTimestamp = Boolean.parseBoolean(tsaConfig.getTsaAddTimestamp());

		SignatureImageParameters imageParameters = new SignatureImageParameters();
		imageParameters.getFieldParameters().setOriginX(visibleParameters.getX());
		imageParameters.getFieldParameters().setOriginY(visibleParameters.getY());
		if (visibleParameters.getPage() > 1) {
			imageParameters.getFieldParameters().setPage(visibleParameters.getPage());
		}
		
		// An image is loaded only when both paths are set; the timestamp image is used when
		// timestamping is on. Loading tries the file first and then the classpath. A failure is
		// only logged and leaves the image unset, and the content is always labelled PNG.
		if (visibleParameters.getTsSignatureImagePath() != null && visibleParameters.getSignatureImagePath() != null) {
			String filePath = visibleParameters.getSignatureImagePath();
			if (addTimestamp) {
				filePath = visibleParameters.getTsSignatureImagePath();
			}
			try {
				File initialFile = new File(filePath);
				try (InputStream targetStream = new DataInputStream(new FileInputStream(initialFile))) {
					imageParameters.setImage(new InMemoryDocument(targetStream, "signatureImage.png", MimeTypeEnum.PNG));
				}
			} catch (Exception e) {
			    try (InputStream stream = PdfSignatureBuilder.class.getResourceAsStream(filePath)) {
					imageParameters.setImage(new InMemoryDocument(stream.readAllBytes(), "signatureImage.png", MimeTypeEnum.PNG));
			    } catch (Exception e1) {
					log.info("Error loading signature image", e1);
				}
			}
		}

		// Sets the space reserved for the signature contents in the PDF to 10000 bytes.
		parameters.setContentSize(10000);
		parameters.setImageParameters(imageParameters);
		// Text is added only when it is non-empty, and only this branch runs the positioner;
		// without text the image keeps the given origin. Literal backslash-n pairs in the text
		// become real line breaks.
		if (StringUtils.isNotEmpty(visibleParameters.getSignatureText())) {
			SignatureImageTextParameters imageTextParameters = new SignatureImageTextParameters();
			imageParameters.setTextParameters(imageTextParameters);
			imageTextParameters.setText(visibleParameters.getSignatureText().replace("\\n", "\n"));
			imageTextParameters.setBackgroundColor(Color.WHITE);
			imageParameters.setDpi(300);
			DSSFileFont dssFileFont = DSSFileFont.initializeDefault();
			// The smaller font size of 3 fits the 110 by 60 slots; direct positioning uses 5.
			dssFileFont.setSize(rectangles == null ? 5 : 3);
			imageTextParameters.setFont(dssFileFont);
			imageTextParameters.setSignerTextVerticalAlignment(SignerTextVerticalAlignment.TOP);
			imageTextParameters.setTextColor(Color.BLACK);
			imageTextParameters.setSignerTextPosition(SignerTextPosition.RIGHT);
			imageTextParameters.setSignerTextHorizontalAlignment (SignerTextHorizontalAlignment.LEFT);
			
			imageParameters.setTextParameters(imageTextParameters);
			// The positioner returns the image parameters to use. Any failure clears them, so the
			// PDF is signed without a visible appearance instead of failing.
			try {
				if (rectangles != null) {
					parameters.setImageParameters (SignaturePositioner.setSignaturePositionNextFromList (imageParameters, rectangles, document));
				} else {
					parameters.setImageParameters (SignaturePositioner.setSignaturePosition (imageParameters, document));					
				}
			} catch (Exception e) {
				log.error("Error setting signature image: ", e);
				parameters.setImageParameters(null);
			}
		}
		return parameters;
	}
	
	public byte[] getBytesToSign(PAdESSignatureBuilder builder) {
		// The result is what the external key must sign with the configured signature algorithm.
		return builder.getBytesToSign();
	}
	
	/// Añade la firma al documento PAdES. Devuelve null si hay algún error
	/// </summary>
	/// <param name="builder">Constructor de firmas PAdES</param>
	/// <param name="signatureBytes">Cadena con la firma</param>
	/// <returns>Cadena del documento firmado</returns>
	public byte[] signDocument(PAdESSignatureBuilder builder, @NonNull byte[] signatureBytes) {
		
		String method = "signDocument(): ";
		// An unknown algorithm name makes valueOf throw outside the try, so only an IOException
		// from the builder turns into a null result.
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.valueOf(m_signatureParameters.getSignatureAlgorithm());
		try {
			return builder.getSignature(signatureBytes, signatureAlgorithm);
		} catch (IOException e) {
			log.error(method + "Error writing signed PDF document: " + e.getMessage(), e);
			return null;
		}
	}

}

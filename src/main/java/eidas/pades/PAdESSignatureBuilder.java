/*
 * Prepares visible PAdES signatures for external signing. The instance side mirrors the CAdES
 * flow: the constructor fills the caller's parameters with certificate and chain, getBytesToSign
 * returns the data to sign, and getSignature embeds a returned signature value into the PDF bytes.
 * The static getPadesSignatureParameters builds those parameters. It picks baseline B or T, loads
 * a PNG stamp image, composes signer text from the certificate, and places the stamp through
 * SignaturePositioner. Placement uses either a fixed seven-rectangle layout or the single origin
 * from SignerParameters.
 */
package eidas.pades;

import eidas.pades.parameters.PAdESSignatureParametersFactory;
import eidas.pades.parameters.SignerParameters;
import eidas.utils.SignaturePositioner;
import eidas.xades.util.EsigDssUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import si.dorvatia.cert.ParsedCertificate;
import si.dorvatia.cert.ParsedCertificateProvider;

public class PAdESSignatureBuilder {

	private static final Logger LOG = LogManager.getLogger(PAdESSignatureBuilder.class);

	private final PAdESService service;
	public PAdESSignatureParameters parameters;
	/**
	 * Wraps the raw PDF bytes once; both signing steps reuse this same document.
	 */
	private final DSSDocument document;

	/**
	 * Selects which certificate name getCertificateName returns.
	 */
	enum CertificateName {
		ISSUER,
		SUBJECT
	}
	
	public PAdESSignatureBuilder(PAdESService service, PAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, Certificate[] certificateChain) {
		this(service, parameters, document, certificate, certificateChain, null);
	}

	public PAdESSignatureBuilder(PAdESService service, PAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, CertificateToken[] certificateTokensChain) {
		this(service, parameters, document, certificate, null, certificateTokensChain);
	}

	/**
	 * A JCA chain wins over a token chain; if both are null the parameters keep whatever chain
	 * they already had.
	 */
	private PAdESSignatureBuilder(PAdESService service, PAdESSignatureParameters parameters, byte[] document, X509Certificate certificate, Certificate[] certificateChain, CertificateToken[] certificateTokensChain) {
		this.service = service;
		this.parameters = parameters;
		this.document = new InMemoryDocument(document);

		// Setup SigningCertificate information
		if (certificate != null) {
			this.parameters.setSigningCertificate(new CertificateToken(certificate));
		}


		// do not require signing certificate if no certificate provided
		else {
			// Without a certificate, DSS still computes to-be-signed data, and setCertificate may
			// add the certificate before getBytesToSign.
			this.parameters.setGenerateTBSWithoutCertificate(true);
		}

		// Setup CertificateChain
		if (certificateChain != null)
			this.parameters.setCertificateChain(EsigDssUtils.toJoinupCertificateChain(certificateChain));
		else if (certificateTokensChain != null)
			this.parameters.setCertificateChain(certificateTokensChain);
	}

	public void setCertificate(X509Certificate certificate) {
		parameters.setSigningCertificate(new CertificateToken(certificate));
	}

	public void setCertificateChain(Certificate[] certificateChain) {
		parameters.setCertificateChain(EsigDssUtils.toJoinupCertificateChain(certificateChain));
	}

	/**
	 * The returned bytes must be signed externally and passed to getSignature on this same
	 * instance with unchanged parameters.
	 */
	public byte[] getBytesToSign() {
		ToBeSigned dataToSign = service.getDataToSign(document, parameters);
		return dataToSign.getBytes();
	}

	public byte[] getSignature(byte[] signatureValue) throws IOException {
		return getSignature(signatureValue, SignatureAlgorithm.RSA_SHA256);
	}

	public byte[] getSignature(byte[] signatureValue, SignatureAlgorithm signatureAlgorithm) throws IOException {
		// Sign the document
		DSSDocument signature = service.signDocument(document, parameters, new SignatureValue(signatureAlgorithm, signatureValue));

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		signature.writeTo(buffer);
		return buffer.toByteArray();
	}

	public static PAdESSignatureParameters getPadesSignatureParameters(boolean useTimestamp,
															   X509Certificate signingCertificate,
															   byte[] bytesToSign,
															   SignerParameters parameters
	) {
		// The seven-slot layout applies only for a first-page stamp with a small origin (X below
		// 300, Y below 30). Any other page or origin falls through to single positioning with no
		// rectangles. Example with x=100, y=10: slots 0 to 2 sit at x 100, 215 and 330 at y 10.
		// Slot 3 sits at x max(100-115, 5) = 5, y 75. Slots 4 to 6 repeat x 100, 215 and 330 at y
		// 75.
		if (parameters.signaturePage <= 1 && parameters.signatureImageX < 300 && parameters.signatureImageY < 30) {
			/*
				If the there is more than one signer for one document, the signatures are placed one after another on the 7 positions below.
				Edit the parameters below, if the layout changes:
				x, y - pdfbox coordinates and the first signature position (signature position 0)
				wS, hS - signature image width and height.
				0 1 2
				3 4 5 6
			 */
			HashMap<Long, Rectangle> rectangleHashMap = new HashMap<>();
			int x = parameters.signatureImageX;
			int y = parameters.signatureImageY;
			int wS = 110;
			int hS = 60;
			rectangleHashMap.put(0L, new Rectangle(x, y, wS, hS));
			rectangleHashMap.put(1L, new Rectangle(x + 5 + wS, y, wS, hS));
			rectangleHashMap.put(2L, new Rectangle(x + 2 * (5 + wS), y, wS, hS));
			// Clamping to 5 keeps slot 3 from getting a negative X when the origin is closer to
			// the edge than one width plus gap.
			rectangleHashMap.put(3L, new Rectangle(Math.max(x - wS - 5, 5), y + 5 + hS, wS, hS));
			rectangleHashMap.put(4L, new Rectangle(x, y + 5 + hS, wS, hS));
			rectangleHashMap.put(5L, new Rectangle(x + 5 + wS, y + 5 + hS, wS, hS));
			rectangleHashMap.put(6L, new Rectangle(x + 2 * (5 + wS), y + 5 + hS, wS, hS));

			return getPadesSignatureParameters(useTimestamp, signingCertificate, bytesToSign, parameters, rectangleHashMap);
		} else {
			return getPadesSignatureParameters(useTimestamp, signingCertificate, bytesToSign, parameters, null);
		}
	}

	/**
	 * The rectangles argument also selects font size and positioning routine; null means a single
	 * stamp at the configured origin.
	 */
	public static PAdESSignatureParameters getPadesSignatureParameters(boolean useTimestamp,
																X509Certificate signingCertificate,
																byte[] bytesToSign,
																SignerParameters parameters,
																HashMap<Long, Rectangle> rectangles
	) {
		DigestAlgorithm digAlg = DigestAlgorithm.forName("SHA256");
		// A timestamp requires the T level, and otherwise B; both use SHA-256.
		PAdESSignatureParameters signatureParameters = useTimestamp ?
			PAdESSignatureParametersFactory.forVepPAdESBaselineT(digAlg) :
			PAdESSignatureParametersFactory.forVepPAdESBaselineB(digAlg);

		// Image parameters
		SignatureImageParameters imageParameters = new SignatureImageParameters();

		imageParameters.getFieldParameters().setOriginX(parameters.signatureImageX);
		imageParameters.getFieldParameters().setOriginY(parameters.signatureImageY);

		File initialFile;
		// Timestamped and plain signatures each use their own stamp image path.
		if (useTimestamp) {
			initialFile = new File(parameters.tsSignatureImage);
		} else {
			initialFile = new File(parameters.signatureImage);
		}

		// A missing or unreadable image is only logged, and signing continues with no image set.
		try {
			try (InputStream targetStream = new DataInputStream(new FileInputStream(initialFile))) {
				imageParameters.setImage(new InMemoryDocument(targetStream, "signatureImage.png", MimeTypeEnum.PNG));
			}
		} catch (Exception e) {
			LOG.error("Could not find signature image! {}", e.getMessage());
		}

		// Text parameters
		SignatureImageTextParameters imageTextParameters = new SignatureImageTextParameters();
		setSignatureText(signingCertificate, imageTextParameters, parameters);

		imageTextParameters.setBackgroundColor(Color.WHITE);
		imageParameters.setDpi(300);

		DSSFileFont dssFileFont = DSSFileFont.initializeDefault();
		// Text is smaller (3 rather than 5) when the layout has rectangles, since those slots are
		// only 110 by 60.
		dssFileFont.setSize(rectangles == null ? 5f : 3f);
		imageTextParameters.setFont(dssFileFont);
		imageTextParameters.setSignerTextVerticalAlignment(SignerTextVerticalAlignment.TOP);
		imageTextParameters.setTextColor(Color.BLACK);
		imageTextParameters.setSignerTextPosition(SignerTextPosition.RIGHT);
		imageTextParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);
		imageParameters.setTextParameters(imageTextParameters);

		// Reserves space in the PDF for the signature contents; a larger CMS, for example with a
		// timestamp, needs this to suffice.
		signatureParameters.setContentSize(10000);

		// Pages 1 and below leave the field's page at its default.
		if (parameters.signaturePage > 1) {
			imageParameters.getFieldParameters().setPage(parameters.signaturePage);
		}

		signatureParameters.setReason(parameters.reason);

		// Visualisation is on when the flag is null or false; only an explicit true skips image
		// parameters entirely.
		if (parameters.hideVisualisation == null || parameters.hideVisualisation == false) {
			try {
				if (rectangles != null) {
					signatureParameters.setImageParameters(SignaturePositioner.setSignaturePositionNextFromList(imageParameters, rectangles, bytesToSign));
				} else {
					signatureParameters.setImageParameters(SignaturePositioner.setSignaturePosition(imageParameters, bytesToSign));
				}
			} catch (Exception e) {
				LOG.error("Error setting signature parameters: ", e);
				signatureParameters.setImageParameters(null);
			}
		}
		return signatureParameters;
	}

	/**
	 * Builds the stamp text from the certificate and the current time, formatted in GMT as
	 * dd.MM.yyyy and HH:mm:ss. Authorizer lines are added only when both email and phone are
	 * non-empty. The issuer is wrapped at commas by insertNewline with a minimum of 20, and a null
	 * issuer becomes an empty string.
	 */
	private static void setSignatureText(X509Certificate certificate, SignatureImageTextParameters textParameters, SignerParameters parameters) {
		String signerName = getCertificateName(certificate, CertificateName.SUBJECT);
		String certIssuerName = getCertificateName(certificate, CertificateName.ISSUER);
		String certSerialNumber = certificate.getSerialNumber().toString();
		Date now = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

		sdfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdfTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = sdfDate.format(now);
		String time = sdfTime.format(now);

		String signatureText;
		if (StringUtils.isNotEmpty(parameters.authorizerEmail) && StringUtils.isNotEmpty(parameters.authorizerPhoneNum)) {
			signatureText = String.format(
				"Authorizer email: %s%n" +
					"Authorizer tel.: %s%n" +
					"Signer: %s%n" +
					"Iss: %s%n" +
					"S/N: %s%n" +
					"Time: %s %s(GMT) %n",
				parameters.authorizerEmail, parameters.authorizerPhoneNum,
				signerName, insertNewline(certIssuerName == null ? "" : certIssuerName, 20),
				certSerialNumber, date, time);
		} else {
			signatureText = String.format(
				"Signer: %s%n" +
					"Iss: %s%n" +
					"S/N: %s%n" +
					"Time: %s %s(GMT)",
				signerName, insertNewline(certIssuerName == null ? "" : certIssuerName, 20),
				certSerialNumber, date, time);
		}

		textParameters.setText(signatureText);
	}

	/**
	 * The certificate is parsed on each call; when the issuer DN or subject name is missing, the
	 * organization is used instead, which may itself be null.
	 */
	private static String getCertificateName(X509Certificate certificate, CertificateName certificateName) {
		ParsedCertificate parsedCertificate = ParsedCertificateProvider.tryToParse(certificate);
		return switch (certificateName) {
			case ISSUER:
				yield parsedCertificate.getIssuerDN() == null ? parsedCertificate.getOrganization() : parsedCertificate.getIssuerDN().toString();
			case SUBJECT:
				yield parsedCertificate.getSubjectName() == null ? parsedCertificate.getOrganization() : parsedCertificate.getSubjectName();
		};
	}

	/**
	 * Return the same string as the input string altered to add a new line after a comma character only after the minimal length passed.
	 * This is made in order to insure having the line cut only after full tags and with a minimal length defined.
	 *
	 * @param input     this is the input string.
	 * @param maxLength this is the minimal length after which a new line can be added after a comma.
	 * @return a string with new lines inserted.
	 */
	public static String insertNewline(String input, int maxLength) {
		// Breaks after a comma only once at least maxLength characters have passed since the last
		// break or input newline. Example: "CN=Some Long Issuer Name,O=Org,C=SI" with 20 reaches
		// the first comma with a count of 24, so it becomes "CN=Some Long Issuer
		// Name,\nO=Org,C=SI". Later commas stay unbroken because the count restarts. Empty input
		// returns an empty string.
		StringBuilder result = new StringBuilder();
		int lengthSinceLastNewline = 0;

		for (int i = 0; i < input.length(); i++) {
			char currentChar = input.charAt(i);
			result.append(currentChar);

			if (currentChar == '\n') {
				lengthSinceLastNewline = 0;
			}

			// Vérifier si on a dépassé la longueur maximale et que le caractère actuel est une virgule
			if (currentChar == ',' && lengthSinceLastNewline >= maxLength) {
				result.append('\n');
				lengthSinceLastNewline = 0; // Réinitialiser le compteur
			}

			// Compter les caractères jusqu'au prochain saut de ligne
			lengthSinceLastNewline++;
		}

		return result.toString();
	}





}

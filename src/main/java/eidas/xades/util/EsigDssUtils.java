package eidas.xades.util;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Class responsible for conversion of ESIG eIDAS object to JOINUP DSS objects,
 * and other DSS utility methods
 */
public class EsigDssUtils {

	/**
	 * Converts Java certificate chain into JOINUP format
	 * 
	 * @param certificateChain the chain to convert
	 * @return the chain as DSS certificate tokens
	 */
	public static CertificateToken[] toJoinupCertificateChain(Certificate[] certificateChain) {
		// The token array keeps the chain's length and order, so token i wraps certificate i; an
		// empty chain gives an empty array.
		CertificateToken[] tokenChain = new CertificateToken[certificateChain.length];

		for (int i = 0; i < certificateChain.length; i++) {
			// Every entry must be an X509Certificate, otherwise the cast throws
			// ClassCastException.
			tokenChain[i] = new CertificateToken((X509Certificate) certificateChain[i]);
		}

		return tokenChain;
	}
}

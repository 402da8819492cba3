/*
 * Creates CAdES services. The B variant wraps a fresh certificate verifier. The T variant builds
 * on it and adds an online timestamp source whose HTTP loader takes the URL and key store settings
 * from TspParameters.
 */
package eidas.cades.service;

import eidas.xades.parameters.TspParameters;

import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

public class CAdESSignatureServiceFactory {

	public static CAdESService forVepCAdESBaselineB() {
		// certificate verifier
		CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		return new CAdESService(certificateVerifier);
	}

	/**
	 * Builds a new loader each call; the same file, type and password configure both the TLS key
	 * store and trust store. tsp and its keyStorePassword must be non-null, otherwise toCharArray
	 * throws.
	 */
	public static CAdESService forVepCAdESBaselineT(TspParameters tsp) {
		// Online TSP source & parameters
		OnlineTSPSource tspSource = new OnlineTSPSource(tsp.url);
		TimestampDataLoader dataLoader = new TimestampDataLoader();

		// Setting KeyStore
		DSSDocument docKeystore = new FileDocument(tsp.keyStoreFile);
		dataLoader.setSslKeystore(docKeystore);
		dataLoader.setSslKeystoreType(tsp.keyStoreType);
		dataLoader.setSslKeystorePassword(tsp.keyStorePassword.toCharArray());

		// Setting TrustStore
		DSSDocument docTruststore = new FileDocument(tsp.keyStoreFile);
		dataLoader.setSslTruststore(docTruststore);
		dataLoader.setSslTruststoreType(tsp.keyStoreType);
		dataLoader.setSslTruststorePassword(tsp.keyStorePassword.toCharArray());

		// The loader must be attached before the service is returned, so timestamp requests use
		// the configured TLS material.
		tspSource.setDataLoader(dataLoader);

		// Reuses the B factory so both variants share verifier setup, differing only by the TSP
		// source.
		CAdESService service = forVepCAdESBaselineB();
		service.setTspSource(tspSource);
		return service;
	}

}

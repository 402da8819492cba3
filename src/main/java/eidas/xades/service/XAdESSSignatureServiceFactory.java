/*
 * Creates the DSS XAdESService with a default certificate verifier. When timestamping is
 * requested, it attaches an online TSP source at tsp.url. That source's HTTP loader uses the same
 * keystore file, type and password as both the SSL key store and the trust store, and sends
 * requests as timestamp queries. Without timestamping, the service has no TSP source.
 */
package eidas.xades.service;

import eidas.xades.parameters.TspParameters;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.signature.XAdESService;

/**
 * XAdESSSignatureServiceFactory
 */
public class XAdESSSignatureServiceFactory {

	public static final String APPLICATION_TIMESTAMP_QUERY = "application/timestamp-query";

	/**
	 * Creates {@link XAdESService} instance with timestamping enabled and default settings.
	 * 
	 * @return
	 */
	public static XAdESService forVepXAdESBaseline() {
		// Only the flag is set; the url and keystore fields stay null.
		TspParameters tspParameters = new TspParameters();
		tspParameters.useTimestamp = true;
		return forVepXAdESBaseline(tspParameters);
	}

	/**
	 * Creates {@link XAdESService} instance using given settings.
	 * 
	 * @param tsp
	 * @return
	 */
	public static XAdESService forVepXAdESBaseline(TspParameters tsp) {
		XAdESService service = new XAdESService(new CommonCertificateVerifier());
		
		if (tsp.useTimestamp) {
			OnlineTSPSource tspSource = new OnlineTSPSource(tsp.url);

			CommonsDataLoader dataLoader = new CommonsDataLoader();
			DSSDocument docKeystore;
			// A null keyStoreFile makes FileDocument throw NullPointerException, which is caught
			// so the loader gets no keystore.
			try {
				docKeystore = new FileDocument(tsp.keyStoreFile);
			} catch (NullPointerException e) {
				docKeystore = null;
			}
			dataLoader.setSslKeystore(docKeystore);
			dataLoader.setSslKeystoreType(tsp.keyStoreType);
			// A null password stays null instead of failing on toCharArray.
			dataLoader.setSslKeystorePassword(tsp.keyStorePassword == null ? null : tsp.keyStorePassword.toCharArray());

			DSSDocument docTruststore;
			try {
				// The keystore file is loaded a second time to serve as the trust store.
				docTruststore = new FileDocument(tsp.keyStoreFile);
			} catch (NullPointerException e) {
				docTruststore = null;
			}
			dataLoader.setSslTruststore(docTruststore);
			dataLoader.setSslTruststoreType(tsp.keyStoreType);
			dataLoader.setSslTruststorePassword(tsp.keyStorePassword == null ? null : tsp.keyStorePassword.toCharArray());
			dataLoader.setContentType(APPLICATION_TIMESTAMP_QUERY);
			tspSource.setDataLoader(dataLoader);
			service.setTspSource(tspSource);
		}
		return service;
	}
}

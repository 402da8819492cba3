/*
 * Creates a DSS PAdESService with a new CommonCertificateVerifier, with an online timestamp source
 * attached when requested. The no-argument variant turns timestamping off, so that service has no
 * TSP source. When useTimestamp is set, the TSP URL is used through a TimestampDataLoader whose
 * SSL keystore and truststore are both loaded from the same keystore file, type and password.
 */
package eidas.pades.service;

import eidas.xades.parameters.TspParameters;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

public class PAdESSignatureServiceFactory {

    public static PAdESService forVepPAdESBaseline() {
        TspParameters tspParameters = new TspParameters();
        // Only this flag is set, so the other TSP fields never matter on this path.
        tspParameters.useTimestamp = false;
        return forVepPAdESBaseline(tspParameters);
    }

    public static PAdESService forVepPAdESBaseline(TspParameters tsp) {
        PAdESService service = new PAdESService(new CommonCertificateVerifier());

        if (tsp.useTimestamp) {
            OnlineTSPSource tspSource = new OnlineTSPSource(tsp.url);
            TimestampDataLoader dataLoader = new TimestampDataLoader();

            DSSDocument docKeystore = new FileDocument(tsp.keyStoreFile);
            dataLoader.setSslKeystore(docKeystore);
            dataLoader.setSslKeystoreType(tsp.keyStoreType);
            // When timestamps are on, keyStorePassword must be non-null, since toCharArray is
            // called on it here and again below.
            dataLoader.setSslKeystorePassword(tsp.keyStorePassword.toCharArray());

            DSSDocument docTruststore = new FileDocument(tsp.keyStoreFile);
            dataLoader.setSslTruststore(docTruststore);
            dataLoader.setSslTruststoreType(tsp.keyStoreType);
            dataLoader.setSslTruststorePassword(tsp.keyStorePassword.toCharArray());

            tspSource.setDataLoader(dataLoader);
            service.setTspSource(tspSource);
        }

        return service;
    }

}

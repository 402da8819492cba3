/*
 * Builds on disk a signed list of trusted lists (LOTL) and the one trusted list it points to, plus
 * a PKCS12 trust store, and returns configuration keys that lead to them. write renders both XML
 * documents with list, fills certificates in with identity, signs each through sign and writes it.
 * The trusted list is written first because the LOTL embeds that file's URI. withCacheIn wraps
 * whatever later loads these files. It changes a process-wide system property, so other threads
 * running at the same time see the changed value too.
 */
package eidas.tsl;

import com.miredex.util.TestPki;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * A small local LOTL (files) naming one trusted list with one CA service, both signed (XAdES B, enveloped)
 * by a list signer whose certificate the LOTL trust store holds; gives the Properties TslCertificateSourceClass reads.
 */
public final class LocalLotl {

    /**
     * Prefix for list types: list appends "EUgeneric" or "EUlistofthelists" to it, and the LOTL
     * pointer appends "EUgeneric" to name the type of the list it points to.
     */
    private static final String TYPE = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/";
    /**
     * Reused as the scheme operator name, scheme name, provider name and service name, so every
     * name in both lists is the same.
     */
    private static final String NAME = "<Name xml:lang=\"en\">Test</Name>";
    /**
     * Serves as both the scheme operator address and the provider address.
     */
    private static final String ADDRESS = "<PostalAddresses><PostalAddress xml:lang=\"en\"><StreetAddress>Main 1"
            + "</StreetAddress><Locality>Ljubljana</Locality><CountryName>SI</CountryName></PostalAddress></PostalAddresses>"
            + "<ElectronicAddress><URI xml:lang=\"en\">mailto:tl@localhost</URI></ElectronicAddress>";
    /**
     * Serves as both the scheme information URI and the provider information URI.
     */
    private static final String URI = "<URI xml:lang=\"en\">http://127.0.0.1/scheme</URI>";

    /**
     * The directory must already exist, since Files.write does not create parents. ca becomes the
     * identity of the only service in the trusted list. signer signs both lists, is named in the
     * pointer and is the only entry of the trust store.
     */
    public static Properties write(Path dir, X509Certificate ca, TestPki signer) throws Exception {
        Path tl = dir.resolve("tl.xml");
        // Arguments to list are type, territory, pointers, providers: the trusted list has no
        // pointers and carries one provider with one service whose identity is ca and whose status
        // is granted.
        Files.write(tl, sign(list("EUgeneric", "SI", "", "<TrustServiceProviderList><TrustServiceProvider><TSPInformation>"
                + "<TSPName>" + NAME + "</TSPName><TSPAddress>" + ADDRESS + "</TSPAddress><TSPInformationURI>" + URI
                + "</TSPInformationURI></TSPInformation><TSPServices><TSPService><ServiceInformation><ServiceTypeIdentifier>"
                + "http://uri.etsi.org/TrstSvc/Svctype/CA/QC</ServiceTypeIdentifier><ServiceName>" + NAME + "</ServiceName>"
                + identity(ca) + "<ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>"
                + "<StatusStartingTime>2020-01-01T00:00:00Z</StatusStartingTime></ServiceInformation></TSPService>"
                + "</TSPServices></TrustServiceProvider></TrustServiceProviderList>"), signer));
        Path lotl = dir.resolve("lotl.xml");
        // The LOTL has the opposite shape, with one pointer and no providers. The pointer names
        // signer.cert as the certificate expected on the trusted list and gives the file URI of
        // tl.xml as its location. The a:MimeType element relies on the xmlns:a declaration written
        // by list.
        Files.write(lotl, sign(list("EUlistofthelists", "EU", "<PointersToOtherTSL><OtherTSLPointer><ServiceDigitalIdentities>"
                + identity(signer.cert) + "</ServiceDigitalIdentities><TSLLocation>" + tl.toUri() + "</TSLLocation>"
                + "<AdditionalInformation><OtherInformation><TSLType>" + TYPE + "EUgeneric</TSLType></OtherInformation>"
                + "<OtherInformation><a:MimeType>application/vnd.etsi.tsl+xml</a:MimeType></OtherInformation>"
                + "</AdditionalInformation></OtherTSLPointer></PointersToOtherTSL>", ""), signer));

        Path trustStore = dir.resolve("lotl-truststore.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading from null creates an empty store, without
        // which setCertificateEntry would throw.
        store.load(null, null);
        store.setCertificateEntry("lotl-signer", signer.cert);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            // The store password here must match tl.trustStorePassword below, or the reader cannot
            // open the store.
            store.store(out, "secret".toCharArray());
        }
        Properties config = new Properties();
        // Both URLs point at the same file, so a caller can redirect tl.lotlUrl elsewhere and
        // still reach the list through the cached key.
        config.setProperty("tl.lotlUrl", lotl.toUri().toString());
        config.setProperty("tl.lotlUrl.cached", lotl.toUri().toString());
        config.setProperty("tl.trustStoreFile", trustStore.toString());
        config.setProperty("tl.trustStoreType", "PKCS12");
        config.setProperty("tl.trustStorePassword", "secret");
        // tl.ojUrl carries the same value as the scheme information URI in both lists.
        config.setProperty("tl.ojUrl", "http://127.0.0.1/scheme");
        return config;
    }

    /** Runs job with java.io.tmpdir, where DSS's FileCacheDataLoader keeps what it reads, set to dir. */
    public static <T> T withCacheIn(Path dir, Callable<T> job) throws Exception {
        // Saved so the finally block can restore it whether the job returns or throws.
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            return job.call();
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    /**
     * DER bytes in standard Base64, which has no line breaks, wrapped as the
     * ServiceDigitalIdentity element used both for the CA service and for the LOTL pointer.
     */
    private static String identity(X509Certificate certificate) throws Exception {
        return "<ServiceDigitalIdentity><DigitalId><X509Certificate>"
                + Base64.getEncoder().encodeToString(certificate.getEncoded())
                + "</X509Certificate></DigitalId></ServiceDigitalIdentity>";
    }

    /**
     * pointers goes inside SchemeInformation after HistoricalInformationPeriod, providers after
     * SchemeInformation; each caller passes an empty string for the one it does not use.
     */
    private static String list(String type, String territory, String pointers, String providers) {
        // Truncated so Instant.toString prints no fractional seconds. The issue time lies one day
        // back and the next update 90 days ahead, so a list read right after writing counts as
        // current.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\" xmlns:a=\"http://uri.etsi.org/02231/v2/"
                + "additionaltypes#\" TSLTag=\"http://uri.etsi.org/19612/TSLTag\"><SchemeInformation><TSLVersionIdentifier>5"
                + "</TSLVersionIdentifier><TSLSequenceNumber>1</TSLSequenceNumber><TSLType>" + TYPE + type + "</TSLType>"
                + "<SchemeOperatorName>" + NAME + "</SchemeOperatorName><SchemeOperatorAddress>" + ADDRESS
                + "</SchemeOperatorAddress><SchemeName>" + NAME + "</SchemeName><SchemeInformationURI>" + URI
                + "</SchemeInformationURI><StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/"
                + "EUappropriate</StatusDeterminationApproach><SchemeTerritory>" + territory + "</SchemeTerritory>"
                + "<HistoricalInformationPeriod>65535</HistoricalInformationPeriod>" + pointers + "<ListIssueDateTime>"
                + now.minus(1, ChronoUnit.DAYS) + "</ListIssueDateTime><NextUpdate><dateTime>" + now.plus(90, ChronoUnit.DAYS)
                + "</dateTime></NextUpdate></SchemeInformation>" + providers + "</TrustServiceStatusList>";
    }

    /**
     * Signs in the two steps DSS offers for an external key: getDataToSign gives the bytes,
     * TestPki signs them, and signDocument embeds that value as an enveloped XAdES baseline B
     * signature.
     */
    private static byte[] sign(String xml, TestPki signer) throws Exception {
        XAdESService service = new XAdESService(new CommonCertificateVerifier());
        XAdESSignatureParameters parameters = new XAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setEn319132(false);
        // Only the signing certificate is set, with no chain, so the reader must find the signer
        // through the trust store and the pointer.
        parameters.setSigningCertificate(new CertificateToken(signer.cert));
        // The same document and parameters object must reach both getDataToSign and signDocument,
        // so that the signed properties hashed in the first call are the ones written in the
        // second.
        DSSDocument document = new InMemoryDocument(xml.getBytes(StandardCharsets.UTF_8));
        byte[] value = signer.sign(service.getDataToSign(document, parameters).getBytes());
        // The algorithm named here must match the key and digest of the signer, RSA with the
        // SHA256 set above, or the embedded value will not verify.
        return service.signDocument(document, parameters,
                new SignatureValue(eu.europa.esig.dss.enumerations.SignatureAlgorithm.RSA_SHA256, value)).openStream().readAllBytes();
    }
}

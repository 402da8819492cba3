/*
 * Converts raw bytes into an X509Certificate and then into a ParsedCertificate. Bytes go to the
 * X.509 CertificateFactory first and, failing that, are read as a Java-serialized certificate
 * limited by a class filter. Each registered ParsedCertificate is asked in turn and the first
 * non-null result is kept, with DefaultParser as the last resort, so the X509Certificate overload
 * does not return null.
 */
package si.dorvatia.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import si.dorvatia.logging.VepLogger;
import si.dorvatia.logging.VepLoggerFactory;

public final class ParsedCertificateProvider {

    private static final VepLogger LOG = VepLoggerFactory.getLogger(ParsedCertificateProvider.class);

    /**
     * Only the serialized replacement form of Certificate, its String fields and the X.509
     * certificate its readResolve returns may be deserialized. "!*" rejects every other class.
     */
    private static final ObjectInputFilter CERTIFICATE_FILTER = ObjectInputFilter.Config.createFilter(
            "java.security.cert.Certificate$CertificateRep;java.lang.String;sun.security.x509.X509CertImpl;!*");

    private ParsedCertificateProvider() {
    }

    public static X509Certificate parseCertificate(byte[] bytes) throws Exception {
        LOG.trace("Trying to convert byte[] to X509Certificate...");
        X509Certificate certificate;
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            try {
                LOG.trace("Trying to generate certificate using CertificateFactory.generateCertificate()...");
                // Accepts DER or PEM encoded input.
                certificate = (X509Certificate) certFactory.generateCertificate(in);
            } catch (CertificateException ignored) {
                LOG.trace("Trying to generate certificate using ObjectInputStream.readObject()...");
                try {
                    // No mark was set, so reset rewinds to the first byte and undoes whatever the
                    // failed factory read consumed.
                    in.reset();
                    ObjectInputStream o = new ObjectInputStream(in);
                    // The filter has to be installed before readObject so that it covers every
                    // class in the stream; a rejected class surfaces as an IOException and is
                    // wrapped below.
                    o.setObjectInputFilter(CERTIFICATE_FILTER);
                    certificate = (X509Certificate) o.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    LOG.error("An unexpected exception occurred trying to convert byte[] to X509Certificate: ", e);
                    throw new Exception(e);
                }
            }
        } catch (CertificateException e) {
            LOG.error("An exception occurred trying to instantiate CertificateFactory: ", e);
            throw new Exception(e);
        }
        LOG.trace("Successfully converted byte[] to X509Certificate!");
        return certificate;
    }

    public static ParsedCertificate tryToParse(X509Certificate cert) {

        ParsedCertificate result = null;

        LOG.trace("Starting parser loading...");
        LOG.trace("Certificate: {}", cert);
        try {
            // Each call makes a new loader, so parser instances and their mutable fields are fresh
            // per call.
            Iterator<ParsedCertificate> parsers = ServiceLoader.load(ParsedCertificate.class).iterator();
            while (result == null && parsers.hasNext()) {
                ParsedCertificate parser = parsers.next();
                result = parser.tryToParse(cert);
            }
        } catch (ServiceConfigurationError serviceError) {
            LOG.error("Service configuration error: {}", serviceError.getMessage());
        }
        if (result == null) {
            LOG.warn("Falling back to default parser, for issuer data {}!", cert.getIssuerX500Principal().toString());
            LOG.debug("Certificate: {}", cert);
            // parseFallback ignores the issuer list, so every certificate gets at least the
            // generic fields.
            result = new DefaultParser().parseFallback(cert);
        }
        LOG.trace("Finished parser loading!");
        LOG.debug("Selected parser: {}", result == null ? "null" : result.getClass().getName());

        return result;
    }

    /**
     * Returns null when the bytes cannot be converted; the cause is only logged.
     */
    public static ParsedCertificate tryToParse(byte[] cert) {
        try {
            X509Certificate certificate = parseCertificate(cert);
            return tryToParse(certificate);
        } catch (Exception e) {
            LOG.error("An exception occurred trying to convert byte[] to X509Certificate: ", e);
        }
        return null;
    }

}

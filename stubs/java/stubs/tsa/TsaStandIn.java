/*
 * Stand-in for the RFC 3161 time-stamping authority (TSA) that the document signing builders call at
 * level T (com.miredex.util XAdES/CADES/PdfSignatureBuilder with TSAConfig, the eidas service
 * factories with TspParameters). It is not that TSA: at start it makes its own CA, TLS and TSA keys,
 * serves HTTPS on 127.0.0.1 that requires a client certificate issued by that CA, and answers each
 * application/timestamp-query with a token stamped by BouncyCastle's TimeStampResponseGenerator.
 *
 * It writes the client store (PKCS12: key "client" with its chain, and the CA as trusted entry), the
 * one store the builders hand CommonsDataLoader as both SSL key store and trust store.
 *
 * Start: TsaStandIn PORT CLIENT_STORE.p12 PASSWORD; it prints the URL to give as the TSA URL.
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Creates a new P-256 CA, TLS, TSA and client key set on every start. A client store written by
 * one run therefore fits no other run, and its tokens chain only to that run's CA. Token serial
 * numbers count up from 1 and start over with each run.
 */
public final class TsaStandIn implements AutoCloseable {

    /** ETSI EN 319 421 best-practices-ts-policy, for requests that name none. */
    private static final String POLICY = "0.4.0.2023.1.1";

    private final HttpsServer server;
    private final TimeStampResponseGenerator responses;
    private final AtomicLong serial = new AtomicLong();

    private TsaStandIn(int port, Path clientStore, char[] password) throws Exception {
        KeyPair caKeys = ecKeys();
        X509Certificate ca = issue("CN=TSA Stand-in CA", caKeys.getPublic(), null, caKeys, true, null);
        KeyPair tlsKeys = ecKeys();
        X509Certificate tls = issue("CN=localhost", tlsKeys.getPublic(), ca, caKeys, false, new Extension(
                Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                        new GeneralName(GeneralName.dNSName, "localhost") }).getEncoded()));
        KeyPair tsaKeys = ecKeys();
        X509Certificate tsa = issue("CN=TSA Stand-in", tsaKeys.getPublic(), ca, caKeys, false, new Extension(
                Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        KeyPair clientKeys = ecKeys();
        X509Certificate client = issue("CN=TSA client", clientKeys.getPublic(), ca, caKeys, false, null);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", clientKeys.getPrivate(), password, new Certificate[] { client, ca });
        store.setCertificateEntry("ca", ca);
        try (OutputStream out = Files.newOutputStream(clientStore)) {
            store.store(out, password);
        }

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", tsaKeys.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(List.of(tsa, ca)));
        responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[] { tls, ca });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, password);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext tlsContext = SSLContext.getInstance("TLS");
        tlsContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters ssl = tlsContext.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                parameters.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] reply;
                try {
                    TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                    reply = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date())
                            .getEncoded();
                } catch (Exception e) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and writes the client store. */
    public static TsaStandIn start(int port, Path clientStore, char[] password) throws Exception {
        return new TsaStandIn(port, clientStore, password);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: TsaStandIn PORT CLIENT_STORE.p12 PASSWORD");
            System.exit(2);
        }
        TsaStandIn tsa = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2].toCharArray());
        Runtime.getRuntime().addShutdownHook(new Thread(tsa::close));
        System.out.println("TSA stand-in at " + tsa.url() + ", client store " + args[1] + " (PKCS12)");
        new CountDownLatch(1).await();
    }

    private static KeyPair ecKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, KeyPair issuerKeys,
            boolean ca, Extension extension) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, new SecureRandom()),
                new Date(now - 3_600_000L), new Date(now + 86_400_000L * 365), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (extension != null) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }
}

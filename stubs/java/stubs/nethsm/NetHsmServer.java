/*
 * Stand-in for the network HSM's REST server, the host the NetHSM JCA provider (com.miredex.hsm.net.jca)
 * calls. It is not that device: it serves only the provider's calls, over HTTPS on 127.0.0.1 with a
 * required client certificate, and does the real work on PKCS12 files, one a key store.
 *
 * - Key stores: HSM_DIR/{name}.p12, opened with the X-Key-Store-Password of each request (a wrong one: 401).
 * - GET  .../keystores/{name}/aliases?entries=true -> a JSON list of NetHsmKeyStoreEntry.
 * - GET  .../keystores/{name}/keys/{alias} with X-Key-Password -> NetHsmPrivateKey (alias, algorithm).
 * - POST .../keystores/{name}/sign with a SignatureRequest -> SignatureResponse, signed here with that key.
 * - TLS: TLS.p12 holds the key "server" (its certificate names localhost / 127.0.0.1) and the client's
 *   key; the server shows "server" and trusts the certificates of the store's entries.
 *
 * Start: NetHsmServer PORT HSM_DIR TLS.p12 TLS_PASSWORD
 */
package stubs.nethsm;

import com.miredex.hsm.net.jca.HttpHelper;
import com.miredex.hsm.net.model.ApiResponse;
import com.miredex.hsm.net.model.NetHsmKeyStoreEntry;
import com.miredex.hsm.net.model.NetHsmPrivateKey;
import com.miredex.hsm.net.model.SignatureRequest;
import com.miredex.hsm.net.model.SignatureResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves each HTTPS request by loading HSM_DIR/{name}.p12 from disk again with that request's own
 * password and answering in JSON. Nothing is cached between calls, so edits to the files take
 * effect without a restart. Any exception thrown while serving becomes a 500 ApiResponse carrying
 * the exception's text, and the exchange is closed in every case.
 */
public class NetHsmServer {

    private final HttpsServer server;
    private final Path hsmDir;

    private NetHsmServer(int port, Path hsmDir, Path tlsFile, char[] tlsPassword) throws Exception {
        this.hsmDir = hsmDir;
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsFile)) {
            tls.load(in, tlsPassword);
        }
        // the server shows only its own key; it trusts every certificate the store holds
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("server", tls.getKey("server", tlsPassword), tlsPassword, tls.getCertificateChain("server"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own, tlsPassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(tls);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
    public static NetHsmServer start(int port, Path hsmDir, Path tlsFile, char[] tlsPassword) throws Exception {
        NetHsmServer hsm = new NetHsmServer(port, hsmDir, tlsFile, tlsPassword);
        hsm.server.start();
        return hsm;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Exception e) {
            reply(exchange, 500, new ApiResponse(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/keystores/");
        String[] parts = at < 0 ? new String[0] : path.substring(at + "/keystores/".length()).split("/");
        Path file = parts.length < 2 ? null : hsmDir.resolve(parts[0] + ".p12");
        if (file == null || !Files.isRegularFile(file)) {
            reply(exchange, 404, new ApiResponse(404, "No such key store"));
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password(exchange, "X-Key-Store-Password"));
        } catch (IOException e) {
            reply(exchange, 401, new ApiResponse(401, "Wrong key store password"));
            return;
        }
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && parts[1].equals("aliases")) {
            reply(exchange, 200, entries(keyStore));
        } else if (method.equals("GET") && parts[1].equals("keys") && parts.length == 3) {
            PrivateKey key = key(keyStore, parts[2], password(exchange, "X-Key-Password"));
            reply(exchange, key == null ? 401 : 200, key == null ? new ApiResponse(401, "No such key or wrong key password")
                    : NetHsmPrivateKey.builder().alias(parts[2]).algorithm(key.getAlgorithm()).build());
        } else if (method.equals("POST") && parts[1].equals("sign")) {
            SignatureRequest request = HttpHelper.jsonStringToObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), SignatureRequest.class);
            PrivateKey key = request == null ? null : key(keyStore, request.getKeyAlias(), request.getKeyPassword().toCharArray());
            if (key == null) {
                reply(exchange, 401, new ApiResponse(401, "No such key or wrong key password"));
                return;
            }
            Signature signature = Signature.getInstance(request.getSignatureAlgorithm());
            signature.initSign(key);
            signature.update(request.getBytesToSign());
            reply(exchange, 200, SignatureResponse.builder().code(200).message("OK").signature(signature.sign())
                    .certificate(keyStore.getCertificate(request.getKeyAlias()).getEncoded()).build());
        } else {
            reply(exchange, 404, new ApiResponse(404, "No such call"));
        }
    }

    private static List<NetHsmKeyStoreEntry> entries(KeyStore keyStore) throws Exception {
        List<NetHsmKeyStoreEntry> entries = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias)
                    : new Certificate[] {keyStore.getCertificate(alias)};
            List<byte[]> encoded = new ArrayList<>();
            for (Certificate certificate : chain) {
                encoded.add(certificate.getEncoded());
            }
            entries.add(NetHsmKeyStoreEntry.builder().alias(alias)
                    .isKeyEntry(keyStore.isKeyEntry(alias)).isCertificateEntry(keyStore.isCertificateEntry(alias))
                    .certificate(encoded.get(0)).certificateChain(encoded)
                    .keyAlgorithm(chain[0].getPublicKey().getAlgorithm())
                    .keySize(chain[0].getPublicKey() instanceof RSAPublicKey rsa ? rsa.getModulus().bitLength() : 0)
                    .build());
        }
        return entries;
    }

    private static PrivateKey key(KeyStore keyStore, String alias, char[] password) {
        try {
            return keyStore.getKey(alias, password) instanceof PrivateKey key ? key : null;
        } catch (Exception e) {
            return null;    // wrong key password
        }
    }

    private static char[] password(HttpExchange exchange, String header) {
        String value = exchange.getRequestHeaders().getFirst(header);
        return value == null ? new char[0] : value.toCharArray();
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = HttpHelper.writeObjectAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: NetHsmServer PORT HSM_DIR TLS.p12 TLS_PASSWORD");
            System.exit(2);
        }
        NetHsmServer hsm = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args[3].toCharArray());
        System.out.println("NetHSM stand-in on https://127.0.0.1:" + hsm.getPort() + " serving " + args[1]);
    }
}

package com.miredex.hsm.net.jca;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import lombok.NonNull;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.PrivateKeyDetails;
import org.apache.hc.core5.ssl.PrivateKeyStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;

/**
 * The Http helper class - this class is responsible
 * for creating an instance of a {@link CloseableHttpClient}
 * and also managing JSON (de)construction (using Jackson library)
 */
public class HttpHelper {

    // the date format used by the JSON mappers
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.GERMAN);

    /**
     * Create an HTTP client
     */
    public static CloseableHttpClient createHttpClient(
            @NonNull String sslKeyStore,
            @NonNull String sslKeyStoreType,
            @NonNull String sslKeyStorePassword,
            @NonNull String sslKeyAlias,
            @NonNull String sslKeyPassword,
            char[] interceptorPass)
                    throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException {
        // One file serves as both the client key source and the trust store for the server
        // certificate. A wrong sslKeyStoreType fails in getInstance before the file is opened. A
        // wrong sslKeyStorePassword fails in load.
        var keyStore = KeyStore.getInstance(sslKeyStoreType);
        FileInputStream in = new FileInputStream(sslKeyStore);
        keyStore.load(in, sslKeyStorePassword.toCharArray());

        // The strategy below ignores the offered aliases and the server's request and always
        // returns sslKeyAlias, so that entry must exist and sslKeyPassword must unlock it.
        SSLContext sslContext = SSLContexts.custom()
                // always use the configured client key alias
                .loadKeyMaterial(keyStore, sslKeyPassword.toCharArray(), new PrivateKeyStrategy() {
                    @Override
                    public String chooseAlias(Map<String, PrivateKeyDetails> aliases, SSLParameters sslParameters) {
                        return sslKeyAlias;
                    }
                })
                .loadTrustMaterial(keyStore, new TrustStrategy() {
                    // Returning false does not reject the chain. The builder then falls back to
                    // the default trust manager built from keyStore, so the server chain must lead
                    // to a certificate held in the same store.
                    @Override
                    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        return false;
                    }
                })
                .build();

        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

        // Only "https" and "http" are registered, so any other scheme fails on execute. Plain http
        // requests carry no client certificate.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        // The interceptor runs on every request, plain http included. It is the only place the
        // password header is added. A null interceptorPass is accepted here but fails with a
        // NullPointerException when the first request is sent.
        HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) throws HttpException, IOException {
                httpRequest.addHeader("X-Key-Store-Password", new String(interceptorPass));
            }
        };

        // BasicHttpClientConnectionManager holds a single connection, so one client handles one
        // request at a time.
        return HttpClients.custom()
                // add key store password header
                .addRequestInterceptorFirst(requestInterceptor)
                // add sslkey stuff
                .setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry))
                .build();
    }


    /**
     * Serializes the {@code obj} as a JSON string.
     * 
     * @param obj the object to be serialized
     * @return the JSON string
     */
    public static String writeObjectAsString(Object obj) {
        ObjectMapper mapper = newMapper();
        // Null fields are left out of the JSON rather than written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Any serialization failure yields null instead of an exception, so callers receive null
        // as the body.
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            return null;    // TODO: log this if it happens
        }
    }

    /**
     * Deserializes the given JSON string into an object list.
     *
     * @param <T>          the generic type of the object to be deserialized
     * @param json         the JSON string to be deserialized
     * @param elementClass the object class
     * @return the deserialized object list
     */
    public static <T> List<T> jsonStringToObjectList(String json, Class<T> elementClass) {
        ObjectMapper mapper = newMapper();
        try {
            // Always builds an ArrayList of elementClass, so a JSON value that is not an array
            // fails.
            return mapper.readValue(
                    json,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, elementClass));
        } catch (IOException e) {
            // Unlike jsonStringToObject, parse errors here surface as an unchecked exception
            // rather than null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Deserializes the given JSON string into an object.
     * 
     * @param <T>           the generic type of the object to be deserialized
     * @param jsonString    the JSON string to be deserialized
     * @param responseClass the object class
     * @return the deserialized object, or null
     */
    public static <T> T jsonStringToObject(String jsonString, Class<T> responseClass) {
        ObjectMapper mapper = newMapper();
        try {
            // Malformed JSON, a type mismatch or a null jsonString all return null.
            return mapper.readValue(jsonString, responseClass);
        } catch (Exception e) {
            return null;    // TODO: log this if it happens
        }
    }

    /**
     * Creates a new object mapper.
     * 
     * @return the new mapper
     */
    private static ObjectMapper newMapper() {
        // Every mapper shares sdf, so dates use "yyyy-MM-dd HH:mm:ss.SSSZ", where Z is a numeric
        // offset such as +0100.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(sdf);
        return mapper;
    }
}

/*
 * Provides signing only: every byte passed to update is buffered in memory, and engineSign sends
 * the whole buffer in one JSON POST to the remote service's sign endpoint, returning the signature
 * bytes from its reply. Callers must call initSign with a NetHsmPrivateKey from
 * KeyStoreImpl.engineGetKey, since that key carries the key store properties, password and alias
 * needed for the client and the request. The buffer is emptied on each init and on each sign.
 * Verification and parameters are not supported, and the nested subclasses fix the digest and
 * signature algorithm pairs registered by NetHsmProvider.
 */
package com.miredex.hsm.net.jca;

import com.miredex.hsm.net.model.NetHsmPrivateKey;
import com.miredex.hsm.net.model.SignatureRequest;
import com.miredex.hsm.net.model.SignatureResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Java Cryptography Architecture (JCA) Signature SPI implementation.
 * 
 */
public class SignatureImpl extends SignatureSpi {

    private static final Logger log = LoggerFactory.getLogger(SignatureImpl.class);

    private String digestAlgorithm; // "SHA-256", "SHA-1"...
    private String signatureAlgorithm; // "RSA"
    /**
     * Set only by engineInitSign; engineSign dereferences it, so signing before init fails.
     */
    private NetHsmPrivateKey privateKey;
    /**
     * No digest is computed locally; the raw data is sent, so memory grows with the amount of data
     * signed.
     */
    private ByteArrayOutputStream bytesToSign = new ByteArrayOutputStream();

    // the Http client which will manage connections
    private CloseableHttpClient client;

    /**
     * Creates a Signature instance for the given hash and signature algorithms (see {@link java.security.Signature#getInstance(String)}).
     * 
     * @param digestAlgorithm    the hash algorithm
     * @param signatureAlgorithm the signature algorithm
     */
    protected SignatureImpl(String digestAlgorithm, String signatureAlgorithm) {
        String method = "SignatureImpl(): ";
        log.debug(method + "Initializing Net HSM signature provider for " + digestAlgorithm + "/" + signatureAlgorithm);

        //set algorithm values
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;

        //start with an empty buffer
        bytesToSign.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new NotImplementedException("Signature verification not implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        String method = "engineInitSign(): ";
        // Keys from other providers are rejected. A null key also fails the instanceof test, and
        // getClass then throws NullPointerException.
        if (! (privateKey instanceof NetHsmPrivateKey)) {
            throw new InvalidKeyException("Unsupported key type: " + privateKey.getClass().getCanonicalName());
        }

        log.debug(method + "Using signature key: " + privateKey);

        this.privateKey = (NetHsmPrivateKey) privateKey;
        bytesToSign.reset(); // data of an earlier init is not signed
        // A new client is built on each init from the same properties KeyStoreImpl.engineLoad
        // used, so the SSL key store file is read again every time.
        try {
            // get a client for which we make calls
            client = HttpHelper.
                    createHttpClient(this.privateKey.getKeyStore().getRaw().getProperty("sslKeyStore"),
                            this.privateKey.getKeyStore().getRaw().getProperty("sslKeyStoreType"),
                            this.privateKey.getKeyStore().getRaw().getProperty("sslKeyStorePassword"),
                            this.privateKey.getKeyStore().getRaw().getProperty("sslKeyAlias"),
                            this.privateKey.getKeyStore().getRaw().getProperty("sslKeyPassword"),
                            this.privateKey.getKeyStore().getKeyStorePassword());
        }catch(Exception e){
            log.error(method + "Error creating Net HSM client: " + e.getMessage(), e);
            // Wrapped into InvalidKeyException because that is what initSign declares.
            throw new InvalidKeyException("Error creating Net HSM client: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        //engine update from byte[]
        engineUpdate(new byte[]{b},0,1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        // ByteArrayOutputStream checks off and len and throws IndexOutOfBoundsException if they
        // fall outside b.
        bytesToSign.write(b,off,len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        String method = "engineSign(): ";
        log.debug(method + "Finalizing signature");

        // Example: "SHA-256" and "RSA" give "SHA256withRSA", the same name NetHsmProvider
        // registers.
        String algorithm = digestAlgorithm.replace("-", "") + "with" + signatureAlgorithm;

        //create signature request
        SignatureRequest request = SignatureRequest.builder().bytesToSign(bytesToSign.toByteArray())
                .keyAlias(privateKey.getAlias())
                .keyPassword(new String(privateKey.getPassword()))
                .signatureAlgorithm(algorithm).build();
        // The buffer is cleared before the request is sent, so it is empty even if the request
        // fails.
        bytesToSign.reset(); // a signed Signature starts over with the next update
        String url = privateKey.getKeyStore().getBaseUrl() + "/keystores/" + privateKey.getKeyStore().getKeyStoreName() + "/sign";
        HttpPost httpPost = new HttpPost(url);
        // writeObjectAsString omits null fields and returns null if serialization fails; the body
        // is sent as UTF-8 JSON.
        var input = new StringEntity(HttpHelper.writeObjectAsString(request),
                ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8));

        httpPost.setEntity(input);

        //send request and read signature response
        SignatureResponse response =null;

        try{
            CloseableHttpResponse httpResponse = client.execute(httpPost);
            // The body is parsed before the status is checked, so an error body that is not a
            // valid response parses to null.
            response = HttpHelper.jsonStringToObject(new String(httpResponse.getEntity().getContent().readAllBytes()),
                    SignatureResponse.class);
            // A non-200 status or an unparsable body both become SignatureException; transport
            // IOExceptions are rethrown unchecked below.
            if (httpResponse.getCode() != HttpStatus.SC_OK || response == null) {
                throw new SignatureException("Net HSM signing failed: HTTP " + httpResponse.getCode());
            }
        }catch (IOException e) {
            throw new RuntimeException(e);
        }

        log.debug(method + "Net HSM signature response: {}",response);
        log.debug(method + "Signature successfully generated");

        // The bytes are returned exactly as the server produced them.
        return response.getSignature();


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new NotImplementedException("Signature verification not implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // Every parameter name is rejected, whatever the value.
        throw new InvalidParameterException("Parameter '" + param + "' not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("Parameter '" + param + "' not supported");
    }

    /**
     * A SHA-1 with RSA signature implementation.
     */
    public static class SHA1withRSA extends SignatureImpl {
        public SHA1withRSA() {
            // The hyphenated digest name is kept here, and engineSign strips the hyphen when it
            // builds the algorithm name.
            super("SHA-1", "RSA");
        }
    }

    /**
     * A SHA-256 with RSA signature implementation.
     */
    public static class SHA256withRSA extends SignatureImpl {
        public SHA256withRSA() {
            super("SHA-256", "RSA");
        }
    }

    /**
     * A SHA-384 with RSA signature implementation.
     */
    public static class SHA384withRSA extends SignatureImpl {
        public SHA384withRSA() {
            super("SHA-384", "RSA");
        }
    }

    /**
     * A SHA-512 with RSA signature implementation.
     */
    public static class SHA512withRSA extends SignatureImpl {
        public SHA512withRSA() {
            super("SHA-512", "RSA");
        }
    }
}

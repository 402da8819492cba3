/*
 * Exposes a remote key service as a JCA KeyStore reached over HTTP. engineLoad reads a properties
 * stream, builds an HTTP client through HttpHelper, fetches every entry once and caches them by
 * alias in keyStoreEntryMap. Alias, certificate, size and entry-type queries then read only that
 * cache, while engineGetKey makes a fresh HTTP call per key and returns a NetHsmPrivateKey that
 * SignatureImpl later uses to sign. engineLoad must run first, because keyStore, client and the
 * cache are only filled there. Every write operation throws.
 */
package com.miredex.hsm.net.jca;

import com.miredex.hsm.net.model.NetHsmKeyStore;
import com.miredex.hsm.net.model.NetHsmKeyStoreEntry;
import com.miredex.hsm.net.model.NetHsmPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.MethodNotSupportedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Java Cryptography Architecture (JCA) KeyStore SPI implementation.
 * 
 */
public class KeyStoreImpl extends KeyStoreSpi {

    private static final Logger log = LoggerFactory.getLogger(KeyStoreImpl.class);

    // the Net HSM key store
    private NetHsmKeyStore keyStore;

    // the entries in the key store
    private Map<String, NetHsmKeyStoreEntry> keyStoreEntryMap = new HashMap<>();

    // the Http client which will manage connections
    private CloseableHttpClient client;

    /**
     * {@inheritDoc}
     */
    @Override
    public void engineLoad(@NonNull InputStream stream, @NonNull char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        String method = "engineLoad(): ";
        log.debug(method + "Loading Net HSM key store from {}", stream);

        //store password
        keyStore = new NetHsmKeyStore();
        // The password is kept for two uses: HttpHelper's request interceptor sends it as the
        // X-Key-Store-Password header on every request of this client, and keys returned by
        // engineGetKey carry this key store so SignatureImpl can send it again from its own
        // client.
        keyStore.setKeyStorePassword(password);

        //copy stream data into raw net hsm keystore
        keyStore.setRaw(new Properties());
        // Properties.load parses key=value lines. The keys read are baseUrl, keyStoreName,
        // sslKeyStore, sslKeyStoreType, sslKeyStorePassword, sslKeyAlias and sslKeyPassword. A
        // missing ssl property comes back null, and the @NonNull checks in createHttpClient reject
        // it.
        keyStore.getRaw().load(stream);


        // Must run before the URL below is built, since baseUrl and keyStoreName are only copied
        // onto keyStore here.
        parseConfiguration(keyStore);    // raw Net HSM KeyStore

        // Failures from opening the SSL key store file, loading it or building the SSL context,
        // including null properties, are wrapped into IOException, which engineLoad declares.
        try {
            // create an http client here
                client = HttpHelper.
                        createHttpClient(keyStore.getRaw().getProperty("sslKeyStore"),
                                keyStore.getRaw().getProperty("sslKeyStoreType"),
                                keyStore.getRaw().getProperty("sslKeyStorePassword"),
                                keyStore.getRaw().getProperty("sslKeyAlias"),
                                keyStore.getRaw().getProperty("sslKeyPassword"),
                                        keyStore.getKeyStorePassword());
        }catch(Exception e){
            log.error(method + "Error loading Net HSM key store: " + e.getMessage(), e);
            throw new IOException("Error loading Net HSM key store: " + e.getMessage(), e);
        }


        // pre load the certificates and keys from the key store
        String url = keyStore.getBaseUrl() + "/keystores/" + keyStore.getKeyStoreName() + "/aliases?entries=true";

        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = client.execute(httpGet);
        // Any status other than 200 aborts the load before a single entry is cached.
        if (response.getCode() != HttpStatus.SC_OK) {
            throw new IOException("Error loading Net HSM key store: HTTP " + response.getCode());
        }
        // The body is read whole and decoded with the platform default charset. Unlike
        // jsonStringToObject, the list parser wraps bad JSON in a RuntimeException instead of
        // returning null.
        List<NetHsmKeyStoreEntry> keyStoreEntries = HttpHelper.jsonStringToObjectList(new String(response.getEntity().getContent().readAllBytes()),
                NetHsmKeyStoreEntry.class);
        for (NetHsmKeyStoreEntry keyStoreEntry : keyStoreEntries) {
            // If the response holds the same alias twice, the later entry replaces the earlier
            // one.
            keyStoreEntryMap.put(keyStoreEntry.getAlias(), keyStoreEntry);
        }

        log.debug(method + "Net HSM key store successfully loaded: {}", keyStore);
    }

    /**
     * Parses the Net HSM configuration.
     * 
     * @param keyStore the Net HSM key store
     */
    private void parseConfiguration(@NonNull NetHsmKeyStore keyStore) {

    //object is loaded from the raw keystore values
        // required argument(s)
        keyStore.setBaseUrl(keyStore.getRaw().getProperty("baseUrl"));
        // Only these two values are copied; nothing is validated, so a missing property leaves the
        // field null.
        keyStore.setKeyStoreName(keyStore.getRaw().getProperty("keyStoreName"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<String> engineAliases() {
        String method = "engineAliases(): ";
        log.debug(method + "Getting Net HSM key store aliases for key store {}", keyStore);

        // No network call is made; the aliases are those cached by the last engineLoad, enumerated
        // from the map's key set.
        return Collections.enumeration(keyStoreEntryMap.keySet());



    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        String method = "engineGetKey(): ";
        log.debug(method + "Getting Net HSM key '{}' from key store {}", alias, keyStore);
        //check if it is a key store entry and it is a key entry
        NetHsmKeyStoreEntry keyStoreEntry = keyStoreEntryMap.get(alias);
        // Unknown aliases and certificate-only entries return null without contacting the server.
        if (keyStoreEntry == null || ! keyStoreEntry.isKeyEntry()) {
            return null;
        }


        //get the key from the Net HSM
        String url = keyStore.getBaseUrl() + "/keystores/" + keyStore.getKeyStoreName() + "/keys/" + alias;

        HttpGet httpGet = new HttpGet(url);
        // The key password travels as a header; a null password throws NullPointerException when
        // the String is built.
        httpGet.setHeader("X-Key-Password", new String(password));
        NetHsmPrivateKey key =null;

        try{
            CloseableHttpResponse response = client.execute(httpGet);
            // The body is parsed before the status is checked; an error body that is not a valid
            // key parses to null, and the check below reports it.
            key = HttpHelper.jsonStringToObject(new String(response.getEntity().getContent().readAllBytes()),
                    NetHsmPrivateKey.class);
            // A non-200 status or an unparsable body both become UnrecoverableKeyException
            // carrying the status; transport IOExceptions are rethrown unchecked below.
            if (response.getCode() != HttpStatus.SC_OK || key == null) {
                throw new UnrecoverableKeyException("Net HSM key '" + alias + "' not available: HTTP " + response.getCode());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Attaching the key store and password lets SignatureImpl build its own client from the
        // same SSL properties and send the key password with each sign request.
        key.setKeyStore(getKeyStore());
        key.setPassword(password);

        log.debug(method + "Net HSM keystore {} key '{}': {}", keyStore.getKeyStoreName(), alias,key);

        return key;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public Certificate engineGetCertificate(String alias) {
        String method = "engineGetCertificate(): ";

        log.debug(method + "Getting Net HSM certificate '{}' from key store {}", alias, keyStore);

        NetHsmKeyStoreEntry keyStoreEntry = keyStoreEntryMap.get(alias);
        // Entries without certificate bytes return null, as unknown aliases do.
        if( keyStoreEntry == null || keyStoreEntry.getCertificate() == null){
            return null;
        }


        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // A new Certificate is parsed from the cached bytes on each call; a CertificateException
        // escapes unchecked through @SneakyThrows.
        return cf.generateCertificate(new ByteArrayInputStream(keyStoreEntry.getCertificate()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public Certificate[] engineGetCertificateChain(String alias) {
        //check if chain exists
        NetHsmKeyStoreEntry keyStoreEntry = keyStoreEntryMap.get(alias);
        // Only unknown aliases return null here; an entry with an empty chain yields an empty
        // array.
        if(keyStoreEntry == null){
            return null;
        }


        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();

        // individually convert every certificate from byte[] to Certificate object
        for(var encodedCert : keyStoreEntry.getCertificateChain()){
            // Each encoded certificate is parsed separately, keeping the order the server
            // returned.
            certificates.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encodedCert)));
        }


        // Passing a zero-length array lets toArray allocate one of the right size.
        return certificates.toArray(new Certificate[]{});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean engineContainsAlias(String alias) {

        // Answers from the cache only, so it reflects the state at the last engineLoad.
        return  keyStoreEntryMap.containsKey(alias);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int engineSize() {

        // Counts distinct aliases, since duplicates collapsed into one map key while loading.
        return  keyStoreEntryMap.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {

        NetHsmKeyStoreEntry keyStoreEntry = keyStoreEntryMap.get(alias);

        // Unknown aliases report false instead of failing.
        return keyStoreEntry != null && keyStoreEntry.isKeyEntry();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        NetHsmKeyStoreEntry keyStoreEntry = keyStoreEntryMap.get(alias);

        // Unknown aliases report false instead of failing.
        return keyStoreEntry != null && keyStoreEntry.isCertificateEntry();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public String engineGetCertificateAlias(Certificate cert) {
        byte[] certificateBytes;


        // A CertificateEncodingException from getEncoded escapes unchecked through @SneakyThrows.
        certificateBytes = cert.getEncoded();

        // O(n) algorithm time to check all loaded certificates
        for(var entry : keyStoreEntryMap.entrySet()){
            // Compares the encoded form byte for byte with each entry's certificate. HashMap order
            // is unspecified, so if two aliases hold the same certificate either may be returned.
            if(Arrays.equals(certificateBytes, entry.getValue().getCertificate())){
                return entry.getValue().getAlias();
            }
        }
        return null;
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public Date engineGetCreationDate(String alias) {
        // MethodNotSupportedException is a checked HttpCore exception thrown through
        // @SneakyThrows, so callers catching only KeyStoreException will not catch it.
        throw new MethodNotSupportedException("engineGetCreationDate");
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Thrown the same way as in engineGetCreationDate.
        throw new MethodNotSupportedException("engineSetKeyEntry");
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new MethodNotSupportedException("engineSetKeyEntry");
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new MethodNotSupportedException("engineSetCertificateEntry");
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new MethodNotSupportedException("engineDeleteEntry");
    }

    /**
     * This is NOT SUPPORTED
     */
    @Override
    @SneakyThrows
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new MethodNotSupportedException("engineStore");
    }

    // getter for the key store
    public NetHsmKeyStore getKeyStore(){
        // Null until engineLoad has run; engineGetKey attaches this object to every key it
        // returns.
        return keyStore;
    }


}

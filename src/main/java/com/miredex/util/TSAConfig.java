/*
 * Holds the time-stamp authority settings, all as strings, that XAdESSignatureBuilder reads to
 * decide on and configure timestamping.
 */
package com.miredex.util;

public class TSAConfig {

    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case turns timestamping on.
     */
    private String tsaAddTimestamp = "false";

    private String tsaServerUrl = null;

    /**
     * Tried first as a file path, then as a classpath resource.
     */
    private String tsaSslKeyStoreFile = null;

    /**
     * Used for both keystore and truststore; it must be set when timestamping is on, since
     * toCharArray is called on it.
     */
    private String tsaSslKeyStorePassword = null;

    private String tsaSslKeyStoreType = null;

    public String getTsaAddTimestamp() {
        return tsaAddTimestamp;
    }

    public void setTsaAddTimestamp(String tsaAddTimestamp) {
        this.tsaAddTimestamp = tsaAddTimestamp;
    }

    public String getTsaServerUrl() {
        return tsaServerUrl;
    }

    public void setTsaServerUrl(String tsaServerUrl) {
        this.tsaServerUrl = tsaServerUrl;
    }

    public String getTsaSslKeyStoreFile() {
        return tsaSslKeyStoreFile;
    }

    public void setTsaSslKeyStoreFile(String tsaSslKeyStoreFile) {
        this.tsaSslKeyStoreFile = tsaSslKeyStoreFile;
    }

    public String getTsaSslKeyStorePassword() {
        return tsaSslKeyStorePassword;
    }

    public void setTsaSslKeyStorePassword(String tsaSslKeyStorePassword) {
        this.tsaSslKeyStorePassword = tsaSslKeyStorePassword;
    }

    public String getTsaSslKeyStoreType() {
        return tsaSslKeyStoreType;
    }

    public void setTsaSslKeyStoreType(String tsaSslKeyStoreType) {
        this.tsaSslKeyStoreType = tsaSslKeyStoreType;
    }

}

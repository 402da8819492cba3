/*
 * Holds the connection settings for one named key store on a remote HSM: a base URL, the store
 * name, its password as a char array, and the raw Properties it was read from. Instances are plain
 * mutable beans. Equality and hashing cover all four fields, with the password compared by
 * content.
 */
package com.miredex.hsm.net.model;

import java.util.Arrays;
import java.util.Properties;

import lombok.Data;

@Data
public class NetHsmKeyStore {
    private String baseUrl;
    private String keyStoreName;
    private char[] keyStorePassword;
    private Properties raw;

    /**
     * Joins the URL and the name with a slash, so "x" and "y" give "x/y". A null field prints as
     * "null".
     */
    public String toString() {
        return this.baseUrl + "/" + this.keyStoreName;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getKeyStoreName() {
        return this.keyStoreName;
    }

    /**
     * Returns the stored array itself, so a caller that edits or zeroes it changes this object's
     * state and its hash code.
     */
    public char[] getKeyStorePassword() {
        return this.keyStorePassword;
    }

    public Properties getRaw() {
        return this.raw;
    }

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setKeyStoreName(final String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    public void setKeyStorePassword(final char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setRaw(final Properties raw) {
        this.raw = raw;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NetHsmKeyStore)) {
            return false;
        }
        final NetHsmKeyStore other = (NetHsmKeyStore)o;
        // The reverse canEqual check keeps equality symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$baseUrl = this.getBaseUrl();
        final Object other$baseUrl = other.getBaseUrl();
        baseUrlCheck: {
            if (this$baseUrl == null) {
                if (other$baseUrl == null) {
                    break baseUrlCheck;
                }
            }
            else if (this$baseUrl.equals(other$baseUrl)) {
                break baseUrlCheck;
            }
            return false;
        }
        final Object this$keyStoreName = this.getKeyStoreName();
        final Object other$keyStoreName = other.getKeyStoreName();
        keyStoreNameCheck: {
            if (this$keyStoreName == null) {
                if (other$keyStoreName == null) {
                    break keyStoreNameCheck;
                }
            }
            else if (this$keyStoreName.equals(other$keyStoreName)) {
                break keyStoreNameCheck;
            }
            return false;
        }
        // Arrays.equals compares the passwords char by char and treats two nulls as equal.
        if (!Arrays.equals(this.getKeyStorePassword(), other.getKeyStorePassword())) {
            return false;
        }
        final Object this$raw = this.getRaw();
        final Object other$raw = other.getRaw();
        if (this$raw == null) {
            if (other$raw == null) {
                return true;
            }
        }
        else if (this$raw.equals(other$raw)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NetHsmKeyStore;
    }

    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing for null. A null
        // password adds Arrays.hashCode's 0, so with every field null the steps are 102, 6061,
        // 357599, and the result is 21098384.
        final int PRIME = 59;
        int result = 1;
        final Object $baseUrl = this.getBaseUrl();
        result = result * PRIME + (($baseUrl == null) ? 43 : $baseUrl.hashCode());
        final Object $keyStoreName = this.getKeyStoreName();
        result = result * PRIME + (($keyStoreName == null) ? 43 : $keyStoreName.hashCode());
        result = result * PRIME + Arrays.hashCode(this.getKeyStorePassword());
        final Object $raw = this.getRaw();
        result = result * PRIME + (($raw == null) ? 43 : $raw.hashCode());
        return result;
    }
}

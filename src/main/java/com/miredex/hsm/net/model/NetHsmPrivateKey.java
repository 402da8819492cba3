/*
 * Names a private key by alias within a NetHsmKeyStore, together with its algorithm, password and
 * a destroyed flag. The builder leaves format and encoded at null, so getFormat and getEncoded
 * return null for built keys. Equality, hashing and toString come from Lombok and cover the
 * declared fields.
 */
package com.miredex.hsm.net.model;

import java.security.PrivateKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NetHsmPrivateKey implements PrivateKey {

    private String algorithm;
    @Builder.Default
    private final String format = null;
    @Builder.Default
    private final byte[] encoded = null;
    private String alias;

    private NetHsmKeyStore keyStore;
    private char[] password;
    private boolean destroyed;

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public byte[] getEncoded() {
        return encoded;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public NetHsmKeyStore getKeyStore() {
        return this.keyStore;
    }

    public void setKeyStore(final NetHsmKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public char[] getPassword() {
        return this.password;
    }

    public void setPassword(final char[] password) {
        this.password = password;
    }

    /**
     * Overrides the Destroyable default to report the flag, which only setDestroyed changes in
     * this class.
     */
    public boolean isDestroyed() {
        return this.destroyed;
    }

    public void setDestroyed(final boolean destroyed) {
        this.destroyed = destroyed;
    }

}

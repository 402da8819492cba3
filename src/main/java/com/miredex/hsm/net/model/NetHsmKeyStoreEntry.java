/*
 * Describes one alias in a key store as plain data: whether it is a certificate or a key entry,
 * the certificate and its chain as raw bytes, and the key's algorithm and size. Objects are made
 * either through the nested builder or through the bean setters, and neither validates or copies
 * what it is given. Equality and hashing cover all seven fields, with the single certificate
 * compared by content.
 */
package com.miredex.hsm.net.model;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The two constructor annotations supply the no-argument and all-argument constructors. The
 * all-argument one takes the fields in declaration order, which build() depends on.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NetHsmKeyStoreEntry {
    private String alias;
    /**
     * The two flags are set independently, and no code here keeps them exclusive.
     */
    private boolean isCertificateEntry;
    private boolean isKeyEntry;
    private byte[] certificate;
    /**
     * Each element holds one certificate's bytes. Both the list and its arrays are kept by
     * reference.
     */
    private List<byte[]> certificateChain;
    private String keyAlgorithm;
    /**
     * Stays 0 when never set, both here and through the builder.
     */
    private int keySize;

    public static NetHsmKeyStoreEntryBuilder builder() {
        return new NetHsmKeyStoreEntryBuilder();
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * The accessor and setter drop the field's "is" prefix (isCertificateEntry,
     * setCertificateEntry), while the builder method keeps the full field name.
     */
    public boolean isCertificateEntry() {
        return this.isCertificateEntry;
    }

    public boolean isKeyEntry() {
        return this.isKeyEntry;
    }

    public byte[] getCertificate() {
        return this.certificate;
    }

    public List<byte[]> getCertificateChain() {
        return this.certificateChain;
    }

    public String getKeyAlgorithm() {
        return this.keyAlgorithm;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setCertificateEntry(final boolean isCertificateEntry) {
        this.isCertificateEntry = isCertificateEntry;
    }

    public void setKeyEntry(final boolean isKeyEntry) {
        this.isKeyEntry = isKeyEntry;
    }

    public void setCertificate(final byte[] certificate) {
        this.certificate = certificate;
    }

    public void setCertificateChain(final List<byte[]> certificateChain) {
        this.certificateChain = certificateChain;
    }

    public void setKeyAlgorithm(final String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public void setKeySize(final int keySize) {
        this.keySize = keySize;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NetHsmKeyStoreEntry)) {
            return false;
        }
        final NetHsmKeyStoreEntry other = (NetHsmKeyStoreEntry)o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Primitive fields are compared first because they need no null handling.
        if (this.isCertificateEntry() != other.isCertificateEntry()) {
            return false;
        }
        if (this.isKeyEntry() != other.isKeyEntry()) {
            return false;
        }
        if (this.getKeySize() != other.getKeySize()) {
            return false;
        }
        final Object this$alias = this.getAlias();
        final Object other$alias = other.getAlias();
        aliasCheck: {
            if (this$alias == null) {
                if (other$alias == null) {
                    break aliasCheck;
                }
            }
            else if (this$alias.equals(other$alias)) {
                break aliasCheck;
            }
            return false;
        }
        // Compares the certificate bytes by content, and two nulls count as equal.
        if (!Arrays.equals(this.getCertificate(), other.getCertificate())) {
            return false;
        }
        // List.equals compares elements with equals, which for byte arrays is identity. Two chains
        // holding equal bytes in different array objects therefore make the entries unequal.
        final Object this$certificateChain = this.getCertificateChain();
        final Object other$certificateChain = other.getCertificateChain();
        certificateChainCheck: {
            if (this$certificateChain == null) {
                if (other$certificateChain == null) {
                    break certificateChainCheck;
                }
            }
            else if (this$certificateChain.equals(other$certificateChain)) {
                break certificateChainCheck;
            }
            return false;
        }
        final Object this$keyAlgorithm = this.getKeyAlgorithm();
        final Object other$keyAlgorithm = other.getKeyAlgorithm();
        // keyAlgorithm is the last field, so its outcome is returned directly instead of breaking
        // out of a labeled block.
        if (this$keyAlgorithm == null) {
            if (other$keyAlgorithm == null) {
                return true;
            }
        }
        else if (this$keyAlgorithm.equals(other$keyAlgorithm)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NetHsmKeyStoreEntry;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans hash to 79 for true and 97 for false, and keySize is added as is. With both
        // flags false and keySize 0, result goes 1 to 156, then 9301, then 548759 before the alias
        // is folded in.
        result = result * PRIME + (this.isCertificateEntry() ? 79 : 97);
        result = result * PRIME + (this.isKeyEntry() ? 79 : 97);
        result = result * PRIME + this.getKeySize();
        final Object $alias = this.getAlias();
        result = result * PRIME + (($alias == null) ? 43 : $alias.hashCode());
        result = result * PRIME + Arrays.hashCode(this.getCertificate());
        final Object $certificateChain = this.getCertificateChain();
        // List.hashCode uses each array's identity hash, which matches the identity comparison
        // done in equals.
        result = result * PRIME + (($certificateChain == null) ? 43 : $certificateChain.hashCode());
        final Object $keyAlgorithm = this.getKeyAlgorithm();
        result = result * PRIME + (($keyAlgorithm == null) ? 43 : $keyAlgorithm.hashCode());
        return result;
    }

    public String toString() {
        // Prints the certificate bytes in full through Arrays.toString. The chain's arrays print
        // only as type and identity hash, because List.toString calls each array's own toString.
        return "NetHsmKeyStoreEntry(alias=" + this.getAlias() + ", isCertificateEntry=" + this.isCertificateEntry() + ", isKeyEntry=" + this.isKeyEntry() + ", certificate=" + Arrays.toString(this.getCertificate()) + ", certificateChain=" + this.getCertificateChain() + ", keyAlgorithm=" + this.getKeyAlgorithm() + ", keySize=" + this.getKeySize() + ")";
    }

    /**
     * Collects values in its own fields, and unset ones stay null, false or zero. build() may be
     * called more than once, and each call makes a new entry that shares the same certificate
     * array and chain list.
     */
    public static class NetHsmKeyStoreEntryBuilder {
        private String alias;
        private boolean isCertificateEntry;
        private boolean isKeyEntry;
        private byte[] certificate;
        private List<byte[]> certificateChain;
        private String keyAlgorithm;
        private int keySize;

        NetHsmKeyStoreEntryBuilder() {
        }

        public NetHsmKeyStoreEntryBuilder alias(final String alias) {
            this.alias = alias;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder isCertificateEntry(final boolean isCertificateEntry) {
            this.isCertificateEntry = isCertificateEntry;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder isKeyEntry(final boolean isKeyEntry) {
            this.isKeyEntry = isKeyEntry;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder certificate(final byte[] certificate) {
            this.certificate = certificate;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder certificateChain(final List<byte[]> certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder keyAlgorithm(final String keyAlgorithm) {
            this.keyAlgorithm = keyAlgorithm;
            return this;
        }

        public NetHsmKeyStoreEntryBuilder keySize(final int keySize) {
            this.keySize = keySize;
            return this;
        }

        /**
         * The argument order must match the all-argument constructor's field order. The two
         * booleans sit next to each other, so swapping them would still compile.
         */
        public NetHsmKeyStoreEntry build() {
            return new NetHsmKeyStoreEntry(this.alias, this.isCertificateEntry, this.isKeyEntry, this.certificate, this.certificateChain, this.keyAlgorithm, this.keySize);
        }

        public String toString() {
            return "NetHsmKeyStoreEntry.NetHsmKeyStoreEntryBuilder(alias=" + this.alias + ", isCertificateEntry=" + this.isCertificateEntry + ", isKeyEntry=" + this.isKeyEntry + ", certificate=" + Arrays.toString(this.certificate) + ", certificateChain=" + this.certificateChain + ", keyAlgorithm=" + this.keyAlgorithm + ", keySize=" + this.keySize + ")";
        }
    }
}

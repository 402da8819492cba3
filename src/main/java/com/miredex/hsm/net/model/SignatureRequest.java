/*
 * Carries one signing request: the key alias and password to use, the signature algorithm name,
 * and the bytes to sign. Bean Validation constraints mark all four fields as required and
 * non-empty, but they take effect only when a validator checks the object; the setters and the
 * builder accept any value. Equality and hashing cover all four fields, with the bytes compared by
 * content.
 */
package com.miredex.hsm.net.model;

import java.util.Arrays;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SignatureRequest {

    @NotNull
    @Size(min = 1)
    private String keyAlias;

    @NotNull
    @Size(min = 1)
    private String keyPassword;

    @NotNull
    @Size(min = 1)
    private String signatureAlgorithm;

    @NotNull
    @Size(min = 1)
    private byte[] bytesToSign;

    public static SignatureRequestBuilder builder() {
        return new SignatureRequestBuilder();
    }

    @NotNull
    public String getKeyAlias() {
        return this.keyAlias;
    }

    @NotNull
    public String getKeyPassword() {
        return this.keyPassword;
    }

    @NotNull
    public String getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    @NotNull
    public byte[] getBytesToSign() {
        return this.bytesToSign;
    }

    public void setKeyAlias(@NotNull final String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyPassword(@NotNull final String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setSignatureAlgorithm(@NotNull final String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setBytesToSign(@NotNull final byte[] bytesToSign) {
        this.bytesToSign = bytesToSign;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SignatureRequest)) {
            return false;
        }
        final SignatureRequest other = (SignatureRequest)o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$keyAlias = this.getKeyAlias();
        final Object other$keyAlias = other.getKeyAlias();
        keyAliasCheck: {
            if (this$keyAlias == null) {
                if (other$keyAlias == null) {
                    break keyAliasCheck;
                }
            }
            else if (this$keyAlias.equals(other$keyAlias)) {
                break keyAliasCheck;
            }
            return false;
        }
        // keyPassword takes part in equality and hashing even though the request's toString leaves
        // it out.
        final Object this$keyPassword = this.getKeyPassword();
        final Object other$keyPassword = other.getKeyPassword();
        keyPasswordCheck: {
            if (this$keyPassword == null) {
                if (other$keyPassword == null) {
                    break keyPasswordCheck;
                }
            }
            else if (this$keyPassword.equals(other$keyPassword)) {
                break keyPasswordCheck;
            }
            return false;
        }
        final Object this$signatureAlgorithm = this.getSignatureAlgorithm();
        final Object other$signatureAlgorithm = other.getSignatureAlgorithm();
        // Unlike the labeled blocks above, this check returns false on a mismatch so that the byte
        // comparison can run last.
        if (this$signatureAlgorithm == null) {
            if (other$signatureAlgorithm != null) {
                return false;
            }
        }
        else if (!this$signatureAlgorithm.equals(other$signatureAlgorithm)) {
            return false;
        }
        // Compares the bytes by content, so a null array and an empty array are unequal.
        return Arrays.equals(this.getBytesToSign(), other.getBytesToSign());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SignatureRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $keyAlias = this.getKeyAlias();
        result = result * PRIME + (($keyAlias == null) ? 43 : $keyAlias.hashCode());
        final Object $keyPassword = this.getKeyPassword();
        result = result * PRIME + (($keyPassword == null) ? 43 : $keyPassword.hashCode());
        final Object $signatureAlgorithm = this.getSignatureAlgorithm();
        result = result * PRIME + (($signatureAlgorithm == null) ? 43 : $signatureAlgorithm.hashCode());
        // Arrays.hashCode over the bytes: {1, 2} hashes as (31+1)*31+2 = 994, and null hashes as
        // 0.
        result = result * PRIME + Arrays.hashCode(this.getBytesToSign());
        return result;
    }

    public String toString() {
        // keyPassword is left out of the printed form, and the bytes print in full as one decimal
        // per byte.
        return "SignatureRequest(keyAlias=" + this.getKeyAlias() + ", signatureAlgorithm=" + this.getSignatureAlgorithm() + ", bytesToSign=" + Arrays.toString(this.getBytesToSign()) + ")";
    }

    /**
     * The builder fields start null. build() passes them to the all-argument constructor without
     * checks, so a request missing a field can exist until it is validated.
     */
    public static class SignatureRequestBuilder {
        private String keyAlias;
        private String keyPassword;
        private String signatureAlgorithm;
        private byte[] bytesToSign;

        SignatureRequestBuilder() {
        }

        public SignatureRequestBuilder keyAlias(@NotNull final String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        public SignatureRequestBuilder keyPassword(@NotNull final String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        public SignatureRequestBuilder signatureAlgorithm(@NotNull final String signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        public SignatureRequestBuilder bytesToSign(@NotNull final byte[] bytesToSign) {
            this.bytesToSign = bytesToSign;
            return this;
        }

        public SignatureRequest build() {
            // The arguments follow the field order keyAlias, keyPassword, signatureAlgorithm,
            // bytesToSign. Three of them are Strings, so a swap would compile unnoticed.
            return new SignatureRequest(this.keyAlias, this.keyPassword, this.signatureAlgorithm, this.bytesToSign);
        }

        public String toString() {
            return "SignatureRequest.SignatureRequestBuilder(keyAlias=" + this.keyAlias + ", keyPassword=" + this.keyPassword + ", signatureAlgorithm=" + this.signatureAlgorithm + ", bytesToSign=" + Arrays.toString(this.bytesToSign) + ")";
        }
    }
}

package com.miredex.security.sp.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Digest and signature algorithms used for signing.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SignatureParameters {
    /**
     * Digest algorithm for hashing content.
     */
    private String digestAlgorithm;

    /**
     * Signature algorithm for signing the digest.
     */
    private String signatureAlgorithm;
}

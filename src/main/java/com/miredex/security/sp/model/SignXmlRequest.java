package com.miredex.security.sp.model;

import lombok.Data;

/**
 * Request object for XML signing operations.
 */
@Data
public class SignXmlRequest {
    /**
     * Alias of the signing key.
     */
    String keyAlias;

    /**
     * Digest of the signing certificate.
     */
    String certificateDigest;

    /**
     * The XML content to be signed.
     */
    String xmlToSign;

    /**
     * IDs of the elements to sign within the xmlToSign document.
     */
    String[] elementsToSign;

    /**
     * SignedInfo element to be signed.
     */
    String xmlSignedInfo;

    /**
     * Digest algorithm used for the message digest.
     */
    String messageDigestAlgorithm;

    /**
     * Digest value of the content being signed.
     */
    String messageDigestValue;

    /**
     * Signature algorithm used to sign the SignedInfo element.
     */
    String signatureAlgorithm;

    /**
     * Identifier of the request.
     */
    String requestId;
}

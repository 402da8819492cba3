package com.miredex.security.sp.model;

import lombok.Builder;
import lombok.Data;

/**
 * Response object for XML signing operations.
 */
@Data
@Builder
public class SignXmlResponse {
    /**
     * The signed XML document.
     */
    String xmlToSign;

    /**
     * SignedInfo element that was signed.
     */
    String xmlSignedInfo;

    /**
     * Signature value.
     */
    String signature;

    /**
     * Certificate used for signing.
     */
    String certificate;

    /**
     * Identifier of the request.
     */
    String requestId;
}

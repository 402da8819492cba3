package com.miredex.security.sp.model;

import lombok.Data;

/**
 * Request object for PDF signing operations.
 */
@Data
public class SignPdfRequest {
    /**
     * Digest of the signing certificate.
     */
    String certificateDigest;

    /**
     * Base64 encoded bytes to be signed.
     */
    String bytesToSign;

    /**
     * Identifier of the PDF being signed, returned unchanged.
     */
    String pdfToSign;

    /**
     * Signature algorithm used to sign the bytes.
     */
    String signatureAlgorithm;
}

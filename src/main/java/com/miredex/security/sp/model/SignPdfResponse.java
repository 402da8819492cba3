package com.miredex.security.sp.model;

import lombok.Builder;
import lombok.Data;

/**
 * Response object for PDF signing operations.
 */
@Data
@Builder
public class SignPdfResponse {
    /**
     * Identifier of the PDF being signed.
     */
    String pdfToSign;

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

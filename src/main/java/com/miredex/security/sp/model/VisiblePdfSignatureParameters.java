package com.miredex.security.sp.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameters for visible PDF signature appearance and positioning.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VisiblePdfSignatureParameters {
    /**
     * X-coordinate of the signature.
     */
    private float x;

    /**
     * Y-coordinate of the signature.
     */
    private float y;

    /**
     * Text to display in the signature appearance.
     */
    private String signatureText;

    /**
     * Path to the signature image file.
     */
    private String signatureImagePath;

    /**
     * Path to the timestamp signature image file.
     */
    private String tsSignatureImagePath;

    /**
     * Page where the signature should appear.
     */
    private int page;

    /**
     * Hide visual representation of the signature field.
     */
    private boolean hideVisualization;
}

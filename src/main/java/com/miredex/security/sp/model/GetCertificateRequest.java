package com.miredex.security.sp.model;

import lombok.Data;

/**
 * Request object for the GET_CERTIFICATE command.
 */
@Data
public class GetCertificateRequest {
    /**
     * Digest of the requested certificate.
     */
    String certificateDigest;
}

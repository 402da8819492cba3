/*
 * Summary of one key in the network HSM: alias, algorithm, size and a nested certificate
 * description.
 */
package com.miredex.hsm.net.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NetHsmKeyInfo {
    private String alias;
    private String keyAlgorithm;
    private int keySize;
    private Certificate certificate;

    /**
     * Holds the certificate's issuer and subject names, serial number and validity window as plain
     * fields.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Certificate {
        private String issuerDn;
        private String subjectDn;
        /**
         * The serial number is stored as a hex string, not as a numeric type.
         */
        private String serialNumberHex;
        private Date validFrom;
        private Date validTo;
    }
}

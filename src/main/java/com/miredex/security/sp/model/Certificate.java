/*
 * Holds the details of one certificate: alias, names, digest, validity dates, issuer and subject
 * DNs, hex serial and the certificate text, with Lombok generating accessors and a builder.
 */
package com.miredex.security.sp.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Certificate {

    String alias;
    String name;
    String issuerName;
    String certificateDigest;
    Date validFrom;
    Date validTo;
    String issuerDn;
    String subjectDn;
    String serialHex;
    String certificate;
}

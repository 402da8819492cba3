/*
 * Parameters for generating a key pair in a keystore. When validated, alias, algorithm and key
 * password must be non-empty. The keystore fields and pending request id carry no constraints.
 */
package com.miredex.hsm.net.model;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class KeyPairGenerateRequest {
    private String keyStoreName;
    private String keyStorePassword;
    @NotNull @Size(min=1) private String keyAlias;
    @NotNull @Size(min=1) private String keyAlgorithm;
    @Min(1) private int keySize;
    /**
     * Excluded from the Lombok toString so the key password never appears in string output.
     */
    @ToString.Exclude
    @NotNull @Size(min=1) private String keyPassword;
    private String pendingRequestId;
}

/*
 * Result of a key pair generation: the status code and message held by ApiResponse, plus the
 * request, certificate bytes and PKCS#10 bytes.
 */
package com.miredex.hsm.net.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class KeyPairGenerateResponse extends ApiResponse {
    private KeyPairGenerateRequest request;
    private byte[] certificate;
    private byte[] pkcs10;

    /**
     * The builder sits on this constructor so built instances pass code and message up to
     * ApiResponse.
     */
    @Builder
    public KeyPairGenerateResponse(int code, String message, KeyPairGenerateRequest request, byte[] certificate, byte[] pkcs10) {
        super(code, message);
        this.request = request;
        this.certificate = certificate;
        this.pkcs10 = pkcs10;
    }
}

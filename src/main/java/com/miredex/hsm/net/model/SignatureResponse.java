/*
 * Carries the result of a signing request (the original request, the signature bytes and the
 * certificate bytes) along with the code and message held by the parent response.
 */
package com.miredex.hsm.net.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class SignatureResponse extends ApiResponse{
    private SignatureRequest request;
    private byte[] signature;
    private byte[] certificate;

    /**
     * The builder is attached to this constructor so that built instances also set the inherited
     * code and message.
     */
    @Builder
    public SignatureResponse(int code, String message, SignatureRequest request, byte[] signature, byte[] certificate) {
        super(code, message);
        this.request = request;
        this.signature = signature;
        this.certificate = certificate;
    }
}

/*
 * Holds the certificate, key handle, input bytes and resulting signature that one signing
 * operation passes between its steps.
 */
package com.miredex.security.sp;

import com.miredex.security.sp.provider.PrivateKeyHandle;

import java.security.cert.X509Certificate;

import lombok.Data;

@Data
public class SignContext {
        X509Certificate certificate;
        PrivateKeyHandle privateKeyHandle;
        byte[] bytesToSign;
        byte[] signature;
    }

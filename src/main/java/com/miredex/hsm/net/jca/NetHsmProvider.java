/*
 * Registers a JCA provider named "NetHSM" that maps the KeyStore type NetHSM to KeyStoreImpl and
 * four RSA signature names to the nested SignatureImpl classes, plus alternative spellings for
 * each signature name.
 */
package com.miredex.hsm.net.jca;

import java.security.Provider;

/**
 * A Java Cryptography Architecture (JCA) Provider implementation.
 * 
 */
public class NetHsmProvider extends Provider {

    public static final String PROVIDER_NAME = "NetHSM";
    public static final double PROVIDER_VERSION = 1.0;
    public static final String PROVIDER_INFO = "Net HSM security provider v1.0";

    /**
     * Creates a new JCA Provider and registers its implementations.
     */
    public NetHsmProvider() {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

        // register classes
        put("KeyStore." + PROVIDER_NAME, KeyStoreImpl.class.getName());

        // The values are class names, so the framework instantiates them through their public
        // no-argument constructors.
        put("Signature.SHA1withRSA", SignatureImpl.SHA1withRSA.class.getName());
        put("Signature.SHA256withRSA", SignatureImpl.SHA256withRSA.class.getName());
        put("Signature.SHA384withRSA", SignatureImpl.SHA384withRSA.class.getName());
        put("Signature.SHA512withRSA", SignatureImpl.SHA512withRSA.class.getName());

        // Alg.Alias entries point a second name at a registered one, so requesting "RSA/SHA1" from
        // this provider yields SHA1withRSA.
        put("Alg.Alias.Signature.RSAwithSHA1", "SHA1withRSA");
        put("Alg.Alias.Signature.RSA/SHA1", "SHA1withRSA");

        put("Alg.Alias.Signature.RSAwithSHA256", "SHA256withRSA");
        put("Alg.Alias.Signature.RSA/SHA256", "SHA256withRSA");

        put("Alg.Alias.Signature.RSAwithSHA384", "SHA384withRSA");
        put("Alg.Alias.Signature.RSA/SHA384", "SHA384withRSA");

        put("Alg.Alias.Signature.RSAwithSHA512", "SHA512withRSA");
        put("Alg.Alias.Signature.RSA/SHA512", "SHA512withRSA");
    }
}

/*
 * Builds DSS PAdES signature parameters at baseline B or baseline T level for a given digest
 * algorithm, with SHA-256 as the default in the no-argument variants. Each T variant first builds
 * the B configuration and then only raises the level, so both levels share the digest setup. The
 * no-argument variants are instance methods, so they need a factory instance.
 */
package eidas.pades.parameters;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;

public class PAdESSignatureParametersFactory {

    public static PAdESSignatureParameters forVepPAdESBaselineB(DigestAlgorithm digestAlgorithm) {
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();

        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        parameters.setDigestAlgorithm(digestAlgorithm);

        return parameters;
    }

    public PAdESSignatureParameters forVepPAdESBaselineB() {
        return forVepPAdESBaselineB(DigestAlgorithm.SHA256);
    }

    public static PAdESSignatureParameters forVepPAdESBaselineT(DigestAlgorithm digestAlgorithm) {
        PAdESSignatureParameters parameters = forVepPAdESBaselineB(digestAlgorithm);

        // Overwrites the B level set by the call above and keeps the digest algorithm it chose.
        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);

        return parameters;
    }

    public PAdESSignatureParameters forVepPAdESBaselineT() {
        PAdESSignatureParameters parameters = forVepPAdESBaselineB();

        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);

        return parameters;
    }
}

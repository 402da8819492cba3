/*
 * Builds CAdES signature parameter presets. Baseline B uses enveloping packaging with a chosen
 * digest, and SHA-256 when none is given. Baseline T starts from the B preset and raises only the
 * level, so packaging and digest carry over unchanged.
 */
package eidas.cades.parameters;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;

public class CAdESSignatureParametersFactory {

	public static CAdESSignatureParameters forVepCAdESBaselineB(DigestAlgorithm digestAlgorithm) {
		CAdESSignatureParameters parameters = new CAdESSignatureParameters();
		parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
		parameters.setDigestAlgorithm(digestAlgorithm);
		return parameters;
	}

	public static CAdESSignatureParameters forVepCAdESBaselineB() {
		return forVepCAdESBaselineB(DigestAlgorithm.SHA256);
	}

	/**
	 * The level must be set after delegating, since the B preset overwrites it.
	 */
	public static CAdESSignatureParameters forVepCAdESBaselineT(DigestAlgorithm digestAlgorithm) {
		CAdESSignatureParameters parameters = forVepCAdESBaselineB(digestAlgorithm);
		parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
		return parameters;
	}

	/**
	 * Equivalent to the one-argument form called with SHA256.
	 */
	public static CAdESSignatureParameters forVepCAdESBaselineT() {
		CAdESSignatureParameters parameters = forVepCAdESBaselineB();
		parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
		return parameters;
	}
	
}

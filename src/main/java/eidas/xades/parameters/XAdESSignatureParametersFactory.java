/*
 * Builds the XAdES signature parameters used for signing. Baseline-B uses internally detached
 * packaging and applies one digest algorithm to the signature, the references and a signature
 * policy. Baseline-T reuses those settings unchanged and only raises the signature level.
 */
package eidas.xades.parameters;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

public class XAdESSignatureParametersFactory {

	public static XAdESSignatureParameters forVepXAdESBaselineB(DigestAlgorithm digestAlgorithm) {
		XAdESSignatureParameters parameters = new XAdESSignatureParameters();
		parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		// Internally detached is the default; XAdESSignatureBuilder switches to enveloped when no
		// element ids are given.
		parameters.setSignaturePackaging(SignaturePackaging.INTERNALLY_DETACHED);
		parameters.setDigestAlgorithm(digestAlgorithm);
		parameters.setReferenceDigestAlgorithm(digestAlgorithm);
		BLevelParameters bLevelParameters = parameters.bLevel();
		Policy policy = new Policy();
		policy.setId("");
		policy.setDigestAlgorithm(digestAlgorithm);
		bLevelParameters.setSignaturePolicy(policy);
		return parameters;
	}

	/**
	 * The parameters match baseline-B except for the level, which requires the service to have a
	 * TSP source.
	 */
	public static XAdESSignatureParameters forVepXAdESBaselineT(DigestAlgorithm digestAlgorithm) {
		XAdESSignatureParameters parameters = forVepXAdESBaselineB(digestAlgorithm);
		parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
		return parameters;
	}
}

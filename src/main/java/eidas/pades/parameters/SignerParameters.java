/*
 * Mutable holder of public fields for a signer: keystore access, key alias, signature image and
 * placement, page, reason and authorizer contacts. Nothing is set by the constructor.
 */
package eidas.pades.parameters;

public class SignerParameters {

    public String keystorePath;
    public String keystorePassword;
    public String keystoreType;
    public String alias;
    public String signatureImage;
    public String tsSignatureImage;
    public int signatureImageX;
    public int signatureImageY;
    public int signaturePage;
    public String stack;
    public String reason;
    /**
     * A Boolean object, so it stays null unless assigned.
     */
    public Boolean hideVisualisation;
    public String authorizerPhoneNum;
    public String authorizerEmail;

    public SignerParameters() {
    }

}

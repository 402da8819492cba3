/*
 * Serves commands that arrive as messages over a WebSocket session: listing and exporting
 * certificates, reporting diagnostics, and signing XML SignedInfo or bytes supplied for a PDF with
 * keys from the security provider. Each handler converts the message payload, replies through
 * StompUtil on the session's basic remote, and returns the send result. Signing runs in a fixed
 * order: parse the algorithm, resolve the certificate (by the server's digest, or by the manually
 * chosen fingerprint when manual selection is enabled), acquire an RSA or else an ECDSA private
 * key, then sign into a SignContext. A missing certificate or key is answered with a CLIENT_ERROR
 * reply and a false result rather than an exception.
 */
package com.miredex.security.sp;

import com.miredex.security.sp.log.Log;
import com.miredex.security.sp.model.Certificate;
import com.miredex.security.sp.model.ClientError;
import com.miredex.security.sp.model.Diagnostics;
import com.miredex.security.sp.model.GetCertificateRequest;
import com.miredex.security.sp.model.Message;
import com.miredex.security.sp.model.SignPdfRequest;
import com.miredex.security.sp.model.SignPdfResponse;
import com.miredex.security.sp.model.SignXmlRequest;
import com.miredex.security.sp.model.SignXmlResponse;
import com.miredex.security.sp.provider.CertificateIdentity;
import com.miredex.security.sp.provider.KeyFamily;
import com.miredex.security.sp.provider.PkiNssDbProvider;
import com.miredex.security.sp.provider.PrivateKeyHandle;
import com.miredex.security.sp.provider.SecurityProvider;
import com.miredex.security.sp.settings.ManualCertificateSelection;
import com.miredex.security.sp.settings.ManualSelectionSettings;
import com.miredex.security.sp.util.FirefoxUtil;
import com.miredex.security.sp.util.OsUtil;
import com.miredex.security.sp.util.StompUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.websocket.Session;

import org.glassfish.grizzly.http.util.HexUtils;
import org.glassfish.tyrus.core.Base64Utils;

public class SignatureProxyClient {

    /**
     * Source of certificates, private keys, exports, fingerprints and signatures; every lookup and
     * signing step goes through it.
     */
    private final SecurityProvider provider;
    /**
     * May be null, in which case manual selection counts as disabled.
     */
    private final ManualCertificateSelection manualSelection;

    public SignatureProxyClient(SecurityProvider provider) {
        this(provider, null);
    }

    public SignatureProxyClient(SecurityProvider provider, ManualCertificateSelection manualSelection) {
        this.provider = provider;
        this.manualSelection = manualSelection;
    }

    /**
     * Returns the send result of the handled command, or false for an unrecognised one.
     * SERVER_DISCONNECT and TERMINATE_CLIENT end the JVM with status 0. A null command throws
     * NullPointerException from the string switch, and handler exceptions propagate to the caller.
     */
    public boolean doCommand(Message message, Session session) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, SignatureException, InvalidKeyException {
        switch (message.getCommand()) {
            case "LIST_CERTIFICATES":
                return listCertificates(session);
            case "GET_CERTIFICATE":
                return getCertificate(message, session);
            case "GET_DIAGNOSTICS":
                return getDiagnostics(session);
            case "SIGN_XML":
                return signXml(message, session);
            case "SIGN_PDF":
                return signPdf(message, session);
            case "SERVER_CONNECT":
                return StompUtil.sendCommand("CLIENT_CONNECT", null, session.getBasicRemote());
            case "SERVER_DISCONNECT":
            case "TERMINATE_CLIENT":
                System.exit(0);
                break;
        }
        return false;
    }
    /**
     * Every signing certificate the provider lists is sent with its alias; an empty result is
     * still sent as an empty CERTIFICATE_LIST.
     */
    private boolean listCertificates(Session session) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        Log.d("List certificates request received");
        Log.i("Listing client certificates.");
        List<Certificate> list = new ArrayList<>();
        for(CertificateIdentity identity : provider.listSigningCertificates())
            list.add(toCertificate(identity.getAlias(), identity.getCertificate()));
        return StompUtil.sendCommand("CERTIFICATE_LIST", list, session.getBasicRemote());
    }
    /**
     * Both name and subjectDn take the subject DN. The serial comes from BigInteger.toByteArray,
     * so a serial of 255 gives the two bytes 0x00 0xFF and the leading zero byte appears in the
     * hex.
     */
    private Certificate toCertificate(String alias, X509Certificate x509Certificate) {
        return Certificate.builder()
                .alias(alias)
                .name(x509Certificate.getSubjectDN().getName())
                .validFrom(x509Certificate.getNotBefore())
                .validTo(x509Certificate.getNotAfter())
                .issuerDn(x509Certificate.getIssuerDN().getName())
                .subjectDn(x509Certificate.getSubjectDN().getName())
                .serialHex(HexUtils.convert(x509Certificate.getSerialNumber().toByteArray()))
                .certificateDigest(getCertificateDigest(x509Certificate))
                .build();
    }

    /**
     * The alias is left null here, unlike in the listing. The reply carries the exported
     * certificate bytes in Base64 next to the descriptive fields.
     */
    private boolean getCertificate(Message message, Session session) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
        Log.d("Get certificate request: " + message);
        GetCertificateRequest getCertificateRequest = convertPayload(message, GetCertificateRequest.class);
        CertificateIdentity identity = resolveCertificate(getCertificateRequest.getCertificateDigest(), "GET_CERTIFICATE");
        if(identity == null)
            return certificateNotFound(session, "Signing certificate not found");
        // In manual mode the certificate is refused unless a private key can also be acquired;
        // otherwise finding the certificate alone is enough.
        if(isManualEnabled() && acquirePrivateKey(identity) == null)
            return certificateNotFound(session, "Signing certificate or supported private key not found");
        X509Certificate x509Certificate = identity.getCertificate();
        Certificate cert = toCertificate(null, x509Certificate);
        cert.setCertificate(Base64Utils.encodeToString(provider.exportCertificate(identity), true));
        return StompUtil.sendCommand("CERTIFICATE", cert, session.getBasicRemote());
    }

    /**
     * Collects OS details, NSS library and secmod locations for the static StompClient browser
     * setting, the Firefox profile directory if one is found, all system properties and all
     * environment variables.
     */
    private boolean getDiagnostics(Session session) throws IOException {
        Log.d("Get diagnostics request received");
        Log.i("Getting VEP.Podpis client diagnostics.");
        FirefoxUtil firefoxUtil = FirefoxUtil.getInstance();
        String firefoxNssSecmodDirectory = firefoxUtil.getNssSecmodDirectory();
        // The shared NSS database counts as present only if cert9.db exists, and only then is its
        // parent directory reported; otherwise that field is null.
        File sharedNssCertDb = new File(OsUtil.getUserHomeDirectory() + "/.pki/nssdb/cert9.db");
        Diagnostics diagnostics = Diagnostics.builder()
                .osName(OsUtil.getOsName())
                .osArch(OsUtil.getOsArch())
                .userHome(OsUtil.getUserHomeDirectory())
                .nssLibraryDirectory(PkiNssDbProvider.getNssLibraryDirectory(StompClient.browser))
                .nssSecmodDirectory(PkiNssDbProvider.getNssSecmodDirectory(StompClient.browser))
                .hasFirefox(firefoxNssSecmodDirectory != null)
                .firefoxProfileDirectory(firefoxNssSecmodDirectory)
                .hasSharedNssDb(sharedNssCertDb.exists())
                .sharedNssDbDirectory(sharedNssCertDb.exists() ? sharedNssCertDb.getParent() : null)
                .browser(StompClient.browser)
                .systemProperties(System.getProperties())
                .systemEnvironment(System.getenv())
                .build();
        return StompUtil.sendCommand("DIAGNOSTICS", diagnostics, session.getBasicRemote());
    }

    /**
     * The algorithm is parsed first, so an unsupported name throws before any certificate lookup.
     * The SignedInfo string is signed as its UTF-8 bytes. A false from buildSignContext means a
     * CLIENT_ERROR has already been sent.
     */
    private boolean signXml(Message message, Session session) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, SignatureException, UnrecoverableKeyException, InvalidKeyException {
        Log.d("Sign XML request: " + message);
        Log.i("Signing document...");
        SignXmlRequest request = convertPayload(message, SignXmlRequest.class);
        SignatureAlgorithm algorithm = parseAlgorithm(request.getSignatureAlgorithm());
        SignContext signContext = new SignContext();
        if(!buildSignContext(signContext, request.getCertificateDigest(), request.getXmlSignedInfo().getBytes(StandardCharsets.UTF_8), session, "SIGN_XML"))
            return false;
        signContext(signContext, algorithm);

        // Echoes the request's SignedInfo and XML next to the Base64 signature and DER
        // certificate, with the request id so the reply can be matched to its request.
        SignXmlResponse signXmlResponse = SignXmlResponse.builder()
                                            .signature(Base64Utils.encodeToString(signContext.getSignature(), false))
                                            .xmlSignedInfo(request.getXmlSignedInfo())
                                            .xmlToSign(request.getXmlToSign())
                                            .certificate(Base64Utils.encodeToString(signContext.getCertificate().getEncoded(), false))
                                            .requestId(message.getRequestId())
                                            .build();
        Log.i("Document successfully signed.");
        return StompUtil.sendCommand("SIGN_XML_RESPONSE", signXmlResponse, session.getBasicRemote());
    }

    /**
     * Follows the same steps as the XML path, except that the bytes to sign arrive Base64-encoded
     * and are decoded before signing.
     */
    private boolean signPdf(Message message, Session session) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, SignatureException, UnrecoverableKeyException, InvalidKeyException {
        Log.d("Sign PDF request: " + message);
        Log.i("Signing PDF attachment...");
        SignPdfRequest request = convertPayload(message, SignPdfRequest.class);
        SignatureAlgorithm algorithm = parseAlgorithm(request.getSignatureAlgorithm());
        SignContext signContext = new SignContext();
        if(!buildSignContext(signContext, request.getCertificateDigest(), Base64Utils.decode(request.getBytesToSign()), session, "SIGN_PDF"))
            return false;
        signContext(signContext, algorithm);
        SignPdfResponse signPdfResponse = SignPdfResponse.builder()
                                            .pdfToSign(request.getPdfToSign())
                                            .signature(Base64Utils.encodeToString(signContext.getSignature(), false))
                                            .certificate(Base64Utils.encodeToString(signContext.getCertificate().getEncoded(), false))
                                            .requestId(message.getRequestId())
                                            .build();
        Log.i("PDF attachment successfully signed.");
        return StompUtil.sendCommand("SIGN_PDF_RESPONSE", signPdfResponse, session.getBasicRemote());
    }

    /**
     * Logs the rejection and rethrows it, so the command fails with the exception instead of a
     * CLIENT_ERROR reply.
     */
    private SignatureAlgorithm parseAlgorithm(String requested) throws NoSuchAlgorithmException {
        try {
            SignatureAlgorithm algorithm = SignatureAlgorithm.parse(requested);
            Log.d("Requested signature algorithm resolved to " + algorithm);
            return algorithm;
        } catch (NoSuchAlgorithmException e) {
            Log.e(e.getMessage());
            throw e;
        }
    }

    /**
     * Fills the context only when both a certificate and a usable key are found; otherwise it
     * sends CLIENT_ERROR and returns false, leaving the context empty. In manual mode the stored
     * certificate is the manually selected one, not the one named by the server's digest.
     */
    private boolean buildSignContext(SignContext signContext, String certificateDigest, byte[] bytesToSign, Session session, String command) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        CertificateIdentity identity = resolveCertificate(certificateDigest, command);
        if(identity == null)
            return certificateNotFound(session, "Signing certificate not found");
        Log.d("Selected certificate public-key algorithm: " + identity.getCertificate().getPublicKey().getAlgorithm());
        PrivateKeyHandle privateKeyHandle = acquirePrivateKey(identity);
        if(privateKeyHandle == null)
            return certificateNotFound(session, "Signing certificate or supported private key not found");
        Log.d("Acquired private-key family: " + privateKeyHandle.getKeyFamily());
        signContext.setCertificate(identity.getCertificate());
        signContext.setPrivateKeyHandle(privateKeyHandle);
        signContext.setBytesToSign(bytesToSign);
        return true;
    }

    private PrivateKeyHandle acquirePrivateKey(CertificateIdentity identity) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        // RSA is tried before ECDSA, so if the provider hands out a key under both families, the
        // RSA handle wins. A null handle or one of the three caught exceptions moves on to the
        // next family; any other exception propagates.
        for(KeyFamily family : new KeyFamily[]{KeyFamily.RSA, KeyFamily.ECDSA}) {
            try {
                PrivateKeyHandle handle = provider.acquirePrivateKey(identity, family);
                if(handle != null)
                    return handle;
                Log.d("No " + family + " private key for certificate " + safeFingerprint(identity));
            } catch(UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                Log.w("Unable to acquire " + family + " private key for certificate " + safeFingerprint(identity) + ": " + e.getMessage());
            }
        }
        // Reached only after both families failed; callers turn the null into a not-found reply.
        Log.w("Neither RSA nor ECDSA private key is available for certificate " + safeFingerprint(identity));
        return null;
    }

    /**
     * Compares the requested family with the key's real family. ECDSA requested for an RSA key is
     * refused with InvalidKeyException, while RSA requested for an ECDSA key only logs a warning
     * and continues.
     */
    private void signContext(SignContext signContext, SignatureAlgorithm requested) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        KeyFamily actual = signContext.getPrivateKeyHandle().getKeyFamily();
        if(requested.getKeyFamily() == KeyFamily.ECDSA && actual == KeyFamily.RSA) {
            Log.e("Rejecting ECDSA-labelled request because the selected certificate has an RSA key");
            throw new InvalidKeyException("ECDSA signature requested for RSA private key");
        }
        if(requested.getKeyFamily() == KeyFamily.RSA && actual == KeyFamily.ECDSA)
            Log.w("RSA-labelled request selected an ECDSA key; signing with ECDSA and requested hash " + requested.getHash());
        // The requested algorithm object is passed unchanged; the provider receives the key
        // handle, from which the actual family can be read.
        signContext.setSignature(provider.sign(signContext.getPrivateKeyHandle(), requested, signContext.getBytesToSign()));
    }
    /**
     * With manual mode on, the server digest is ignored and the fingerprint from a fresh snapshot
     * is used; a null fingerprint yields null, which callers report as not found. The snapshot
     * here and the one in isManualEnabled are taken separately.
     */
    private CertificateIdentity resolveCertificate(String serverDigest, String command) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if(isManualEnabled()) {
            ManualSelectionSettings selection = manualSelection.snapshot();
            Log.i("Manual certificate override for " + command + ": server digest " + serverDigest + " replaced by fingerprint " + selection.getFingerprint());
            return selection.getFingerprint() == null ? null : provider.findCertificate(selection.getFingerprint());
        }
        return provider.findCertificate(serverDigest);
    }
    /**
     * Returns the standard java.util Base64 encoding of the manually selected certificate, or null
     * when manual mode is off, the fingerprint does not resolve or the export throws. Failures are
     * logged, never rethrown.
     */
    public String getSubscriptionPreselectedCertificate() {
        if(!isManualEnabled()) {
            Log.d("Subscription preselection omitted because manual mode is disabled");
            return null;
        }
        CertificateIdentity identity = manualSelection.resolveSelectedCertificate();
        if(identity == null) {
            Log.w("Subscription preselection omitted because the manual fingerprint cannot be resolved");
            return null;
        }
        try {
            String encoded = Base64.getEncoder().encodeToString(provider.exportCertificate(identity));
            Log.i("Advertising manually selected certificate in SUBSCRIBE: " + safeFingerprint(identity));
            return encoded;
        } catch(Exception e) {
            Log.e("Unable to export manually selected certificate for SUBSCRIBE: " + e.getMessage());
            return null;
        }
    }
    /**
     * Every other use of manualSelection comes after this check, which returns false for a null
     * field.
     */
    private boolean isManualEnabled() {
        return manualSelection != null && manualSelection.snapshot().isEnabled();
    }
    /**
     * Sends CLIENT_ERROR with code 1 and the given text, discarding the send result, and returns
     * false so handlers can return its value directly.
     */
    private boolean certificateNotFound(Session session, String message) throws IOException {
        Log.w(message);
        StompUtil.sendCommand("CLIENT_ERROR", ClientError.builder().code(1).message(message).build(), session.getBasicRemote());
        return false;
    }
    /**
     * Used only in log lines, so any failure becomes a placeholder instead of interrupting the key
     * search or export.
     */
    private String safeFingerprint(CertificateIdentity identity) {
        try {
            return provider.fingerprint(identity.getCertificate());
        } catch(Exception e) {
            return "<fingerprint unavailable>";
        }
    }
    /**
     * Round-trips the untyped payload through JSON with Gson to get the typed request; fields
     * absent from the payload stay at their defaults, null for objects.
     */
    private <T> T convertPayload(Message message, Class<T> type) {
        Gson gson = new Gson();
        String json = gson.toJson(message.getPayload());
        return gson.fromJson(json, type);
    }
    /**
     * Hashes the certificate's DER encoding with SHA-1; the 20-byte hash comes out as 28 Base64
     * characters. Any failure is logged and yields null.
     */
    private String getCertificateDigest(X509Certificate x509Certificate) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Base64Utils.encodeToString(digest.digest(x509Certificate.getEncoded()), false);
        } catch (Exception e) {
            Log.e("Error calculating certificate digest: " + e.getMessage());
        }
        return null;
    }
}

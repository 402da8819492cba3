/*
 * Converts certificates between Bouncy Castle holders and JDK X509Certificate objects by passing
 * their encoded bytes through each parser, and opens PKCS#12 keystores as DSS signature tokens
 * from bytes or a file path. The two conversion methods catch every exception and return null,
 * while getX509CertificateHolder rethrows as DSSException; x509CertificateToCertificateHolder
 * calls it, so such a failure there also ends as null.
 */
package eidas.utils;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * @Description: 证书、凭证转换类
 */
public class VEP_DSSUtils {

    private static final Logger LOG = LogManager.getLogger(VEP_DSSUtils.class);
    /*
	 *	Different algorithm constants
	 */

    public static final String MESSAGE_SIGNING_DIGEST_ALGORITHM = "SHA256";
    public static final String MESSAGE_SIGNING_SIGNATURE_ALGORITHM = "RSA_SHA256";

    /**
     * X509 证书转换
     *
     * @param certificateBytes
     * @return X509Certificate
     */
    public static X509Certificate x509certificateHolderTox509Certificate(byte[] certificateBytes) {
        // Malformed bytes or any factory failure yield null with nothing logged, so callers must
        // check the result.
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(certificateBytes);

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The holder's encoding is fed to the JDK factory, so the result is a JDK certificate
            // rather than a Bouncy Castle type.
            InputStream in = new ByteArrayInputStream(certHolder.getEncoded());
            return (X509Certificate) certFactory.generateCertificate(in);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * X509 到 X509 证书持有者
     *
     * @param x509Certificate
     * @return X509CertificateHolder
     */
    public static X509CertificateHolder x509CertificateToCertificateHolder(X509Certificate x509Certificate) {
        try {
            CertificateToken certToken = new CertificateToken(x509Certificate);
            // A DSSException from getX509CertificateHolder is caught below, logged and turned into
            // null.
            byte[] certHolder = getX509CertificateHolder(certToken).getEncoded();
            return new X509CertificateHolder(certHolder);
        }
        catch (Exception e) {
            LOG.error("Error converting/validating certificate: ", e);
            return null;
        }
    }

    /**
     * 获取证书持有人
     *
     * @param certToken
     * @return X509CertificateHolder
     */
    public static X509CertificateHolder getX509CertificateHolder(CertificateToken certToken) {
        try {
            return new X509CertificateHolder(certToken.getEncoded());
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so callers need no throws
            // clause.
            throw new DSSException(e);
        }
    }

    /**
     * 从 pkcs12 容器字节解析签名令牌
     *
     * @param bytes
     * @param password
     * @return Pkcs12SignatureToken
     */
    public static Pkcs12SignatureToken parsePKCS12(byte[] bytes, String password) {
        // A null password throws NullPointerException here, before any token is built.
        return new Pkcs12SignatureToken(bytes, new KeyStore.PasswordProtection(password.toCharArray()));
    }

    /**
     * 从 pkcs12 容器文件路径解析签名令牌
     *
     * @param path
     * @param password
     * @return Pkcs12SignatureToken
     */
    public static Pkcs12SignatureToken parsePKCS12(String path, String password) throws IOException {
        return new Pkcs12SignatureToken(path, new KeyStore.PasswordProtection(password.toCharArray()));
    }

}

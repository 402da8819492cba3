package eidas.jca;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class JcaSignatureToken extends AbstractSignatureTokenConnection {

	char[] keyStorePassword;
	KeyStore keyStore;
	
	
	/**
	 * @param keyStoreFile
	 *            path to file of the keystore
	 * @param keyStoreType
	 *            type of the keystore (PKCS12, JKS,etc)
	 * @param keyStorePassword
	 *            keystore file password
	 */
	public JcaSignatureToken(String keyStoreFile, String keyStoreType, char[] keyStorePassword) {
		init(keyStoreFile, keyStoreType, keyStorePassword, null);
	}

	/**
	 * @param keyStoreFile
	 *            path to file of the keystore
	 * @param keyStoreType
	 *            type of the keystore (PKCS12, JKS,etc)
	 * @param keyStorePassword
	 *            keystore file password
	 * @param keyStoreProvider
	 *            provider of the keystore
	 */
	public JcaSignatureToken(String keyStoreFile, String keyStoreType, char[] keyStorePassword, String keyStoreProvider) {
		init(keyStoreFile, keyStoreType, keyStorePassword, Security.getProvider(keyStoreProvider));
	}

	/**
	 * @param keyStoreFile
	 *            path to file of the keystore
	 * @param keyStoreType
	 *            type of the keystore (PKCS12, JKS,etc)
	 * @param keyStorePassword
	 *            keystore file password
	 * @param keyStoreProvider
	 *            provider of the keystore
	 */
	public JcaSignatureToken(String keyStoreFile, String keyStoreType, char[] keyStorePassword, Provider keyStoreProvider) {
		init(keyStoreFile, keyStoreType, keyStorePassword, keyStoreProvider);
	}

	/**
	 * Constructor based on an already loaded keystore
	 * @param keyStore
	 * @param keyStorePassword
	 */
	public JcaSignatureToken(KeyStore keyStore, char[] keyStorePassword) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}
	
	
	
	private void init(String keyStoreFile, String keyStoreType, char[] keyStorePassword, Provider keyStoreProvider) {
	
		try {
			this.keyStorePassword = keyStorePassword;

			// Load keyStore file
			if (keyStoreProvider == null) {
				keyStore = KeyStore.getInstance(keyStoreType);
			} else {
				keyStore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			try (FileInputStream in = new FileInputStream(keyStoreFile)) {
				keyStore.load(in, keyStorePassword);
			}
		} catch (Exception e) {
			throw new DSSException("Error loading key store '" + keyStoreType + ":" + keyStoreFile + "': " + e.getMessage(), e);
		}

	}


	
	@Override
	public void close() {
		if (keyStorePassword != null) {
			for (int i = 0; i < keyStorePassword.length; i++)
				keyStorePassword[i] = 0;
		}
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {

		try {

			List<DSSPrivateKeyEntry> keyList = new ArrayList<DSSPrivateKeyEntry>();
			
			KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(this.keyStorePassword);
			
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, passwordProtection);
					keyList.add(new KSPrivateKeyEntry(alias, entry));
				}
			}

			return keyList;

		} catch (Exception e) {
			throw new DSSException("Error listing key store keys: " + e.getMessage(), e);
		}

	}
	
	
	
	/**
	 * Returns the key that has this certificate
	 * @param certificate
	 * @return key or null if not found
	 */
	public DSSPrivateKeyEntry getKeyForCertificate(X509Certificate certificate) throws DSSException {

		try {
			
			List<DSSPrivateKeyEntry> keys = getKeys();

			// Match on full certificate blob
			for (DSSPrivateKeyEntry key : keys) {
				if (Arrays.equals(certificate.getEncoded(), key.getCertificate().getEncoded())) {
					return key;
				}
			}
			
			return null;
			
		} catch (Exception e) {
			return null;
		}
		
	}



}

/*
 * Configures the SunPKCS11 provider for a browser's NSS database and opens that token as a
 * password-protected PKCS11 keystore. getProvider finds the NSS library and database directories
 * and merges them into a config file built from a bundled template. It then installs the
 * configured provider and caches it. getKeyStore looks up the PKCS11 keystore type among the
 * installed providers, so getProvider has to run first for the NSS token to be reachable.
 */
package com.miredex.security.sp.provider;

import com.miredex.security.sp.jna.Environment;
import com.miredex.security.sp.ui.GetPasswordCallbackHandler;
import com.miredex.security.sp.util.FirefoxUtil;
import com.miredex.security.sp.util.OsUtil;
import com.miredex.util.FileMerge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/*
 * Uses the SunPKCS11 provider configured for the browser's NSS security database.
 */
public class PkiNssDbProvider implements SecurityProvider {

    /**
     * Cached for the process after the first call. Later calls return it whatever browser they
     * pass, because the cache check comes before any lookup.
     */
    private static Provider instance;

    @Override
    public Provider getProvider(String browser) {

        if (instance != null) {
            return instance;
        }

        String nssLibDir = getNssLibraryDirectory(browser);
        String nssDir = getNssSecmodDirectory(browser);
        File secmodFile = new File(nssDir + "/secmod.db");
        if (!secmodFile.exists()) {
            try {
                OutputStream out = new FileOutputStream(secmodFile);
                out.close();
            } catch (IOException ex) {
                throw new RuntimeException("Error creating NSS-PKCS#11 configuration: " + ex.getMessage(), ex);
            }
        }

        String configFile = OsUtil.getUserHomeDirectory() + "/.vep-podpis/nssdb.conf";
        Map<String, String> map = new HashMap<>();
        map.put("nssLibraryDirectory", nssLibDir);
        map.put("nssSecmodDirectory", nssDir);
        new File(configFile).getParentFile().mkdirs();
        try {
            FileMerge.merge(PkiNssDbProvider.class.getResourceAsStream("/nssdb.conf"), new FileOutputStream(configFile),
                    map);
        } catch (IOException ex) {
            throw new RuntimeException("Error creating NSS-PKCS#11 configuration: " + ex.getMessage(), ex);
        }

        // The provider registered under this name is unconfigured. configure returns the
        // configured provider, possibly as a new instance, and that is the one that gets added and
        // cached.
        instance = Security.getProvider("SunPKCS11");
        instance = instance.configure(configFile);
        Security.addProvider(instance);
        return instance;
    }

    /**
     * A non-null Firefox profile directory is returned directly. For Chrome on Linux, the shared
     * nssdb under the user home is used only if its cert9.db exists. Every other case throws.
     */
    public static String getNssSecmodDirectory(String browser) {
        if (browser.equals("Firefox")) {
            FirefoxUtil ffUtil = FirefoxUtil.getInstance();
            String nssDir = ffUtil.getNssSecmodDirectory();
            if (nssDir != null) {
                return nssDir;
            }
        }
        if (browser.equals("Chrome")) {
            if (OsUtil.isLinux()) {
                File sharedSecurityDatabase = new File(OsUtil.getUserHomeDirectory() + "/.pki/nssdb/cert9.db");
                if (sharedSecurityDatabase.exists()) {
                    // cert9.db is the SQLite-format NSS database, so the sql type is set before
                    // the directory is returned and used to configure the provider.
                    Environment.setenv("NSS_DEFAULT_DB_TYPE", "sql");
                    return sharedSecurityDatabase.getParent();
                }
            }
        }
        throw new RuntimeException("NSS security database not found");
    }

    /**
     * Ignores the browser argument and returns the parent of the first libnss3.so found in a fixed
     * list of Linux paths, or throws if none exists.
     */
    public static String getNssLibraryDirectory(String browser) {
        String[] searchPaths = {
                "/usr/lib/x86_64-linux-gnu/libnss3.so",
                "/usr/lib64/libnss3.so",
                "/usr/lib/libnss3.so",
                "/usr/lib/firefox/libnss3.so"
        };
        for (String s : searchPaths) {
            File f = new File(s);
            if (f.exists()) {
                return f.getParent();
            }
        }
        throw new RuntimeException("Cannot find NSS3 library in: " + Arrays.toString(searchPaths));
    }

    @Override
    public KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        GetPasswordCallbackHandler getPasswordCallbackHandler = new GetPasswordCallbackHandler();
        KeyStore.CallbackHandlerProtection callbackHandlerProtection = new KeyStore.CallbackHandlerProtection(getPasswordCallbackHandler);
        // With a null provider, the builder looks up the PKCS11 type among the installed
        // providers, and the callback protection supplies the token password prompt.
        KeyStore.Builder keyStoreBuilder = KeyStore.Builder.newInstance("PKCS11", null, callbackHandlerProtection);
        KeyStore keyStore = null;
        // A wrong password retries with a fresh prompt. A cancelled password prompt ends the loop,
        // and then null is returned; any other failure to open the store is thrown.
        while (keyStore == null) {
            try {
                keyStore = keyStoreBuilder.getKeyStore();
                // If load fails after the builder has returned a store, keyStore is already
                // non-null, so nothing is thrown and the loop exits with that store.
                keyStore.load(null, null);
            } catch (Exception e) {
                if (getPasswordCallbackHandler.isCancelled()) {
                    break;
                }
                // indexOfType searches the whole cause chain and yields -1 when no
                // FailedLoginException is present, so only rejected logins loop back for another
                // attempt.
                if (keyStore == null && ExceptionUtils.indexOfType(e, FailedLoginException.class) < 0) {
                    throw new KeyStoreException("Error opening the NSS key store: " + e.getMessage(), e);
                }
            }
        }
        return keyStore;
    }
}

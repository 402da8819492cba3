/*
 * Keeps the user's manual certificate choice in a properties file and looks that choice up through
 * the security provider. initialize reads the file into one in-memory settings object. setEnabled
 * and setFingerprint change that object and then rewrite the whole file. snapshot gives callers
 * copies, so they never hold the object itself. Every method that touches settings is
 * synchronized, while resolveSelectedCertificate takes a snapshot and then calls the provider
 * outside the lock.
 */
package com.miredex.security.sp.settings;

import com.miredex.security.sp.log.Log;
import com.miredex.security.sp.provider.CertificateIdentity;
import com.miredex.security.sp.provider.SecurityProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Properties;

/**
 * Manual certificate selection, kept in a properties file under the user's home. When enabled, its
 * certificate replaces the one the server asks for.
 */
public class ManualCertificateSelection {

    public static final String SETTINGS_DIRECTORY = ".vep-podpis";
    public static final String SETTINGS_FILE = "manual-selection.properties";

    private static final String ENABLED = "enabled";
    private static final String FINGERPRINT = "fingerprint";

    private final SecurityProvider provider;
    private final File file;
    /**
     * Starts off until initialize reads the file; the setters save even if initialize was never
     * called, writing over any file already there.
     */
    private ManualSelectionSettings settings = new ManualSelectionSettings(false, null);

    public ManualCertificateSelection(SecurityProvider provider, File file) {
        this.provider = provider;
        this.file = file;
    }

    /**
     * Example: userHome /home/user gives /home/user/.vep-podpis/manual-selection.properties.
     */
    public static ManualCertificateSelection createDefault(SecurityProvider provider, String userHome) {
        return new ManualCertificateSelection(provider, new File(new File(userHome, SETTINGS_DIRECTORY), SETTINGS_FILE));
    }

    /**
     * Loads the saved settings; without a file, manual selection is off.
     */
    public synchronized void initialize() throws IOException {
        if (!file.isFile()) {
            settings = new ManualSelectionSettings(false, null);
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // Boolean.parseBoolean reads only "true", in any case, as on, so a missing or misspelt
        // value means off; a missing fingerprint stays null.
        settings = new ManualSelectionSettings(Boolean.parseBoolean(properties.getProperty(ENABLED)), properties.getProperty(FINGERPRINT));
        Log.d("Manual certificate selection loaded: " + settings);
    }

    /**
     * A copy of the current settings.
     */
    public synchronized ManualSelectionSettings snapshot() {
        // A fresh object each time, so a caller reads both values as they were together and later
        // changes do not reach it.
        return new ManualSelectionSettings(settings.isEnabled(), settings.getFingerprint());
    }

    public synchronized void setEnabled(boolean enabled) throws IOException {
        settings.setEnabled(enabled);
        save();
    }

    public synchronized void setFingerprint(String fingerprint) throws IOException {
        settings.setFingerprint(fingerprint);
        save();
    }

    /**
     * The selected certificate; null when manual selection is off, or its certificate is unknown or
     * cannot be read.
     */
    public CertificateIdentity resolveSelectedCertificate() {
        // Reading through snapshot means the provider lookup below runs without holding this
        // object's lock.
        ManualSelectionSettings current = snapshot();
        if (!current.isEnabled() || current.getFingerprint() == null) {
            return null;
        }
        try {
            return provider.findCertificate(current.getFingerprint());
        } catch (Exception e) {
            Log.w("Unable to resolve manually selected certificate: " + e.getMessage());
            return null;
        }
    }

    /**
     * The certificates the user can choose from.
     */
    public List<CertificateIdentity> listSigningCertificates() throws Exception {
        return provider.listSigningCertificates();
    }

    public String fingerprint(CertificateIdentity identity) throws CertificateException {
        return provider.fingerprint(identity.getCertificate());
    }

    private void save() throws IOException {
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below throws instead.
        file.getParentFile().mkdirs();
        Properties properties = new Properties();
        properties.setProperty(ENABLED, String.valueOf(settings.isEnabled()));
        // Properties cannot hold a null value, so a cleared fingerprint is left out of the file
        // and reads back as null.
        if (settings.getFingerprint() != null) {
            properties.setProperty(FINGERPRINT, settings.getFingerprint());
        }
        // The file is replaced whole on each save; store escapes keys and values and writes a
        // timestamp line after the comment line.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "VEP.Podpis manual certificate selection");
        }
        Log.i("Manual certificate selection saved: " + settings);
    }
}

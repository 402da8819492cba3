/*
 * Lazily creates one process-wide provider that holds the current TslCertificateSourceClass, using
 * double-checked locking on a volatile field. Only the configuration from the first successful
 * getInstance call is used; later calls return the existing provider and ignore their argument.
 * reload swaps in an instance built elsewhere, and readers see it through the volatile
 * currentInstance.
 */
package eidas.tsl;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TslCertificateSourceProvider {

    private final static Logger LOG = LogManager.getLogger();
    private volatile TslCertificateSourceClass currentInstance;

    private static volatile TslCertificateSourceProvider instance;


    private TslCertificateSourceProvider() {
    }


    public static TslCertificateSourceProvider getInstance() {
        return getInstance(null);
    }

    public static TslCertificateSourceProvider getInstance(Properties config) {
        if (instance == null) {
            synchronized (TslCertificateSourceProvider.class) {
                if (instance == null) {
                    // Published only once initialized, so no caller sees it half-built
                    TslCertificateSourceProvider provider = new TslCertificateSourceProvider();
                    // If the trusted-list refresh throws, getInstance throws too and instance
                    // stays null, so the next call tries again.
                    provider.initializeInstances(config);
                    instance = provider;
                }
            }
        }
        return instance;
    }

    private void initializeInstances(Properties config) {
        currentInstance = createNewInstance(config);
    }

    private TslCertificateSourceClass createNewInstance(Properties config) {
        return new TslCertificateSourceClass(config);
    }

    public TslCertificateSourceClass getCurrentInstance() {
        return currentInstance;
    }

    public void reload(TslCertificateSourceClass updated) {
        if (updated != null) {
            currentInstance = updated;
        }

        // Logged even when updated is null and the current instance is kept.
        LOG.info("Successfully switched to updated LOTL ");
    }


}

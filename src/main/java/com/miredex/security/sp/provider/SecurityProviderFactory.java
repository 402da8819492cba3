package com.miredex.security.sp.provider;

import com.miredex.security.sp.util.OsUtil;

/**
 * Chooses the key store implementation for the running system.
 */
public class SecurityProviderFactory {

    private SecurityProviderFactory() {
    }

    /**
     * The browser's NSS database is used on Linux, the only supported system.
     */
    public static SecurityProvider getProvider(String browser) {

        if (OsUtil.isLinux()) {

            return new PkiNssDbProvider();
        }
        throw new RuntimeException("Unsupported operating system: '" + OsUtil.getOsName() + "' for " + browser);
    }
}

package com.miredex.security.sp.settings;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The user's manual certificate choice: whether it is on, and the certificate's SHA-1
 * fingerprint in hex.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ManualSelectionSettings {

    boolean enabled;
    String fingerprint;
}

/*
 * Plain Lombok holder: the annotations generate the builder, both constructors, the accessors,
 * equals, hashCode and toString, so a field added here appears in each of them with no other
 * change.
 */
package com.miredex.security.sp.model;

import java.util.Map;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Client environment reported to the server with the DIAGNOSTICS command.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Diagnostics {

    String osName;
    String osArch;
    String userHome;
    String nssLibraryDirectory;
    String nssSecmodDirectory;
    boolean hasFirefox;
    String firefoxProfileDirectory;
    boolean hasSharedNssDb;
    String sharedNssDbDirectory;
    String browser;
    Properties systemProperties;
    Map<String, String> systemEnvironment;
}

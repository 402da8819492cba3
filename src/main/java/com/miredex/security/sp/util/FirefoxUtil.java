/*
 * Locates the Firefox profile folder by reading profiles.ini with a small INI reader. Each section
 * becomes a map: its "[]" entry holds the section name and its other entries hold its key=value
 * lines. One lazily created instance is shared. It keeps no state, so each call reads the file
 * again.
 */
package com.miredex.security.sp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the default Firefox profile, whose folder holds Firefox's own NSS database.
 */
public class FirefoxUtil {

    private static FirefoxUtil instance;

    private FirefoxUtil() {
    }

    /**
     * Synchronized so that two first calls at once cannot create two instances.
     */
    public static synchronized FirefoxUtil getInstance() {

        if (instance == null) {

            instance = new FirefoxUtil();
        }
        return instance;
    }

    /**
     * The default profile folder named in ~/.mozilla/firefox/profiles.ini: the one an [Install...]
     * section names, else the profile marked Default=1, else the first profile. Null when there is
     * no such file or folder.
     */
    public String getNssSecmodDirectory() {

        File firefoxDirectory = new File(OsUtil.getUserHomeDirectory(), ".mozilla/firefox");
        File profilesIni = new File(firefoxDirectory, "profiles.ini");
        if (!profilesIni.isFile()) {

            return null;
        }

        List<Map<String, String>> sections = new ArrayList<>();
        try {

            Map<String, String> section = null;
            for (String line : Files.readAllLines(profilesIni.toPath(), StandardCharsets.UTF_8)) {

                // Lines without '=' are ignored, as are any lines before the first section header,
                // while section is still null.
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {

                    section = new LinkedHashMap<>();
                    // Stores the name without its brackets: [Profile0] gives Profile0.
                    section.put("[]", line.substring(1, line.length() - 1));
                    sections.add(section);
                } else if (section != null && line.contains("=")) {

                    // Splits at the first '=' only, so a value may itself contain '='; a key
                    // repeated in one section keeps its last value.
                    section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {

            return null;
        }

        String installDefault = null;
        String markedDefault = null;
        String firstProfile = null;
        for (Map<String, String> section : sections) {

            // Only the first Install section counts, and its Default entry is used as a path, not
            // as a flag.
            if (section.get("[]").startsWith("Install") && installDefault == null) {

                installDefault = section.get("Default");
            } else if (section.get("[]").startsWith("Profile")) {

                if (firstProfile == null) {

                    firstProfile = section.get("Path");
                }
                // Example: Profile0 with Path=a and Profile1 with Path=b and Default=1, and no
                // Install section, give firstProfile a and markedDefault b, so b is chosen.
                if (markedDefault == null && "1".equals(section.get("Default"))) {

                    markedDefault = section.get("Path");
                }
            }
        }
        String path = installDefault != null ? installDefault : markedDefault != null ? markedDefault : firstProfile;
        if (path == null) {

            return null;
        }

        File profile = new File(path);
        // A relative path is resolved against ~/.mozilla/firefox, so abc.default becomes
        // ~/.mozilla/firefox/abc.default.
        if (!profile.isAbsolute()) {

            profile = new File(firefoxDirectory, path);
        }
        // If the chosen folder is missing, the result is null; the other candidates are not tried.
        return profile.isDirectory() ? profile.getAbsolutePath() : null;
    }
}

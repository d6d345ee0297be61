/*
 * Builds the library's version string from fixed parts, here "3.0.0-alpha.55"; the hyphen and
 * prerelease suffix are added only when that part is non-empty.
 */
package com.obvovel.adsystem;

public class Version {
    private static final String VERSION_MAJOR = "3";
    private static final String VERSION_MINOR = "0";
    private static final String VERSION_PATCH = "0";
    private static final String VERSION_PRERELEASE = "alpha.55";

    public static String GetVersion() {
        String version = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;
        if (!VERSION_PRERELEASE.isEmpty())
            version += "-" + VERSION_PRERELEASE;
        return version;
    }
}

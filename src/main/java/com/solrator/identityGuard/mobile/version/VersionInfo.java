package com.solrator.identityGuard.mobile.version;

/**
 * The version of this SDK: the short form is sent to the server as the application version when
 * the application sets none, the full form is logged at start.
 */
public class VersionInfo {

    private static final int MAJOR = 1;
    private static final int MINOR = 0;
    private static final int BUILD = 0;

    /**
     * @return the version as "major.minor"
     */
    public String getVersion() {
        return MAJOR + "." + MINOR;
    }

    /**
     * @return the version as "major.minor.build"
     */
    public String getFullVersion() {
        return getVersion() + "." + BUILD;
    }
}

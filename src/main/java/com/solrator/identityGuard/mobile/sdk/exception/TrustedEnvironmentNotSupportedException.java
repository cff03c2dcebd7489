package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the security policy requires the device's trusted execution
 * environment for a token and that environment cannot serve it. The static
 * factories name the reason.
 */
public class TrustedEnvironmentNotSupportedException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public TrustedEnvironmentNotSupportedException(String message) {
        super(message);
    }

    /** No trusted execution environment hardware is available. */
    public static TrustedEnvironmentNotSupportedException noHardware() {
        return new TrustedEnvironmentNotSupportedException("The trusted execution environment is not available on this device.");
    }

    /** The trusted execution environment has no room for another token. */
    public static TrustedEnvironmentNotSupportedException noStorage() {
        return new TrustedEnvironmentNotSupportedException("The trusted execution environment has no storage available.");
    }

    /** The device's trusted execution environment is not licensed. */
    public static TrustedEnvironmentNotSupportedException noLicense() {
        return new TrustedEnvironmentNotSupportedException("The trusted execution environment is not licensed on this device.");
    }

    /** The user did not accept the trusted execution environment's terms. */
    public static TrustedEnvironmentNotSupportedException noAccept() {
        return new TrustedEnvironmentNotSupportedException("The trusted execution environment terms were not accepted.");
    }

    /** The server holds no licence for tokens in the trusted execution environment. */
    public static TrustedEnvironmentNotSupportedException noServerLicense() {
        return new TrustedEnvironmentNotSupportedException("The server is not licensed for tokens in the trusted execution environment.");
    }

    /** The trusted execution environment could not be used for an unknown reason. */
    public static TrustedEnvironmentNotSupportedException unknown() {
        return new TrustedEnvironmentNotSupportedException("The trusted execution environment could not be used.");
    }
}

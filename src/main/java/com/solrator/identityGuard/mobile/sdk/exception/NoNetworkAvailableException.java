package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the device has no network access.
 */
public class NoNetworkAvailableException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public NoNetworkAvailableException() {
        super("This device does not have network access.");
    }
}

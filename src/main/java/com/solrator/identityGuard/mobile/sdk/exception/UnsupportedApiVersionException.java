package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a message names an API version older than the one required.
 */
public class UnsupportedApiVersionException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public UnsupportedApiVersionException() {
        super("The API version is not supported.");
    }

    public UnsupportedApiVersionException(String message) {
        super(message);
    }
}

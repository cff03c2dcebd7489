package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the connection to the server fails.
 */
public class ConnectionFailedException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public ConnectionFailedException() {
        super("The connection to the server failed.");
    }
}

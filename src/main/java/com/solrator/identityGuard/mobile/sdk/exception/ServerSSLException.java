package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the secure connection to the server fails.
 */
public class ServerSSLException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public ServerSSLException() {
        super("The secure connection to the server failed.");
    }
}

package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a server response cannot be understood.
 */
public class BadServerResponseException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public BadServerResponseException(String message) {
        super(message);
    }
}

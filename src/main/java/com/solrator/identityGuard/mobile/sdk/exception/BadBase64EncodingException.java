package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when data is not valid Base-64.
 */
public class BadBase64EncodingException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public BadBase64EncodingException(String message) {
        super(message);
    }
}

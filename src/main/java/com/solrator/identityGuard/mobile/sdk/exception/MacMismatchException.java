package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a computed MAC does not match the one provided.
 */
public class MacMismatchException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public MacMismatchException(String message) {
        super(message);
    }
}

package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The checked exception thrown by the SDK's operations; its subclasses name
 * the particular failures.
 */
public class IdentityGuardMobileException extends Exception {
    private static final long serialVersionUID = 1L;

    public IdentityGuardMobileException() {
        super();
    }

    public IdentityGuardMobileException(String message) {
        super(message);
    }

    public IdentityGuardMobileException(String message, Throwable cause) {
        super(message, cause);
    }
}

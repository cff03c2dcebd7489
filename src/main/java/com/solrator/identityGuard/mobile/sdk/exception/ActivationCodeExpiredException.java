package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the server reports that the activation code has expired.
 */
public class ActivationCodeExpiredException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public ActivationCodeExpiredException() {
        super("The activation code has expired.");
    }
}

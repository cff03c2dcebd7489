package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a server response is larger than the maximum allowed size.
 */
public class MaxSizeReachedException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public MaxSizeReachedException() {
        super("The maximum response size was reached.");
    }
}

package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a launch link or its intent lacks what its action needs.
 */
public class InvalidLaunchLinkException extends IdentityGuardMobileException {
    private static final long serialVersionUID = 1L;

    public InvalidLaunchLinkException(String message) {
        super(message);
    }
}

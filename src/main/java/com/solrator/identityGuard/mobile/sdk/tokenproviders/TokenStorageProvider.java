package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Token storage in the trusted execution environment.
 */
public interface TokenStorageProvider {

    /**
     * @return how many more tokens the storage can hold
     */
    int getAvailableSpace();

    /**
     * Moves the identity's tokens into the storage.
     */
    void storeTokens(Identity identity) throws IdentityGuardMobileException;

    /**
     * Removes a stored token.
     *
     * @param tokenId the ID the storage gave the token
     */
    void deleteToken(String tokenId);
}

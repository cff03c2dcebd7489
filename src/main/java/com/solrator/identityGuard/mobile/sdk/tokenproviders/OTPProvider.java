package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Computes an identity's codes with keys held in the trusted execution environment, in place of
 * the identity's own seed.
 */
public interface OTPProvider {

    /**
     * @return the identity's current time-based OTP
     */
    String getOtp(Identity identity) throws IdentityGuardMobileException;

    /**
     * @return the Base-64 HMAC of the transaction ID, the auth token of a fetch request
     */
    String getHmac(Identity identity, String txnId) throws IdentityGuardMobileException;

    /**
     * @return the OCRA response over the data to sign
     */
    String generateOcraResponse(Identity identity, byte[] dataToSign, byte[] signature) throws IdentityGuardMobileException;
}

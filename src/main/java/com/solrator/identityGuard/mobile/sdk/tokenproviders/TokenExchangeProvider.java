package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Transfers tokens from the server straight into the trusted execution environment, so that
 * their keys are never seen outside it.
 */
public interface TokenExchangeProvider {

    /**
     * What the environment tells of a token it activated.
     */
    class SecuredTokenInfo {
        /** The ID the environment gave the token. */
        public String tokenId;
        /** The length of the token's codes. */
        public int otpLength;
    }

    /**
     * Adds the parameters of a secure transfer to an enrolment request.
     */
    void fillParamsForTokenActivation(Hashtable params, String url, String regPassword, String serialNumber)
            throws IdentityGuardMobileException;

    /**
     * @return true when the server's response carries tokens for a secure transfer
     */
    boolean canActivateLocally(JSONObject response);

    /**
     * Activates the transferred tokens in the environment.
     *
     * @return the activated tokens by {@link SoftTokenType}, values {@link SecuredTokenInfo}
     */
    Map activateLocally(JSONObject response, String serialNumber) throws IdentityGuardMobileException;
}

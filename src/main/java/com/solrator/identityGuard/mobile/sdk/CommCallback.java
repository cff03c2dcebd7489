package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Sends requests to the server. Both calls are synchronous: they return once the response has
 * been received.
 */
public interface CommCallback {

	/**
	 * Executes the request as an HTTP GET.
	 */
	CommResult get(CommRequest request) throws IdentityGuardMobileException;

	/**
	 * Executes the request as an HTTP POST, sending the request parameters as a form body.
	 */
	CommResult post(CommRequest request) throws IdentityGuardMobileException;
}

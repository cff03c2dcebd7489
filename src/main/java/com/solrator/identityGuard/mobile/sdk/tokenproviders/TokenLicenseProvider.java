package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.CommCallback;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * The licence of the trusted execution environment on this device.
 */
public interface TokenLicenseProvider {

    /**
     * @return true when the environment is licensed and may hold tokens
     */
    boolean isLicensedForUse();

    /**
     * The result of the last activation: Integer.MIN_VALUE when it did not fail, otherwise the
     * failure (Integer.MIN_VALUE + 2 or + 4: not licensed; Integer.MIN_VALUE + 3: terms not accepted).
     */
    int getLicenseFailureCode();

    /**
     * Fetches the licence from the transaction server when the device needs one.
     *
     * @return the registration password to send with the enrolment, which may differ from the given one
     */
    String fetchLicenseAsRequired(CommCallback commCallback, String url, String apiVersion,
            String regPassword, String serialNumber) throws IdentityGuardMobileException;

    /**
     * Activates the licence; the policy is null when none is known yet.
     */
    void activate(MobileSecurityPolicy policy);
}

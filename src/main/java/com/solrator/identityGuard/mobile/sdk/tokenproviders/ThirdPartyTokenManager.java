package com.solrator.identityGuard.mobile.sdk.tokenproviders;

/**
 * A plug-in that keeps soft tokens in a device's trusted execution environment. Each of its
 * providers is optional.
 */
public interface ThirdPartyTokenManager {

    /**
     * @return true when the environment can be used on this device
     */
    boolean isAvailable();

    boolean hasOTPProvider();

    OTPProvider getOTPProvider();

    boolean hasLicenseProvider();

    TokenLicenseProvider getLicenseProvider();

    boolean hasStorageProvider();

    TokenStorageProvider getStorageProvider();

    boolean hasExchangeProvider();

    TokenExchangeProvider getExchangeProvider();
}

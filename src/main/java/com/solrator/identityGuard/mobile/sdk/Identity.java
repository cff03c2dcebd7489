package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.OtpGenerator;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;

/**
 * A soft token identity: its serial number, the seed its OTPs are computed from, the registration
 * code sent with its first enrolment and its registration state with the transaction server.
 * Identities are made by {@link IdentityProvider} and stored with {@link EncodingUtils} or as
 * Gson JSON, so every field except the token manager is plain data.
 */
public class Identity {

    private String identityId;
    private String serialNumber;
    private String deviceId;
    private byte[] seed;
    private String registrationCode;
    private int otpLength;
    private boolean registeredForTransactions;
    private boolean registeredForNotifications;
    private boolean registeredForOnlineTransactions;
    private boolean registeredForOfflineTransactions;
    private boolean pinRequired;
    private boolean allowFaceRecognition;
    private boolean faceRecognitionLicensed;
    private boolean allowUnsecuredDevice;

    /**
     * Manager of the trusted execution environment holding this identity's tokens. It is not
     * saved with the identity: it belongs to the device, not to the data.
     */
    private transient ThirdPartyTokenManager tokenManager;

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public byte[] getSeed() {
        return seed;
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    /**
     * Drops the registration code once the server has accepted it; later enrolments send an OTP.
     */
    public void clearRegistrationCode() {
        this.registrationCode = null;
    }

    /**
     * The registration code while the identity still holds one, otherwise the given OTP.
     */
    public String getRegistrationCodeOrOTP(String otp) {
        return (registrationCode != null) ? registrationCode : otp;
    }

    public int getOTPLength() {
        return otpLength;
    }

    public void setOTPLength(int otpLength) {
        this.otpLength = otpLength;
    }

    /**
     * The current time-based OTP of this identity, from the token manager's OTP provider when
     * the tokens live in the trusted execution environment, otherwise from the seed.
     */
    public String getOTP() throws IdentityGuardMobileException {
        return OtpGenerator.generateOtp(null, this);
    }

    /**
     * The token manager of this identity, or null for an identity whose seed is held here. An
     * identity without a seed keeps its tokens in the trusted execution environment; after
     * loading, its manager is asked of the factory again.
     */
    public ThirdPartyTokenManager getTokenManagerInstance() {
        if (tokenManager == null && seed == null) {
            tokenManager = ThirdPartyTokenManagerFactory.getProvider(null);
        }
        return tokenManager;
    }

    void setTokenManager(ThirdPartyTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public boolean isRegisteredForTransactions() {
        return registeredForTransactions;
    }

    public void setRegisteredForTransactions(boolean registeredForTransactions) {
        this.registeredForTransactions = registeredForTransactions;
    }

    public boolean isRegisteredForNotifications() {
        return registeredForNotifications;
    }

    public void setRegisteredForNotifications(boolean registeredForNotifications) {
        this.registeredForNotifications = registeredForNotifications;
    }

    public boolean isRegisteredForOnlineTransactions() {
        return registeredForOnlineTransactions;
    }

    public void setRegisteredForOnlineTransactions(boolean registeredForOnlineTransactions) {
        this.registeredForOnlineTransactions = registeredForOnlineTransactions;
    }

    public boolean isRegisteredForOfflineTransactions() {
        return registeredForOfflineTransactions;
    }

    public void setRegisteredForOfflineTransactions(boolean registeredForOfflineTransactions) {
        this.registeredForOfflineTransactions = registeredForOfflineTransactions;
    }

    /**
     * True when the identity is registered for no kind of transaction: classic, online or offline.
     */
    public boolean isNotRegisteredForAnyTransactions() {
        return !(registeredForTransactions || registeredForOnlineTransactions || registeredForOfflineTransactions);
    }

    public boolean isPINRequired() {
        return pinRequired;
    }

    public void setPINRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public boolean isAllowFaceRecognition() {
        return allowFaceRecognition;
    }

    public void setAllowFaceRecognition(boolean allowFaceRecognition) {
        this.allowFaceRecognition = allowFaceRecognition;
    }

    public boolean isFaceRecognitionLicensed() {
        return faceRecognitionLicensed;
    }

    public void setFaceRecognitionLicensed(boolean faceRecognitionLicensed) {
        this.faceRecognitionLicensed = faceRecognitionLicensed;
    }

    public boolean isAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    /**
     * Whether the security policy lets this identity be activated or used on this device: always
     * on a device that does not look rooted, and on a rooted one only if the policy allowed
     * unsecured devices.
     */
    public boolean isActivationOrUsageAllowed() {
        return allowUnsecuredDevice || !PlatformDelegate.isDeviceRooted();
    }
}

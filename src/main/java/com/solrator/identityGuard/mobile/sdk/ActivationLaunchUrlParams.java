package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of an "activate" launch link: the registration URL and password and the serial
 * number (without dashes).
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams {

    private String registrationUrl;
    private String registrationPassword;
    private String serialNumber;

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}

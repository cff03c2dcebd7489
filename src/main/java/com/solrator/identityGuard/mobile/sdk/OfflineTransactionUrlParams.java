package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a "trans" launch link: the encrypted transaction message, its MAC, the serial
 * number of the identity it is for (without dashes) and the link version.
 */
public class OfflineTransactionUrlParams extends LaunchUrlParams {

    private String encryptedMessage;
    private String mac;
    private String serialNumber;
    private String version;

    public String getEncryptedMessage() {
        return encryptedMessage;
    }

    public void setEncryptedMessage(String encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

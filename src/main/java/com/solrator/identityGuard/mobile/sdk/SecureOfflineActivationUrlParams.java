package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a "secactivate" launch link: the encrypted activation message, its MAC and
 * the link version.
 */
public class SecureOfflineActivationUrlParams extends LaunchUrlParams {

    private String encryptedMessage;
    private String mac;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

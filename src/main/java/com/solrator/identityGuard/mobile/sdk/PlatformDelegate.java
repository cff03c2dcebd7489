package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.RandomGenerator;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.PRNGFixes;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;
import com.solrator.identityGuard.mobile.version.VersionInfo;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * PlatformDelegate class containing static methods and constants used across the SDK.
 * Primarily used for configuration, parsing, logging and cryptography.
 */
public class PlatformDelegate {
    
    /** Log level OFF. */
    public static final int LOG_LEVEL_OFF = 0;
    /** Log level ERROR. */
    public static final int LOG_LEVEL_ERROR = 1;
    /** Log level WARNING. */
    public static final int LOG_LEVEL_WARNING = 2;
    /** Log level INFO. */
    public static final int LOG_LEVEL_INFO = 3;
    /** Log level DEBUG. */
    public static final int LOG_LEVEL_DEBUG = 4;
    
    /** Application name. */
    public static final String APP_NAME = "IdG Mobile SDK";
    
    public static final String HTTPS_PROTOCOL_SSLV3 = "SSLv3";
    public static final String HTTPS_PROTOCOL_TLSv1 = "TLSv1";
    public static final String HTTPS_PROTOCOL_TLSv11 = "TLSv1.1";
    public static final String HTTPS_PROTOCOL_TLSv12 = "TLSv1.2";
    
    /** Tag used for all logging output. */
    private static final String LOG_TAG = "IGMobileSDK";

    /** Log level used for all SDK output. */
    private static int logLevel = LOG_LEVEL_WARNING;

    /** Object that provides random numbers. */
    private static RandomGenerator randomGenerator;

    /** Callback used for sending requests to and processing responses from the server. */
    private static CommCallback commCallback;

    /** User-specified application version sent to the server. */
    private static String applicationVersion;
    
    /** Provides the device-bound keys used for encryption and decryption. */
    private static DeviceKeyManager deviceKeyManager;
    
    /** Flag used to indicate if the PRNGFixes have already been applied in this application session. */
    private static boolean prngInitialized;
    
    private static VersionInfo versionInfo;

    private static String applicationId;
    private static String applicationScheme;
    private static boolean autoApiVersionFallback = true;
    
    private static final String[] defaultSslProtocols = { HTTPS_PROTOCOL_TLSv1, HTTPS_PROTOCOL_TLSv11, HTTPS_PROTOCOL_TLSv12 };
    private static final String[] legacySslProtocols = { HTTPS_PROTOCOL_TLSv1 };
    private static String[] allowedSslProtocols;
    private static final String[] allApiVersions = {"1", "2", "3", "4"};

    /** Cached result of the root detection. */
    private static Boolean deviceRooted;

    static RandomGeneratorIntf getRandomGenerator() { return randomGenerator; }

    /**
     * Initialize the device key manager
     * @param context Context
     */
    private synchronized static void initDeviceKeyManager(Context context) {
    	if (deviceKeyManager == null) {
    		try {
    			DeviceKeyManager.init(context);
    			deviceKeyManager = DeviceKeyManager.getInstance();
    		} catch (Exception e) {
    			Log.e("SmartCredentialSDK", "Failed to initialize DeviceKeyManager. ", e);
    		}
    	}
    }
    
    /*
     * Adds to the entropy of the random number generator. Does nothing on this platform.
     */
    public static void addTimingSeed() {
    }
    
    private static void logDeviceInfo() {
        logInfo(LOG_TAG, "Entrust IdentityGuard Soft Token SDK Version:  " + versionInfo.getFullVersion());
        logInfo(LOG_TAG, "OS API Level:  " + Build.VERSION.SDK_INT);
        logInfo(LOG_TAG, "Device Model:  " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
        logInfo(LOG_TAG, "Current language:  " + Locale.getDefault().getDisplayName(Locale.US));
    }

    /**
     * Checks if the "test-keys" tag exists in the build for this Android package.
     * @return true if the build tags contain "test-keys"
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    /**
     * Checks if a super-user app file exists, including an "su" file in the directories of the path environment variable.
     * @return true if such a file exists
     */
    private static boolean hasSuperUserFile() {
        try {
            String[] paths = { "/system/app/Superuser.apk", "/system/app/SuperSU/SuperSU.apk", "/system/xbin/su", "/system/xbin/supolicy" };
            for (String path : paths) {
                if ((new File(path)).exists()) {
                    return true;
                }
            }

            String[] pathDirectories = getPathDirectories();
            if (pathDirectories != null && pathDirectories.length > 0) {
                for (String path : pathDirectories) {
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    path += "su";
                    if ((new File(path)).exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) { }

        return false;
    }

    /**
     * Decrypt the specified data using a secret key that is bound to the device. Also, it is assumed
     * that data was encrypted using AES/CBC/PKCS5Padding cipher algorithm. The first 16 bytes of the
     * data are expected to be the initialization vector (IV).
     * @param context Context
     * @param dataToDecrypt byte[] Data to decrypt
     * @return byte[] Decrypted data
     */
    public static byte[] decryptData(Context context, byte[] dataToDecrypt) {

        // If there is no data to decrypt, just return null.
        if (dataToDecrypt == null || dataToDecrypt.length == 0)
            return null;

    	initDeviceKeyManager(context);

        // Get the IV as the first pad_size bytes of the data.
        int pad_size = 16;
        byte[] iv = new byte[pad_size];
        for (int i=0; i<pad_size; i++) {
            iv[i] = dataToDecrypt[i];
        }

        // Extract the rest of the data after the IV.
        byte[] data = new byte[dataToDecrypt.length - pad_size];
        for (int i=0; i<data.length; i++) {
            data[i] = dataToDecrypt[i+pad_size];
        }

        // Setup the crypto cipher with the key for decryption.
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
        } catch (NoSuchPaddingException ex) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getKey(), new IvParameterSpec(iv));
        } catch (Exception ex) {
            SecretKey fallbackKey = deviceKeyManager.getFallbackKey();
            if (fallbackKey != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, fallbackKey, new IvParameterSpec(iv));
                } catch (Exception fex) {
                    throw new RuntimeException("Cipher key not supported: " + fex.toString());
                }
            } else {
                throw new RuntimeException("Cipher key not supported: " + ex.toString());
            }
        }

        // Decrypt the data. If the decryption fails, try with the old fallback key.
        try {
            return cipher.doFinal(data);
        } catch (Exception ex) {

            // Try the decryption with the older fallback key (if one exists).
            if (deviceKeyManager.getFallbackKey() != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getFallbackKey(), new IvParameterSpec(iv));
                    return cipher.doFinal(data);
                } catch (BadPaddingException badPadEx) {
                    throw new RuntimeException("Cipher padding not supported: " + badPadEx.toString());
                } catch (IllegalBlockSizeException blksizeEx) {
                    throw new RuntimeException("Cipher block size not supported: " + blksizeEx.toString());
                } catch (InvalidKeyException ex2) {
                    throw new RuntimeException("Cipher key not supported: " + ex2.toString());
                } catch (InvalidAlgorithmParameterException ex2) {
                    throw new RuntimeException("Cipher key not supported: " + ex2.toString());
                }
            } else {
                throw new RuntimeException("Cipher completion error: " + ex.toString());
            }
        }
    }

    private static String[] getPathDirectories() {
        String path = System.getenv("PATH");
        if (path != null && path.length() > 0) {
            return path.split(":");
        } else {
            return null;
        }
    }

    /**
     * Encrypt the specified data using a secret key that is bound to the device.
     * @param context Context
     * @param dataToEncrypt byte[] Data to encrypt
     * @return byte[] Encrypted data
     */
    public static byte[] encryptData(Context context, byte[] dataToEncrypt) {

        // If there is no data to encrypt, just return null.
        if (dataToEncrypt == null || dataToEncrypt.length == 0)
            return null;

    	initDeviceKeyManager(context);

        // Create a random initialization vector (IV).
        int pad_size = 16;
        byte[] iv = new byte[pad_size];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
        }

        // Setup the crypto cipher for encryption.
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
        } catch (NoSuchPaddingException ex) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, deviceKeyManager.getKey(), new IvParameterSpec(iv));
        } catch (Exception ex) {
            throw new RuntimeException("Cipher key not supported: " + ex.toString());
        }

        // Encrypt the data and create the output with the IV as the first pad_size bytes.
        try {
            byte[] data = cipher.doFinal(dataToEncrypt);
            byte[] retVal = new byte[data.length + pad_size];
            for (int i=0; i<pad_size; i++) {
                retVal[i] = iv[i];
            }
            for (int i=pad_size; i<retVal.length; i++) {
                retVal[i] = data[i-pad_size];
            }
            return retVal;
        } catch (BadPaddingException ex) {
            throw new RuntimeException("Cipher padding not supported: " + ex.toString());
        } catch (IllegalBlockSizeException ex) {
            throw new RuntimeException("Cipher block size not supported: " + ex.toString());
        }
    }

    private static boolean canExecuteSu(){
        return new CommandRunner().runCommand(RootCheckCommand.check_su_binary) != null;
    }
    private static boolean isCustomKernel() {
        Locale locale = Locale.getDefault();
        String version = System.getProperty("os.version").toLowerCase(locale);
        if (version.contains("cyanogenmod") || version.contains("modaco") || version.contains("miui")) {
            Log.w(LOG_TAG, "device is not secure: device using custom kernel ["+version+"]");
            return true;
        } else {
            return false;
        }
    }

    public static String[] getAllApiVersions() {
        return allApiVersions;
    }

    /**
     * Returns the SSL/TLS protocols that are allowed, or the defaults for the device's API level if none were set.
     */
    public static String[] getAllowedSslProtocols() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return allowedSslProtocols == null ? legacySslProtocols : allowedSslProtocols;
        } else {
            return allowedSslProtocols == null ? defaultSslProtocols : allowedSslProtocols;
        }
    }

    public static String getApiVersion() {
        return allApiVersions[allApiVersions.length - 1];
    }

    /**
     * Returns the user-specified application identifier.
     * @return the user-specified application identifier
     */
    public static String getApplicationId() {
        return applicationId;
    }
    
    public static String getApplicationScheme() {
        return applicationScheme;
    }

    /**
     * Get the user-specified application version that is sent with all server requests.  If none
     * was set, the SDK version is returned.
     * @return String Current application version that is sent to the server
     */
    public static String getApplicationVersion() {
        return (applicationVersion == null) ? versionInfo.getVersion() : applicationVersion;
    }

    public static CommCallback getCommCallback() {
        return commCallback;
    }

    public static Object getFacephiMatcherLicenseManager() {
        return FaceRecognitionManager.getMatcher();
    }

    public static String getFullVersion() {
        return versionInfo.getFullVersion();
    }

    /**
     * Get the current log level.
     * @return int representing the current log level.
     * Available log levels:  LOG_LEVEL_OFF, LOG_LEVEL_ERROR, LOG_LEVEL_WARNING, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG
     */
    public static int getLogLevel() {
        return logLevel;
    }

    public static String getPlatform() {
        return "ANDROID";
    }

    public static String getVersion() {
        return versionInfo.getVersion();
    }

    private static boolean isCustomBuild() {
        Locale locale = Locale.getDefault();
        String buildDisplay = Build.DISPLAY.toLowerCase(locale);
        if (buildDisplay.contains("cyanogen") || buildDisplay.contains("modaco") || buildDisplay.contains("miui") || buildDisplay.contains("darkforest")) {
            Log.w(LOG_TAG, "device is not secure: device using custom build ["+buildDisplay+"]");
            return true;
        } else {
            return false;
        }
    }
    
    public static void initialize(Context context) {
        if (!prngInitialized) {
            PRNGFixes.apply();
            prngInitialized = true;
        }
    	randomGenerator = new RandomGenerator();
        commCallback = DefaultCommCallback.getInstance(context);
        versionInfo = new VersionInfo();
        logDeviceInfo();
    }

    public static List initializeFaceRecognitionLicense(String licenseKey, List licenseIds, Context facePhiActivity) throws IdentityGuardMobileException {
        return FaceRecognitionManager.initialize(licenseKey, licenseIds, facePhiActivity);
    }

    public static boolean isAutoApiVersionFallbackEnabled() {
        return autoApiVersionFallback;
    }
    
    /**
     * Checks whether the device appears to be rooted or running a custom build or kernel.
     * The result is cached after the first call.
     */
    public static synchronized boolean isDeviceRooted() {
        if (deviceRooted != null)
            return deviceRooted;

        // Verify that the test keys are not available since these are only available on non-production builds.
        if (hasTestKeys()) {
            Log.w(LOG_TAG, "device is not secure: build tags contain test-keys");
            deviceRooted = true;
        }

        // Verify that su is not available since this is only available on rooted devices.
        if (hasSuperUserFile()) {
            Log.w(LOG_TAG, "device is not secure: super-user file is accessible");
            deviceRooted = true;
        }

        // Verify that Android is not allowing commands to be run with escalated privileges.
        if (canExecuteSu()) {
            Log.w(LOG_TAG, "device is not secure: device can run commands using escalated priviledges");
            deviceRooted = true;
        }
        
        // Verify that a custom kernel not used
        if (isCustomKernel()) {
            Log.w(LOG_TAG, "device is not secure: device running unsupported kernel");
            deviceRooted = true;
        }

        // Verify that a custom build not being used
        if (isCustomBuild()) {
            Log.w(LOG_TAG, "device is not secure: device running unsupported build");
            deviceRooted = true;
        }

        // The cache for the root detection flag has not been set, so it must be a secure device.
        if (deviceRooted == null) {
            deviceRooted = false;
        }
        Log.d(LOG_TAG, "is device rooted? " + deviceRooted);
        return deviceRooted;
    }
    
    /**
     * Log a debug level message.
     * @param tag String tag that represents the source of the log message
     * @param message String debug message that is logged
     */
    public static void logDebug(String tag, String message) {
        if (logLevel < LOG_LEVEL_DEBUG) {
            return;
        }
        Log.d(tag, message);
    }

    /**
     * Log an error level message.
     * @param tag String tag that represents the source of the log message
     * @param message String error message that is logged
     */
	public static void logError(String tag, String message) {
        if (logLevel < LOG_LEVEL_ERROR) {
            return;
        }
        logError(tag, message, null);
	}

    /**
     * Log an error level message.
     * @param tag String tag that represents the source of the log message
     * @param message String error message that is logged
     * @param cause Throwable cause for the error
     */
    public static void logError(String tag, String message, Throwable cause) {
        if (logLevel < LOG_LEVEL_ERROR) {
            return;
        }
        if (message == null) {
            message = "";
        }
        if (cause == null) {
            Log.e(tag, message);
        } else {
            Log.e(tag, message, cause);
        }
    }

    /**
     * Log an informational message.
     * @param tag String tag that represents the source of the log message
     * @param message String error message that is logged
     */
    public static void logInfo(String tag, String message) {
        if (logLevel < LOG_LEVEL_INFO) {
            return;
        }
        Log.i(tag, message);
    }
	
	/**
	 * Log a message in chunks of 80 characters at debug level.
	 * @param tag String tag (not used; the SDK tag is always used)
	 * @param message String message that is logged
	 */
	public static void logLongMessage(String tag, String message) {
	    int maxLen = 80;
	    int totalLen = message.length();
	    int offset;
	    int end;
	    for (offset=0; offset < totalLen; offset += maxLen) {
	        end = offset + maxLen;
	        if ((totalLen - offset) > maxLen) {
	            logDebug(LOG_TAG, message.substring(offset, end));
	        } else {
	            logDebug(LOG_TAG, message.substring(offset));
	        }
	    }
	}

    /**
     * Log a warning level message.
     * @param tag String tag that represents the source of the log message
     * @param message String error message that is logged
     */
	public static void logWarning(String tag, String message) {
        if (logLevel < LOG_LEVEL_WARNING) {
            return;
        }
        Log.w(tag, message);
	}

    /**
     * Log a warning level message.
     * @param tag String tag that represents the source of the log message
     * @param message String error message that is logged
     * @param cause Throwable cause for the warning
     */
    public static void logWarning(String tag, String message, Throwable cause) {
        if (logLevel < LOG_LEVEL_WARNING) {
            return;
        }
        Log.w(tag, message, cause);
    }

    /**
     * Extracts and returns the launch link parameters from the specified Intent containing the data URL.
     * @param intent Intent
     * @return LaunchUrlParams LaunchUrl parameters that are extracted from the specified Intent
     * @throws IdentityGuardMobileException IdentityGuardMobileException
     */
    public static LaunchUrlParams parseLaunchUrl(Intent intent) throws IdentityGuardMobileException {
        // The Intent will contain a URL like <scheme>://activate?regurl=...&regpwd=...&serialnum=...
        Uri url = intent.getData();
        if (url == null) {
            throw new InvalidLaunchLinkException("The Intent does not contain the URL for the launch link.");
        }

        String scheme = url.getScheme();
        String action = url.getQueryParameter("action");
        if (scheme == null || action == null) {
            throw new InvalidLaunchLinkException("The launch link provided is missing the scheme and/or the action.");
        }

        LaunchUrlParams result;
        if (action.equalsIgnoreCase("activate")) {
            String regPassword = url.getQueryParameter("regpwd");
            String regUrl = url.getQueryParameter("regurl");
            String serialNum = url.getQueryParameter("serialnum");
        
            if (regPassword == null || regPassword.trim().isEmpty() || regUrl == null || regUrl.trim().isEmpty() || serialNum == null || serialNum.trim().isEmpty()) {
                throw new InvalidLaunchLinkException("The launch link provided is missing at least one: registration password, registration URL, or serial number");
            } else {
                if (regPassword.length() < 8) {
                    throw new IdentityGuardMobileException("Invalid registration password provided in the activation link: too short.");
                }
            
                String formattedSn = serialNum;
                if (serialNum.contains("-")) {
                    formattedSn = serialNum.replace("-", "");
                }
                ActivationLaunchUrlParams params = new ActivationLaunchUrlParams();
                params.setRegistrationPassword(regPassword);
                params.setRegistrationUrl(regUrl);
                params.setSerialNumber(formattedSn);
                result = params;
            }
        } else if (action.equalsIgnoreCase("trans")) {
            String encrypted = url.getQueryParameter("enc");
            String mac = url.getQueryParameter("mac");
            String sn = url.getQueryParameter("sn");
            String version = url.getQueryParameter("v");
        
            if (encrypted == null || encrypted.trim().isEmpty() || mac == null || mac.trim().isEmpty() || sn == null || sn.trim().isEmpty() || version == null || version.trim().isEmpty()) {
                throw new InvalidLaunchLinkException("The launch link provided is missing at least one of: encrypted message, MAC, serial number, or version");
            } else {
                String formattedSn = sn;
                if (sn.contains("-")) {
                    formattedSn = sn.replace("-", "");
                }
                OfflineTransactionUrlParams params = new OfflineTransactionUrlParams();
                params.setEncryptedMessage(encrypted);
                params.setMac(mac);
                params.setSerialNumber(formattedSn);
                params.setVersion(version);
                result = params;
            }
        } else if (action.equalsIgnoreCase("secactivate")) {
            String encrypted = url.getQueryParameter("enc");
            String mac = url.getQueryParameter("mac");
            String version = url.getQueryParameter("v");
            
            if (encrypted == null || encrypted.trim().isEmpty() || mac == null || mac.trim().isEmpty() || version == null || version.isEmpty()) {
                throw new InvalidLaunchLinkException("The launch link provided is missing at least one of: encrypted message, MAC, or version");
            } else {
                SecureOfflineActivationUrlParams params = new SecureOfflineActivationUrlParams();
                params.setEncryptedMessage(encrypted);
                params.setMac(mac);
                params.setVersion(version);
                result = params;
            }
        } else {
            result = new LaunchUrlParams();
        }
        
        result.setAction(action);
        result.setScheme(scheme);
        return result;
    }

    /**
     * Extracts and returns the transaction notification parameters from the specified Intent.
     * <br/>
     * This uses the Intent associated with a push notification that is tapped by the user.
     * @param intent Intent to get parameters from
     * @return TransactionNotificationParams TransactionNotification parameters that are extracted from the specified Intent
     * @throws IdentityGuardMobileException
     */
    public static TransactionNotificationParams parseTransactionNotification(Intent intent) throws IdentityGuardMobileException {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("instanceid") || !extras.containsKey("txnid")) {
            throw new IdentityGuardMobileException("Invalid notification payload provided.");
        }
        
        String transactionId = extras.getString("txnid");
        String instanceId = extras.getString("instanceid");
        if (transactionId == null || transactionId.trim().equals("") || instanceId == null || instanceId.trim().equals("")) {
            throw new IdentityGuardMobileException("Invalid notification payload provided.");
        }
        
        TransactionNotificationParams result = new TransactionNotificationParams();
        result.setInstanceId(instanceId);
        result.setTransactionId(transactionId);

        return result;    
    }

    public static void setAllowedSslProtocols(String[] protocols) throws IllegalArgumentException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            for (int i = 0; i < protocols.length; i++) {
                if (!protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_SSLV3) && !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv1)) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        } else {
            for (int i = 0; i < protocols.length; i++) {
                if (!protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_SSLV3) && !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv1) && !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv11) && !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv12)) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        }
        allowedSslProtocols = protocols;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
    
    public static void setApplicationScheme(String scheme) {
        applicationScheme = scheme;
    }

    /**
     * Set the application version that is sent to the server.
     * @param applicationVersion String to set as the current application version to send to the server
     */
    public static void setApplicationVersion(String applicationVersion) {
    	PlatformDelegate.applicationVersion = applicationVersion;
    }

    public static void setAutoApiVersionFallback(boolean fallback) {
        autoApiVersionFallback = fallback;
    }

    public static void setCommCallback(CommCallback callback) {
    	commCallback = callback;
    }

    /**
     * Set the current log level.  This will be the minimum log type allowed.
     * @param level int log level to set
     * Available log levels:  LOG_LEVEL_OFF, LOG_LEVEL_ERROR, LOG_LEVEL_WARNING, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG
     */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

}

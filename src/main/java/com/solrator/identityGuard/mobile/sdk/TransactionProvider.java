package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobile.client.otp.OtpDigitsHelper;
import com.solrator.identityGuard.mobile.sdk.exception.ActivationCodeExpiredException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.TrustedEnvironmentNotSupportedException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.OTPProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.SoftTokenType;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenLicenseProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the implementation of the transaction provider that is used to retrieve transactions
 * 
 */
public class TransactionProvider extends IdentityProvider
{
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_GET_LICENSE_KEYS = "getlicensekeys";
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_ENROLL_BEGIN = "enrollbegin";
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_ENROLL = "enroll";
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_POLL = "poll";
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_FETCH = "fetch";
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_AUTHENTICATE = "authenticate";
  /**
   * Tag used for every log line written by this class.
   */
  private static final String logTag = TransactionProvider.class.getName();
  /**
   * String representing the CMD Key for a Transaction Request
   */
  public static final String CMD_CHANGE_NOTIFY_BEGIN = "changenotifybegin";
  /**
   * Command that completes a notification change started with CMD_CHANGE_NOTIFY_BEGIN.
   */
  public static final String CMD_CHANGE_NOTIFY_END = "changenotifyend";
  /**
   * String representing the PARAMETER Key for the command
   */
  public static final String PROTOCOL_CMD = "cmd";
  /**
   * String representing the PARAMETER Key for a Version Request
   */
  public static final String PROTOCOL_VERSION = "version";
  /**
   * String representing the RESPONSE Key for the server time
   */
  public static final String PROTOCOL_TIME = "time";
  /**
   * String representing the PARAMETER Key for a USER ID
   */
  public static final String PROTOCOL_USERID = "userid";
  /**
   * String representing the CMD Key for a Time Request
   */
  public static final String PROTOCOL_GET_TIME = "gettime";
  /**
   * Response key holding the transaction details as a JSON array of name/value entries.
   */
  public static final String PROTOCOL_TRANSACTIONINFO = "transactioninfo";
  /**
   * String representing the PARAMETER Key for a Registration Code
   */
  public static final String PROTOCOL_REGCODE = "regcode";
  /**
   * String representing the PARAMETER Key for a Supports Offline
   */
  public static final String PROTOCOL_SUPPORTS_OFFLINE = "supportsoffline";
  /**
   * String representing the PARAMETER Key for a Supports Online
   */
  public static final String PROTOCOL_SUPPORTS_ONLINE = "supportsonline";
  /**
   * String representing the PARAMETER Key for a Platform Type
   */
  public static final String PROTOCOL_PLATFORM = "platform";
  /**
   * String representing the PARAMETER Key for an OTP
   */
  public static final String PROTOCOL_OTP = "otp";
  /**
   * String representing the PARAMETER Key for the Change Status Supports Transactions function
   */
  public static final String PROTOCOL_SUPPORTS_TRANSACTIONS = "supportstransactions";
  /**
   * String representing the PARAMETER Key for the Change Status Notify Enabled function
   */
  public static final String PROTOCOL_NOTIFY_ENABLED = "notifyenabled";
  /**
   * String representing the PARAMETER Code for a Transaction Mode
   */
  public static final String PROTOCOL_TRANSACTION_MODE = "transactionmode";
  
  /**
   * String representing the PARAMETER Key for the OCRA hash value
   */
  public static final String PROTOCOL_OCRA = "ocra";
  /**
   * String representing the RESPONSE Key for an Activation Code
   */
  public static final String PROTOCOL_ACTIVATION_CODE = "activationcode";

  /**
   * String representing the PARAMETER Key telling whether the tokens are held in the TEE
   */
  public static final String PROTOCOL_TEE = "tee";

  /**
   * String representing the RESPONSE Key telling whether the server is licensed for the TEE
   */
  public static final String PROTOCOL_TEE_LICENSED = "teelicensed";

  /**
   * JSON Key of the result list of a license keys response
   */
  public static final String JSON_FACE_RESULT = "result";

  /**
   * JSON Key of the licensed flag of a license keys response entry
   */
  public static final String JSON_RESPONSE_FACEPHI_LICENSED = "success";

  /**
   * JSON Key of the serial number of a license keys response entry
   */
  public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";

  /**
   * JSON Key of the error of a license keys response entry
   */
  public static final String JSON_RESPONSE_lICENSE_ERROR = "error";

  /**
   * URL of the Transaction Server
   */
  private String baseUrl = null;

  /**
   * Context of the application
   */
  private Context context = null;
   
  /**
   * Contains the API version supported by the server indexed by the Transaction Server URL  
   */
  private static HashMap apiVersions = new HashMap();

  /**
   * String representing the PARAMETER Key for a Device ID
   */
  public static final String PROTOCOL_DEVICEID = "deviceid";

  /**
   * String representing the PARAMETER Key for a Instance ID
   */
  public static final String PROTOCOL_INSTANCEID = "instanceid";

  /**
   * String representing the PARAMETER Key for a Serial Number
   */
  public static final String PROTOCOL_SERIALNUMBER = "serialnumber";

  /**
   * String representing the PARAMETER Key for a Transaction ID
   */
  public static final String PROTOCOL_TXNID = "txnid";

  /**
   * String representing the PARAMETER Key for an Authentication Token / Hash
   */
  public static final String PROTOCOL_AUTHTOKEN = "authtoken";

  /**
   * String representing the PARAMETER Key for the serialized transaction response
   */
  public static final String PROTOCOL_RESPONSE = "response";

  /**
   * String representing the PARAMETER Key for the serialized transaction status
   */
  public static final String PROTOCOL_STATUS = "status";

  /**
   * Request type value for soft tokens
   */
  public static final String PROTOCOL_TYPE_TOKEN = "TOKEN";

  /**
   * String representing the PARAMETER Key for the request type
   */
  public static final String PROTOCOL_TYPE = "type";

  /**
   * Registration password
   */
  public static final String PROTOCOL_REGPWD = "regpw";

  /**
   * String representing the RESPONSE Key for the transaction summary
   */
  public static final String PROTOCOL_SUMMARY = "summary";
   
  /**
   * String representing the PARAMETER Key for the API version
   */
  public static final String PROTOCOL_APIVERSION = "apiversion";

  /**
   * String representing the RESPONSE Key for the API versions supported by the server
   */
  public static final String PROTOCOL_APIVERSIONS_SUPPORTED = "apiversions";

  /**
   * String representing the PARAMETER Key for application id
   */
  public static final String PROTOCOL_APPID = "appid";

  /**
   * String representing the RESPONSE Key for activation code expire status
   */
  public final static String PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED = "ACTCODE_EXPIRED";

  /**
   * String representing the RESPONSE Key for invalid command status
   */
  public final static String PROTOCOL_STATUS_INVALID_COMMAND= "INVALID_COMMAND";

  /**
   * String representing the RESPONSE Key for unsupported version status
   */
  public final static String PROTOCOL_STATUS_UNSUPPORTED_VERSION= "UNSUPPORTED_VERSION";

  /**
   * String representing the RESPONSE Key for unsecured device status
   */
  public final static String PROTOCOL_STATUS_UNSECURED_DEVICE = "UnsecuredDevice";
   
  /**
   * OK status returned by the server
   */
  public final static String PROTOCOL_STATUS_OK = "OK";
   
  /**
   * UNAUTHORIZED status returned by the server
   */
  public final static String PROTOCOL_STATUS_UNAUTHORIZED = "UNAUTHORIZED";
   
  /**
   * String representing the PARAMETER Key for application scheme
   */
  public static final String PROTOCOL_APP_SCHEME = "appscheme";

  /**
   * String representing the PARAMETER Key for application name
   */
  public static final String PROTOCOL_APPNAME = "appname";

  /**
   * String representing the RESPONSE Key for invalid transaction
   */
  public final static String PROTOCOL_STATUS_INVALID_TRANS = "INVALID_TRANSACTION";
   
  /**
   * When talking to cloud transaction server for the very first time, client should use 
   * latest protocol version supported by the client to allow server to determine the respond message format. 
   */
  private final static int CURRENT_MAX_PROTOCOL_VERSION = 5;

  /**
   * Static, so the last time check from any TransactionProvider overwrites it.
   */
  private static String timeSyncError = null;

  /** 
   * TokenManager for SDK-specific token operations
   */
  private ThirdPartyTokenManager tokenManager = null;

  private CommResult sendEnrollRequest(
	    CommCallback aCommCallback,
	    boolean aNotfiyEnabled,
	    boolean aSupportsTransactions,
	    boolean aSupportsOnline,
	    boolean aSupportsOffline,
	    String anApiVersion,
	    Identity anIdentity) throws IdentityGuardMobileException
  {
    boolean supportsTransactions;
    boolean supportsOnline;
    boolean supportsOffline, notifyEnabled;

    notifyEnabled = aNotfiyEnabled;
    supportsTransactions = aSupportsTransactions;
    supportsOnline = aSupportsOnline;
    supportsOffline = aSupportsOffline;
    
    // If device ID is NULL, force not notified since some mobile devices do not have phone numbers
    if (anIdentity.getDeviceId() == null)
    {
        anIdentity.setDeviceId("0");
        notifyEnabled = false;
    }
    
    // Online and offline support are sent as 0 unless transactions are supported. For example,
    // online=true with transactions=false sends supportsonline=0.
    supportsOnline &= supportsTransactions; // only enable if supporting transactions
    supportsOffline &= supportsTransactions; // only enable if supporting transactions
    // Generate the OTP sent with the request
    String otp = com.solrator.identityGuard.mobile.client.OtpGenerator.generateOtp(context, anIdentity);
      
    // Build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_ENROLL,
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_SERIALNUMBER, anIdentity.getSerialNumber() },
        new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
        new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
        new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_SUPPORTS_ONLINE, SdkHelpers.toIntString(supportsOnline) },
        new String[] { PROTOCOL_SUPPORTS_OFFLINE, SdkHelpers.toIntString(supportsOffline) },
        new String[] { PROTOCOL_PLATFORM, PlatformDelegate.getPlatform() },
        new String[] { PROTOCOL_OTP, otp },
        new String[] { PROTOCOL_SUPPORTS_TRANSACTIONS, SdkHelpers.toIntString(supportsTransactions) },
        new String[] { PROTOCOL_NOTIFY_ENABLED, SdkHelpers.toIntString(notifyEnabled) });
    
    // The registration code is optional and only sent while the identity still holds one.
    // handleRegistrationResult clears it after success.
    if (anIdentity.getRegistrationCode() != null) {
      params.put(PROTOCOL_REGCODE, anIdentity.getRegistrationCode());
    }
    
    SdkHelpers.addAppSchemeTransactionParam(params);

    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params );
  }
  
  /**
   * Send the Enroll request to the server using an OTP, storing the tokens in the TEE
   * when the policy and the device allow it.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param aTeePolicy policy for storing token in TEE
   * @param aStorageLicensed true if the server is licensed for the TEE
   * @param aTokensAlreadyInTrustedEnvironment true if the tokens are already stored in the TEE
   * @return result of cloud server communications
   * @throws IdentityGuardMobileException general exception
   */
  private CommResult sendEnrollUsingOtpRequest(
	CommCallback aCommCallback,
	boolean aNotfiyEnabled,
	boolean aSupportsTransactions,
	boolean aSupportsOnline,
	boolean aSupportsOffline,
	String anApiVersion,
	Identity anIdentity,
	TeePolicy aTeePolicy,
	boolean aStorageLicensed, 
	boolean aTokensAlreadyInTrustedEnvironment) throws IdentityGuardMobileException
  {
    boolean supportsTransactions;
    boolean tokensAlreadyInTrustedEnvironment, storeTokensInTrustedEnvironment;
    boolean supportsOnline;
    boolean supportsOffline, notifyEnabled;
    String otp;
    String registrationCode;

    tokensAlreadyInTrustedEnvironment = aTokensAlreadyInTrustedEnvironment;

    notifyEnabled = aNotfiyEnabled;
    supportsTransactions = aSupportsTransactions;
    supportsOnline = aSupportsOnline;
    supportsOffline = aSupportsOffline;

    // If device ID is NULL, force not notified since some mobile devices do not have phone numbers
    if (anIdentity.getDeviceId() == null)
    {
        anIdentity.setDeviceId("0");
        notifyEnabled = false;
    }
    PlatformDelegate.logDebug(logTag, "enrollUsingOTP: device supports notification? " + notifyEnabled);
    
    PlatformDelegate.logDebug(logTag, "enrollUsingOTP: create transaction parameters ...");
    Hashtable params = SdkHelpers.createTransactionParams(
            CMD_ENROLL,
            new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
            new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
            new String[] { PROTOCOL_SERIALNUMBER, anIdentity.getSerialNumber() },
            new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
            new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
            new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
            new String[] { PROTOCOL_APIVERSION, anApiVersion },
            new String[] { PROTOCOL_SUPPORTS_OFFLINE, SdkHelpers.toIntString(supportsOffline && supportsTransactions)},
            new String[] { PROTOCOL_SUPPORTS_ONLINE, SdkHelpers.toIntString(supportsOnline && supportsTransactions)},
            new String[] { PROTOCOL_PLATFORM, PlatformDelegate.getPlatform() },
            new String[] { PROTOCOL_NOTIFY_ENABLED, SdkHelpers.toIntString(notifyEnabled) },
            new String[] { PROTOCOL_SUPPORTS_TRANSACTIONS, SdkHelpers.toIntString(supportsTransactions) });
    
	PlatformDelegate.logDebug(logTag, "enrollUsingOTP: add app-scheme transaction parameters ...");
    SdkHelpers.addAppSchemeTransactionParam(params);
    
    //check policy's requirements
    boolean canStoreTokensInTrustedEnvironment = tokenManager != null && tokenManager.isAvailable()
                        && tokenManager.getLicenseProvider().isLicensedForUse() ? true : false;
    
    // isAtLeastRequired implies isAtLeastAllowed in the checks below: a required policy must also
    // be storable or it throws.
    boolean isTeeRequired = aTeePolicy.isAtLeastRequired();
    boolean isTeePossible = aTeePolicy.isAtLeastAllowed();
    PlatformDelegate.logDebug(logTag, "enrollUsingOTP: TEE related flags: [isTeeRequired=" + isTeeRequired + "] [isTeePossible=" + isTeePossible + "]");

    // A required TEE needs both a usable, licensed local manager and a server licensed for the
    // TEE. Otherwise a specific license exception is thrown when the manager reports a known
    // failure, and a no-hardware exception in every other case.
    if(isTeeRequired && (!canStoreTokensInTrustedEnvironment || !aStorageLicensed))
    {
      if (tokenManager != null)
      {
        int licenseFailure = tokenManager.getLicenseProvider().getLicenseFailureCode();
        switch(licenseFailure)
        {
          case -2147483646:
          case -2147483644:
            throw TrustedEnvironmentNotSupportedException.noLicense();
          case -2147483645:
            throw TrustedEnvironmentNotSupportedException.noAccept();
          default:
            break;
        }
      }
      PlatformDelegate.logWarning(logTag, "enrollUsingOTP: TEE hardware not available");
      throw TrustedEnvironmentNotSupportedException.noHardware();
    }

    // Tokens already in the TEE are not stored again. When the TEE is only allowed, lack of space
    // silently falls back to normal storage.
    if (isTeePossible && aStorageLicensed && canStoreTokensInTrustedEnvironment && !tokensAlreadyInTrustedEnvironment)
    {
      // Room for two tokens is required, matching the two tokens that local activation creates.
      storeTokensInTrustedEnvironment = tokenManager.getStorageProvider().getAvailableSpace() >= 2;
      if (isTeeRequired && !storeTokensInTrustedEnvironment)
      {
        PlatformDelegate.logError(logTag, "Storage space in TEE has been exhausted.");
        throw TrustedEnvironmentNotSupportedException.noStorage();
      }
    }
    else
    {
      storeTokensInTrustedEnvironment = false;
    }

    PlatformDelegate.logDebug(logTag, "enrollUsingOTP: tokens already in TEE? " + tokensAlreadyInTrustedEnvironment + ", store tokens in the TEE? " + storeTokensInTrustedEnvironment);
    if (storeTokensInTrustedEnvironment && !tokensAlreadyInTrustedEnvironment) {
      PlatformDelegate.logDebug(logTag, "enrollUsingOTP: storing tokens in TEE ...");
      tokenManager.getStorageProvider().storeTokens(anIdentity);
    }
    // Query local storage to determine registration code
    otp = com.solrator.identityGuard.mobile.client.OtpGenerator.generateOtp(context, anIdentity);
    // Sends the registration code when the identity still has one, otherwise the freshly generated
    // OTP, as decided by the identity.
    registrationCode = anIdentity.getRegistrationCodeOrOTP(otp);

    SdkHelpers.putTransactionParams(params,
        new String[]{ PROTOCOL_OTP, otp },
        new String[]{ PROTOCOL_REGCODE, registrationCode },
        new String[]{ PROTOCOL_TEE, SdkHelpers.toIntString(storeTokensInTrustedEnvironment || tokensAlreadyInTrustedEnvironment) });

    PlatformDelegate.logDebug(logTag, "enrollUsingOTP: sending final OTP registration request to server ...");
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params );
  }
   
   private MobileSecurityPolicy parseSecurityPolicy(JSONObject aJSONObject, String aSerialNumber) throws IdentityGuardMobileException {
       MobileSecurityPolicy policy = new MobileSecurityPolicy(aJSONObject.toString());
       // Usage is refused outright on a device the policy treats as unsecured. The status constant
       // is used as the exception message.
       boolean isSecureDevice = policy.isActivationOrUsageAllowed();
       if(!isSecureDevice)
       {
         PlatformDelegate.logInfo(logTag, "Policy does not allow for soft token with serial number " + aSerialNumber + " to be activated on an unsecured device");
         throw new IdentityGuardMobileException(PROTOCOL_STATUS_UNSECURED_DEVICE);
       }
       // A required TEE needs a Context to reach the token storage, so the missing Context is
       // reported before any activation.
       if(isSecureDevice &&  context == null && policy.getTeePolicy().isAtLeastRequired())
       {
         PlatformDelegate.logInfo(logTag, "Context cannot be null if the TEE policy says REQUIRED.");
         throw TrustedEnvironmentNotSupportedException.unknown();
       }
       return policy;
    }
  /**
   * Method used to send the Poll request to the cloud server.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity the identity to use to perform the request
   * @param anApiVersion 
   * @return result of cloud server communications result
   * @throws IdentityGuardMobileException general exception
   */
  private CommResult sendPollRequest(
      CommCallback aCommCallback,
      Identity anIdentity,
      String anApiVersion) throws IdentityGuardMobileException 
  {
    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_POLL,
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });

    // send the request
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params );
  }

  /**
   * Send the Fetch request to the cloud server
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity the identity to use to perform the request 
   * @param aTxnId the transaction Id
   * @return result of cloud server communications
   * @throws IdentityGuardMobileException general exception
   */
  private CommResult sendFetchRequest(
      CommCallback aCommCallback,
      Identity anIdentity,
      String aTxnId,
      String anApiVersion) throws IdentityGuardMobileException 
  {
    if (SdkHelpers.isAnyNull(anIdentity, aCommCallback, baseUrl)) {
      return null;
    }

    // Transactions are never fetched for identities that are not registered for them or are barred
    // by the security policy. The caller then gets null and no request is sent.
    if ((!anIdentity.isRegisteredForTransactions()) || (!anIdentity.isActivationOrUsageAllowed()))
    {
      PlatformDelegate.logDebug(logTag, "Skip fetching transaction for identity " + anIdentity.getSerialNumber() + " since it cannot be used on an unsecured device");
      return null;
    }
    
    ThirdPartyTokenManager tokenManager = anIdentity.getTokenManagerInstance();
    
    // make auth token for request:
	String authToken;
    // The auth token is an HMAC over the transaction ID, computed by the token manager's OTP
    // provider when there is one, and from the identity's seed otherwise.
    if((tokenManager != null) && tokenManager.hasOTPProvider())
    {
      PlatformDelegate.logDebug(logTag, "Using token provider: " + tokenManager.getOTPProvider().getClass().getName());
      authToken = tokenManager.getOTPProvider().getHmac(anIdentity, aTxnId);
    }
    else
    {
      PlatformDelegate.logDebug(logTag, "Classic transactionID: " + aTxnId);
      authToken = com.solrator.identityGuard.mobile.client.OtpGenerator.computeHmacString(aTxnId, anIdentity.getSeed());
    }
    PlatformDelegate.logDebug(logTag, "Auth token generated");
    
    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_FETCH,
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_TXNID, aTxnId },
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_TYPE, "token" },
        new String[] { PROTOCOL_AUTHTOKEN, authToken });

    // send the request
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
  }

  private CommResult sendChangeNotifyEndRequest(
      CommCallback aCommCallback,
      Identity anIdentity,
      String aTxnId,
      boolean anEnable,
      boolean aSupportsTransactions, 
      String anApiVersion) throws IdentityGuardMobileException 
  {
    // send a transaction confirming the change using OCRA

    Transaction txn = createConfirmationCodeTransaction(aTxnId, anIdentity);

    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_CHANGE_NOTIFY_END,
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_SERIALNUMBER, anIdentity.getSerialNumber() },
        new String[] { PROTOCOL_NOTIFY_ENABLED, SdkHelpers.toIntString(anEnable) },
        new String[] { PROTOCOL_SUPPORTS_TRANSACTIONS, SdkHelpers.toIntString(aSupportsTransactions) },
        new String[] { PROTOCOL_OCRA, getConfirmationCode(anIdentity, txn) },
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
        new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },        
        new String[] { PROTOCOL_SUPPORTS_ONLINE, "1" },        
        new String[] { PROTOCOL_SUPPORTS_OFFLINE, "1" });
    
    SdkHelpers.addAppSchemeTransactionParam(params);
    
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
  }
  
  /**
   * aSerialNumberList is sent under "id". The target of the request is fixed in "forwhom".
   */
  private CommResult sendGetLicenseKeysRequest(CommCallback aCommCallback, String aSerialNumberList,
      String anApiVersion) throws IdentityGuardMobileException
  {
    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(CMD_GET_LICENSE_KEYS,
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
        new String[] { "id", aSerialNumberList }, new String[] { "forwhom", "FacePhi" });
    // send the request
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
  }
  
  /**
   * Get the URL used for polling transactions
   * 
   * @return the URL to use to Poll for Transactions
   */
  private String getPollUrl() {
    return baseUrl + "/txnpoll";
  }
  
  /**
   * Method used to send the Change Notify Begin request to the cloud server.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity the identity to use to perform the request
   * @param anApiVersion 
   * @return result of cloud server communications result
   * @throws IdentityGuardMobileException general exception
   */
  private CommResult sendChangeNotifyBeginRequest(
      CommCallback aCommCallback,
      Identity anIdentity,
      String anApiVersion) throws IdentityGuardMobileException 
  {
    PlatformDelegate.logDebug(logTag, "txnSendChangeNotifyBegin: enter ...");

    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_CHANGE_NOTIFY_BEGIN,
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_SERIALNUMBER, anIdentity.getSerialNumber() },
        new String[] { PROTOCOL_APIVERSION, anApiVersion });

    // send the request
    return SdkHelpers.postRequest(aCommCallback, getPollUrl(), params );
  }
   
  /**
  * Constructor used to create an TransactionProvider to be used to create Transaction Provider
  * 
  * @param aContext the context of the Android App
  * @param aBaseUrl the base URL used to perform all operations
  * @throws IdentityGuardMobileException general exception
  */
  public TransactionProvider(Context aContext, String aBaseUrl) throws IdentityGuardMobileException
  {
    // Setting the Context also loads the token manager used for TEE storage and licensing.
    baseUrl = aBaseUrl;
    setContext(aContext);
  }
  
  public TransactionProvider(String aBaseUrl)
  {
    // Without a Context no token manager is loaded, so TEE storage and licensing are unavailable,
    // and a policy requiring the TEE fails in parseSecurityPolicy.
    baseUrl = aBaseUrl;
    context = null;
  }
   
  /**
   * Method used to poll for an available Transaction Id
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity the identity to use to perform the request
   * @return Transaction id or null
   * @throws IdentityGuardMobileException general exception
   */
  private String pollForTxnId(CommCallback aCommCallback, Identity anIdentity) throws IdentityGuardMobileException
  {
    // First, try POLL request with API version matching the latest protocol version supported by the client;
    // if fail, try again by lowering the API version to what is supported by both the server and the client.
    CommResult res = sendPollRequest(aCommCallback, anIdentity, getApiVersion());

    String txnId = null;
    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);

      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      // Only a failed first attempt is retried, using version 3 if the server lists nothing
      // usable. The retry's status is not checked; only the presence of "txnid" counts.
      if (!SdkHelpers.isStatusOk(statusStr) && PlatformDelegate.isAutoApiVersionFallbackEnabled())
      {
        res = sendPollRequest(aCommCallback, anIdentity, negotiateApiVersion(requestBodyParams, 3));
        requestBodyParams = SdkHelpers.getJSONData(res, true);
      }

      if (requestBodyParams.has(PROTOCOL_TXNID))
      {
        // Whitespace is trimmed so the ID can be compared and used in the auth token HMAC.
        txnId = requestBodyParams.getString(PROTOCOL_TXNID).trim();
      }
    } catch (Exception e) {
      PlatformDelegate.logError(logTag, "Error polling transaction.", e);
    }
    return txnId;
  }
   
  /**
   * Method used to negotiate server side to choose available api version which is less than latest supported.
   * The chosen version is stored for this Transaction Server URL.
   * 
   * @param <code>aJsonObject</code> The JSON object returned by server.
   * @param <code>aDefault</code> The int number to be used as API version if fail to retrieve highest version from server.
   */
  private String negotiateApiVersion(JSONObject aJsonObject, int aDefault){
    // Picks the highest version the server lists that is not above CURRENT_MAX_PROTOCOL_VERSION.
    // The "apiversion" key is checked before "apiversions", entries that don't parse as integers
    // are skipped, and when nothing usable is listed aDefault is used. For example, "6,4,3" gives
    // "4", "a,2" gives "2", and "7,8" with aDefault 3 gives "3". Except for a null object, the
    // result is stored for baseUrl, so every later request to the same server uses it. A null
    // object returns aDefault without storing it.
    String ret = null; 
    if(aJsonObject == null){
      ret = Integer.toString(aDefault);
    }else{
      int highestCommon = -1;
      try
      {
        String serverSupportedVersions = null;
        if(aJsonObject.has(PROTOCOL_APIVERSION))
          serverSupportedVersions = aJsonObject.getString(PROTOCOL_APIVERSION);
        else if(aJsonObject.has(PROTOCOL_APIVERSIONS_SUPPORTED))
          serverSupportedVersions = aJsonObject.getString(PROTOCOL_APIVERSIONS_SUPPORTED);
        else // no versions listed by the server: use the default
          serverSupportedVersions = Integer.toString(aDefault);

        String[] serverSupported = serverSupportedVersions.split(",");
        for (String version : serverSupported)
        {
          try
          {
            int currentVersion = Integer.parseInt(version);
            if ((currentVersion > highestCommon) && (currentVersion <= CURRENT_MAX_PROTOCOL_VERSION))
              highestCommon = currentVersion;
          }
          catch (NumberFormatException e) {}
        }
      }
      catch (JSONException e) {}

      if (highestCommon < 0)
        highestCommon = aDefault;

      ret = String.valueOf(highestCommon);
      PlatformDelegate.logDebug(logTag, "Highest common API version " + ret);
      storeApiVersion(ret);
    }
    return ret;
  }
  
  /**
   * Missing optional fields end up null on the transaction instead of empty strings.
   */
  private void parseTransactionFields(
      Transaction aTransaction,
      JSONObject aRequestBodyParams) throws Exception {
    
    if (aRequestBodyParams.has(PROTOCOL_TRANSACTIONINFO)) {
      JSONArray nameValueSet = aRequestBodyParams.getJSONArray(PROTOCOL_TRANSACTIONINFO);
      aTransaction.setDetails(EncodingUtils.parseTransactionDetails(nameValueSet));
    }
    
    //If this is present, use it
    aTransaction.setAppName(aRequestBodyParams.optString(PROTOCOL_APPNAME, null));
    aTransaction.setSummary(aRequestBodyParams.optString(PROTOCOL_SUMMARY, null));
    aTransaction.setUserId(aRequestBodyParams.optString(PROTOCOL_USERID, null));
  }
  
  /**
   * IdentityGuardMobileException is rethrown unchanged. Any other exception is only logged, so the
   * caller continues as if nothing was returned.
   */
  private void rethrowIfMobileException(Exception e) throws IdentityGuardMobileException
  {
    if (e instanceof IdentityGuardMobileException) {
      throw (IdentityGuardMobileException)e;
    } else {
      PlatformDelegate.logError(logTag, "Unexpected exception type", e);
    }
  }

  /**
   * The version is stored per server URL in a static map, so every TransactionProvider for the
   * same URL shares it. With no baseUrl nothing is stored.
   */
  private synchronized void storeApiVersion(String anApiVersion) {
    if (baseUrl != null){
      PlatformDelegate.logInfo(this.getClass().getSimpleName(), "API version for Transaction Component " + baseUrl + " set to " + anApiVersion);
      synchronized(apiVersions){
        apiVersions.put(baseUrl, anApiVersion);
      }
    }
  }

  /**
   * Get the api version cached in this.apiVersions for the Transaction Server URL, or the latest
   * protocol version supported by the client if none is cached.
   * @return a string indicating the Transaction Server API version
   */
  private String getApiVersion(){
    // Returns the stored version for baseUrl, or "5" (CURRENT_MAX_PROTOCOL_VERSION) before any
    // negotiation or explicit setting.
    String ret = null; 
    synchronized(apiVersions){
      if(baseUrl != null)
        ret = (String)apiVersions.get(baseUrl);
    }
      
    if(ret == null)
      ret = Integer.toString(CURRENT_MAX_PROTOCOL_VERSION);
       
    return ret;
  }
   
  /**
   * Create and send to the server a confirmation code (ie, OCRA) for a change notify operation.
   */
  private boolean runChangeNotifyEnd(
      CommCallback aCommCallback,
      Identity anIdentity,
      String aTxnId,
      boolean anEnable,
      boolean aSupportTransaction) throws IdentityGuardMobileException
  {
    PlatformDelegate.logDebug(logTag, "changeNotifyEnd: enter ...");
    boolean success = false;
        
    // First, try request with API version matching the latest protocol version supported by the client;
    // if fail, try again by lowering the API version to what is supported by both the server and the client.
    CommResult res = sendChangeNotifyEndRequest(aCommCallback, anIdentity, aTxnId, anEnable, aSupportTransaction, getApiVersion());

    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);
      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      PlatformDelegate.logDebug(logTag, "changeNotifyEnd: initial request status: " + statusStr);
      
      if(SdkHelpers.isStatusOk(statusStr)) {
        success = true;
      }
      else if(PlatformDelegate.isAutoApiVersionFallbackEnabled())
      {
        // The retry is skipped when negotiation yields the version already in use. For example, if
        // the server lists "5" and 5 is stored, a second request would fail the same way.
        // Negotiation still stores its result.
        int version = Integer.parseInt(getApiVersion());
        String fallbackVersion = negotiateApiVersion(requestBodyParams, 3);
        if (fallbackVersion != null && fallbackVersion.equals(""+version))
        {
          PlatformDelegate.logError(logTag, "Unable to complete changing notification status via for soft token with serial # " + anIdentity.getSerialNumber() + ". Error is: " + statusStr);
        }
        else
        {
          PlatformDelegate.logDebug(logTag, "Changing API level to: " + fallbackVersion);
          res = sendChangeNotifyEndRequest(aCommCallback, anIdentity, aTxnId, anEnable, aSupportTransaction, fallbackVersion);
          requestBodyParams = SdkHelpers.getJSONData(res, true);
                     
          statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
          if(SdkHelpers.isStatusOk(statusStr))
            success = true;
        }
      } 
      else 
      {
        PlatformDelegate.logError(logTag, "Unable to complete changing notification status via for soft token with serial #" + anIdentity.getSerialNumber() + ". Error is: " + statusStr);
      }
    } catch (Exception e) {
      PlatformDelegate.logError(logTag, "Error decoding changeNotifyEnd message", e);
    }
        
    // update the identity based on the result
    if(success == true) {
      anIdentity.setRegisteredForNotifications(anEnable);
      anIdentity.setRegisteredForTransactions(aSupportTransaction);
    }
          
    return success;
  }

  /**
   * Method used to register the identity with the transaction server
   * @param aCommCallback Callback for cloud server communications
   * @param aIdentity The identity that is being enrolled
   * @return true if the operation was successful; otherwise false
   * @throws IdentityGuardMobileException general exception
   */
  private boolean registerIdentity( CommCallback aCommCallback,
	      boolean aNotfiyEnabled,
	      boolean aSupportsTransactions,
	      boolean aSupportsOnline,
	      boolean aSupportsOffline, Identity aIdentity) throws IdentityGuardMobileException
  {
    // Registration first uses the stored or newest version. The result handler does the version
    // fallback.
    CommResult commResult = sendEnrollRequest(aCommCallback,aNotfiyEnabled,aSupportsTransactions, aSupportsOnline, aSupportsOffline, getApiVersion(), aIdentity);
    return handleRegistrationResult(commResult, aCommCallback,aNotfiyEnabled, aSupportsTransactions, aSupportsOnline, aSupportsOffline, aIdentity);
  }
   
  /**
   * Method used to do activation and registration for the identity, given if the device already supports OTP and whether the proper local storage is
   * available for TEE.
   * @param aCommCallback Callback for cloud server communications
   * @param anIdentity The identity that is being enrolled
   * @param aTeePolicy policy for storing token in TEE
   * @param storageLicensed boolean flag indicated if device has a proper local storage for token storage in TEE
   * @param isTokensAlreadyInTrustedEnvironment boolean
   * @return true if the operation was successful; otherwise false
   * @throws IdentityGuardMobileException general exception
   */
  private boolean registerIdentityWithTee(
        CommCallback aCommCallback,
	    boolean aNotfiyEnabled,
	    boolean aSupportsTransactions,
	    boolean aSupportsOnline,
	    boolean aSupportsOffline,
	    Identity anIdentity,
	    TeePolicy aTeePolicy,
	    boolean storageLicensed, 
	    boolean isTokensAlreadyInTrustedEnvironment
	) throws IdentityGuardMobileException
  {
	// The TEE-aware enroll may throw before sending when the policy cannot be met on this device.
	CommResult commResult = sendEnrollUsingOtpRequest(aCommCallback, aNotfiyEnabled, aSupportsTransactions, aSupportsOnline, aSupportsOffline, getApiVersion(), anIdentity, aTeePolicy, 
	      storageLicensed, isTokensAlreadyInTrustedEnvironment);
    
    return handleRegistrationResult(commResult, aCommCallback,aNotfiyEnabled, aSupportsTransactions, aSupportsOnline, aSupportsOffline, anIdentity);
  }
  
  /****
   * Handle the registration result from the cloud
   * @param commResult
   * @param aCommCallback
   * @param anIdentity
   * @return true if registration passed
   * @throws IdentityGuardMobileException
   */
  private boolean handleRegistrationResult(CommResult commResult, CommCallback aCommCallback, boolean enableNotify,boolean aSupportsTransaction, boolean aSupportsOnline,boolean aSupportsOffline, Identity anIdentity) throws IdentityGuardMobileException
  {
    JSONObject requestBodyParams = null;
    String statusStr;
    boolean fallbackSucceeded = false;
    
    PlatformDelegate.logDebug(logTag, "handleRegisterationCommResult: checking result status ...");
    
    try {
      requestBodyParams = SdkHelpers.getJSONData(commResult, true);
      statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      boolean success = SdkHelpers.isStatusOk(statusStr);
      
      PlatformDelegate.logDebug(logTag, "handleRegisterationCommResult: status is: " + statusStr + ", is success? " + success);
      
      // The fallback is tried only once. The version comes from the error response, and 2 is the
      // default when the server lists nothing usable. The retry always goes through
      // sendEnrollRequest, whichever path made the first request.
      if ((!success) && (PlatformDelegate.isAutoApiVersionFallbackEnabled())) {
        String curVersion = negotiateApiVersion(requestBodyParams, 2);
        // Below version 4, online and offline transaction flags are cleared before the retry. For
        // example, a server listing "3" leaves both flags false.
        if(Integer.parseInt(curVersion)< 4){
          anIdentity.setRegisteredForOnlineTransactions(false);
          anIdentity.setRegisteredForOfflineTransactions(false);
        }
        commResult = sendEnrollRequest(aCommCallback, enableNotify,aSupportsTransaction, aSupportsOnline,aSupportsOffline, curVersion, anIdentity);
        requestBodyParams = SdkHelpers.getJSONData(commResult, true);
        
        statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
        success = SdkHelpers.isStatusOk(statusStr);
        fallbackSucceeded = success;
      }

      if (success) {
        anIdentity.clearRegistrationCode();
        anIdentity.setRegisteredForTransactions(aSupportsTransaction);
        anIdentity.setRegisteredForNotifications(enableNotify);
        // online and offline stay off when registered through the fallback version
        anIdentity.setRegisteredForOnlineTransactions(aSupportsOnline && !fallbackSucceeded);
        anIdentity.setRegisteredForOfflineTransactions(aSupportsOffline && !fallbackSucceeded);
      } 
      else  if (statusStr.equals(PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED))
          throw new ActivationCodeExpiredException();
      else  if (statusStr.equals(PROTOCOL_STATUS_UNAUTHORIZED))
          throw new IdentityGuardMobileException("Unauthorized.");

      return success;
    }   
    // Handle a JSON conversion error
   catch (JSONException e)
   {
     PlatformDelegate.logError(logTag, "Error decoding registration response.", e);
     return false;
   }
		    	  
  }
    
  /**
   * Method used to tell the transaction server a Change Notify request is being sent.
   * 
   * @param aCommCallback Callback for cloud server communications
   * @param anIdentity Identity for current activity
   * @return the transaction id, or null if the operation failed
   * @throws IdentityGuardMobileException general exception
   */
  private String beginChangeNotify(CommCallback aCommCallback, Identity anIdentity) throws IdentityGuardMobileException
  {
    PlatformDelegate.logDebug(logTag, "changeNotifyBegin: enter");

    String txnId = null;

    // First, try request with API version matching the latest protocol version supported by the client;
    // if fail, try again by lowering the API version to what is supported by both the server and the client.
    CommResult res = sendChangeNotifyBeginRequest(aCommCallback, anIdentity, getApiVersion());

    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);

      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      if(SdkHelpers.isStatusOk(statusStr)) {
        // The transaction ID returned here links the begin step to the OCRA confirmation sent by
        // runChangeNotifyEnd.
        txnId = requestBodyParams.getString(PROTOCOL_TXNID); 
      }
      else if(PlatformDelegate.isAutoApiVersionFallbackEnabled())
      {
        // Retries once with the negotiated version (default 3). A second failure leaves txnId
        // null, which aborts the notify change.
        res = sendChangeNotifyBeginRequest(aCommCallback, anIdentity, negotiateApiVersion(requestBodyParams, 3));
        
        requestBodyParams = SdkHelpers.getJSONData(res, true);
        statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
        if(SdkHelpers.isStatusOk(statusStr))
          txnId = requestBodyParams.getString(PROTOCOL_TXNID);
      }
      else
      {
        PlatformDelegate.logError(logTag, "Unable to begin changing notification status for soft token with serial #" + anIdentity.getSerialNumber() + ". Status returned by server: " + statusStr);
      }
    } catch (Exception e) {
      PlatformDelegate.logError(logTag, "Error decoding changeNotifyBegin message", e);
    }

    PlatformDelegate.logDebug(logTag, "changeNotifyBegin: txnId: " + txnId);
    return txnId;
  }

  /**
   * Helper function used to generate the confirmation code.
   * 
   * @param identity the user's identity.
   * @param transaction the transaction to confirm.
   * @return the confirmation code.
   * @throws IdentityGuardMobileException general exception
   */
  public static String getConfirmationCode(Identity identity, Transaction transaction)
      throws IdentityGuardMobileException {
    PlatformDelegate.logDebug(logTag, "getConfirmationCode3: enter ...");
    PlatformDelegate.logDebug(logTag, "AppNAme: " + transaction.getAppName());
    PlatformDelegate.logDebug(logTag, "Identity: " + transaction.getIdentityId());
    PlatformDelegate.logDebug(logTag, "dataToSign: " + new String(transaction.getSigningBytes()));
      
    // Data signed for the OCRA response
    byte[] dataToSign = transaction.getSigningBytes();
    byte[] signature = null;
    
    ThirdPartyTokenManager tokenManager = identity.getTokenManagerInstance();
    // An OTP provider from the token manager takes precedence. Otherwise the OCRA response is
    // computed locally from the seed, with the digit count taken from the identity's OTP length.
    OTPProvider otpProvider = tokenManager != null ? tokenManager.getOTPProvider() : null;
    
    if (otpProvider != null)
    {
      return otpProvider.generateOcraResponse(identity, dataToSign, signature);
    }
    else
    {
      // Same OCRA computation as the Transaction variant, here over the synthetic confirmation
      // transaction.
      return com.solrator.identityGuard.mobile.client.otp.OcraCalculator.computeResponse(OtpDigitsHelper.fromLength(identity.getOTPLength()), identity.getSeed(), dataToSign, signature);
    }
  }
  
  /**
   * Generates the confirmation code for a particular transaction id
   * 
   * @param identity The underlying identity
   * @param aTxnId txnId The transaction identifier
   * @return The user facing confirmation code
   * @throws IdentityGuardMobileException general exception
   */
  public static String getConfirmationCode(Identity identity, String aTxnId) throws IdentityGuardMobileException
  {
    PlatformDelegate.logDebug(logTag, "getConfirmationCode(): enter");
    Transaction txn = createConfirmationCodeTransaction(aTxnId, identity);
    PlatformDelegate.logDebug(logTag, "AppName: " + txn.getAppName() + ", Identity: " + txn.getIdentityId());
    
    byte[] dataToSign = txn.getSigningBytes();
    byte[] signature = null;
    
    ThirdPartyTokenManager tokenManager = identity.getTokenManagerInstance();
    OTPProvider otpProvider = tokenManager != null ? tokenManager.getOTPProvider() : null;
    
    if (otpProvider != null)
    {
      return otpProvider.generateOcraResponse(identity, dataToSign, signature);
    }
    else
    {
      return com.solrator.identityGuard.mobile.client.otp.OcraCalculator.computeResponse(OtpDigitsHelper.fromLength(identity.getOTPLength()), identity.getSeed(), dataToSign, signature);
    }
  }
      
  /**
   * Builds the synthetic transaction that both sides sign for a confirmation code. Its only detail
   * is the serial number split after the fifth character.
   */
  private static Transaction createConfirmationCodeTransaction(String aTxnId,
      Identity identity)
  {
    PlatformDelegate.logDebug(logTag, "createConfirmationCodeTransaction: txnId: " + aTxnId);

    //Initialize the data elements
    Transaction txn = new Transaction();
    txn.setTransactionId(aTxnId);
    txn.setIdentityId(identity.getIdentityId());
    txn.setTransactionMode(TransactionMode.CLASSIC);

    TransactionDetail txnInfo = new TransactionDetail();
    txnInfo.setDetail("serialnumber");
    String sernoStr = identity.getSerialNumber();
    PlatformDelegate.logDebug(logTag, "SerNo: " + sernoStr);
    // For example, "1234567890" becomes "12345-67890". A serial number shorter than five
    // characters throws StringIndexOutOfBoundsException.
    txnInfo.setValue( sernoStr.substring(0, 5) + "-" + sernoStr.substring(5) );
    txn.setDetails(new TransactionDetail[]{ txnInfo });

    return txn;
  }
  
  /**
   * Send the Authenticate request to the cloud server.  This will be used to send the result
   * of the evaluation of the transaction to the cloud component.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity the identity to use to perform the request
   * @param aTxn the transaction
   * @param aResponse the response sent with the transaction
   * @return true if the server accepted the request; otherwise false
   * @throws IdentityGuardMobileException general exception
   */
  public boolean authenticateTransaction( 
      CommCallback aCommCallback,
      Identity anIdentity, 
      Transaction aTxn,
      String aResponse) throws IdentityGuardMobileException
  {
    String anApiVersion = getApiVersion();
    // Authentication needs API version 4 or above. Unlike the other requests, there is no fallback
    // here.
    SdkHelpers.checkMinApiVersion(anApiVersion, 4);
    
    boolean success = false;
	   
    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_AUTHENTICATE,
        new String[] { PROTOCOL_APIVERSION, anApiVersion },
        new String[] { PROTOCOL_DEVICEID, anIdentity.getDeviceId() },
        new String[] { PROTOCOL_INSTANCEID, anIdentity.getIdentityId() },
        new String[] { PROTOCOL_TXNID, aTxn.getTransactionId() },
        new String[] { PROTOCOL_TYPE, "token" },
        new String[] { PROTOCOL_STATUS, aTxn.getTransactionResponse().toString() },
        new String[] { PROTOCOL_RESPONSE, aResponse });

    // send the request
    CommResult res = SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
   
    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);
    
      // parse the request body and set the state
      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      if (SdkHelpers.isStatusOk(statusStr)) {
        success = true;
      } else {
        PlatformDelegate.logError(logTag, "Unable to complete transaction for soft token with serial #" + anIdentity.getSerialNumber() + ". Error is: " + statusStr);
      }  
    } catch (Exception ex) { 
      PlatformDelegate.logError(logTag, "Error decoding authenticateTransaction message", ex);
    }   

    // success or not?
    return success;
  }
   
  /**
   * Method used to tell the Transaction Server that the user wants to change
   * the Notification Status.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity The identity that is being enrolled
   * @param anEnable boolean true to enable or false to disable the feature
   * @param aSupportsTransactions boolean true if the device supports transactions.
   * @return true if the operation was successful; otherwise false
   * @throws IdentityGuardMobileException general exception
   */
  public boolean changeNotifyStatus(
      CommCallback aCommCallback,
      Identity anIdentity, 
      boolean anEnable,
      boolean aSupportsTransactions, final String activationCode) throws IdentityGuardMobileException
  {
    PlatformDelegate.logDebug(logTag, "changeNotifyStatus: enter");
    String txnId;

    // Each precondition failure returns false without contacting the server.
    if (SdkHelpers.isAnyNull(baseUrl, anIdentity)) {
      return false;
    }

    // cannot change notify status on an identity which
    // has not been registered for transactions
    if (!anIdentity.isRegisteredForTransactions()) {
      return false;
    }

    // this method isn't designed to do both
    if (anIdentity.isRegisteredForNotifications() == anEnable) {
      return false;
    }

    // send the Begin command
    if ((txnId = beginChangeNotify(aCommCallback, anIdentity)) == null) {
      return false;
    }

    // send the End command, add an additional OCRA
    if (!runChangeNotifyEnd(aCommCallback, anIdentity, txnId, anEnable, aSupportsTransactions)) {
      return false;
    }

    // update the notify enabled flag last, as this is the flag
    // used to determine if the notification status is the same
    anIdentity.setRegisteredForNotifications(anEnable);
    
    return true;
  }

  /**
   * Method used to activate a soft token with a registration password and register it with the
   * Transaction Server.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param aRegPassword the registration password
   * @param aSerialNumber the serial number of the soft token
   * @param anIdentityName the name given to the generated identity
   * @return the activated identity, or null if the activation or the registration failed
   * @throws IdentityGuardMobileException general exception
   */
  public Identity createIdentityUsingRegPassword(
      CommCallback aCommCallback,
      String aRegPassword,
      String aSerialNumber,
      String anIdentityName,
      boolean aNotfiyEnabled,
      boolean aSupportsTransactions,
      boolean aSupportsOnline,
      boolean aSupportsOffline) throws IdentityGuardMobileException
  {
    String apiVersion = getApiVersion();
    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: checking min api version: " + apiVersion + " is at least 4");
    SdkHelpers.checkMinApiVersion(apiVersion, 4);

    // A license provider exists only when a token manager was loaded through setContext. The
    // string-only constructor leaves it null, so this path then does no licensing or secure
    // storage.
    TokenLicenseProvider licenseProvider = (tokenManager != null && tokenManager.hasLicenseProvider()) ? tokenManager.getLicenseProvider() : null;
    boolean registered = false;
    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenLicenseProvider? " + (licenseProvider != null));

    String regPassword;
    boolean licenseActivationFailed;
    if (licenseProvider != null && !licenseProvider.isLicensedForUse())
    {
      PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: trying to fetch license key if required ...");
      // The license fetch may return a different value, which then replaces the registration
      // password in the enroll request.
      regPassword = licenseProvider.fetchLicenseAsRequired(aCommCallback, getPollUrl(), apiVersion, aRegPassword, aSerialNumber);
      PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: trying to activate the  license key if required ...");
      licenseProvider.activate(null);
      // Any failure code other than Integer.MIN_VALUE counts as a failed activation. That blocks
      // the second activation attempt made in the activation code branch.
      licenseActivationFailed = licenseProvider.getLicenseFailureCode() != Integer.MIN_VALUE;
    }
    else
    {
      regPassword = aRegPassword;
      licenseActivationFailed = false;
    }

    // tokens can be stored in the TEE only if it is licensed and has room for two tokens
    boolean canStoreTokens;
    if (licenseProvider != null && licenseProvider.isLicensedForUse())
    {
      if (tokenManager.hasStorageProvider())
      {
        int availableSpace = tokenManager.getStorageProvider().getAvailableSpace();
        canStoreTokens = availableSpace >= 2;
        PlatformDelegate.logInfo(logTag, "createIdentityUsingRegPassword: number of tokens which can be stored: " + availableSpace);
      }
      else
      {
        canStoreTokens = true;
      }
    }
    else
    {
      canStoreTokens = false;
    }

    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: create transaction parameters ...");
    Hashtable params = SdkHelpers.createTransactionParams(
        CMD_ENROLL_BEGIN,
        new String[] { PROTOCOL_APIVERSION, apiVersion },
        new String[] { PROTOCOL_REGPWD, regPassword },
        new String[] { PROTOCOL_SERIALNUMBER, aSerialNumber },
        new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });

    TokenExchangeProvider exchangeProvider = null;
    // The exchange provider only adds its parameters when tokens can be stored, so
    // exchangeProvider stays null otherwise. The secure transfer policy check below relies on
    // that.
    if (canStoreTokens && tokenManager.hasExchangeProvider())
    {
      PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: adding exchange provider transaction parameters ...");
      exchangeProvider = tokenManager.getExchangeProvider();
      exchangeProvider.fillParamsForTokenActivation(params, getPollUrl(), regPassword, aSerialNumber);
    }

    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: send request to provider url ...");
    CommResult res = SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
    // Starts empty and is filled only by local activation. Its emptiness later tells registration
    // whether the tokens already sit in the TEE, and tells cleanup whether there is anything to
    // delete.
    Map securedTokens = new TreeMap();
    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: parse provider server response ...");

    Identity identity = null;
    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);
      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: provider server response status: " + statusStr);

      // Only the statuses that SdkHelpers marks as worth a fallback get a retry. The retry
      // replaces just the apiversion entry (default 4) and reposts the same parameters.
      if (SdkHelpers.isStatusShouldTryFallback(statusStr))
      {
        // With fallback disabled, the failure is reported as an exception with no status text. The
        // branch below passes the status as the message.
        if (!PlatformDelegate.isAutoApiVersionFallbackEnabled())
          throw new IdentityGuardMobileException();

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: status not OK ... trying fallback version ...");
        SdkHelpers.putTransactionParams(params, new String[] { PROTOCOL_APIVERSION, negotiateApiVersion(requestBodyParams, 4) });
        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: send FALLBACK request to provider url ...");
        requestBodyParams = SdkHelpers.getJSONData(SdkHelpers.postRequest(aCommCallback, getPollUrl(), params), true);
        String fallbackStatusStr = requestBodyParams.getString(PROTOCOL_STATUS);
        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: provider server FALLBACK response status: " + fallbackStatusStr);
        if (!SdkHelpers.isStatusOk(fallbackStatusStr))
          throw new IdentityGuardMobileException();
      }
      else if (!SdkHelpers.isStatusOk(statusStr))
      {
        throw new IdentityGuardMobileException(statusStr);
      }

      PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: check mobile security policy ...");
      // Throws for unsecured devices and for a required TEE without a Context, before any token is
      // generated.
      MobileSecurityPolicy policy = parseSecurityPolicy(requestBodyParams, aSerialNumber);
      // These policy checks run before activation, so a policy the device cannot meet fails
      // without creating an identity.
      if (policy.getTeePolicy().isOnlyStorageRequired() && !canStoreTokens)
        throw TrustedEnvironmentNotSupportedException.noStorage();
      if (policy.getTeePolicy().isSecureTransferRequired() && exchangeProvider == null)
        throw TrustedEnvironmentNotSupportedException.noHardware();

      // Local activation takes precedence over the classic activation code, even when the response
      // carries both.
      if (exchangeProvider != null && exchangeProvider.canActivateLocally(requestBodyParams))
      {
        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenExchangeProvider: try to activate locally ...");
        securedTokens = exchangeProvider.activateLocally(requestBodyParams, aSerialNumber);
        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenExchangeProvider: local activation suceeded; persist the tokens ...");
        identity = IdentityProvider.generate(tokenManager, anIdentityName, aSerialNumber,
            (TokenExchangeProvider.SecuredTokenInfo) securedTokens.get(SoftTokenType.OATH_TOTP),
            (TokenExchangeProvider.SecuredTokenInfo) securedTokens.get(SoftTokenType.OATH_OCRA), policy);
      }
      else if (requestBodyParams.has(PROTOCOL_ACTIVATION_CODE))
      {
        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: classic token transfer response detected ...");
        // Activates the license with the policy only if the earlier attempt did not already fail.
        if (licenseProvider != null && !licenseActivationFailed && !licenseProvider.isLicensedForUse())
          licenseProvider.activate(policy);

        String activationCode = requestBodyParams.getString(PROTOCOL_ACTIVATION_CODE).trim();
        // A blank activation code leaves identity null, so nothing is registered and the method
        // returns null.
        if (!activationCode.isEmpty())
        {
          PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: classic token transfer; persist identity ...");
          identity = IdentityProvider.generate(anIdentityName, aSerialNumber, activationCode, policy);
        }
      }

      if (identity != null)
      {
        boolean teeLicensed = requestBodyParams.has(PROTOCOL_TEE_LICENSED) && SdkHelpers.toIntBoolean(requestBodyParams.getString(PROTOCOL_TEE_LICENSED));
        // A policy that requires the TEE needs the server's "teelicensed" flag. A missing key
        // counts as not licensed.
        if (!teeLicensed && policy.getTeePolicy().isAtLeastRequired())
          throw TrustedEnvironmentNotSupportedException.noServerLicense();

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: token success so far; register the identity ...");
        registered = registerIdentityWithTee(aCommCallback, aNotfiyEnabled, aSupportsTransactions, aSupportsOnline, aSupportsOffline,
            identity, policy.getTeePolicy(), teeLicensed, !securedTokens.isEmpty());
      }
    } catch (Exception e) {
      // Exceptions that are not IdentityGuardMobileException are logged and dropped, which leaves
      // registered false and makes the method return null.
      rethrowIfMobileException(e);
    }

    // Any failure after local activation removes both TEE tokens, so a failed registration does
    // not use up storage slots.
    if (!registered)
    {
      // remove the tokens stored in the TEE by the local activation
      TokenExchangeProvider.SecuredTokenInfo totpInfo = (TokenExchangeProvider.SecuredTokenInfo) securedTokens.get(SoftTokenType.OATH_TOTP);
      if (totpInfo != null)
        tokenManager.getStorageProvider().deleteToken(totpInfo.tokenId);
      TokenExchangeProvider.SecuredTokenInfo ocraInfo = (TokenExchangeProvider.SecuredTokenInfo) securedTokens.get(SoftTokenType.OATH_OCRA);
      if (ocraInfo != null)
        tokenManager.getStorageProvider().deleteToken(ocraInfo.tokenId);
      return null;
    }
    return identity;
  }

  /**
   * Method used to setup a transaction provider configuration.
   * 
   * @param aCommCallback Callback for cloud server communications
   * @return Configuration file object describing server configuration. 
   * @throws IdentityGuardMobileException general exception
   */
  public ConfigFile fetchConfigurationFile( CommCallback aCommCallback ) throws IdentityGuardMobileException
  {
    // this URL is different than the standard poll URL
    // b/c only the base URL is used in this case
    String url = baseUrl + "/config.json";
    // The configuration file sits directly under the base URL and is requested without parameters.
    CommResult res = SdkHelpers.postRequest(aCommCallback, url, null);
    return ConfigFile.fromCommResult(aCommCallback, baseUrl.replaceFirst("https://", ""), res); 
  }
   
  /**
   * This method will poll a transaction for the specified identity and returns it
   * if it exists.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity The identity associated with the Transaction
   * @return Transaction if there is one available and if all data is initialized on the server
   * @throws IdentityGuardMobileException general exception
   */  
  public Transaction poll( 
      CommCallback aCommCallback,
      Identity anIdentity ) throws IdentityGuardMobileException
  {
    // Without a base URL or identity there is nothing to poll, so null is returned without a
    // request.
    if (SdkHelpers.isAnyNull(anIdentity, baseUrl)) {
      return null;
    }

    if ((!anIdentity.isRegisteredForTransactions()) || (!anIdentity.isActivationOrUsageAllowed()))
    {
      PlatformDelegate.logDebug(logTag, "Skipping polling for identity " + anIdentity.getSerialNumber() + " since it cannot be used on an unsecured device");
      return null;
    }
    
    String txnId;
    Transaction txn = null;

    // poll for available transaction id
    if ((txnId = pollForTxnId(aCommCallback, anIdentity)) != null) {
      // next, fetch the transaction if it exists
      txn = fetchTransaction(aCommCallback, anIdentity, txnId);
    }

    return txn;
  }
  
  /**
   * This method asks the server which identities hold a facephi license.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param aSerialNumberList value sent as the id of the request
   * 
   * @return map of serial numbers to their licensed flag, or null if the response holds no result
   * @throws IdentityGuardMobileException general exception
   */  
  public Map pollIdentitiesForFacephiLicense( CommCallback aCommCallback, String aSerialNumberList ) throws IdentityGuardMobileException
  {
	try {
	  CommResult commResult = sendGetLicenseKeysRequest(aCommCallback, aSerialNumberList, getApiVersion());
	  JSONObject jsonData = SdkHelpers.getJSONData(commResult, true);
	  String statusString = jsonData.getString(PROTOCOL_STATUS);
      // These two statuses mean the server lacks the command, so the call fails instead of
      // returning an empty map.
      if (SdkHelpers.isStatusUnsupportedVersion(statusString) || SdkHelpers.isStatusInvalidCommand(statusString))
      {
        throw new IdentityGuardMobileException ("getLicenseKeys API call:Unsupported fetchLicense API");
      }
      Map identitiesHolder = new HashMap();
      // When the result list is present, it is returned even if the status is not OK. When it is
      // absent, OK gives null and anything else throws.
      if(jsonData.has(JSON_FACE_RESULT)){
    	// The result is read as a string and parsed again, so it may arrive either as a JSON array
    	// or as its string form.
    	JSONArray ar = new JSONArray(jsonData.getString(JSON_FACE_RESULT));
        for(int i = 0; i < ar.length(); i++){
          JSONObject json = ar.getJSONObject(i);
          String serialNumber = json.getString(JSON_RESPONSE_SERIALNUMBER);
          Boolean licensed = json.getBoolean(JSON_RESPONSE_FACEPHI_LICENSED);
          PlatformDelegate.logInfo(logTag, "Token: "+ serialNumber+" ;facephi licensed ? " + licensed);
          if(json.has(JSON_RESPONSE_lICENSE_ERROR)){
            String error = json.getString(JSON_RESPONSE_lICENSE_ERROR);
            if(error != null)
              PlatformDelegate.logWarning(logTag, "No facephi License for identity: " + serialNumber +" ;Error: "+error);
          }
          // A repeated serial number keeps the last entry's flag.
          identitiesHolder.put(serialNumber, licensed);
        }
        return identitiesHolder;
      }
      else if(!SdkHelpers.isStatusOk(statusString)) 
      {
        PlatformDelegate.logWarning(logTag,"getLicenseKeys API call:Failed Server response:" + statusString);
        throw new IdentityGuardMobileException("getLicenseKeys API call:Failed Server response:" + statusString);
      }
      return null;
	} catch (JSONException e) {
      PlatformDelegate.logError(logTag, "getLicenseKeys API call:Problem getting or parsing JSON", e);
      throw new IdentityGuardMobileException ("getLicenseKeys API call:Caught JSONException:"+e);
	} catch (Exception e) {
      PlatformDelegate.logError(logTag, "getLicenseKeys API call:Problem getting or parsing JSON", e);
      throw new IdentityGuardMobileException("getLicenseKeys API call:Problem getting or parsing JSON:"+e);
	}
  }

  /**
   * This method polls the server for the specified transaction for the given identity.  
   * If it exists, the Transaction Object is filled out with everything required for the 
   * most recent version of the cloud server.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param anIdentity The identity to use to perform the request
   * @param aTxnId TransactionId for the Transaction that is being evaluated.
   * @return a Transaction associated with this transaction id
   * @throws IdentityGuardMobileException general exception
   */
  public Transaction fetchTransaction(
      CommCallback aCommCallback, 
      Identity anIdentity, String aTxnId) 
          throws IdentityGuardMobileException
  {
    // A null identity returns null without a request. A failed fetch also returns null, through
    // sendFetchRequest's null result.
    if(anIdentity == null) return null;

    Transaction txn = null;

    // first, try request with API version matching the latest protocol version supported by the client;
    // if fail, try again by lowering the API version to what is supported by both the server and the client.
    CommResult res = sendFetchRequest(aCommCallback, anIdentity, aTxnId, getApiVersion());

    try {
      // parse the response and setup the transaction
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);
      
      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
      
      // The transaction is created before the status is known, so that an invalid transaction
      // status can still return an object carrying the ID and date.
      txn = new Transaction();
      txn.setTransactionId(aTxnId);
      txn.setIdentityId(anIdentity.getIdentityId());
      // The date is the local time of the fetch, not a server timestamp.
      txn.setDate(new Date());
      
      if(SdkHelpers.isStatusOk(statusStr)){
        parseTransactionFields(txn, requestBodyParams);
        String tmpTransMode = (requestBodyParams.has(PROTOCOL_TRANSACTION_MODE) ? requestBodyParams.getString(PROTOCOL_TRANSACTION_MODE) : null);
        // Anything other than a recognised online mode is treated as classic, including a missing
        // key.
        txn.setTransactionMode(TransactionMode.ONLINE.test(tmpTransMode) ? TransactionMode.ONLINE : TransactionMode.CLASSIC); 
        
      }
      else if(PlatformDelegate.isAutoApiVersionFallbackEnabled())
      {
        // Retries once with the negotiated version (default 3). The retry's status then decides
        // the outcome below.
        res = sendFetchRequest(aCommCallback, anIdentity, aTxnId, negotiateApiVersion(requestBodyParams, 3));
        
        requestBodyParams = SdkHelpers.getJSONData(res, true);
        statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
        if(SdkHelpers.isStatusOk(statusStr)){
          String tmpTransMode = (requestBodyParams.has(PROTOCOL_TRANSACTION_MODE) ? requestBodyParams.getString(PROTOCOL_TRANSACTION_MODE) : null);
          txn.setTransactionMode(TransactionMode.ONLINE.test(tmpTransMode) ? TransactionMode.ONLINE : TransactionMode.CLASSIC); 
          parseTransactionFields(txn, requestBodyParams);
        }   
      }

      if(SdkHelpers.isStatusOk(statusStr)){
        String txnId = requestBodyParams.getString(PROTOCOL_TXNID);
        // On an ID mismatch the transaction is still returned, but its details are cleared so
        // foreign data is never shown.
        if(!aTxnId.equals(txnId)) {
          PlatformDelegate.logError(logTag, "Got transaction, but received and requested IDs mismatch.");
          txn.setDetails( null );
        }
      }
      else if(statusStr.equalsIgnoreCase(PROTOCOL_STATUS_INVALID_TRANS))
      {
        PlatformDelegate.logError(logTag, "Invalid transaction requested.");
      }
      else 
      {
        // no transaction returned
        txn = null;
        PlatformDelegate.logError(logTag, "No transaction returned. Status from server: " + statusStr);
      }
    } catch (Exception e) {
      // no transaction returned
      txn = null;
      PlatformDelegate.logError(logTag, "Error decoding transaction", e);
    }
     
    return txn;
  }

  /**
   * Method used to register the device with the provided Device ID.
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @param aDeviceId String representing device id associated with this activity
   * @param aNotfiyEnabled boolean state indicating if the device will receive notifications.
   * @param aSupportsTransactions boolean state indicating if the device will support transactions
   * @param aSupportsOnline boolean state indicating if the device will support online transactions
   * @param aSupportsOffline boolean state indicating if the device will support offline transactions
   * @param anIdentity The identity that is being enrolled 
   * @return true if the identity was changed or registered; otherwise false
   * @throws IdentityGuardMobileException general exception
   */
  public boolean register(
      CommCallback aCommCallback,
      String aDeviceId,
      boolean aNotfiyEnabled,
      boolean aSupportsTransactions,
      boolean aSupportsOnline,
      boolean aSupportsOffline,
      Identity anIdentity) throws IdentityGuardMobileException
  {
    boolean stateChanged = false;
    boolean commandRequired = true;

    if(anIdentity == null) return false;

    // if url or device id has not been initialized, then skip
    if (SdkHelpers.isAnyNull(baseUrl, aDeviceId, anIdentity.getDeviceId())) 
    {
      if (anIdentity.isRegisteredForNotifications()) 
      {
        anIdentity.setRegisteredForNotifications(false);
        stateChanged = true;
      }
      if (anIdentity.isRegisteredForTransactions()) 
      {
        anIdentity.setRegisteredForTransactions(false);
        stateChanged = true;
      }
      if (anIdentity.isRegisteredForOfflineTransactions()) 
      {
        anIdentity.setRegisteredForOfflineTransactions(false);
        stateChanged = true;
      }
      if (anIdentity.isRegisteredForOnlineTransactions()) 
      {
        anIdentity.setRegisteredForOnlineTransactions(false);
        stateChanged = true;
      }
      return stateChanged;
    }
    
    // Compared before any flag is changed below, since those changes would hide the difference.
    boolean notificationStatusChanged = anIdentity.isRegisteredForNotifications() != aNotfiyEnabled;
    
      
    // Only reachable with a non-null device ID. Both branches decide whether the enroll command
    // must be sent.
    if(aDeviceId == null )
    {
      if( !anIdentity.isNotRegisteredForAnyTransactions() && !notificationStatusChanged )
      {
        // nothing has changed, just return false
        return false;
      }
    }
    else
    {
      // verify the device id has been updated
      if (!aDeviceId.equals(anIdentity.getDeviceId())) {
        anIdentity.setDeviceId(aDeviceId);
        stateChanged = true;
      }
      
      //change status of notification
      if(notificationStatusChanged && anIdentity.isRegisteredForTransactions()){
        anIdentity.setRegisteredForTransactions(false);//set this to false &
        anIdentity.setRegisteredForNotifications(false);// set this to false to trigger registration
        stateChanged = true;
      }
      // Enrolment is sent when the identity is unregistered for every transaction kind, or when
      // anything changed above. The non-short-circuit operator evaluates both sides.
      commandRequired = anIdentity.isNotRegisteredForAnyTransactions() | stateChanged;
    }

    // notify server of the change
    if(commandRequired) {
      // The result is true when local state changed, even if the server registration then failed.
      stateChanged |= registerIdentity(aCommCallback,aNotfiyEnabled, aSupportsTransactions, aSupportsOnline, aSupportsOffline, anIdentity);
    }
 
    return stateChanged;
  }
   
  /**
   * Manually set the API version to the specified one in the Transaction Component. The version is stored
   * for this Transaction Server URL and used for the following requests.
   * 
   * This is a dangerous feature which might create incompatibilities somewhere else in the application development process
   * and should only be used if one knows what she or he is doing. 
   * 
   * @param anApiVersion a string indicating the Transaction Server API version
   */
  public void setApiVersion(String anApiVersion)
  {
    try {
      int apiVer = Integer.parseInt(anApiVersion);
      // Versions above the client maximum are only warned about and still stored. Non-numeric
      // input stores nothing.
      if(apiVer > CURRENT_MAX_PROTOCOL_VERSION)
        PlatformDelegate.logWarning(logTag, "API version provided for Transaction Component " + baseUrl + " is " + apiVer + ", and greater than the supported version " + CURRENT_MAX_PROTOCOL_VERSION);

      storeApiVersion(anApiVersion);
    }catch(NumberFormatException e){
      PlatformDelegate.logWarning(logTag, "Invalid API version number provided for Transaction Component " + baseUrl, e);
    }
  }
   
  /**
   * Set Context
   * @throws IdentityGuardMobileException
   */
  public void setContext(Context aContext) throws IdentityGuardMobileException{
    this.context = aContext;
    // The token manager is reloaded with each new Context. The string-only constructor never calls
    // this, so tokenManager stays null there.
    tokenManager = ThirdPartyTokenManagerFactory.getProvider(aContext);
  }
   
  /**
   * Method used to get server time. 
   * 
   * @param aCommCallback an implementation of the abstract com.solrator.identityGuard.mobile.sdk.CommCallback callback
   * @return Date represented the server time.
   * @throws IdentityGuardMobileException general exception
   */
  public Date getServerTime( CommCallback aCommCallback ) throws IdentityGuardMobileException {
    String ver = getApiVersion();
    SdkHelpers.checkMinApiVersion(ver, 4);
    
    // build the URL parameters
    Hashtable params = SdkHelpers.createTransactionParams(
      PROTOCOL_GET_TIME,
      new String[] { PROTOCOL_APIVERSION, ver },
      new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });
          
    CommResult res = SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
    Date result = null;
    try {
      JSONObject requestBodyParams = SdkHelpers.getJSONData(res, true);  
      String statusStr = requestBodyParams.getString(PROTOCOL_STATUS);
    
      if(SdkHelpers.isStatusOk(statusStr) ) {
        // The server sends the time in seconds. For example, 1700000000 becomes 1700000000000 ms
        // for Date.
        result = new Date(requestBodyParams.getLong(PROTOCOL_TIME) * 1000L);
      }
      else if(PlatformDelegate.isAutoApiVersionFallbackEnabled())
      {
        // Retries once with the negotiated version (default 4) on the same parameter table. A
        // second failure throws, and the catch below turns it into the generic "Error retrieving
        // server time." exception.
        SdkHelpers.putTransactionParams(params, new String[] {PROTOCOL_APIVERSION, negotiateApiVersion(requestBodyParams, 4)});
        res = SdkHelpers.postRequest(aCommCallback, getPollUrl(), params);
        requestBodyParams = SdkHelpers.getJSONData(res, true);  
         
        if(SdkHelpers.isStatusOk(requestBodyParams.getString(PROTOCOL_STATUS) ))
        {
          result = new Date(requestBodyParams.getLong(PROTOCOL_TIME) * 1000L);
        }
        else
          throw new IdentityGuardMobileException();
      } 
      else 
      {
        // no time returned
        result = null;
        PlatformDelegate.logError(logTag, "Error requesting get-time: " + statusStr);
      }
    } catch (Exception e) {
        PlatformDelegate.logError(logTag, "Error decoding response for gettime request.", e);
      // Every failure in the try block, including the exception thrown on a failed fallback,
      // surfaces as this exception with the cause's message appended.
      throw new IdentityGuardMobileException("Error retrieving server time." + e.getMessage());
    }   
    return result;
  }
   
  /**
   * Method used to detect if device clock is within the validation window or not according to 
   * server time. The validation window is from current device time - X to current device time + X
   * where X can be in seconds. Detailed error message can be retrieved if the detection fails.
   * 
   * @param <code>aCommCallback</code> callback for cloud server communications
   * @param <code>aWindowSize</code> number of seconds indicating the window size
   * @return a boolean indicating if device clock is within the validation window or not
   * @throws IdentityGuardMobileException general exception
   */
  public boolean validateDeviceTimeAgainstServerWithWindow(
      CommCallback aCommCallback,
      long aWindowSize
      ) throws IdentityGuardMobileException
  {  
    //clean up the error string
    timeSyncError = null;
    
    boolean res = true;
    // Converts the window from seconds to milliseconds to match System.currentTimeMillis().
    aWindowSize = aWindowSize * 1000L;
      
    // The window start is taken before the server round trip and the end after it, so slow
    // requests widen the accepted range. For example, with a 30 s window and a 2 s request, the
    // server time may fall anywhere in a 62 s span.
    long validationStart = System.currentTimeMillis() - aWindowSize;
    
    Date serverDate = getServerTime(aCommCallback);
    
    // no time could be obtained from the server
    if (serverDate == null)
    {
      // Server failure is reported here. The static error message is shared by all instances and
      // reset to null at the start of every check.
      timeSyncError = "Unable to get time from server.";
      PlatformDelegate.logError(logTag, timeSyncError);
      return false;
    }
    
    long serverTime = serverDate.getTime();
    long validationEnd = System.currentTimeMillis() + aWindowSize;
    
    //See if we are within our validation window
    if(!(serverTime >= validationStart && serverTime <= validationEnd)){
      res = false;
    //If we are not setup our error message
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date startDate = new Date(validationStart);
      String startStr = formatter.format(startDate);
      Date endDate = new Date(validationEnd);
    // The message is only set when the check fails, so a successful check leaves
    // getTimeSyncErrorMessage returning null.
    timeSyncError = "Server time: " + formatter.format(serverDate)
        + ", window start: " + startStr
        + ", window end: "  + formatter.format(endDate);
    }
      
    return res;
  }
   
  /**
   * Returns error string if validateDeviceTimeAgainstServerWithWindow failed. If validate succeeded
   * returns null.
   * @return the timeSyncError
   */
  public static String getTimeSyncErrorMessage()
  {
    // Holds the result of the most recent check from any instance, because the field is static.
    return timeSyncError;
  }
  /**
   * Iterating the identities to determine, if it is possible to get responses for Face License.  
   * @param mobileIdentities
   */ 
  public static boolean isLicenseAvailable(List mobileIdentities) {
	boolean hasLicenseAvailable = false;
	// List of Face license tokens:
	List<String> faceDemoTokens= new ArrayList<String>(Arrays.asList("3468454891","3283601221"));

	// Matching identities are flagged. Identities that do not match keep whatever flag they
	// already had.
	Iterator it = mobileIdentities.iterator();
	while(it.hasNext()){
	  Identity id = (Identity)it.next();
	  if(faceDemoTokens.contains(id.getSerialNumber())){
        PlatformDelegate.logInfo(logTag, "Identity:"+ id.getSerialNumber() +" holds a Face license");
		id.setFaceRecognitionLicensed(true);
		hasLicenseAvailable = true;
	  }
	}
	return hasLicenseAvailable;
}	
}

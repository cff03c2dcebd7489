/*
 * A React Native bridge module that exposes the stored soft-token identity to JavaScript under
 * MODULE_NAME. registerOnline checks the serial and activation codes, generates an identity bound
 * to a random device id, registers it with the server at SecurityConstants.eigRegistrationUrl and
 * saves it through EntrustEncoding. identityCheck later loads it and combines its registration
 * state with whether a hashed PIN is present. getOtp returns the serial number and OTP as JSON,
 * and deleteIdentity removes both the file and the PIN. init configures the shared
 * PlatformDelegate and runs at the start of identityCheck and registerOnline.
 */
package hr.in2.nlb.mskladi.nativemodule.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import hr.in2.nlb.mskladi.nativemodule.EntrustEncoding;
import hr.in2.nlb.mskladi.security.SecurityConstants;

import java.security.SecureRandom;
import java.util.Date;

public class EntrustSDKModule extends ReactContextBaseJavaModule {
    private static String TAG = "EntrustSDKModule";
    /**
     * Set only by identityCheck once the identity is registered and a PIN exists. getOtp does not
     * read it; it loads the identity from the file instead.
     */
    private Identity identity = null;
    private PlatformDelegate platformDelegate = new PlatformDelegate();
    private PinManagerModule pinManagerModule = new PinManagerModule(getReactApplicationContext());


    /**
     * These status strings are what the bridge methods pass to their callbacks.
     */
    public static String IDENTITY_NOT_EXISTS = "no_id_saved";
    public static String IDENTITY_LOAD_ERROR = "error_loading_ID";

    public static String IDENTITY_LOADED_VALID = "loaded_valid";
    public static String IDENTITY_LOADED_INVALID = "loaded_invalid";
    public static String IDENTITY_LOADED_NOPIN = "loaded_nopin";

    public static String IDENTITY_REGISTERED = "identity_registered";
    /**
     * Unlike the other statuses, this one is readable text rather than a short code.
     */
    public static String IDENTITY_NOT_REGISTERED = "Could not register identity";

    public static String APP_SCHEME = "in2Zagreb";
    public static String VERSION = "0.0.1";
    /**
     * Serves as the application id for PlatformDelegate and as the keystore alias in
     * EntrustEncoding.generateKey.
     */
    public static String KEY_ALIAS = "com.mskladi";
    public static String MODULE_NAME = "EntrustSDK";

    /**
     * Created on the first registerOnline and kept only for this module instance. It is not
     * persisted, so a new instance draws a new id.
     */
    private String deviceId = null;

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    public EntrustSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Sets the same fixed values on every call, so running it repeatedly does no harm.
     */
    public void init() {
        this.platformDelegate.setApplicationId(KEY_ALIAS);
        this.platformDelegate.setApplicationVersion(VERSION);
        this.platformDelegate.setApplicationScheme(APP_SCHEME);
        this.platformDelegate.setLogLevel(Log.INFO);
    }

    @ReactMethod
    public void identityCheck(Callback cb) {
        this.init();

        // The outcomes are: no file gives NOT_EXISTS, a failed decrypt or parse gives LOAD_ERROR,
        // an unregistered identity gives INVALID, a missing PIN hash gives NOPIN, and anything
        // else gives VALID. Each path invokes the callback exactly once.
        if (EntrustEncoding.isIdentitySaved(getReactApplicationContext())) {
            Identity identity = EntrustEncoding.loadAndDecryptIdentitiy(getReactApplicationContext());

            if (identity != null) {
                if (identity.isRegisteredForTransactions()) {
                    // The PIN hash is read from the current activity's preferences, so this branch
                    // needs a current activity.
                    SharedPreferences sharedPref = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
                    String pin = sharedPref.getString(PinManagerModule.HASHED_PIN, null);
                    if (pin != null) {
                        cb.invoke(IDENTITY_LOADED_VALID);
                        // The identity is cached only on the VALID path, after the callback has
                        // run.
                        this.identity = identity;
                        Log.i("identityCheck", "Serial:" + identity.getSerialNumber());
                    } else if (pin == null) {
                        cb.invoke(IDENTITY_LOADED_NOPIN);
                    }
                } else {
                    cb.invoke(IDENTITY_LOADED_INVALID);
                }
            } else {
                cb.invoke(IDENTITY_LOAD_ERROR);
            }
        } else {
            cb.invoke(IDENTITY_NOT_EXISTS);
        }
    }


    @ReactMethod
    public void registerOnline(String serialNumber, String activationCode, Callback cb) {
        Log.i(TAG, "register online start, serialNumber: " + serialNumber);
        Date start = new Date();
        this.init();
        try {
            if (deviceId == null) {
                deviceId = getDeviceId();
            }

            // The steps run in order: create, register, then save. An identity is saved only if
            // registration marks it registered for transactions.
            Identity newIdentity = createSoftTokenIdentity(serialNumber, activationCode);
            newIdentity = registerIdentityOnline(newIdentity);
            if (newIdentity != null && newIdentity.isRegisteredForTransactions()) {
                boolean saved = EntrustEncoding.encryptAndSaveIdentity(getReactApplicationContext(), newIdentity);
                if(saved) {
                    cb.invoke(IDENTITY_REGISTERED);
                } else {
                    cb.invoke(IDENTITY_NOT_REGISTERED);
                }
            } else {
                cb.invoke(IDENTITY_NOT_REGISTERED);
            }

        } catch (Exception e) {
            // The message nests labels. For example, a bad serial produces "Error registering
            // online, Serial code not valid, " followed by the SDK message.
            cb.invoke(buildExceptionMessage(e,"Error registering online"));
            Log.e(TAG, "Exception in registerOnline", e);
        }
        Date end = new Date();
        Log.i(TAG, "register online total time: " + (end.getTime() - start.getTime()) + "ms");
    }

    @ReactMethod
    public void deleteIdentity() {
        EntrustEncoding.deleteIdenitity(this.getReactApplicationContext());
        this.pinManagerModule.deletePin();
    }

    @ReactMethod
    public void getOtp(Callback cb) {
        // Each of these calls decrypts the file on its own. With no stored identity, both values
        // are null.
        String sn = EntrustEncoding.getSerialNumber(this.getReactApplicationContext());
        String otp = EntrustEncoding.generateOTP(this.getReactApplicationContext());
        JsonObject res = new JsonObject();
        res.addProperty("serialNumber", sn);
        res.addProperty("otp", otp);
        cb.invoke(new Gson().toJson(res));
    }

    /**
     * The serial is validated before the activation code. Each failure is rethrown with a label
     * naming the field.
     */
    private Identity createSoftTokenIdentity(String serialCode, String activationCode) throws Exception {
        try {
            IdentityProvider.validateSerialNumber(serialCode);
        } catch (Exception e) {
            throw new Exception(buildExceptionMessage(e,"Serial code not valid"));
        }

        try {
            IdentityProvider.validateActivationCode(activationCode);
        } catch (Exception e) {
            throw new Exception(buildExceptionMessage(e,"Activation code not valid"));
        }

        IdentityProvider provider = new IdentityProvider();

        try {
            // Uses this.deviceId, which registerOnline sets before calling this method.
            return provider.generate(this.deviceId, serialCode, activationCode);
        } catch (Exception e) {
            throw new Exception(buildExceptionMessage(e,"Error creating identity"));
        }
    }

    private Identity registerIdentityOnline(Identity id) throws Exception {
        if (id == null) {
            return id;
        }
        TransactionProvider provider = new TransactionProvider(SecurityConstants.eigRegistrationUrl);
        // register updates the passed identity in place. Success is read afterwards from
        // isRegisteredForTransactions, and the same object is returned.
        provider.register(platformDelegate.getCommCallback(), deviceId, false, true, true, true, id);

        if (id.isRegisteredForTransactions()) {
            Log.i("", "*********************************************REGISTRATION SUCCESS*******************************************************");
        } else {
            Log.i("", "*********************************************REGISTRATION FAIL*******************************************************");
        }

        return id;
    }

    private String getDeviceId() {
        int randomId = new SecureRandom().nextInt();
        // Clearing the sign bit gives a value from 0 to 2147483647. For example, -5 (0xFFFFFFFB)
        // becomes 0x7FFFFFFB, which is 2147483643.
        randomId = randomId & 0x7FFFFFFF;
        // A random number is drawn on every call, but an id that already exists is kept.
        if (this.deviceId == null) {
            this.deviceId = String.valueOf(randomId);
        }
        return this.deviceId;
    }

    private String buildExceptionMessage(Exception e,String message) {
        // Produces "message, cause". A cause with no message shows as "null".
        return message+", "+e.getMessage();
    }

    /**
     * Returns an empty string on SDK failure, whereas EntrustEncoding.generateOTP returns null.
     */
    public String getOtpInner(Identity identity) {
        String mOTP = "";
        try {
            mOTP = identity.getOTP();
        } catch (IdentityGuardMobileException e) {
            Log.e(TAG, "Exception in getOtpInner ", e);
        }
        return mOTP;
    }
}

/*
 * Stores and checks an app PIN for React Native under the module name "PinManager", using the
 * current activity's private SharedPreferences key "hashedPin". setNewPin derives a
 * PBKDF2-HMAC-SHA256 hash with a fresh random salt and saves "salt:hash". checkPin takes the salt
 * from the saved value, hashes the candidate the same way, and compares strings. A saved value
 * with no separator is compared against a plain SHA-256 hex digest. Every preference access goes
 * through getCurrentActivity, so the calls depend on an attached activity.
 */
package hr.in2.nlb.mskladi.nativemodule.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PinManagerModule extends ReactContextBaseJavaModule {

    /**
     * The string constants below are the values passed to JavaScript callbacks and the preference
     * key.
     */
    public static String MODULE_NAME = "PinManager";
    public static String PIN_SAVED = "pinSaved";
    public static String PIN_NOT_EXISTS = "no_pin";

    public static String PIN_OK = "pin_ok";
    public static String PIN_ERROR = "pin_error";
    public static String HASHED_PIN = "hashedPin";

    /**
     * Saving and checking must use the same count; changing it makes every stored salted PIN fail
     * to match.
     */
    private static final int PIN_HASH_ITERATIONS = 100000;
    private static final String SALT_SEPARATOR = ":";

    public PinManagerModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void setNewPin(String newPin, Callback callback) {

        // A new salt on every save means the same PIN is stored as a different string each time.
        String hashedPin = hashPin(newPin, newSalt());

        savePin(hashedPin);

        callback.invoke(PIN_SAVED);
    }

    @ReactMethod
    public void checkPin(String pinToCheck, Callback callback) {

        // When no PIN is saved, or the saved value has no separator, the salt is null and the
        // plain SHA-256 path is used.
        String hashedPinToCheck = hashPin(pinToCheck, savedSalt());

        String result = readAndComparePin(hashedPinToCheck);

        callback.invoke(result);
    }

    /**
     * With a salt, the PIN is stretched with PBKDF2 and kept as "salt:hash". A PIN saved without
     * a salt, in the older form, is checked against its plain SHA-256.
     */
    private String hashPin(String pin, String salt) {

        String hashedPin = null;

        if (salt != null) {
            Pbkdf2 pbkdf2 = new Pbkdf2();
            pbkdf2.setPrf(new HmacSha256());
            // The salt input is the UTF-8 bytes of the 32-character hex string, not the 16 raw
            // bytes. The 32-byte output becomes 64 hex characters, so a stored value is 32 + 1 +
            // 64 = 97 characters.
            byte[] bytes = pbkdf2.kdf(pin.getBytes(StandardCharsets.UTF_8), salt.getBytes(StandardCharsets.UTF_8), PIN_HASH_ITERATIONS, 32);
            return salt + SALT_SEPARATOR + bytesToHex(bytes);
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(pin.getBytes(StandardCharsets.UTF_8));
            hashedPin = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            Log.e("hashPin", "Error while hashing PIN", e);
        }

        // Stays null if SHA-256 is unavailable; a null then never equals a saved value, so the
        // check returns pin_error.
        return hashedPin;
    }

    private static String newSalt() {
        // 16 random bytes become 32 hex characters, which never contain the ":" separator.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return bytesToHex(salt);
    }

    private String savedSalt() {
        SharedPreferences sharedPref = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        String savedHashedPin = sharedPref.getString(HASHED_PIN, null);
        // The first colon marks the end of the salt, since the hex salt itself cannot contain one.
        int separator = savedHashedPin == null ? -1 : savedHashedPin.indexOf(SALT_SEPARATOR);
        return separator < 0 ? null : savedHashedPin.substring(0, separator);
    }

    private void savePin(String hashedPin) {

        SharedPreferences sharedPref = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(HASHED_PIN, hashedPin);
        // commit writes synchronously, so a checkPin right after this sees the new value.
        editor.commit();
    }

    public void deletePin() {

        SharedPreferences sharedPref = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        sharedPref.edit().remove(HASHED_PIN).commit();
    }


    private String readAndComparePin(String hashedPinToCheck) {

        String result = PIN_NOT_EXISTS;

        SharedPreferences sharedPref = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        String savedHashedPin = sharedPref.getString(HASHED_PIN, null);

        if (savedHashedPin != null) {
            // The comparison is on the whole string, salt prefix included.
            if (savedHashedPin.equals(hashedPinToCheck)) {
                result = PIN_OK;
                Log.i("readAndComparePin", "PIN OK!!!!");
            } else {
                result = PIN_ERROR;
                Log.e("readAndComparePin", "PIN NOT OK!!!");
            }
        }

        return result;
    }

    private static String bytesToHex(byte[] in) {
        final StringBuffer builder = new StringBuffer();
        for(int i = 0; i < in.length; i++) {
            // Masking maps a signed byte to 0..255; -1 becomes 255, which is "ff", and 10 becomes
            // "a", which is padded to "0a" below.
            int number = in[i] & 0xff;
            String hex = Integer.toHexString(number);
            if(hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}

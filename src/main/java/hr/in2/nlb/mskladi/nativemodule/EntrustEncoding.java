/*
 * Stores a single identity object in the app's private storage and reads it back. Saving turns the
 * identity into UTF-8 JSON with Gson, encrypts it through PlatformDelegate.encryptData and writes
 * the bytes to one file in the app's files directory. Loading reads that file in full, decrypts it
 * and parses the JSON back into an Identity. The serial-number and OTP helpers each repeat the
 * whole load-and-decrypt path, so every call reads the file again. An RSA key pair in the Android
 * keystore and RSA cipher helpers sit apart from this path.
 */
package hr.in2.nlb.mskladi.nativemodule;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.google.gson.Gson;

import hr.in2.nlb.mskladi.nativemodule.module.EntrustSDKModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class EntrustEncoding {
    /**
     * openFileOutput and getPrefrencesFile both resolve this name inside the app's files
     * directory, so renaming it leaves an earlier saved identity unreachable.
     */
    public static String PREFERENCES_FILENAME = "prefrences";
    private static Gson gson = new Gson();
    private static String TAG = "EntrustEncoding";

    @Deprecated
    public static void generateKey(Context context) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The key pair is generated only when the alias is absent, so repeated calls keep the
            // first pair and the validity window it was created with.
            if(!ks.containsAlias(EntrustSDKModule.KEY_ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar start = Calendar.getInstance(Locale.ENGLISH);
                Calendar end = Calendar.getInstance(Locale.ENGLISH);
                // The self-signed certificate is valid from now until exactly one year later.
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(EntrustSDKModule.KEY_ALIAS)
                        .setSubject(new X500Principal("CN=" + EntrustSDKModule.KEY_ALIAS))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                generator.initialize(spec);

                generator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in generateKey ", e);
        }
    }

    @Deprecated
    private static byte[] encryptUsingKey(PublicKey publicKey, byte[] plainBytes) {
        try {
            // RSA with PKCS#1 v1.5 padding accepts plaintext of at most the key size in bytes
            // minus 11. Any failure is logged and null is returned.
            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return encryptCipher.doFinal(plainBytes);
        } catch (Exception e) {
            Log.e(TAG, "Exception in encryptUsingKey", e);
        }
        return null;
    }

    @Deprecated
    private static byte[] decryptUsingKey(PrivateKey privateKey, byte[] cipherBytes) {
        try {
            Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
            return decryptCipher.doFinal(cipherBytes);
        } catch (Exception e) {
            Log.e(TAG, "Exception in decryptUsingKey", e);
        }
        return null;
    }

    /**
     * Resolves to the same file that openFileOutput writes under PREFERENCES_FILENAME.
     */
    private static File getPrefrencesFile(Context context) {
        return new File(context.getFilesDir().getAbsolutePath(),PREFERENCES_FILENAME);
    }

    public static byte[] encryptIdentity(Context context, Identity identity) {
        byte[] encrypted = null;
        try {
            // A null return means serialization or encryption threw, and encryptAndSaveIdentity
            // treats that as not saved.
            byte[] identityJson = gson.toJson(identity).getBytes("UTF-8");
            encrypted = PlatformDelegate.encryptData(context, identityJson);
        } catch (Exception e) {
            Log.e(TAG, "Error while encrypting identity", e);
        }
        return encrypted;
    }

    public static boolean encryptAndSaveIdentity(Context context, Identity identity) {
        boolean saved = false;
        byte[] encrypted = encryptIdentity(context,identity);
        if (encrypted != null) {
            // MODE_PRIVATE replaces any earlier identity file rather than appending to it.
            try (FileOutputStream out = context.openFileOutput(PREFERENCES_FILENAME, Context.MODE_PRIVATE)) {
                out.write(encrypted);
                out.flush();
                saved = true;
            } catch (IOException e) {
                // a failure while closing the stream also counts as not saved
                saved = false;
                Log.e(TAG, "Error saving encrypted identity", e);
            }
        }
        return saved;
    }

    public static byte[] loadEncryptedIdentity(Context context) {
        File identityFile = getPrefrencesFile(context);
        // The buffer is sized from the file length. A missing file has length 0, and opening it
        // throws and is logged, so an empty array is returned.
        byte[] data = new byte[(int) identityFile.length()];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(identityFile))) {
            buf.read(data, 0, data.length);
        } catch (IOException e) {
            Log.e(TAG, "Error loading encrypted identity from file", e);
        }
        return data;
    }

    public static Identity decryptIdentity(Context context, byte[] data) {
        Identity loadedIdentity = null;
        try {
            byte[] decrypted = PlatformDelegate.decryptData(context, data);
            // A failure in decryption or in JSON parsing is logged and returns null, which callers
            // read as "no usable identity".
            loadedIdentity = gson.fromJson(new String(decrypted), Identity.class);
        } catch (Exception e) {
            Log.e(TAG, "Error while decrypting identity", e);
        }
        return loadedIdentity;
    }

    public static Identity loadAndDecryptIdentitiy(Context context) {
        byte[] data = loadEncryptedIdentity(context);

        return decryptIdentity(context, data);
    }

    public static boolean isIdentitySaved(Context context) {
        File identityFile = getPrefrencesFile(context);
        // Checks only that the file exists, not that it can be decrypted.
        return (identityFile != null && identityFile.exists());
    }

    public static String getSerialNumber(Context context) {
        String serial = null;
        // Each call decrypts the stored file again and keeps nothing cached.
        Identity identity = loadAndDecryptIdentitiy(context);
        if(identity != null) {
            serial = identity.getSerialNumber();
        }
        return serial;
    }

    public static String generateOTP(Context context) {
        String otp = null;
        Identity identity = loadAndDecryptIdentitiy(context);
        if(identity != null) {
            try {
                // An SDK exception while computing the OTP is logged and null is returned.
                otp = identity.getOTP();
            } catch(IdentityGuardMobileException e) {
                Log.e(TAG, "Error generating OTP from identitiy", e);
            }
        }
        return otp;
    }

    public static boolean deleteIdenitity(Context context) {
        boolean deleted = false;
        File identityFile = getPrefrencesFile(context);
        if (identityFile != null) {
            // Returns false when no file exists. new File never yields null, so the check above
            // always passes.
            deleted = identityFile.delete();
        }
        return deleted;
    }
}

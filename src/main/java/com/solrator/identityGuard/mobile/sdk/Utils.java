package com.solrator.identityGuard.mobile.sdk;

import android.util.Base64;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to support the Mobile Transaction and Identity Provider APIs.
 */
public class Utils {
    private static volatile Boolean rtlCache = null;

    /**
     * Builds query string to go the end of the offline transaction URL.
     *
     * @param transactionParams
     *          Parsed components of an initial offline transaction URL.
     * @return Query string
     * @throws IdentityGuardMobileException
     */
    static String buildOfflineQuery(
            OfflineTransactionUrlParams transactionParams)
            throws IdentityGuardMobileException {
        try {
            String query = "";
            query += "action=" + transactionParams.getAction() + "&";
            query += formatSerialNumber(transactionParams.getSerialNumber())
                    + "&";
            query += URLEncoder.encode(
                    transactionParams.getEncryptedMessage(), "UTF-8") + "&";
            query += transactionParams.getVersion();
            return query;
        } catch (UnsupportedEncodingException ex) {
            throw new IdentityGuardMobileException(
                    "Encoding exception while trying to verify MAC.\n"
                            + ex.getMessage());
        }
    }

    /**
     * Builds query string to go the end of the URL for secure offline
     * activation.
     *
     * @param transactionParams
     *          Parsed components of an initial secure offline activation URL.
     *
     * @return Query string
     * @throws IdentityGuardMobileException
     */
    static String buildSecureActivationQuery(
            SecureOfflineActivationUrlParams transactionParams)
            throws IdentityGuardMobileException {
        try {
            String query = "";
            query += "action=" + transactionParams.getAction() + "&";
            query += URLEncoder.encode(transactionParams.getEncryptedMessage(),
                    "UTF-8") + "&";
            query += transactionParams.getVersion();
            return query;
        } catch (UnsupportedEncodingException ex) {
            throw new IdentityGuardMobileException(
                    "Encoding exception while trying to verify MAC."
                            + ex.getMessage());
        }
    }

    /**
     * Formats the serial number into dash-separated groups of five if it has
     * no dashes yet
     */
    private static String formatSerialNumber(String serialNumber) {
        return !serialNumber.contains("-") ? IdentityProvider.formatCode(
                serialNumber, 5, '-') : serialNumber;
    }

    /**
     * Uncompress provided byte array to extract transaction information
     *
     * @param compressedString
     * @return transactionInformation
     * @throws IdentityGuardMobileException
     */
    static String gunzip(byte[] compressedString)
            throws IdentityGuardMobileException {
        try (
            // Create an input stream
            ByteArrayInputStream bIn = new ByteArrayInputStream(compressedString);

            // Create a zipped stream using the input stream; both are closed on every path
            GZIPInputStream zIn = new GZIPInputStream(bIn, 32)) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[32];
            int currentLength;
            while ((currentLength = zIn.read(bytes)) != -1) {
                out.write(bytes, 0, currentLength);
            }

            // Decoded as a whole, so a character split between two reads stays intact
            return out.toString("UTF-8");
        } catch (IOException ex) {
            throw new IdentityGuardMobileException(
                    "Error unzipping transaction details.\n" + ex.getMessage());
        }
    }

    /**
     * Verifies that the MAC from the offline transaction URL matches the MAC
     * computed over part of the URL.
     *
     * @param authKey
     *          Derived key
     * @param encrypedMessage
     *          Message from the URL.
     * @param urlMac
     *          MAC from the URL
     * @return true if the MAC from the URL matches the computed MAC
     * @throws IdentityGuardMobileException
     *           if computing the provided MAC from the URL goes wrong or the
     *           MACs do not match.
     */

    static boolean verifyMac(byte[] authKey, String encrypedMessage,
                             String urlMac) throws IdentityGuardMobileException {
        byte[] hmacKey = Arrays.copyOfRange(authKey, 16, 48);
        String computedMac = hmacSha256Base64(hmacKey, encrypedMessage);
        if (computedMac == null) {
            throw new IdentityGuardMobileException(
                    "Failed to compute MAC based from encrypted URL.");
        }

        computedMac = computedMac.trim();
        computedMac.replaceAll("", "");
        if (!computedMac.equals(urlMac)) {
            throw new MacMismatchException(
                    "Computed MAC does not match the provided MAC.");
        }
        return true;
    }

    static byte[] deriveKeyFromEncodedSalt(byte[] password, String saltEnc)
            throws IdentityGuardMobileException {
        byte[] derivedKey = null;
        try {
            // the salt is the first 8 bytes of the decoded data
            derivedKey = deriveKey(password, Arrays.copyOfRange(
                    Base64.decode(saltEnc.getBytes("UTF-8"), Base64.DEFAULT), 0, 8));
        } catch (UnsupportedEncodingException ex) {
            throw new IdentityGuardMobileException(
                    "Unsupported encoding for encoded data\n" + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            throw new BadBase64EncodingException("Bad Base-64 encoding.\n"
                    + ex.getMessage());
        } catch (Exception ex) {
            // any other failure yields null
        }
        return derivedKey;
    }


    static byte[] deriveKey(byte[] password, byte[] salt) {
        // PBKDF2
        // PRF = HMAC w/ SHA256, iterations = 1000, desired DK length = 512 bits
        Pbkdf2 pbkdf2 = new Pbkdf2();
        pbkdf2.setPrf(new HmacSha256());
        final int KEY_LENGTH = 64;
        return pbkdf2.kdf(password, salt, 1000, KEY_LENGTH);
    }

    /**
     * Decrypts data with AES/CBC/PKCS5Padding.
     *
     * @param key The AES Key
     * @param iv The AES IV
     * @param encryptedData The encrypted bytes
     * @return The decrypted data based on the provided Key and IV.
     * @throws IdentityGuardMobileException
     */
    static byte[] decryptAes(
            byte[] key,
            byte[] iv,
            byte[] encryptedData
    ) throws IdentityGuardMobileException
    {
        try
        {
            SecretKeySpec aesKey = new SecretKeySpec( key, "AES" );
            IvParameterSpec ivSpec = new IvParameterSpec( iv );

            Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            cipher.init( Cipher.DECRYPT_MODE, aesKey, ivSpec );
            return cipher.doFinal( encryptedData );
        }
        catch ( Exception e )
        {
            throw new IdentityGuardMobileException( "Error decrypting message.\n" + e.getMessage( ) );
        }
    }

    static TransactionDetail[] parseDetails(JSONArray detailsJsonArray)
            throws JSONException {
        TransactionDetail[] details = new TransactionDetail[detailsJsonArray
                .length()];
        for (int i = 0; i < details.length; i++) {
            JSONObject detailJson = detailsJsonArray.getJSONObject(i);
            TransactionDetail detail = new TransactionDetail();
            detail.setDetail(detailJson.getString(""));
            detail.setValue(detailJson.getString(""));
            details[i] = detail;
        }
        return details;
    }

    /**
     * Computes a MAC encoded as Base-64.
     *
     * @param key
     *          Key to use to compute MAC.
     * @param encryptedMessage
     * @return Base-64 encoded message authentication code
     * @throws IdentityGuardMobileException
     */
    static String hmacSha256Base64(
            byte[] key,
            String encryptedMessage
    ) throws IdentityGuardMobileException
    {
        final int RESULT_LENGTH = 12;		// first 96 bits

        try
        {
            Mac sha256Mac = Mac.getInstance( "HmacSHA256" );

            SecretKeySpec hmacKey = new SecretKeySpec(key, "HmacSHA256");
            sha256Mac.init(hmacKey);

            byte[] computedMacRaw = sha256Mac
                    .doFinal(encryptedMessage.getBytes("UTF-8"));
            byte[] truncatedMac = Arrays.copyOfRange(computedMacRaw, 0,
                    RESULT_LENGTH);

            return new String( Base64.encode(truncatedMac, Base64.DEFAULT) );
        } catch (InvalidKeyException ex) {
            throw new IdentityGuardMobileException("Invlaid HMAC key.\n"
                    + ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            throw new IdentityGuardMobileException("Invlaid algorithm.\n"
                    + ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            throw new IdentityGuardMobileException(
                    "Unsupported encoding..\n" + ex.getMessage());
        }
    }

    static byte[] decryptMessage(byte[] authKey, String encryptedMessage)
            throws IdentityGuardMobileException {
        byte[] sessionKeyBytes = Arrays.copyOfRange(authKey, 0, 16);
        byte[] iv = Arrays.copyOfRange(authKey, 48, 64);
        try {
            byte[] encryptedMessageBytes = Base64.decode(
                    encryptedMessage.getBytes("UTF-8"), Base64.DEFAULT);
            return decryptAes(sessionKeyBytes, iv,
                    Arrays.copyOfRange(encryptedMessageBytes, 8,
                            encryptedMessageBytes.length));
        } catch (UnsupportedEncodingException ex) {
            throw new IdentityGuardMobileException(
                    "Error encoding encrypted bytes.\n" + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            throw new BadBase64EncodingException("Bad Base-64 encoding.\n"
                    + ex.getMessage());
        }
    }

    /**
     * Checks the text direction on the default Locale.
     * @return returns {@code true} if it is a Right to Left text direction, {@code false} otherwise.
     */
    public static boolean isRTL()
    {
        if ( rtlCache == null )
        {
            rtlCache = isRTL(Locale.getDefault());
        }
        return rtlCache;
    }

    /**
     * Checks the text direction on the given Locale.
     * @param locale The {@link Locale} to check the direction for.
     * @return returns {@code true} if it is a Right to Left text direction, {@code false} otherwise.
     */
    public static boolean isRTL(Locale locale)
    {
        byte direction = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }


}

package com.solrator.identityGuard.mobile.sdk;

import java.security.InvalidParameterException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobile.client.Base64Codec;

/***
 * Utility class providing methods to encode and decode {@link Identity} and {@link Transaction} objects to {@link String}'s.
 *
 */
public class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Both "detail" and "value" are required; a missing key throws JSONException.
     */
    private static TransactionDetail parseTransactionDetail(JSONObject json) throws JSONException {
        TransactionDetail result = new TransactionDetail();
        result.setDetail(json.getString("detail"));
        result.setValue(json.getString("value"));
        return result;
    }

    /**
     * Null details give an empty array, just as parseTransactionDetails turns a null array into an
     * empty one.
     */
    private static JSONArray toJsonArray(TransactionDetail[] details) throws JSONException {
        JSONArray array = new JSONArray();
        if(details != null) {
            for(int i=0;i<details.length;i++) {
                array.put(toJsonObject(details[i]));
            }
        }
        return array;
    }

    private static JSONObject toJsonObject(TransactionDetail detail) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("detail",detail.getDetail());
        json.put("value", detail.getValue());
        return json;
    }

    /**
     * Each element must be a JSON object; any other element type fails the cast with
     * ClassCastException, not JSONException.
     */
    static TransactionDetail[] parseTransactionDetails(JSONArray jsonArray) throws JSONException {
        if(jsonArray == null) {
            return new TransactionDetail[0];
        }
        TransactionDetail[] result = new TransactionDetail[jsonArray.length()];
        for(int i=0;i<jsonArray.length();i++) {
            result[i] = parseTransactionDetail((JSONObject)jsonArray.get(i));
        }
        return result;
    }

    /**
     * Decodes a Base-64 string to a byte array.
     *
     * @param base64 - The string to decode.
     * @return The byte array representing the string.
     */
    public static byte[] base64Decode(String base64) {
        return Base64Codec.decode(base64);
    }

    /***
     * Encodes a byte array into a Base-64 string.
     *
     * @param data - The byte array to encode.
     * @return A String containing the Base-64 data.
     */
    public static String base64Encode(byte[] data) {
        return Base64Codec.encode(data, false, 0);
    }

    /***
     * Takes a String and decodes it as an {@link Identity} object.
     *
     * @param encodedIdentity - The JSON string representing an identity.
     * @return The Identity object.
     * @throws IllegalArgumentException if the encoded data can not be decoded as an identity.
     */
    static public Identity decodeIdentity(String encodedIdentity) throws IllegalArgumentException {
        JSONObject root;
        try {
            root = new JSONObject(encodedIdentity);
        } catch (JSONException e) {
            throw new IllegalArgumentException("The given string is not a valid encoded identity");
        }

        try {
            Identity identity = new Identity();
            identity.setIdentityId(root.getString("identityId"));
            identity.setSerialNumber(root.getString("serialNumber"));

            if (root.has("deviceId"))
                identity.setDeviceId(root.getString("deviceId"));


            identity.setSeed(Base64Codec.decode(root.getString("seed")));

            if (root.has("registrationCode"))
                identity.setRegistrationCode(root.getString("registrationCode"));

            identity.setRegisteredForTransactions(root.getBoolean("registeredForTransactions"));


            // Absent means false. The online/offline transaction flags below are left at the
            // Identity defaults when absent.
            if (root.has("registeredForNotifications"))
                identity.setRegisteredForNotifications(root.getBoolean("registeredForNotifications"));
            else
                identity.setRegisteredForNotifications(false);

            identity.setPINRequired(root.getBoolean("pinRequired"));
            identity.setAllowFaceRecognition(root.optBoolean("allowFaceRecognition", false));
            // The key must stay "faceRecognitionLicenceAvailable" to match encodeIdentity;
            // renaming only one side silently decodes stored identities as false.
            identity.setFaceRecognitionLicensed(root.optBoolean("faceRecognitionLicenceAvailable", false));
            identity.setOTPLength(root.getInt("otpLength"));

            if (root.has("registeredForOnlineTransactions"))
                identity.setRegisteredForOnlineTransactions(root.getBoolean("registeredForOnlineTransactions"));

            if (root.has("registeredForOfflineTransactions"))
                identity.setRegisteredForOfflineTransactions(root.getBoolean("registeredForOfflineTransactions"));

            identity.setAllowUnsecuredDevice(root.optBoolean("allowUnsecuredDevice", false));

            return identity;

        } catch (JSONException jsone) {
            throw new InvalidParameterException("Failed to decode a JSON parameter: " + jsone.getMessage());

        }
    }

    /***
     * Takes a String and decodes it as an {@link Transaction} object.
     *
     * @param encodedTransaction - The JSON string representing an transaction.
     * @return The Transaction object.
     * @throws IllegalArgumentException if the encoded data can not be decoded as a transaction.
     */
    static public Transaction decodeTransaction(String encodedTransaction) throws IllegalArgumentException {
        try {
            JSONObject root = new JSONObject(encodedTransaction);
            Transaction transaction = new Transaction();
            transaction.setIdentityId(root.getString("id"));
            transaction.setTransactionId(root.getString("txnid"));
            // The date is stored as milliseconds since the epoch, matching getTime() in
            // encodeTransaction.
            transaction.setDate(new Date(root.getLong("date")));
            transaction.setDetails(parseTransactionDetails(root.getJSONArray("details")));
            return transaction;

        } catch (JSONException e) {
            throw new IllegalArgumentException("The given string is not a valid encoded transaction");
        }
    }

    /***
     *  Encodes a {@link Identity} object as a String.
     *
     * @param identity - The Identity object to encode.
     * @return The String-encoded form of the object.
     */
    static public String encodeIdentity(Identity identity) {
        JSONObject json = new JSONObject();
        try {
            json.put("identityId",identity.getIdentityId());
            json.put("serialNumber",identity.getSerialNumber());
            if (identity.getDeviceId() != null)
                json.put("deviceId",identity.getDeviceId());

            json.put("seed", Base64Codec.encode(identity.getSeed(), false, 75));

            if (identity.getRegistrationCode() != null)
                json.put("registrationCode", identity.getRegistrationCode());
                
            json.put("registeredForTransactions", identity.isRegisteredForTransactions());
            json.put("registeredForNotifications", identity.isRegisteredForNotifications());
            json.put("pinRequired",identity.isPINRequired());
            json.put("allowFaceRecognition", identity.isAllowFaceRecognition());
            json.put("faceRecognitionLicenceAvailable", identity.isFaceRecognitionLicensed());
            json.put("otpLength", identity.getOTPLength());
            json.put("registeredForOnlineTransactions", identity.isRegisteredForOnlineTransactions());
            json.put("registeredForOfflineTransactions", identity.isRegisteredForOfflineTransactions());
            json.put("allowUnsecuredDevice", identity.isAllowUnsecuredDevice());

            return json.toString();

        } catch(JSONException jsone) {
            throw new RuntimeException("Unexpected exception when encoding: " + jsone.toString());
        }
    }

    /***
     *  Encodes a {@link Transaction} object as a String.
     *
     * @param transaction - The Transaction object to encode.
     * @return The String-encoded form of the object.
     */
    static public String encodeTransaction(Transaction transaction) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", transaction.getIdentityId());
            json.put("txnid", transaction.getTransactionId());
            json.put("date",transaction.getDate().getTime());
            json.put("details", toJsonArray(transaction.getDetails()));
            return json.toString();

        } catch(JSONException jsone) {
            throw new RuntimeException("Unexpected exception when encoding: " + jsone.toString());
        }

    }
}

/*
 * Static helpers for talking to the server. createTransactionParams and putTransactionParams fill
 * a Hashtable with a "cmd" entry and key/value pairs, and addAppSchemeTransactionParam can add the
 * application scheme taken from PlatformDelegate. postRequest sends that table through a
 * CommCallback with a cap on the response size. getJSONData turns the reply bytes into a
 * JSONObject, and the isStatus methods sort the reply's status string into OK, invalid command or
 * unsupported version.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.UnsupportedApiVersionException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkHelpers {
	public final static String ONE = "1";
	public final static String ZERO = "0";
	public final static String OCRA_SUITE_SHA256_6_QA8 = "OCRA-1:HOTP-SHA256-6:QA08";
	public final static String OCRA_SUITE_SHA256_8_QA8 = "OCRA-1:HOTP-SHA256-8:QA08";
	public final static int MAX_TRANSACTION_SIZE = 1000000;
	
	private SdkHelpers() {
		/* empty constructor to prevent instantiation */
	}

	private static boolean isAppSchemeValid(String scheme) {
		// Pattern.matches must match the whole string: one or more lowercase letters, then
		// lowercase letters, digits, '-', '.' or '+'. So "myapp" and "my-app2" pass, while "MyApp"
		// and an empty string fail.
		return Pattern.matches("[a-z]+[-.+a-z0-9]*", scheme);
	}
	
	public static void addAppSchemeTransactionParam(Hashtable transParams) {
		String appScheme = PlatformDelegate.getApplicationScheme();
		if (appScheme == null)
			return;
		appScheme = appScheme.split(":")[0];
		if (isAppSchemeValid(appScheme))
			transParams.put("appscheme", appScheme);
	}
	
	/**
	 * Both a version below the minimum and a non-numeric version raise
	 * UnsupportedApiVersionException. For example, "2" with minVersion 3 fails and "3" passes. The
	 * throw inside the try is not caught, because only NumberFormatException is handled.
	 */
	public static void checkMinApiVersion(String apiVersion, int minVersion) throws UnsupportedApiVersionException {
		int apiVersionInt;
		try {
			apiVersionInt = Integer.parseInt(apiVersion);
			if (apiVersionInt < minVersion) {
				throw new UnsupportedApiVersionException();
			}
		} catch (NumberFormatException e) {
			throw new UnsupportedApiVersionException("version is not a number: " + apiVersion);
		}
	}
	
	public static ArrayList createArrayList(String... items) {
		ArrayList theArray = new ArrayList();
		for (String item : items) {
			theArray.add(item);
		}
		return theArray;
	}
	
	/**
	 * Each param is a pair: element 0 is the key and element 1 is the value. Null pairs are
	 * skipped. A later pair with the same key, "cmd" included, overwrites the earlier one.
	 */
	public static Hashtable createTransactionParams(String cmd, String[]... params) {
		Hashtable transParams = new Hashtable();
		transParams.put("cmd", cmd);
		for(String[] param : params) {
			if (param == null)
				continue;
			transParams.put(param[0], param[1]);
		}
		return transParams;
	}
	
	/**
	 * Decodes the bytes as UTF-8. When requireStatus is true, a reply with no "status" key is
	 * rejected. Every failure here becomes a BadServerResponseException.
	 */
	public static JSONObject getJSONData(CommResult result, boolean requireStatus) throws BadServerResponseException {
		if (result == null)
			throw new BadServerResponseException("result is null");
		byte[] data = result.getData();
		if (data == null)
			throw new BadServerResponseException("result data is null");
		JSONObject respObject = null;
		try {
			respObject = new JSONObject(new String(data, "UTF-8"));
			if (requireStatus && !respObject.has("status")) {
				throw new BadServerResponseException("response has no status");
			}
	    } catch (UnsupportedEncodingException uee) {
	    	throw new BadServerResponseException("encoding exception");
	    } catch (JSONException e) {
	    	throw new BadServerResponseException("JSON exception: " + e.getLocalizedMessage());
	    }
		return respObject;
	}
	
	/**
	 * Any length other than 8, such as 6 or 7, gives the 6-digit suite.
	 */
	public static String getOcraSuiteForLength(int codeLength) {
		if (8 == codeLength)
			return OCRA_SUITE_SHA256_8_QA8;
		else
			return OCRA_SUITE_SHA256_6_QA8;
	}

	public static boolean isAnyNull(Object... items) {
		for (Object item : items) {
			if (item == null)
				return true;
		}
		return false;
	}
	
	public static boolean isNotNullOrEmpty(String value) {
		return (value != null) && !value.isEmpty();
	}
	
	public static boolean isStatusInvalidCommand(String status) {
		return "INVALID_COMMAND".equalsIgnoreCase(status);
	}
	
	public static boolean isStatusOk(String status) {
		return "OK".equalsIgnoreCase(status);
	}
	
	/**
	 * A missing status leaves "" and returns false. The value is trimmed and compared without
	 * regard to case, so " ok " counts as OK.
	 */
	public static boolean isStatusOk(JSONObject respObject) {
		String status = "";
		try {
			if (respObject.has("status")) {
				status = respObject.getString("status");
			}
		} catch (JSONException e) {
			/* This is not an exception condition.  It is valid to have no status response. */
		}
		return (status == null) ? false : status.trim().equalsIgnoreCase("OK");
	}
	
	/**
	 * The caller is told to try a fallback only when the status is INVALID_COMMAND or
	 * UNSUPPORTED_VERSION.
	 */
	public static boolean isStatusShouldTryFallback(String status) {
		return isStatusInvalidCommand(status) || isStatusUnsupportedVersion(status);
	}
	
	public static boolean isStatusUnsupportedVersion(String status) {
		return "UNSUPPORTED_VERSION".equalsIgnoreCase(status);
	}
	
	public static CommResult postRequest(CommCallback commCallback, String requestUrl, Hashtable transactionParams) throws IdentityGuardMobileException {
		return postRequest(commCallback, requestUrl, transactionParams, MAX_TRANSACTION_SIZE);
	}
	
	/**
	 * A null callback is replaced by PlatformDelegate's callback, which
	 * PlatformDelegate.initialize sets. maxBytes becomes the request's maximum response size.
	 */
	public static CommResult postRequest(CommCallback commCallback, String requestUrl, Hashtable transactionParams, int maxBytes) throws IdentityGuardMobileException {
		if(commCallback == null) {
			commCallback = PlatformDelegate.getCommCallback();
		}
		CommRequest request = new CommRequest();
		request.setURL(requestUrl);
		request.setParameters(transactionParams);
		request.setMaximumResponseSize(maxBytes);
		return commCallback.post(request);

	}
	
	/**
	 * Unlike createTransactionParams, a null pair is not skipped here. The table passed in is
	 * changed and then returned.
	 */
	public static Hashtable putTransactionParams(Hashtable transParams, String[]... params) {
		if (params != null) {
			for(String[] param : params) {
				transParams.put(param[0], param[1]);
			}
		}
		return transParams;
	}
	
	/**
	 * Only "1", in exactly that form, returns true; "0", "true" and " 1" all give false.
	 */
	public static boolean toIntBoolean(String value) {
		return value.equalsIgnoreCase(ONE);
	}
	
	public static String toIntString(boolean value) {
		return value ? ONE : ZERO;
	}
}

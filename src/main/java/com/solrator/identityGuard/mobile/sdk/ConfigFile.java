/*
 * Turns a downloaded JSON configuration into an object holding a transaction URL, a display color,
 * a localized name and up to four logo images. fromCommResult decodes the response bytes as UTF-8
 * and hands the parsed root to the private constructor. The constructor reads each optional
 * element and fetches the logo images through the same CommCallback, so building a config can make
 * several blocking requests. JSON or decoding errors produce a null result, while exceptions from
 * the downloads propagate to the caller.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.util.Log;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile {

	/**
	 * Comes from the caller rather than the JSON, so it records where this config was loaded from.
	 */
	String configURL;
	String transactionURL;
	String color;
	String name;

	/**
	 * Raw image bytes as returned by the server; each stays null when its size is not listed or
	 * the download gives an error code.
	 */
	byte[] smallGraphic;
	byte[] mediumGraphic;
	byte[] largeGraphic;
	byte[] xLargeGraphic;

	/**
	 * Leaves every field null, for callers that fill the object through the setters instead of
	 * parsing.
	 */
	ConfigFile() {
		//Intentionally Blank
	}

	private ConfigFile(String configURL, CommCallback commCallback, JSONObject rootElement) throws IdentityGuardMobileException {

		this.configURL = configURL;

		// optString gives "" for a missing key, and trimToNull turns that into null, so absent and
		// blank values look the same.
		transactionURL = trimToNull(rootElement.optString("transactionurl"));

		// Color element is optional. Prepend a "#" to the value.
		color = trimToNull(rootElement.optString("color"));
		// A value of "ff0000" becomes "#ff0000"; a blank or missing value stays null instead of
		// becoming a lone "#".
		if(color != null ) color = "#" + color;

		// Name element is optional
		JSONObject label = rootElement.optJSONObject("label");
		// A whitespace-only match from getLocalizedName ends the search and then trims to null, so
		// the next locale key is not tried.
		if (label != null) name = trimToNull(getLocalizedName(label));

		// Logo elements is optional. Download each using the callback.
		JSONObject logos = rootElement.optJSONObject("logo");
		if (logos != null) {
			// Only the first matching locale object is used; a size missing there is not looked up
			// under any other locale key.
			JSONObject logoElement = findLocalizedLogo(logos);
			if (logoElement != null) {
				// The four downloads run one after another, and an exception from any of them
				// aborts the whole construction.
				smallGraphic = downloadGraphic(logoElement, commCallback, "small");
				mediumGraphic = downloadGraphic(logoElement, commCallback, "medium");
				largeGraphic = downloadGraphic(logoElement, commCallback, "large");
				xLargeGraphic = downloadGraphic(logoElement, commCallback, "xlarge");
			}
		}
	}

	static ConfigFile fromCommResult(CommCallback callback, String configURL, CommResult result) throws IdentityGuardMobileException {
		ConfigFile configFile;
		try {
			// Java guarantees UTF-8 support, so the parse step is the realistic failure here.
			JSONObject root = new JSONObject(new String(result.getData(), "UTF-8"));
			configFile = new ConfigFile(configURL, callback, root);

		} catch (UnsupportedEncodingException e) {
			Log.i(ConfigFile.class.getName(), "There was a problem processing the config file.", e);
			configFile = null;

		} catch(JSONException e) {
			Log.i(ConfigFile.class.getName(), "There was a problem parsing the JSON objects in the config file.", e);
			configFile = null;
		}
		// Null means the body could not be decoded or parsed; callers must check for it.
		return configFile;
	 }

	//Remove leading and trailing white space Return null if the result is empty
	private static String trimToNull(String s) {
		if (s == null) {
			return s;
		} else {
			String ts = s.trim();
			if(ts.length() == 0) {
				return null;
			} else {
				return ts;
			}
		}
	}

	/**
	 * Tries each key LocaleIterator yields for the default locale, with "default" as the fallback,
	 * and returns the first non-empty text.
	 */
	private static String getLocalizedName(JSONObject labelNode) {
		LocaleIterator localeIterator = new LocaleIterator(Locale.getDefault(), "default");
		while (localeIterator.hasNext()) {
			String localeString = (String) localeIterator.next();
			String s = labelNode.optString(localeString);
			// A missing key yields "", so it is skipped and the next key is tried.
			if(s.length() > 0) {
				return s;
			}
		}
		return null;
	}

	private static JSONObject findLocalizedLogo(JSONObject logosNode) {
		LocaleIterator localeIterator = new LocaleIterator(Locale.getDefault(), "default");
		while (localeIterator.hasNext()) {
			String localeString = (String) localeIterator.next();
			// optJSONObject returns null both for a missing key and for a value that is not an
			// object, so either case moves on.
			JSONObject logo = logosNode.optJSONObject(localeString);
			if(logo != null) {
				return logo;
			}
		}
		return null;
	}

	/**
	 * Returns null when the size key is missing or blank, or the server answers with an error.
	 * Responses over 1,000,000 bytes are rejected by the callback's size limit.
	 */
	private byte[] downloadGraphic(JSONObject logoElement, CommCallback commCallback, final String size) throws IdentityGuardMobileException {
		String url = trimToNull(logoElement.optString(size));
		if (url != null) {
			CommRequest commRequest = new CommRequest();
			commRequest.setURL(url);
			commRequest.setMaximumResponseSize(1000000);
			CommResult result = commCallback.get(commRequest);
			// For example, a 404 response gives null, while a 200 response gives its body bytes.
			return result.getResponseCode() >= 400 ? null : result.getData();
		}
		return null;
	}

	/* Getters & Setters */
	public String getColor() {
		return color;
	}

	public String getConfigURL() {
		return configURL;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getLargeGraphic() {
		return largeGraphic;
	}

	public byte[] getMediumGraphic() {
		return mediumGraphic;
	}

	public String getName() {
		return name;
	}

	public byte[] getSmallGraphic() {
		return smallGraphic;
	}

	public String getTransactionURL() {
		return transactionURL;
	}

	public byte[] getXLargeGraphic() {
		return xLargeGraphic;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}

	public void setLargeGraphic(byte[] largeGraphic) {
		this.largeGraphic = largeGraphic;
	}

	public void setMediumGraphic(byte[] mediumGraphic) {
		this.mediumGraphic = mediumGraphic;
	}


	public void setName(String name) {
		this.name = name;
	}
	public void setSmallGraphic(byte[] smallGraphic) {
		this.smallGraphic = smallGraphic;
	}

	public void setTransactionURL(String transactionURL) {
		this.transactionURL = transactionURL;
	}

	public void setXLargeGraphic(byte[] xLargeGraphic) {
		this.xLargeGraphic = xLargeGraphic;
	}
}

package com.solrator.identityGuard.mobile.sdk;

/**
 * The response to a {@link CommRequest}: the HTTP response code and the body bytes.
 */
public class CommResult {

	private int responseCode;
	private byte[] data;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

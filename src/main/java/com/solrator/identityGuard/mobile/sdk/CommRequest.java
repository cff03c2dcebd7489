package com.solrator.identityGuard.mobile.sdk;

import java.util.Hashtable;

/**
 * A request for a {@link CommCallback}: the URL, the parameters posted as a form body, the cookies
 * sent with it and the largest response accepted.
 */
public class CommRequest {

	private String url;
	private Hashtable parameters;
	private Hashtable cookies = new Hashtable();
	/** A negative value means no limit. */
	private int maximumResponseSize = -1;

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public Hashtable getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable parameters) {
		this.parameters = parameters;
	}

	public Hashtable getCookies() {
		return cookies;
	}

	public int getMaximumResponseSize() {
		return maximumResponseSize;
	}

	public void setMaximumResponseSize(int maximumResponseSize) {
		this.maximumResponseSize = maximumResponseSize;
	}
}

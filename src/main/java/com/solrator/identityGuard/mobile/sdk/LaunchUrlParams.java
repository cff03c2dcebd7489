package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a launch link (&lt;scheme&gt;://...?action=...). Actions the SDK knows are
 * parsed into a subclass; any other action gives this class with the scheme and action only.
 */
public class LaunchUrlParams {

    private String scheme;
    private String action;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The security policy a soft token is activated under, read from the server's enrolment response:
 * "allowunsecureddevice" ("1"/"true" lets the token be activated and used on a device that looks
 * rooted; absent means no) and "teepolicy" (the name of a {@link TeePolicy}; absent means
 * NOT_ALLOWED).
 */
public class MobileSecurityPolicy {

    private static final String JSON_ALLOW_UNSECURED_DEVICE = "allowunsecureddevice";
    private static final String JSON_TEE_POLICY = "teepolicy";

    private final boolean allowUnsecuredDevice;
    private final TeePolicy teePolicy;

    /**
     * @param json the JSON object holding the policy
     * @throws IdentityGuardMobileException if the string is not a JSON object
     */
    public MobileSecurityPolicy(String json) throws IdentityGuardMobileException {
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            throw new IdentityGuardMobileException("The security policy is not a valid JSON object", e);
        }
        String allow = root.optString(JSON_ALLOW_UNSECURED_DEVICE, SdkHelpers.ZERO);
        allowUnsecuredDevice = SdkHelpers.toIntBoolean(allow) || Boolean.parseBoolean(allow);
        teePolicy = TeePolicy.fromName(root.optString(JSON_TEE_POLICY, null));
    }

    public boolean isAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public TeePolicy getTeePolicy() {
        return teePolicy;
    }

    /**
     * @return true unless the device looks rooted and the policy does not allow unsecured devices
     */
    public boolean isActivationOrUsageAllowed() {
        return allowUnsecuredDevice || !PlatformDelegate.isDeviceRooted();
    }
}

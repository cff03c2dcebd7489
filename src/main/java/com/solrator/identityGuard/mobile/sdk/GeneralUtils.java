package com.solrator.identityGuard.mobile.sdk;

import java.util.Arrays;

/**
 * General helpers of the SDK.
 */
public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * Overwrites the given bytes with zeros; null is ignored.
     * @param data the bytes to wipe
     */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}

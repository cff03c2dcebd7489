package com.facephi.sdk.matcher;

import android.content.Context;

/**
 * Stand-in for the licence manager of the face matcher library, which FaceRecognitionManager
 * loads by reflection once the token server has said a token holds a face-recognition licence.
 * That library can't be had here; this one only keeps what it is made with.
 */
public class MatcherLicenseManager {

    private final String license;
    private final Context context;

    public MatcherLicenseManager(String license, Context context) {
        this.license = license;
        this.context = context;
    }
}

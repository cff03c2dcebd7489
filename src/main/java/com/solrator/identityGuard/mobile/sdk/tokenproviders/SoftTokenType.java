package com.solrator.identityGuard.mobile.sdk.tokenproviders;

/**
 * The kinds of token a soft token identity is made of: the time-based OTP token and the OCRA
 * token that signs transactions.
 */
public enum SoftTokenType {
    OATH_TOTP,
    OATH_OCRA
}

package com.solrator.identityGuard.mobile.client.crypto;

/**
 * HMAC over SHA-256 (block size 64 bytes).
 */
public final class HmacSha256 extends HmacBase {

    public HmacSha256() {
        super(new Digest("SHA-256"), 64);
    }
}

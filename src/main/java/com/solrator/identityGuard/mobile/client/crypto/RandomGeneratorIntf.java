package com.solrator.identityGuard.mobile.client.crypto;

/**
 * A source of random bytes.
 */
public interface RandomGeneratorIntf {

    /**
     * Fills the given array with random bytes.
     * @param dest the array to fill
     */
    void nextBytes(byte[] dest);
}

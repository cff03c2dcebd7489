package com.solrator.identityGuard.mobile.client.crypto;

/**
 * The SDK's random generator: a self-seeded generator whose state takes in the clock on every
 * block it makes.
 */
public final class RandomGenerator implements RandomGeneratorIntf {

    /**
     * The self-seeded generator doing the work.
     */
    private final SeededRandomGenerator generator = new SeededRandomGenerator();

    @Override
    public void nextBytes(byte[] dest) {
        generator.nextBytes(dest);
    }
}

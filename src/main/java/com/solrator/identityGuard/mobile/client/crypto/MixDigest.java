package com.solrator.identityGuard.mobile.client.crypto;

/**
 * The digest that gathers entropy for the random generators: SHA-512.
 */
final class MixDigest extends Digest {

    MixDigest() {
        super("SHA-512");
    }
}

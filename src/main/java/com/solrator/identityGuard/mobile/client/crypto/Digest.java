package com.solrator.identityGuard.mobile.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest, handing the work on to the platform's MessageDigest.
 */
public class Digest {

    /**
     * The platform digest doing the work.
     */
    private final MessageDigest md;

    /**
     * Creates a digest of the named algorithm.
     * @param algorithm the MessageDigest algorithm name
     * @exception IllegalStateException if the platform lacks the algorithm
     */
    Digest(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(algorithm + " not available", ex);
        }
    }

    /**
     * Updates the digest with one byte.
     * @param b the byte
     */
    public void update(byte b) {
        md.update(b);
    }

    /**
     * Updates the digest with all the given bytes.
     * @param data the bytes
     */
    public void update(byte[] data) {
        md.update(data);
    }

    /**
     * Updates the digest with a chunk of bytes.
     * @param data the bytes
     * @param offset the start offset
     * @param length the number of bytes
     */
    public void update(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    /**
     * Completes the digest and resets it.
     * @return the digest value
     */
    public byte[] doFinal() {
        return md.digest();
    }

    /**
     * Resets the digest.
     */
    public void reset() {
        md.reset();
    }

    /**
     * Returns the digest length in octets.
     * @return the digest length
     */
    public int getDigestLength() {
        return md.getDigestLength();
    }
}

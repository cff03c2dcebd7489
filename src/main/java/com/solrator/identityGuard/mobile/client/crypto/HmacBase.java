package com.solrator.identityGuard.mobile.client.crypto;

/**
 * HMAC standing on a message digest. HMAC "extends" the digest,
 * that is the resulting object itself has the digest API. 
 */
public abstract class HmacBase {
    

    /**
     * The used digest algorithm.
     */
    private Digest digest;

    /**
     * The inner and outer key pads.
     */
    private byte[] keyPads;

    /**
     * The block size in bytes.
     */
    private int blockSize;

    /**
     * A buffer used to update one byte.
     */
    private byte[] singleByte;


    /**
     * Creates a new HMAC on the specified digest.
     * @param digest the digest algorithm
     * @param blockSize the block size of the digest
     */
    HmacBase(Digest digest, int blockSize) {

        // keep block size
        this.blockSize = blockSize;

        // create key pads
        keyPads = new byte[blockSize * 2];

        // keep digest
        this.digest = digest;
    }


    /**
     * Returns the mac of the given (already updated) data
     * and resets the digest.
     * @return the mac
     */
    final public byte[] doFinal() {

        // complete the inner digest
        byte[] innerDigest = digest.doFinal();

        // feed inner digest to outer digest
        digest.update(keyPads, blockSize, blockSize);
        // The outer hash is H(opad || inner digest). keyPads holds the inner pad in its first
        // blockSize bytes and the outer pad in the next blockSize.
        digest.update(innerDigest, 0, innerDigest.length);

        // get final hmac
        byte[] hmac = digest.doFinal();

        // reset the digest algorithm
        reset();

        // return the mac
        return hmac;
    }
    

    /**
     * Returns the MAC length in octets.
     * @return the MAC length
     */
    final public int getMacLength() {

        // return Mac length
        return digest.getDigestLength();
    }


    /**
     * Sets the key to be used by HMAC.
     * @param key the secret bytes
     * @exception IllegalArgumentException for a null key
     */
    final public void init(byte[] key) {

        // check the argument
        if (key == null) {
            // A null key is rejected before any pad is touched, so the previous key stays in
            // effect.
            throw new IllegalArgumentException("The key cannot be null");
        }

        // size of the processed key
        int keySize = key.length;

        // Keys longer than the block are hashed first, as HMAC requires. Shorter keys are
        // zero-padded by the second loop.
        if (keySize > blockSize) {
            digest.reset();
            digest.update(key, 0, key.length);
            key = digest.doFinal();
            keySize = key.length;
        }

        // xor inner and outer pads with the key
        int i;
        // After hashing, keySize is the digest length, which must not exceed blockSize for these
        // indexes to stay in range.
        for(i = 0; i < keySize; i++) {
            keyPads[i] = (byte) (0x36 ^ key[i]);
            keyPads[i + blockSize] = (byte) (0x5C ^ key[i]);
        }
        // xor the rest of the pads with zeros.
        for(i = keySize; i < blockSize; i++) {
            keyPads[i] = (byte) (0x36);
            keyPads[i + blockSize] = (byte) (0x5C ^ 0);
        }

        // init the digest with the ipad
        digest.reset();
        // The digest is left primed with the inner pad, so update() may follow init() directly.
        // reset() restores this same state.
        digest.update(keyPads, 0, blockSize);
    }


    /**
     * Reset the digest.
     */
    final public void reset() {

        // reset the digest.
        digest.reset();

        // digest the inner pad
        digest.update(keyPads, 0, blockSize);
    }
    

    /**
     * Updates the mac with the specified byte.
     * @param b the input byte
     */
    final public void update(byte b) {

        // create buffer
        if (singleByte == null) {
            singleByte = new byte[1];
        }
        singleByte[0] = b;

        // update mac
        digest.update(singleByte, 0, 1);
    }


    /**
     * Updates the mac with the specified data chunk.
     * @param input the input bytes
     * @param offset the start offset in the input bytes
     * @param length the number of bytes to use
     */
    final public void update(byte[] input, int offset, int length) {

        // feed digest
        digest.update(input, offset, length);
    }
}

package com.solrator.identityGuard.mobile.client.crypto;

/**
 * The SHA-1 compression function (FIPS 180-4), applied to a caller-held state.
 */
final class Sha1Core {

    private Sha1Core() {
    }

    /**
     * Compresses one 512-bit block into the 5-word state.
     * @param state the five state words, updated in place
     * @param block the 16 block words; when null, the words are read big-endian from data
     * @param data the block bytes, used when block is null
     * @param offset the offset of the block in data
     */
    static void transform(int[] state, int[] block, byte[] data, int offset) {
        int[] w = new int[80];
        for (int t = 0; t < 16; t++) {
            if (block != null) {
                w[t] = block[t];
            } else {
                int o = offset + 4 * t;
                w[t] = (data[o] << 24) | ((data[o + 1] & 0xFF) << 16)
                        | ((data[o + 2] & 0xFF) << 8) | (data[o + 3] & 0xFF);
            }
        }
        for (int t = 16; t < 80; t++) {
            w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
        for (int t = 0; t < 80; t++) {
            int f;
            int k;
            if (t < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (t < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (t < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
    }
}

package com.solrator.identityGuard.mobile.client.crypto;

/**
 * PBKDF2 (PKCS #5 v2.0) key derivation over a given HMAC.
 */
public final class Pbkdf2 {

    /**
     * The pseudo-random function.
     */
    private HmacBase prf;

    /**
     * Sets the HMAC used as pseudo-random function.
     * @param prf the HMAC
     */
    public void setPrf(HmacBase prf) {
        this.prf = prf;
    }

    /**
     * Derives a key.
     * @param password the password bytes (the HMAC key)
     * @param salt the salt
     * @param iterations the iteration count
     * @param length the key length in octets
     * @return the derived key
     */
    public byte[] kdf(byte[] password, byte[] salt, int iterations, int length) {
        prf.init(password);
        int hLen = prf.getMacLength();
        byte[] result = new byte[length];
        byte[] counter = new byte[4];
        for (int block = 1, pos = 0; pos < length; block++, pos += hLen) {
            counter[0] = (byte) (block >>> 24);
            counter[1] = (byte) (block >>> 16);
            counter[2] = (byte) (block >>> 8);
            counter[3] = (byte) block;
            // U1 = PRF(P, S || INT(i)), Uj = PRF(P, Uj-1); T = U1 ^ ... ^ Uc
            prf.update(salt, 0, salt.length);
            prf.update(counter, 0, 4);
            byte[] u = prf.doFinal();
            byte[] t = u.clone();
            for (int j = 1; j < iterations; j++) {
                prf.update(u, 0, u.length);
                u = prf.doFinal();
                for (int k = 0; k < t.length; k++) {
                    t[k] ^= u[k];
                }
            }
            System.arraycopy(t, 0, result, pos, Math.min(hLen, length - pos));
        }
        return result;
    }
}

/*
 * Checks the crypto primitives against known answers. It runs one SHA-1 compression of a
 * hand-padded block, HMAC-SHA256 with a key longer than the block, and PBKDF2-HMAC-SHA256 for
 * several iteration counts and output lengths. It also checks that both self-seeded random
 * generators give output that differs from call to call and is not all zero.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoVectorsTest {

    private static String hex(byte[] b) {
        // BigInteger drops leading zero bytes, so the format width of twice the byte count puts
        // them back.
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void sha1CoreCompressesPaddedAbc() {
        // These are the SHA-1 initial state words. The block holds 'a', 'b', 'c' and the 0x80 pad
        // byte in its first word, and the message bit length 24 in its last word, so one transform
        // yields the digest of "abc".
        int[] state = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        int[] block = new int[16];
        block[0] = 0x61626380;
        block[15] = 24;
        Sha1Core.transform(state, block, null, 0);
        byte[] out = new byte[20];
        // The five state words become the 20 digest bytes, and the expected hash only matches if
        // they are written big-endian.
        com.solrator.identityGuard.mobile.client.Base64Codec.intsToBytes(state, out, 0);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(out));
    }

    @Test
    public void hmacSha256WithKeyLongerThanBlock() {
        // RFC 4231 test case 6
        byte[] key = new byte[131];
        // 131 bytes exceed the 64-byte SHA-256 block, so the MAC has to hash the key first.
        Arrays.fill(key, (byte) 0xaa);
        byte[] data = ascii("Test Using Larger Than Block-Size Key - Hash Key First");
        HmacSha256 mac = new HmacSha256();
        mac.init(key);
        mac.update(data, 0, data.length);
        assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
                hex(mac.doFinal()));
    }

    @Test
    public void pbkdf2HmacSha256Vectors() {
        Pbkdf2 kdf = new Pbkdf2();
        kdf.setPrf(new HmacSha256());
        assertEquals("120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b",
                hex(kdf.kdf(ascii("password"), ascii("salt"), 1, 32)));
        assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a",
                hex(kdf.kdf(ascii("password"), ascii("salt"), 4096, 32)));
        // 40 bytes need two 32-byte PRF blocks, so this case checks the block counter and the
        // truncation of the second block.
        assertEquals("348c89dbcbd32b2f32d814b8116e84cf2b17347ebc1800181c4e2a1fb8dd53e1c635518c7dac47e9",
                hex(kdf.kdf(ascii("passwordPASSWORDpassword"),
                        ascii("saltSALTsaltSALTsaltSALTsaltSALTsalt"), 4096, 40)));
    }

    @Test
    public void selfSeededGeneratorsDifferCallToCall() {
        // Two calls on one generator must differ and must not be all zero. Below, two fresh
        // instances must also differ, which shows that a new instance does not start from a fixed
        // seed.
        for (RandomGeneratorIntf rand : new RandomGeneratorIntf[] {
                new SeededRandomGenerator(), new RandomGenerator() }) {
            byte[] a = new byte[32];
            byte[] b = new byte[32];
            rand.nextBytes(a);
            rand.nextBytes(b);
            assertFalse(Arrays.equals(a, b));
            assertFalse(Arrays.equals(a, new byte[32]));
        }
        byte[] c = new byte[32];
        byte[] d = new byte[32];
        new RandomGenerator().nextBytes(c);
        new RandomGenerator().nextBytes(d);
        assertFalse(Arrays.equals(c, d));
    }
}

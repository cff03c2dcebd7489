/*
 * Tests OTP computations against fixed vectors. It covers TOTP over HMAC-SHA256 with a 30-second
 * step, a Base64 HMAC-SHA256 helper, a bounded random-integer helper, and OCRA responses for 8-
 * and 6-digit suites. Two OtpGenerator classes are involved: the one in this package produces the
 * value under test, and the one in the otp package, called by its full name, computes the expected
 * value at a given step.
 */
package com.solrator.identityGuard.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.identityGuard.mobile.client.crypto.RandomGenerator;
import com.solrator.identityGuard.mobile.client.otp.OcraCalculator;
import com.solrator.identityGuard.mobile.client.otp.OtpDigitsHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OtpTest {

    /**
     * The 32 ASCII digits are the SHA-256 seed used by the published TOTP and OCRA test vectors.
     */
    private static final byte[] KEY32 =
            "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void totpHasOtpLengthDigitsOfThePreviousStep() {
        for (int length : new int[] {6, 8}) {
            // The step is taken before the call and reduced by one, because the value under test
            // should come from the previous 30-second step. If a step boundary passes between the
            // two calls, the value matches step + 1 instead, which the second comparison accepts.
            long step = System.currentTimeMillis() / 30000L - 1;
            String otp = OtpGenerator.computeTotpValue(KEY32, length);
            assertTrue(otp, otp.matches("\\d{" + length + "}"));
            assertTrue(otp.equals(com.solrator.identityGuard.mobile.client.otp.OtpGenerator
                            .generate("HmacSHA256", KEY32, step, length))
                    || otp.equals(com.solrator.identityGuard.mobile.client.otp.OtpGenerator
                            .generate("HmacSHA256", KEY32, step + 1, length)));
        }
    }

    @Test
    public void totpSha256MatchesRfc6238Vectors() {
        // The times are in seconds. Dividing by 30 gives the step counter, so 59 gives step 1.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] otps = {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"};
        for (int i = 0; i < times.length; i++) {
            assertEquals(otps[i], com.solrator.identityGuard.mobile.client.otp.OtpGenerator
                    .generate("HmacSHA256", KEY32, times[i] / 30, 8));
        }
    }

    @Test
    public void hmacStringIsBase64HmacSha256OfDecodedText() {
        // RFC 4231 test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                OtpGenerator.computeHmacString("d2hhdCBkbyB5YSB3YW50IGZvciBub3RoaW5nPw==",
                        "Jefe".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void nextRandomIntStaysBelowLimit() {
        // With 200 draws over a limit of 5, each of the values 0 to 4 is expected to appear. A
        // limit of 1 leaves 0 as the only result.
        RandomGenerator rand = new RandomGenerator();
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 200; i++) {
            seen[OtpGenerator.nextRandomInt(rand, 5)] = true;
        }
        for (boolean s : seen) {
            assertTrue(s);
        }
        assertEquals(0, OtpGenerator.nextRandomInt(rand, 1));
    }

    @Test
    public void ocraResponsesForBothSuites() {
        // RFC 6287 appendix C, OCRA-1:HOTP-SHA256-8:QA08 with the 32-byte key
        assertEquals("28247970", ocra(8, "CLI22220SRV11110"));
        // Swapping the client and server halves of the question must change the response.
        assertEquals("15510767", ocra(8, "SRV11110CLI22220"));
        // OCRA-1:HOTP-SHA256-6:QA08 over the same key and question; any other length means 6
        assertEquals("004179", ocra(6, "CLI22220SRV11110"));
        assertEquals("004179", ocra(0, "CLI22220SRV11110"));
    }

    private static String ocra(int otpLength, String question) {
        return OcraCalculator.computeResponse(OtpDigitsHelper.fromLength(otpLength), KEY32,
                question.getBytes(StandardCharsets.US_ASCII), null);
    }
}

/*
 * Tests the activation-code helpers. It checks that a 16-digit code decodes into its OTP length,
 * flag and raw bytes, and that each refused code gives its exact message. It also covers Luhn
 * check digits over a given digit count, the validation of a generated registration code, and the
 * Base64 codec's tolerance of line breaks and missing padding together with its line-wrapping
 * encoder.
 */
package com.solrator.identityGuard.mobile.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.identityGuard.mobile.client.crypto.RandomGenerator;

import org.junit.Test;

public class ActivationCodesTest {

    @Test
    public void decodesActivationCodeWithOtpLengthFromFlagBit() {
        // 123456789012340 + check digit 3; low byte 0x74: bit 1 clear (6 digits), bit 2 set
        ActivationCode six = ActivationCodes.decodeActivationCode("1234567890123403");
        assertEquals(6, six.getOtpLength());
        assertFalse(six.isFlagOne());
        // The raw bytes are the 15-digit data value without its check digit, as a 7-byte
        // big-endian number: 0x007048860DDF74 = 123456789012340. Its low byte, 0x74, is binary
        // 0111 0100.
        assertArrayEquals(new byte[] {0x00, 0x70, 0x48, (byte) 0x86, 0x0d, (byte) 0xdf, 0x74},
                six.getRawBytes());
        // 123456789012343 + 7, dashes ignored; low byte 0x77: bit 1 set (8 digits), bit 0 set
        ActivationCode eight = ActivationCodes.decodeActivationCode("1234-5678-9012-3437");
        // 123456789012343 is the value above plus 3, so the low byte becomes 0x77, binary 0111
        // 0111, and has bit 1 set for 8 digits.
        assertEquals(8, eight.getOtpLength());
        assertTrue(eight.isFlagOne());
    }

    @Test
    public void refusesBadCodesWithTheirMessages() {
        // Each refusal is matched to its exact message, so a change of wording or of the order of
        // the checks fails here. A non-digit in the last place is reported as a bad check digit,
        // and a non-digit earlier is reported as not a number. Fifteen characters are refused for
        // their count rather than being read as a shorter code.
        assertRefused("1234567890123404",
                "'1234567890123404' is not a valid code; the check digit is incorrect");
        assertRefused("123456789012340A", "'A' is not a valid check digit");
        assertRefused("12345678901234A3", "'12345678901234A3' is not a valid code; it is not a number");
        assertRefused("123456789012340", "Given code does not have the correct number of digits");
    }

    private static void assertRefused(String code, String message) {
        try {
            ActivationCodes.decodeActivationCode(code);
            fail(code + " accepted");
        } catch (IllegalArgumentException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void luhnCheckDigits() {
        // The second argument is the number of digits the value is padded to. With 9, the value
        // 327938 becomes 000327938, and its digit 7 gives the display code 00032-79387 validated
        // below.
        assertEquals(3, ActivationCodes.computeCheckDigit(7992739871L, 10));
        // the example of generateCode: 327938 over 9 digits gives 7
        assertEquals(7, ActivationCodes.computeCheckDigit(327938L, 9));
        ActivationCodes.validateActivationCode("00032-79387");
        try {
            // Changing only the check digit must make validation fail.
            ActivationCodes.validateActivationCode("00032-79388");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void generatedRegistrationCodeValidates() {
        ActivationCode ac = ActivationCodes.decodeActivationCode("1234567890123429");
        GeneratedCode code = ActivationCodes.generateCode("12345-67890", ac, new RandomGenerator());
        // The display code must be ten digits in two groups of five that pass validation. It comes
        // with a 16-byte HMAC.
        assertTrue(code.getDisplayCode(), code.getDisplayCode().matches("\\d{5}-\\d{5}"));
        ActivationCodes.validateActivationCode(code.getDisplayCode());
        assertEquals(16, code.getHmac().length);
    }

    @Test
    public void base64AcceptsUnpaddedAndLineBrokenInput() {
        // The CR LF is skipped and the missing padding is tolerated, so "AQID" plus "BA" decodes
        // to the same four bytes as the padded form.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Base64Codec.decode("AQID\r\nBA"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Base64Codec.decode("AQIDBA=="));
        // a serial number used as salt: 10 characters give 7 bytes
        assertEquals(7, Base64Codec.decode("1234567890").length);
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        String lines = Base64Codec.encode(data, false, 75);
        // 100 bytes encode to 136 characters, so with a line length of 75 there is a break, and it
        // falls right after the 75th character.
        assertEquals(75, lines.indexOf('\n'));
        assertArrayEquals(data, Base64Codec.decode(lines));
    }
}

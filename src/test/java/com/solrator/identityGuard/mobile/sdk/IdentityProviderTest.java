/*
 * Tests identity creation. An identity generated from a device ID, a dashed serial number and an
 * activation code must have the serial without dashes, a registration code that passes validation,
 * and OTPs of the length set in the code. Its registration code must also survive encoding until
 * it is cleared. Bad serials and activation codes must be refused.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.solrator.identityGuard.mobile.client.ActivationCodes;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityProviderTest {

    private static final String SERIAL = "34684-54891";

    /** A valid activation code; bit 1 of its low byte asks for 8-digit OTPs. */
    private static String activationCode(long data) {
        // The Luhn digit over 15 digits is appended, so a 15-digit value becomes a 16-digit code.
        return data + "" + ActivationCodes.computeCheckDigit(data, 15);
    }

    @Before
    public void initialize() {
        // This runs before each test so the platform delegate has an application context.
        PlatformDelegate.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void generatedIdentity() throws Exception {
        // The low byte of 123456789012346 is 0x7A, binary 0111 1010, which has bit 1 set, hence 8
        // digits.
        String code = activationCode(123456789012346L);
        assertEquals(8, ActivationCodes.decodeActivationCode(code).getOtpLength());

        Identity identity = new IdentityProvider().generate("device-1", SERIAL, code);
        assertEquals("device-1", identity.getDeviceId());
        assertEquals("3468454891", identity.getSerialNumber());
        String registrationCode = identity.getRegistrationCode();
        ActivationCodes.validateActivationCode(registrationCode);

        String otp = identity.getOTP();
        assertEquals(8, otp.length());
        // While a registration code is held, getRegistrationCodeOrOTP returns it instead of the
        // OTP. Once it is cleared below, the same call returns the OTP.
        assertEquals(registrationCode, identity.getRegistrationCodeOrOTP(otp));
        // kept through storage until cleared
        identity = EncodingUtils.decodeIdentity(EncodingUtils.encodeIdentity(identity));
        assertEquals(registrationCode, identity.getRegistrationCode());
        identity.clearRegistrationCode();
        assertNull(identity.getRegistrationCode());
        assertEquals(otp, identity.getRegistrationCodeOrOTP(otp));
    }

    @Test
    public void invalidCodesAreRefused() {
        IdentityProvider.validateSerialNumber(SERIAL);
        IdentityProvider.validateActivationCode(activationCode(123456789012346L));
        // Changing the last digit breaks the check digit in both cases: the serial ends in 2
        // instead of 1, and the code ends in 7 instead of its Luhn digit.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateSerialNumber("3468454892"));
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateActivationCode("1234567890123467"));
        IdentityGuardMobileException e = assertThrows(IdentityGuardMobileException.class,
                () -> new IdentityProvider().generate("device-1", SERIAL, "1234"));
        assertNotNull(e.getMessage());
    }
}

package com.solrator.identityGuard.mobile.client.otp;

/**
 * Maps an identity's OTP length to the digit count of its OCRA responses.
 */
public final class OtpDigitsHelper
{
	private OtpDigitsHelper()
	{
	}

	/**
	 * Returns the response digit count for an OTP length: 8 for 8, otherwise 6, the two suites
	 * SdkHelpers.getOcraSuiteForLength names.
	 */
	public static int fromLength(int otpLength)
	{
		return (otpLength == 8) ? 8 : 6;
	}
}

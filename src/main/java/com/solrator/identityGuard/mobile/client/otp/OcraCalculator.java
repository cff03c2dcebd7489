package com.solrator.identityGuard.mobile.client.otp;

import com.solrator.identityGuard.mobile.sdk.SdkHelpers;

import java.nio.charset.StandardCharsets;

/**
 * OCRA (RFC 6287) responses for the suites OCRA-1:HOTP-SHA256-6:QA08 and
 * OCRA-1:HOTP-SHA256-8:QA08.
 */
public final class OcraCalculator
{
	/**
	 * The size of the question field in the OCRA data input.
	 */
	private static final int QUESTION_LENGTH = 128;

	private OcraCalculator()
	{
	}

	/**
	 * Computes the OCRA response to a question.
	 * 
	 * @param digits
	 *            the response digits (6 or 8), naming the suite
	 * @param seed
	 *            the secret key
	 * @param question
	 *            the question bytes (at most 128)
	 * @param signature
	 *            unused: the two suites carry no password or session data
	 * @return the response
	 */
	public static String computeResponse(int digits, byte[] seed, byte[] question,
			byte[] signature)
	{
		byte[] suite = SdkHelpers.getOcraSuiteForLength(digits).getBytes(StandardCharsets.US_ASCII);
		// DataInput = OCRASuite || 0x00 || Q, Q left-aligned and zero-filled to 128 bytes
		byte[] message = new byte[suite.length + 1 + QUESTION_LENGTH];
		System.arraycopy(suite, 0, message, 0, suite.length);
		System.arraycopy(question, 0, message, suite.length + 1, question.length);
		return OtpGenerator.truncate(OtpGenerator.mac("HmacSHA256", seed, message), digits);
	}
}

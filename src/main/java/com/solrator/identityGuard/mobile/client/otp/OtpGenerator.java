package com.solrator.identityGuard.mobile.client.otp;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226) over a named MAC; with the time step as counter it gives TOTP (RFC 6238).
 */
public final class OtpGenerator
{
	private OtpGenerator()
	{
	}

	/**
	 * Computes the OTP for a counter value.
	 * 
	 * @param macAlgorithm
	 *            the Mac algorithm name, e.g. "HmacSHA256"
	 * @param seed
	 *            the secret key
	 * @param counter
	 *            the moving factor (event counter or time step)
	 * @param digits
	 *            the number of digits
	 * @return the OTP, left-padded with zeros to the number of digits
	 */
	public static String generate(String macAlgorithm, byte[] seed, long counter, int digits)
	{
		byte[] message = new byte[8];
		for (int i = 7; i >= 0; i--, counter >>>= 8)
		{
			message[i] = (byte) counter;
		}
		return truncate(mac(macAlgorithm, seed, message), digits);
	}

	/**
	 * Returns the MAC of the message under the seed.
	 */
	static byte[] mac(String macAlgorithm, byte[] seed, byte[] message)
	{
		try
		{
			Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(new SecretKeySpec(seed, macAlgorithm));
			return mac.doFinal(message);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(macAlgorithm + " not available", ex);
		}
	}

	/**
	 * The dynamic truncation of RFC 4226, reduced to the given number of decimal digits.
	 */
	static String truncate(byte[] hash, int digits)
	{
		int offset = hash[hash.length - 1] & 0x0F;
		int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		long modulus = 1;
		for (int i = 0; i < digits; i++)
		{
			modulus *= 10;
		}
		StringBuilder otp = new StringBuilder(Long.toString(binary % modulus));
		while (otp.length() < digits)
		{
			otp.insert(0, '0');
		}
		return otp.toString();
	}
}

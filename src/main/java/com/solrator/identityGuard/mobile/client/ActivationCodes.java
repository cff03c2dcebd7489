package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.mobile.client.crypto.HmacBase;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;

/**
 * This class provides methods to deal with activation codes.
 * 
 */
public class ActivationCodes
{
	/**
	 * The array used to compute the check digit for Luhn digit computation.
	 * For a digit n, the value LUHN_DOUBLED[n] is the digit sum of n doubled,
	 * as used when performing Luhn checks.
	 */
	private static final int[] LUHN_DOUBLED = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	/**
	 * Computes the check digit for the given code.
	 * 
	 * @param number
	 *            the number in question
	 * @param digits
	 *            the number of digits in number
	 * @return the check digit
	 */
	public static int computeCheckDigit(long number, int digits)
	{
		// Luhn sum taken from the least significant digit. That digit is doubled first because the
		// check digit will sit to its right. Example: 7992739871 with 10 digits sums to 67, giving
		// check digit 3.
		int sum = 0;
		boolean doubleNextDigit = true;
		while (digits-- > 0)
		{
			int d = (int) (number % 10);
			number /= 10;
			if (doubleNextDigit)
			{
				d = LUHN_DOUBLED[d];
			}
			sum += d;
			doubleNextDigit = !doubleNextDigit;
		}
		int cd = sum % 10;
		// A remainder of 0 maps to 0, so the result is always 0..9.
		return (cd > 0) ? (10 - cd) : cd;
	}

	private static int hmacTruncate(byte[] key, String code)
	{
		// Dashes are removed and the rest is Base64-decoded to form the HMAC message.
		byte[] message = Base64Codec.decode(Base64Codec.removeChar(code, '-'));
		HmacBase mac = new HmacSha256();
		mac.init(key);
		mac.update(message, 0, message.length);
		byte[] hash = mac.doFinal();
		// Takes the last two HMAC bytes and keeps only the low 5 bits of the first. The result is
		// 13 bits, 0..8191.
		int ofs = hash.length - 2;
		int highBits = (hash[ofs] & 0x1F);
		highBits = highBits << 8;
		return highBits | (hash[ofs + 1] & 0xFF);
	}

	// Validates and parses the given code.
	private static long parseAndValidateCode(String code, int digitCount)
			throws IllegalArgumentException
	{
		// Dashes are ignored for the length and digit checks, so "1234-5678" counts as 8 digits.
		code = Base64Codec.removeChar(code, '-');

		if (code.length() != digitCount)
		{
			throw new IllegalArgumentException(
					"Given code does not have the correct number of digits");
		}

		String codeSansLuhn = code.substring(0, code.length() - 1);
		char luhn = code.charAt(code.length() - 1);
		int check;

		if (('0' <= luhn) && (luhn <= '9'))
		{
			check = luhn - '0';
		}
		else
		{
			throw new IllegalArgumentException("'" + luhn
					+ "' is not a valid check digit");
		}

		long number;
		try
		{
			number = Long.parseLong(codeSansLuhn);
			// parseLong accepts a leading '-', so negative values are rejected here.
			if (number < 0L)
			{
				throw new NumberFormatException();
			}
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("'" + code
					+ "' is not a valid code; it is not a number");
		}

		// The Luhn check covers the digitCount-1 digits before the check digit.
		if (check != computeCheckDigit(number, digitCount - 1))
		{
			throw new IllegalArgumentException("'" + code
					+ "' is not a valid code; the check digit is incorrect");
		}
		return number;
	}

	/**
	 * Decodes an activation code after validating its form and check digit.
	 * 
	 * @param code
	 *            the code
	 * @return an ActivationCode record for the code
	 * @throws IllegalArgumentException
	 *             if the activation code is in an improper form
	 */
	public static ActivationCode decodeActivationCode(String code)
			throws IllegalArgumentException
	{
		// 16 characters are 15 data digits plus a check digit. Fifteen digits are below 10^15 <
		// 2^50, so they fit in the 7 bytes below.
		long number = parseAndValidateCode(code, 16);

		// Convert the number into the raw bytes.
		byte raw[] = new byte[7];
		// Big-endian order: the least significant byte lands in raw[6].
		for (int i = raw.length - 1; i >= 0; i--, number >>>= 8)
		{
			raw[i] = (byte) (number & 0xFF);
		}

		ActivationCode ret = new ActivationCode();

		ret.setCode(code);

		// The low byte holds the flag bits. Bit 0 is flagOne, bit 1 selects the OTP length and bit
		// 2 is flagFour.
		int flags = raw[raw.length - 1];

		// Set the flagOne field.
		if ((flags & 1) == 1)
		{
			ret.setFlagOne(true);
		}

		// Set the OTP length.
		switch (flags & 2)
		{
		case 0:
			// A clear bit 1 means a 6-digit OTP; a set bit means 8 digits.
			ret.setOtpLength(6);
			break;
		case 2:
			ret.setOtpLength(8);
			break;
		default:
			throw new IllegalArgumentException("'" + code
					+ "' is not a valid activation code; "
					+ "invalid OTP length specified");
		}

		// Set the flagFour field.
		if ((flags & 4) == 4)
		{
			ret.setFlagFour(true);
		}
		else
		{
			ret.setFlagFour(false);
		}

		// Set the raw bytes.
		ret.setRawBytes(raw);
		return ret;
	}

	/**
	 * Generates a code using the activation code provided, using the
	 * given RNG.
	 * 
	 * @param serialNumber
	 *            the code used as salt and HMAC message
	 * @param ac
	 *            the activation code that this code is for.
	 * @param rand
	 *            the random generator used to generate the nonce
	 * @return the generated code
	 */
	public static GeneratedCode generateCode(String serialNumber, ActivationCode ac,
			RandomGeneratorIntf rand)
	{
		byte[] nonce = new byte[2];
		int checksum;
		byte[] derivedKey;
		long codeValue;
		do
		{
			rand.nextBytes(nonce);
			// Derive a key for the HMAC.
			derivedKey = deriveKeyWithExtra(serialNumber, ac.getRawBytes(), nonce,
					ac.getSeedBytes());
			checksum = hmacTruncate(derivedKey, serialNumber);
			// The 13-bit HMAC value sits above the two nonce bytes. Example: checksum 5 and nonce
			// {0x01, 0x02} give 5*65536 + 258 = 327938.
			codeValue = checksum;
			for (int i = 0; i < nonce.length; i++)
			{
				codeValue <<= 8;
				codeValue |= (0xFF & (long) nonce[i]);
			}
		} while (codeValue >= 1000000000);
		GeneratedCode code = new GeneratedCode();
		code.setNonce(nonce);
		code.setChecksum(checksum);
		code.setHmac(derivedKey);
		// The check digit covers 9 digits, giving the 10-digit form that validateActivationCode
		// accepts. Example: 327938 gives check digit 7, then "0003279387" and display
		// "00032-79387".
		int luhn = ActivationCodes.computeCheckDigit(codeValue, 9);
		String codeString = codeValue + String.valueOf(luhn);
		/* Pad the code with leading 0s */ 
		while(codeString.length() < 10)
		{
			codeString = "0" + codeString;
		}
		code.setDisplayCode(ActivationCodes.groupWithSeparator(codeString, 5, '-'));
		return code;
	}

	public static String groupWithSeparator(String code, int groupSize,
			char separator)
	{
		StringBuffer buff = new StringBuffer(code.length() + 4);
		for (int i = 1; i <= code.length(); i++)
		{
			buff.append(code.charAt(i - 1));
			// No separator follows the last character, so "0123456789" with groups of 5 becomes
			// "01234-56789".
			if ((i % groupSize) == 0 && (i < code.length()))
			{
				buff.append(separator);
			}
		}
		return buff.toString();
	}

	/**
	 * Derives a 16-byte key from the raw bytes and nonce with PBKDF2,
	 * salted with the decoded code.
	 * 
	 * @param serialNumber
	 *            the code used as salt
	 * @param rawBytes
	 *            the raw activation code bytes
	 * @param nonce
	 *            the nonce
	 * @return the derived key
	 */
	static byte[] deriveKey(String serialNumber, byte[] rawBytes, byte[] nonce)
	{
		// The key material is rawBytes followed by the nonce. Changing this order changes every
		// derived key.
		byte[] data = new byte[rawBytes.length + nonce.length];
		System.arraycopy(rawBytes, 0, data, 0, rawBytes.length);
		System.arraycopy(nonce, 0, data, rawBytes.length, nonce.length);

		byte[] salt = Base64Codec.decode(Base64Codec.removeChar(serialNumber, '-'));

		HmacSha256 prf = new HmacSha256();
		Pbkdf2 pbkdf2 = new Pbkdf2();
		pbkdf2.setPrf(prf);

		// Returns the 16-byte key this method documents.
		return pbkdf2.kdf(data, salt, 8, 16);
	}

	static byte[] deriveKeyWithExtra(String serialNumber, byte[] rawBytes, byte[] nonce,
			byte[] extra)
	{
		// With no extra bytes, the result is exactly the key deriveKey returns.
		if (extra == null || extra.length == 0)
		{
			return ActivationCodes.deriveKey(serialNumber, rawBytes, nonce);
		}
		else
		{
			// The extra bytes go after rawBytes and the nonce.
			byte[] data = new byte[rawBytes.length + nonce.length + extra.length];
			System.arraycopy(rawBytes, 0, data, 0, rawBytes.length);
			System.arraycopy(nonce, 0, data, rawBytes.length, nonce.length);
			System.arraycopy(extra, 0, data, rawBytes.length + nonce.length,
					extra.length);

			byte[] salt = Base64Codec.decode(Base64Codec.removeChar(serialNumber, '-'));
			HmacSha256 prf = new HmacSha256();
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(prf);
			return pbkdf2.kdf(data, salt, 8, 16);
		}
	}

	/**
	 * Checks the validity of the given code; the code is
	 * valid if all of the following are true:
	 * <ul>
	 * <li>it is composed of digits and dashes
	 * <li>it without dashes has exactly 10 characters
	 * <li>it passes a Luhn check of the first nine digits using the last digit
	 * </ul>
	 * 
	 * @param code
	 *            the code to check
	 * @throws IllegalArgumentException
	 *             if the code is invalid
	 */
	public static void validateActivationCode(String code)
			throws IllegalArgumentException
	{
		// 10 characters are 9 digits plus a check digit, the format generateCode produces.
		parseAndValidateCode(code, 10);
	}
}

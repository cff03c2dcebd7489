/*
 * Produces one-time passwords and related helpers. generateOtp uses the identity's third-party OTP
 * provider when one exists, and otherwise computes a time-based value from the identity's seed
 * with HMAC-SHA256. nextRandomInt draws uniform values below a limit by rejection sampling.
 * computeHmacString returns a Base64 HMAC-SHA256 of Base64-decoded text.
 */
package com.solrator.identityGuard.mobile.client;

import android.content.Context;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;

/**
 * OTP (one-time password) generator.
 */
public class OtpGenerator
{
	public static int nextRandomInt(RandomGeneratorIntf rand, int limit)
	{
		// The class lock guards the single static randomBuffer shared by all callers.
		synchronized (OtpGenerator.class)
		{
			if (limit > 1)
			{
				if (randomBuffer == null)
				{
					randomBuffer = new byte[4];
				}
				// This loop builds allOnesMask, the smallest all-ones bit pattern covering every
				// value below limit. For limit 10 it grows through 0, 1, 3 and 7 and ends at 15.
				int mask = 1;
				int allOnesMask = 0;
				while (mask < limit)
				{
					mask <<= 1;
					allOnesMask = (allOnesMask << 1) | 1;
				}
				rand.nextBytes(randomBuffer);
				while (true)
				{
					// Masked values above limit - 1 are rejected and redrawn, so the result stays
					// uniform. With limit 10, the values 10 to 15 are redrawn.
					int v = allOnesMask & Base64Codec.bytesToInt(randomBuffer, 0);
					if (v < limit)
					{
						return v;
					}
					else
					{
						rand.nextBytes(randomBuffer);
					}
				}
			}
			else
			{
				// A limit of 1 or less gives 0 without consuming random bytes.
				return 0;
			}
		}
	}

	private static byte[] randomBuffer;
	
	public static String generateOtp(Context context, Identity identity) throws IdentityGuardMobileException  {
		ThirdPartyTokenManager tokenManager = identity.getTokenManagerInstance();
		if(tokenManager != null && tokenManager.getOTPProvider() != null)  {
			return tokenManager.getOTPProvider().getOtp(identity);
		}
		else  {
			return computeTotpValue(identity.getSeed(),
					identity.getOTPLength());
		}
	}

	public static String computeHmacString(String text, byte[] key)
	{
		byte[] textBytes = Base64Codec.decode(text);
		HmacSha256 hmac = new HmacSha256();
		hmac.init(key);
		hmac.update(textBytes, 0, textBytes.length);
		return Base64Codec.encode(hmac.doFinal(), false, 0);
	}

	public static String computeTotpValue(byte[] seedValue, int otpLength)
	{
		long curTimeStep = System.currentTimeMillis() / 30000L;
		// The step is moved back one window. At 90,000 ms, step 3 becomes 2.
		curTimeStep = curTimeStep - 1L;
		return com.solrator.identityGuard.mobile.client.otp.OtpGenerator
				.generate("HmacSHA256", seedValue, curTimeStep, otpLength);
	}
}

package com.solrator.identityGuard.mobile.client;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the client.
 */
public class ClientUtils
{
	/**
	 * Returns the UTF-8 bytes of the given text, the form in which joined transaction fields are
	 * signed.
	 */
	public static byte[] decode64(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
}

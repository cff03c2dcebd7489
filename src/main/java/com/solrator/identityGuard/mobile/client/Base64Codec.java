package com.solrator.identityGuard.mobile.client;

import java.util.Base64;

/**
 * Base64 encoding and decoding, plus the big-endian byte/int conversions the generators use.
 */
public class Base64Codec
{
	/**
	 * Decodes Base64 text. Whitespace (line breaks included) is ignored and the trailing padding
	 * may be left out.
	 * 
	 * @param text
	 *            the Base64 text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException
	 *             if the text is not valid Base64
	 */
	public static byte[] decode(String text) throws IllegalArgumentException
	{
		if (text == null)
		{
			throw new IllegalArgumentException("The text cannot be null");
		}
		StringBuilder buff = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isWhitespace(c))
			{
				buff.append(c);
			}
		}
		return Base64.getDecoder().decode(buff.toString());
	}

	/**
	 * Encodes bytes as Base64 text.
	 * 
	 * @param data
	 *            the bytes to encode
	 * @param urlSafe
	 *            true for the URL and file name safe alphabet
	 * @param lineLength
	 *            the number of characters per line, 0 for a single line
	 * @return the Base64 text, lines separated by "\n"
	 */
	public static String encode(byte[] data, boolean urlSafe, int lineLength)
	{
		String text = (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder())
				.encodeToString(data);
		if (lineLength <= 0 || text.length() <= lineLength)
		{
			return text;
		}
		StringBuilder buff = new StringBuilder(text.length() + text.length() / lineLength);
		for (int i = 0; i < text.length(); i += lineLength)
		{
			if (i > 0)
			{
				buff.append('\n');
			}
			buff.append(text, i, Math.min(text.length(), i + lineLength));
		}
		return buff.toString();
	}

	/**
	 * Returns the string without any occurrence of the given character.
	 */
	public static String removeChar(String s, char c)
	{
		StringBuilder buff = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) != c)
			{
				buff.append(s.charAt(i));
			}
		}
		return buff.toString();
	}

	/**
	 * Reads a big-endian int from four bytes at the given offset.
	 */
	public static int bytesToInt(byte[] src, int offset)
	{
		return (src[offset] << 24) | ((src[offset + 1] & 0xFF) << 16)
				| ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
	}

	/**
	 * Reads count big-endian ints from src into dest.
	 */
	public static void bytesToInts(byte[] src, int srcOffset, int[] dest,
			int destOffset, int count)
	{
		for (int i = 0; i < count; i++)
		{
			dest[destOffset + i] = bytesToInt(src, srcOffset + 4 * i);
		}
	}

	/**
	 * Writes all ints of src big-endian into dest from the given offset.
	 */
	public static void intsToBytes(int[] src, byte[] dest, int destOffset)
	{
		for (int i = 0; i < src.length; i++)
		{
			int v = src[i];
			int o = destOffset + 4 * i;
			dest[o] = (byte) (v >>> 24);
			dest[o + 1] = (byte) (v >>> 16);
			dest[o + 2] = (byte) (v >>> 8);
			dest[o + 3] = (byte) v;
		}
	}
}

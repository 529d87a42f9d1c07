package com.adobe.air;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text of the first bytes of an array.
 */
public class Base64Util
{
	public static String encode(byte[] data, int length)
	{
		return Base64.getEncoder().encodeToString(Arrays.copyOf(data, length));
	}
}

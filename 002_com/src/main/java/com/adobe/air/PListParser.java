package com.adobe.air;

/**
 * Reads a framework's identifier from its binary property list. The identifier's key is hidden text.
 */
public class PListParser
{
	public static String identifier;

	public static void parse(byte[] plist)
	{
		throw new UnsupportedOperationException("The framework identifier's key is hidden text");
	}
}

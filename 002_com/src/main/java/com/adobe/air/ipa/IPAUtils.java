package com.adobe.air.ipa;

/**
 * iOS package helpers.
 */
public class IPAUtils
{
	/** The iOS target platform of this run: none, as no iOS SDK can be had here. Never null. */
	public static String getTargetPlatform()
	{
		return "";
	}

	public static boolean hasUniversalIOSBinary(String path)
	{
		throw new UnsupportedOperationException("Checking iOS binaries needs the iOS SDK's tools");
	}
}

package com.adobe.air;

/**
 * Packaging telemetry. It sends nothing: no telemetry service is reached from here.
 */
public class PackagingStats
{
	public static String applicationId;

	public static void begin()
	{
	}

	/** Telemetry is always off. */
	public static boolean isDisabled()
	{
		return true;
	}

	/** Sends nothing. */
	public void report(String packageType, String target)
	{
	}
}

package com.adobe.air;

/**
 * The build options of the packaging tool.
 */
public class BuildConfiguration
{
	private static final BuildConfiguration INSTANCE = new BuildConfiguration();

	public static BuildConfiguration getInstance()
	{
		return INSTANCE;
	}

	/** No platform code-signing tool can be had here, so bundles are not signed by one. */
	public boolean useGradleCodesign()
	{
		return false;
	}
}

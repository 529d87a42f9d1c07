package com.adobe.air;

import java.io.File;
import java.util.Map;

/**
 * An extension descriptor file. Its element names are hidden text, so nothing is read from it.
 */
public class ExtensionDescriptor
{
	private static final String HIDDEN = "The extension descriptor's element names are hidden text";

	/** A platform the extension deploys to, with its native library. */
	public static class Platform
	{
		public String name;
		public String nativeLibrary;
	}

	private final File m_file;

	public ExtensionDescriptor(File file, boolean validate) throws InvalidInputException
	{
		m_file = file;
	}

	public int maxSWFVersion()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public Map<String, Platform> applicationDeployedPlatforms()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getNamespaceURI()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public int getAPIVersionForExtensionNS()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}
}

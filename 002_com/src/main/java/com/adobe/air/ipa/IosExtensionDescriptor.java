/*
 * Extends the platform extension descriptor for iOS. The File constructor reads nothing, and both
 * sdkVersion and dependencies throw UnsupportedOperationException with the shared HIDDEN message.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.PlatformExtensionDescriptor;

import java.io.File;
import java.util.List;

/**
 * The iOS descriptor of an extension. Its element names are hidden text.
 */
public class IosExtensionDescriptor extends PlatformExtensionDescriptor
{
	private static final String HIDDEN = "The iOS platform descriptor's element names are hidden text";

	public IosExtensionDescriptor(File file) throws InvalidInputException
	{
	}

	public String sdkVersion()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List<String> dependencies()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}
}

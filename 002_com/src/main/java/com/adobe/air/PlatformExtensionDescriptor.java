package com.adobe.air;

/**
 * The descriptor of an extension's native part for one platform. Its element names are hidden text.
 */
public abstract class PlatformExtensionDescriptor
{
	public String getNamespaceURI()
	{
		throw new UnsupportedOperationException("The platform descriptor's element names are hidden text");
	}
}

package com.adobe.ucf;

/**
 * Writes a signed container zip from the packager's sources.
 */
public class UCFPackager extends Packager
{
	public UCFPackager()
	{
	}

	/** The container's mimetype and entry names are hidden text. */
	@Override
	public void createPackage()
	{
		throw new UnsupportedOperationException("The container's mimetype and entry names are hidden text");
	}
}

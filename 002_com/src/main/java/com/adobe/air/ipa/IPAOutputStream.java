package com.adobe.air.ipa;

import com.adobe.air.PackageOutputStream;

/**
 * The output of an iOS package. Its entries and configuration names are hidden text.
 */
public class IPAOutputStream extends PackageOutputStream
{
	public String getConfigType()
	{
		throw new UnsupportedOperationException("The iOS package configurations are named by hidden text");
	}
}

package com.adobe.air.apk;

import com.adobe.air.PackageOutputStream;

/**
 * The output of an Android package. Its targets and variants are named by hidden text.
 */
public class APKOutputStream extends PackageOutputStream
{
	public String getPackageTarget()
	{
		throw new UnsupportedOperationException("The Android package targets are named by hidden text");
	}

	public String getPackageVariant()
	{
		throw new UnsupportedOperationException("The Android package variants are named by hidden text");
	}
}

package com.adobe.air.android;

import com.adobe.air.InvalidInputException;

import java.io.File;

/**
 * The Android SDK that an App Bundle is built with.
 */
public class AndroidDeviceSDK
{
	private final File m_sdkFolder;
	private final File m_descriptor;

	public AndroidDeviceSDK(File sdkFolder, File descriptor) throws InvalidInputException
	{
		if (sdkFolder == null || !sdkFolder.isDirectory())
			throw new InvalidInputException("No Android SDK folder: " + sdkFolder);
		m_sdkFolder = sdkFolder;
		m_descriptor = descriptor;
	}
}

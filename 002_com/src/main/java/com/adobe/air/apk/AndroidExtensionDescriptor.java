/*
 * Extends the platform extension descriptor for Android, but keeps nothing from the file or stream
 * it is built from. Every accessor throws UnsupportedOperationException with the shared HIDDEN
 * message, so callers cannot get dependencies, resources or Gradle settings through this class.
 */
package com.adobe.air.apk;

import com.adobe.air.InvalidInputException;
import com.adobe.air.PlatformExtensionDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The Android descriptor of an extension. Its element names are hidden text.
 */
public class AndroidExtensionDescriptor extends PlatformExtensionDescriptor
{
	/**
	 * All six accessors throw with this one message, so they all report the same reason.
	 */
	private static final String HIDDEN = "The Android platform descriptor's element names are hidden text";

	public AndroidExtensionDescriptor(File file) throws InvalidInputException
	{
	}

	/**
	 * The stream is never read or closed here, and validate and name are ignored, so the caller
	 * still owns the stream.
	 */
	public AndroidExtensionDescriptor(InputStream in, boolean validate, String name) throws InvalidInputException
	{
	}

	public List<String> dependencies()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List<String> resourceFolders()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List<String> resourcePackages()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List<String> gradleDependencies()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List<String> gradleRepositories()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getResourceFolderForPackageName(String packageName)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}
}

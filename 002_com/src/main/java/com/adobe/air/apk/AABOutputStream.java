/*
 * Collects an App Bundle build's settings (target platform, config type, sources, Android SDK,
 * signing options and a gradle work folder) in plain fields through setters. The methods that
 * would add extensions or resources, set debugging or run the build throw
 * UnsupportedOperationException with the BLOCKED message. getGradleFolder returns null and
 * cleanGradleFolder does nothing until createOutputFolders has set the folder's path.
 */
package com.adobe.air.apk;

import com.adobe.air.PackageOutputStream;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.argv.UsageError;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.SortedMap;

/**
 * The output of an Android App Bundle, built by Gradle with the Android SDK. Neither can be had here,
 * and the build's configuration names are hidden text. The settings are kept.
 */
public class AABOutputStream extends PackageOutputStream
{
	private static final String BLOCKED = "An App Bundle is built by Gradle and the Android SDK, which cannot be had here";

	private String m_targetPlatform;
	private String m_configType;
	private SortedMap<String, File> m_sources;
	private AndroidDeviceSDK m_sdk;
	private UCF.SigningOptions m_signingOptions;
	private File m_gradleFolder;

	public AABOutputStream()
	{
	}

	/**
	 * Only builds the path parent/gradle; no folder is created on disk here. A second call
	 * replaces the path, so cleanGradleFolder then deletes only the newest one.
	 */
	public void createOutputFolders(File parent) throws IOException
	{
		m_gradleFolder = new File(parent, "gradle");
	}

	public void setTargetPlatform(String platform)
	{
		m_targetPlatform = platform;
	}

	public void addApplicationDescriptorFile(File descriptor) throws IOException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	/**
	 * True only after setAndroidDeviceSDK has stored a non-null SDK, and a later null argument
	 * makes it false again. The SDK's own constructor has already rejected a missing folder.
	 */
	public boolean checkAndroidDeviceSDK()
	{
		return m_sdk != null;
	}

	/**
	 * Keeps the caller's map itself, so later changes to it are seen here.
	 */
	public void setSources(SortedMap<String, File> sources)
	{
		m_sources = sources;
	}

	public void addExtensionFile(String extensionId, String platform, String path, InputStream in) throws IOException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void addExtensionRepository(String url)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void addExtensionResourceFile(String extensionId, String path, InputStream in) throws IOException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setExtensionsJars(File[] jars)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setExtensionsLibs(File[] libs)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void addExtensionDependency(String dependency)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setConfigType(String type)
	{
		m_configType = type;
	}

	public String getConfigType()
	{
		return m_configType;
	}

	public void setForOutgoingDebuggingConnection(String host, int port)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setPreloadSWFPath(String path)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setForIncomingDebuggerConnection(int port)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setAIRDownloadURL(String url)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setAndroidDeviceSDK(AndroidDeviceSDK sdk)
	{
		m_sdk = sdk;
	}

	public void addResourceDir(File folder)
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void setSigningOptions(UCF.SigningOptions options)
	{
		m_signingOptions = options;
	}

	public File getGradleFolder()
	{
		return m_gradleFolder;
	}

	public String buildGradle() throws IOException, GeneralSecurityException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void jarSign(String file, UCF.SigningOptions options) throws UsageError
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	/**
	 * Deletes the folder and everything under it through Utils.deleteAll. A folder that was never
	 * created on disk is left as it is, with no error.
	 */
	public void cleanGradleFolder()
	{
		if (m_gradleFolder != null)
			com.adobe.air.Utils.deleteAll(m_gradleFolder);
	}
}

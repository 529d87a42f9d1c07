/*
 * Extends UCFOutputStream with three pieces of shared state, the packager, a progress Listener and
 * the application descriptor, which subclasses read through the protected fields. setPackager and
 * setListener only store their argument, and nothing in this class calls the listener.
 */
package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The output of an application or extension package: the common base of the AIROutputStream, APKOutputStream, AABOutputStream and IPAOutputStream.
 * Every entry of these packages is named by hidden text.
 */
public abstract class PackageOutputStream extends UCFOutputStream
{
	/**
	 * Null until setPackager is called, so subclasses must allow for that.
	 */
	protected ApplicationPackager m_packager;
	protected Listener m_listener;
	protected ApplicationDescriptor m_applicationDescriptor;

	public void setPackager(ApplicationPackager packager)
	{
		m_packager = packager;
	}

	public void setListener(Listener listener)
	{
		m_listener = listener;
	}

	public ApplicationDescriptor getApplicationDescriptor()
	{
		return m_applicationDescriptor;
	}

	/**
	 * Stores the descriptor before throwing, so after the failed call getApplicationDescriptor
	 * still returns this descriptor; the sign flag is not read.
	 */
	public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
	{
		m_applicationDescriptor = descriptor;
		throw new UnsupportedOperationException("The descriptor's entry name is hidden text");
	}

	public void addAIRFile(ZipFile air, String entry, String platform, Object listener) throws IOException
	{
		throw new UnsupportedOperationException("The package's entry names are hidden text");
	}

	public void addFileFromZipEntry(ZipEntry entry, ZipFile zip, String path, int permissions) throws IOException
	{
		throw new UnsupportedOperationException("The package's entry names are hidden text");
	}

	public void setApplicationXmlFile(File descriptor)
	{
		throw new UnsupportedOperationException("The descriptor's entry name is hidden text");
	}

	public void finalizeFrameworkSig(String binaryPath, File binary, String frameworkDirectory) throws IOException
	{
		throw new UnsupportedOperationException("Framework signatures need macOS's codesign");
	}

	public void setFrameworkIdentifier(String identifier)
	{
		throw new UnsupportedOperationException("Framework signatures need macOS's codesign");
	}
}

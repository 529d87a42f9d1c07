/*
 * Wraps an extension package by its path. The constructor only stores the File and opens nothing,
 * so an ANEFile can exist for a path that is missing. getZipFile opens the archive separately, and
 * ZipEntryIterator pairs an open ZipFile with one platform's entries. The id, descriptor and
 * per-platform queries throw UnsupportedOperationException with the shared HIDDEN message.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An extension package file. Its entry paths and platform names are hidden text.
 */
public class ANEFile
{
	private static final String HIDDEN = "The extension package's entry paths are hidden text";

	/** The platform name of the default platform; hidden text, so empty. */
	public static final String DEFAULT_PLATFORM = "";

	/** The entries of one platform. */
	public static class ZipEntryIterator implements Iterable<ZipEntry>
	{
		private final ZipFile m_zip;

		/**
		 * Package-private, so only com.adobe.air code builds one; it keeps the given ZipFile open
		 * and does not close it.
		 */
		ZipEntryIterator(ZipFile zip)
		{
			m_zip = zip;
		}

		public ZipFile getZipFile()
		{
			return m_zip;
		}

		public Iterator<ZipEntry> iterator()
		{
			throw new UnsupportedOperationException(HIDDEN);
		}
	}

	private final File m_file;

	/**
	 * Declares IOException but only stores the file, so nothing is checked here.
	 */
	public ANEFile(File file) throws IOException
	{
		m_file = file;
	}

	/**
	 * Opens a new ZipFile on each call, which the caller must close; a missing file or one that is
	 * not a zip fails with IOException, since ZipException is a subclass.
	 */
	public static ZipFile getZipFile(File file) throws IOException
	{
		return new ZipFile(file);
	}

	public File getFile()
	{
		return m_file;
	}

	public String id()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public boolean supportsPlatform(String platform, boolean appBundled, boolean deviceBundled)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public ExtensionDescriptor getDescriptor()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public int getMaxSWFVersion(String platform)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public boolean isSigned()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public ZipEntryIterator getFilesForPlatform(String platform)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getPlatformPath(String platform)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getNativeLibraryPath(String platform)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}
}

package com.adobe.air.apk;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose names end with one of the extensions.
 */
public class FileExtensionFilter implements FilenameFilter
{
	private final String[] m_extensions;

	public FileExtensionFilter(String... extensions)
	{
		m_extensions = extensions.clone();
	}

	public boolean accept(File folder, String name)
	{
		for (String e : m_extensions)
			if (name.endsWith(e))
				return true;
		return false;
	}
}

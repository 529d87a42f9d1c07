package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The output of a container package. The container's mimetype entry, its entry paths and its
 * signature files are named by hidden text.
 */
public abstract class UCFOutputStream
{
	public void addMimeTypeFile(String mimetype, boolean sign) throws IOException
	{
		throw new UnsupportedOperationException("The container's entry names are hidden text");
	}

	public void addFile(File file, String path, boolean sign) throws IOException
	{
		throw new UnsupportedOperationException("The container's entry names are hidden text");
	}

	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		throw new UnsupportedOperationException("The container's signature files are named by hidden text");
	}

	public void close() throws IOException
	{
	}
}

package com.adobe.air;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * The output of an application or extension package. Its entries are named by hidden text.
 */
public class AIROutputStream extends PackageOutputStream
{
	public AIROutputStream()
	{
	}

	public void addANEFile(ZipFile ane, boolean sign) throws IOException
	{
		throw new UnsupportedOperationException("The extension package's entry names are hidden text");
	}
}

package com.adobe.air;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Optional debug log. It is on when the system property com.adobe.air.DebugFile names a file; the texts are
 * appended to that file as they are. Logging never throws.
 */
public class DebugFile
{
	private static final String LOG_FILE = System.getProperty(DebugFile.class.getName());

	public static boolean isLogging()
	{
		return LOG_FILE != null;
	}

	public static synchronized void log(String text)
	{
		if (!isLogging())
			return;
		try (Writer out = new FileWriter(LOG_FILE, true))
		{
			out.write(text);
		}
		catch (IOException e)
		{
			// the log is optional: a failure to write it is ignored
		}
	}
}

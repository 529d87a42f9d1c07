package com.adobe.air;

import java.io.IOException;

/**
 * A packaging failure, with the exit code the tool ends with.
 */
public class ADTException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final int m_exitCode;

	public ADTException(String message, int exitCode)
	{
		super(message);
		m_exitCode = exitCode;
	}

	public int getExitCode()
	{
		return m_exitCode;
	}
}

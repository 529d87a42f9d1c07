package com.adobe.argv;

/**
 * An error in the command line, with the exit code the program ends with.
 */
public class UsageError extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The exit code of a plain usage error. */
	public static final int EXIT_USAGE = 2;

	private final int m_exitCode;

	public UsageError(String message)
	{
		this(message, EXIT_USAGE);
	}

	public UsageError(String message, int exitCode)
	{
		super(message);
		m_exitCode = exitCode;
	}

	public int getExitCode()
	{
		return m_exitCode;
	}
}

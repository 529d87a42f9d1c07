package com.adobe.argv;

/**
 * A cursor over the command-line words.
 */
public class Arguments
{
	private final String[] m_args;
	private int m_next;

	public Arguments(String[] args)
	{
		m_args = args;
	}

	/** Whether a word is left. */
	public boolean peek()
	{
		return m_next < m_args.length;
	}

	/** Whether the next word is the given one. */
	public boolean peek(String word)
	{
		return peek() && m_args[m_next].equals(word);
	}

	/** Takes the next word. */
	public String accept() throws UsageError
	{
		if (!peek())
			throw new UsageError("Missing argument");
		return m_args[m_next++];
	}

	/** Takes the next word, which must be the given one. */
	public String accept(String word) throws UsageError
	{
		if (!peek(word))
			throw new UsageError("Expected " + word);
		return accept();
	}

	/** Fails when words are left. */
	public void done() throws UsageError
	{
		if (peek())
			throw new UsageError("Unexpected argument: " + m_args[m_next]);
	}
}

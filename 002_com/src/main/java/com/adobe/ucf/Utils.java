package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the packaging tools.
 */
public final class Utils
{
	private Utils()
	{
	}

	/** Reads a stream to its end in a thread of its own, copying it to an output or dropping it. */
	public static class OutputEater extends Thread
	{
		private final InputStream m_in;
		private final OutputStream m_out;

		public OutputEater(InputStream in, OutputStream out)
		{
			m_in = in;
			m_out = out;
		}

		public OutputEater(InputStream in)
		{
			this(in, OutputStream.nullOutputStream());
		}

		public void run()
		{
			try {
				m_in.transferTo(m_out);
			} catch (IOException e) {
				// the stream ended with its process
			}
		}
	}
}

package com.adobe.air;

import java.io.IOException;

/**
 * Input to a packager that it cannot take.
 */
public class InvalidInputException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidInputException(String message)
	{
		super(message);
	}
}

package com.adobe.air;

import java.io.IOException;

/**
 * An SDK folder that lacks a file it should hold.
 */
public class SDKDamagedException extends IOException
{
	private static final long serialVersionUID = 1L;

	public SDKDamagedException(String message)
	{
		super(message);
	}
}

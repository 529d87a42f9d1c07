package com.adobe.air.validator;

import com.adobe.air.InvalidInputException;

/**
 * A descriptor that does not validate.
 */
public class DescriptorValidationException extends InvalidInputException
{
	private static final long serialVersionUID = 1L;

	public DescriptorValidationException(String message)
	{
		super(message);
	}
}

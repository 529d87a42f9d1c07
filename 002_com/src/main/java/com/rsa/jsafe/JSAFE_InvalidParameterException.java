package com.rsa.jsafe;

/**
 * An algorithm parameter that is not allowed.
 */
public class JSAFE_InvalidParameterException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidParameterException(String message)
    {
        super(message);
    }
}

package com.rsa.jsafe;

/**
 * An input that the operation cannot take.
 */
public class JSAFE_InputException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_InputException(String message)
    {
        super(message);
    }
}

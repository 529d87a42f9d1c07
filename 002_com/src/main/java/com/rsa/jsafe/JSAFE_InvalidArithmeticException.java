package com.rsa.jsafe;

/**
 * An integer class that the library cannot use.
 */
public class JSAFE_InvalidArithmeticException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidArithmeticException(String message)
    {
        super(message);
    }
}

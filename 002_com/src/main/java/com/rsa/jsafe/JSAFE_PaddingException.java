package com.rsa.jsafe;

/**
 * Padding that is not valid.
 */
public class JSAFE_PaddingException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_PaddingException(String message)
    {
        super(message);
    }
}

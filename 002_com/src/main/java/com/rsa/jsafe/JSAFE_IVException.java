package com.rsa.jsafe;

/**
 * An initialization vector that the mode cannot take.
 */
public class JSAFE_IVException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_IVException(String message)
    {
        super(message);
    }
}

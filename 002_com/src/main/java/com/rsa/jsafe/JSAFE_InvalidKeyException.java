package com.rsa.jsafe;

/**
 * A key that the operation cannot take.
 */
public class JSAFE_InvalidKeyException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidKeyException(String message)
    {
        super(message);
    }
}

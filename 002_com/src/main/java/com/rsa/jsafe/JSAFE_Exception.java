package com.rsa.jsafe;

/**
 * An error of the crypto library.
 */
public class JSAFE_Exception extends Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_Exception(String message)
    {
        super(message);
    }
}

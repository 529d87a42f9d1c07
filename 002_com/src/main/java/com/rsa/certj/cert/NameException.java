package com.rsa.certj.cert;

/**
 * A name that cannot be used where it is given.
 */
public class NameException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NameException(String message)
    {
        super(message);
    }
}

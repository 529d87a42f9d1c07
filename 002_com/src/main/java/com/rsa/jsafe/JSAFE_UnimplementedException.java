package com.rsa.jsafe;

/**
 * An operation or format that is not implemented.
 */
public class JSAFE_UnimplementedException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_UnimplementedException(String message)
    {
        super(message);
    }
}

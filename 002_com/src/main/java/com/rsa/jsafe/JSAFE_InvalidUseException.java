package com.rsa.jsafe;

/**
 * A call that is not allowed in the object's state.
 */
public class JSAFE_InvalidUseException extends JSAFE_Exception
{
    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidUseException(String message)
    {
        super(message);
    }
}

package com.rsa.certj;

/**
 * An operation that the toolkit cannot do with what it was given.
 */
public class NotSupportedException extends CertJException
{
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message)
    {
        super(message);
    }
}

package com.rsa.certj;

/**
 * A service that the toolkit has not bound.
 */
public class NoServiceException extends CertJException
{
    private static final long serialVersionUID = 1L;

    public NoServiceException(String message)
    {
        super(message);
    }
}

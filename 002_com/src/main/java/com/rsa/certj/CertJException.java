package com.rsa.certj;

/**
 * An error of the certificate toolkit.
 */
public class CertJException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CertJException(String message)
    {
        super(message);
    }
}

package com.rsa.certj.spi.random;

/**
 * A failure of the random service.
 */
public class RandomException extends com.rsa.certj.CertJException
{
    private static final long serialVersionUID = 1L;

    public RandomException(String message)
    {
        super(message);
    }
}

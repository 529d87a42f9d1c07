package com.rsa.certj.cert;

/**
 * A certificate, CRL, name or extension that cannot be read or used.
 */
public class CertificateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CertificateException(String message)
    {
        super(message);
    }
}

package com.rsa.certj.xml;

import com.rsa.certj.CertJException;

/**
 * An error in XML key information.
 */
public class XMLException extends CertJException
{
    private static final long serialVersionUID = 1L;

    public XMLException(String message)
    {
        super(message);
    }
}

/*
 * Keeps a private copy of a CRL's DER, checks when it is built that the JDK's X.509 factory can
 * parse it, and writes it back, untagged or context-tagged, through X509V3Extensions.
 */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * An X.509 CRL, read by the JDK; two CRLs are equal when their DER is.
 */
public class X509CRL extends CRL implements Cloneable
{
    private static final long serialVersionUID = 1L;

    private final byte[] der;

    public X509CRL(byte[] data, int offset, int length) throws CertificateException
    {
        // The copy means later changes to the caller's array do not reach the CRL.
        der = Arrays.copyOfRange(data, offset, offset + length);
        try {
            // The parsed CRL is dropped; the call only rejects bytes that are not a CRL, and
            // runtime errors from the parser also become a CertificateException.
            CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
        } catch (java.security.GeneralSecurityException | RuntimeException e) {
            throw new CertificateException("Not an X.509 CRL: " + e.getMessage());
        }
    }

    public int getDERLen(int special)
    {
        // Builds the tagged encoding to measure it, so the length matches what getDEREncoding
        // writes.
        return X509V3Extensions.tag(der, special).length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) throws CertificateException
    {
        return X509V3Extensions.writeTagged(der, special, output, offset);
    }

    public boolean equals(Object other)
    {
        return other instanceof X509CRL && Arrays.equals(der, ((X509CRL) other).der);
    }

    public int hashCode()
    {
        return Arrays.hashCode(der);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

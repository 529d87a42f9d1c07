package com.rsa.asn1;

/**
 * An error in ASN.1 encoding or decoding.
 */
public class ASN_Exception extends Exception
{
    private static final long serialVersionUID = 1L;

    public ASN_Exception(final String message) {
        super(message);
    }

    /** The loop guard of the character checks: never null, so they scan every byte. */
    static String b() {
        return "";
    }
}

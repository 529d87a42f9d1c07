package com.rsa.jsafe;

/**
 * The base of the library's public keys; JSAFE_Key holds their template methods.
 */
public abstract class JSAFE_PublicKey extends JSAFE_Object implements JSAFE_Key, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** Copies the base's fields from another key; the base holds none. */
    protected void a(JSAFE_PublicKey other)
    {
    }
}

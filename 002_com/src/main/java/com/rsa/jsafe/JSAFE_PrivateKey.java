package com.rsa.jsafe;

/**
 * The base of the library's private keys; JSAFE_Key holds their template methods.
 */
public abstract class JSAFE_PrivateKey extends JSAFE_Object implements JSAFE_Key, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** Copies the base's fields from another key; the base holds none. */
    protected void a(JSAFE_PrivateKey other)
    {
    }

    /** The same as a(JSAFE_PrivateKey). */
    protected void copyBaseFields(JSAFE_PrivateKey other)
    {
        a(other);
    }
}

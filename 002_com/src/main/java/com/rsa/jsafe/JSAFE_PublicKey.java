package com.rsa.jsafe;

/**
 * The base of the library's public keys.
 */
public abstract class JSAFE_PublicKey extends JSAFE_Object implements JSAFE_Key, Cloneable
{
    private static final long serialVersionUID = 1L;
}

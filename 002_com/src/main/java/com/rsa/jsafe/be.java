package com.rsa.jsafe;

import java.io.Serializable;

/**
 * The base of the RC5 key schedules bd (32-bit words) and bf (64-bit words).
 */
abstract class be implements Cloneable, Serializable
{
    be()
    {
    }

    /** Sets the key schedule from the key bytes. */
    abstract void a(byte[] key, int offset, int length);

    /** Encrypts one block. */
    abstract void a(byte[] input, int inOffset, byte[] output, int outOffset);

    /** Decrypts one block. */
    abstract void b(byte[] input, int inOffset, byte[] output, int outOffset);

    void clearSensitiveData()
    {
    }
}

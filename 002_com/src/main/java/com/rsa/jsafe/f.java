package com.rsa.jsafe;

/**
 * A message digest that a signature engine hashes its input with.
 */
interface f
{
    void update(byte[] input, int offset, int length) throws JSAFE_Exception;

    /** Writes the digest at offset and returns its length. */
    int digest(byte[] output, int offset);
}

package com.rsa.jsafe;

/**
 * The padding that a signature engine puts around a digest.
 */
interface ag
{
    /** Fills block[offset, offset + blockLength) with the padded digest. */
    void pad(byte[] digest, int digestLength, byte[] block, int offset, int blockLength) throws JSAFE_InputException;
}

package com.rsa.jsafe;

/**
 * ANSI X9.31 padding of a SHA-1 digest: 6B BB ... BB BA, the digest, then 33 CC.
 */
class JA_X931Pad implements ag
{
    public void pad(byte[] digest, int digestLength, byte[] block, int offset, int blockLength)
            throws JSAFE_InputException
    {
        int fill = blockLength - digestLength - 4;
        if (fill < 0)
            throw new JSAFE_InputException("The modulus is too short for the digest");
        block[offset] = 0x6B;
        for (int i = 1; i <= fill; i++)
            block[offset + i] = (byte) 0xBB;
        block[offset + fill + 1] = (byte) 0xBA;
        System.arraycopy(digest, 0, block, offset + fill + 2, digestLength);
        block[offset + blockLength - 2] = 0x33;
        block[offset + blockLength - 1] = (byte) 0xCC;
    }
}

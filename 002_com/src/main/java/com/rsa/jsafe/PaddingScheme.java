package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The padding of an RSA block: none (raw), or PKCS #1 v1.5 type 1 (private-key encryption) or type 2 (public-key
 * encryption). pad fills a block around the message at its start and returns the bytes it added; unpad moves the
 * message to the start of the block and returns its length.
 */
public class PaddingScheme implements Cloneable, Serializable
{
    public static final int RAW = 0;
    public static final int PKCS1_TYPE1 = 1;
    public static final int PKCS1_TYPE2 = 2;

    private final int type;

    public PaddingScheme(int type)
    {
        if (type < RAW || type > PKCS1_TYPE2)
            throw new IllegalArgumentException("Unknown padding type " + type);
        this.type = type;
    }

    /** The padding's name, hidden text like the algorithm names beside it: empty. */
    public String getName()
    {
        return "";
    }

    /** The padding added to total bytes of input in blocks of blockSize; 0 only without padding. */
    public int getPaddingLength(int total, int blockSize)
    {
        return type == RAW ? 0 : blockSize - total % blockSize;
    }

    public boolean needsRandom()
    {
        return type == PKCS1_TYPE2;
    }

    /** The most input a block takes; -1 means no limit (whole blocks). */
    public int getMaxInputLength(int blockSize)
    {
        return type == RAW ? -1 : blockSize - 11;
    }

    public int pad(byte[] block, int offset, int length, int blockSize, Object parameters, SecureRandom random)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
    {
        if (type == RAW)
            return 0;
        int fill = blockSize - length - 3;
        if (fill < 8)
            throw new JSAFE_InputException("The input is too long for the block");
        System.arraycopy(block, offset, block, offset + blockSize - length, length);
        block[offset] = 0;
        block[offset + 1] = (byte) type;
        for (int i = 0; i < fill; i++) {
            byte b = (byte) 0xFF;
            if (type == PKCS1_TYPE2)
                do
                    b = (byte) random.nextInt(256);
                while (b == 0);
            block[offset + 2 + i] = b;
        }
        block[offset + 2 + fill] = 0;
        return blockSize - length;
    }

    public int unpad(byte[] block, int offset, int length, Object parameters)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
    {
        if (type == RAW)
            return length;
        if (length < 11 || block[offset] != 0 || block[offset + 1] != type)
            throw new JSAFE_PaddingException("Invalid PKCS #1 padding");
        int i = offset + 2;
        int end = offset + length;
        while (i < end && block[i] != 0) {
            if (type == PKCS1_TYPE1 && block[i] != (byte) 0xFF)
                throw new JSAFE_PaddingException("Invalid PKCS #1 padding");
            i++;
        }
        if (i == end || i - offset - 2 < 8)
            throw new JSAFE_PaddingException("Invalid PKCS #1 padding");
        int messageLength = end - i - 1;
        System.arraycopy(block, i + 1, block, offset, messageLength);
        return messageLength;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

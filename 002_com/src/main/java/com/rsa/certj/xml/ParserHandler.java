package com.rsa.certj.xml;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Numbers in XML text: decimal strings and two's complement bytes.
 */
public final class ParserHandler
{
    private ParserHandler()
    {
    }

    /** The decimal string of a two's complement big-endian integer. */
    public static String byteArrayToIntString(byte[] data, int offset, int length)
    {
        return new BigInteger(Arrays.copyOfRange(data, offset, offset + length)).toString();
    }

    /** The two's complement big-endian bytes of a decimal string. */
    public static byte[] intStringToByteArray(String decimal)
    {
        return new BigInteger(decimal.trim()).toByteArray();
    }
}

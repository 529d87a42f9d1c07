/*
 * Converts between byte slices and Base64. Encoding emits one unbroken line, and decoding uses the
 * MIME decoder, which skips characters outside the Base64 alphabet such as line breaks.
 */
package com.rsa.certj.xml;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 for XML text; decoding skips white space, CR included.
 */
public final class Base64Transformer
{
    private Base64Transformer()
    {
    }

    public static byte[] encodeBase64(byte[] data, int offset, int length)
    {
        return Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + length));
    }

    public static byte[] decodeBase64Data(byte[] text, int offset, int length)
    {
        return Base64.getMimeDecoder().decode(Arrays.copyOfRange(text, offset, offset + length));
    }
}

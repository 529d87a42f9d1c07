package com.rsa.certj;

import java.util.Arrays;

/**
 * Small helpers of the toolkit.
 */
public final class CertJUtils
{
    private CertJUtils()
    {
    }

    /** Whether two arrays hold the same bytes; null equals only null. */
    public static boolean byteArraysEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }
}

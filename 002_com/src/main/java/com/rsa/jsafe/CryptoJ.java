package com.rsa.jsafe;

/**
 * The library's modes. This build runs in no FIPS 140 mode.
 */
public final class CryptoJ
{
    private CryptoJ()
    {
    }

    public static boolean isFIPS140Compliant()
    {
        return false;
    }

    public static boolean continuousTestEnabled()
    {
        return false;
    }
}

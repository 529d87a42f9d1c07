package com.rsa.jsafe;

/**
 * The library's modes. This build runs in no FIPS 140 mode.
 */
public final class CryptoJ
{
    private CryptoJ()
    {
    }

    /** The library's mode: 0, the FIPS 186-2 mode, in which DSA parameters come with their seed and counter. */
    public static int getMode()
    {
        return 0;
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

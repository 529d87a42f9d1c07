package com.rsa.jsafe;

/**
 * The default integer class.
 */
final class ac
{
    private ac()
    {
    }

    static Class a()
    {
        return JCMPInt.class;
    }
}

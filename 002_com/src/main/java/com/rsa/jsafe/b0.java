package com.rsa.jsafe;

/**
 * The SHA-1 digest of the keyed SHA-1 bh.
 */
class b0 extends JA_SHA1
{
    private static final long serialVersionUID = 1L;

    b0()
    {
    }
}

package com.rsa.jsafe;

/**
 * A secret key whose data is handed out as a fresh copy, which the cipher may wipe after use.
 */
public class FixedSizeSecretKey extends JSAFE_SecretKey
{
    private static final long serialVersionUID = 1L;

    protected FixedSizeSecretKey(String name, int minBits, int maxBits)
    {
        super(name, minBits, maxBits);
    }
}

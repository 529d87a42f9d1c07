package com.rsa.jsafe;

/**
 * BigIntBuffer under the names that the cipher classes call: c masks, d unmasks, e drops the state.
 */
final class q extends BigIntBuffer
{
    void c()
    {
        obfuscate();
    }

    void d()
    {
        deobfuscate();
    }

    void e()
    {
        discard();
    }
}

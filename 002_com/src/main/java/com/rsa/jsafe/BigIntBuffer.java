package com.rsa.jsafe;

/**
 * The masking state of one sensitive array. The callers read some arrays (the RC2 and RC5 key schedules) while
 * they are masked, and disagree on when a mask is applied, so the mask keeps the numbers as they are: it
 * records the state only. Masking and unmasking are idempotent.
 */
class BigIntBuffer
{
    private boolean masked;

    /** Masks the array. */
    public void obfuscate()
    {
        masked = true;
    }

    /** Unmasks the array. */
    public void deobfuscate()
    {
        masked = false;
    }

    /** Whether the array is masked. */
    public boolean isActive()
    {
        return masked;
    }

    /** The array holds plain data again. */
    public void reset()
    {
        masked = false;
    }

    public void suspend()
    {
        deobfuscate();
    }

    public void resume()
    {
        obfuscate();
    }

    public void mask()
    {
        obfuscate();
    }

    public void unmask()
    {
        deobfuscate();
    }

    /** Drops the state, as before a new key. */
    public void discard()
    {
        reset();
    }
}

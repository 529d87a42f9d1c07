package com.rsa.jsafe;

/**
 * The masking state of one sensitive array. A state made for an array masks it in place with an XorMask of its
 * type and unmasks it again; a state made without one only records whether its owner counts the array as
 * masked (see JSAFE_Obfuscator). Masking and unmasking are idempotent.
 */
class BigIntBuffer
{
    private final Object data;
    private final int type;
    private XorMask mask;
    private boolean masked;

    BigIntBuffer()
    {
        this(null, 0);
    }

    /** A state for the array, of XorMask's type (0 byte[], 1 short[], 2 int[], 3 long[]). */
    BigIntBuffer(Object data, int type)
    {
        this.data = data;
        this.type = type;
    }

    /** Masks the array. */
    public void obfuscate()
    {
        if (!masked && data != null) {
            if (mask == null)
                mask = new XorMask(type);
            mask.apply(data);
        }
        masked = true;
    }

    /** Unmasks the array. */
    public void deobfuscate()
    {
        if (masked && data != null)
            mask.apply(data);
        masked = false;
    }

    /** Whether the array is masked. */
    public boolean isActive()
    {
        return masked;
    }

    /** Drops the mask, as when the array has been wiped or is about to be overwritten. */
    public void reset()
    {
        if (mask != null)
            mask.clear();
        mask = null;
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

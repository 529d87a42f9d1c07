package com.rsa.jsafe;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A keyed digest: HMAC (RFC 2104) over the digest that k() gives, with its 64-byte block.
 */
public abstract class p implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int BLOCK = 64;

    private byte[] key;
    private JA_SHA1 inner;

    protected p()
    {
    }

    public p(byte[] key)
    {
        setKey(key);
    }

    /** A new instance of the same kind. */
    protected abstract p l();

    public abstract String getAlgorithm();

    /** The digest the MAC is built on. */
    public abstract JA_SHA1 k();

    /** Sets the key and starts a new MAC. */
    private void setKey(byte[] newKey)
    {
        byte[] k = newKey;
        if (k.length > BLOCK) {
            JA_SHA1 d = k();
            update(d, k);
            k = new byte[20];
            d.digest(k, 0);
        }
        key = Arrays.copyOf(k, BLOCK);
        reset();
    }

    /** Starts a new MAC with the same key. */
    private void reset()
    {
        inner = k();
        update(inner, pad(0x36));
    }

    public void update(byte[] data, int offset, int length)
    {
        try {
            inner.update(data, offset, length);
        } catch (JSAFE_Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the 20-byte MAC at offset, starts a new MAC and returns the MAC's length. */
    public int mac(byte[] output, int offset)
    {
        byte[] innerDigest = new byte[20];
        inner.digest(innerDigest, 0);
        JA_SHA1 outer = k();
        update(outer, pad(0x5c));
        update(outer, innerDigest);
        int n = outer.digest(output, offset);
        reset();
        return n;
    }

    private byte[] pad(int value)
    {
        byte[] padded = key.clone();
        for (int i = 0; i < padded.length; i++)
            padded[i] ^= value;
        return padded;
    }

    private static void update(JA_SHA1 digest, byte[] data)
    {
        try {
            digest.update(data, 0, data.length);
        } catch (JSAFE_Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        p copy = l();
        copy.key = key == null ? null : key.clone();
        copy.inner = inner == null ? null : (JA_SHA1) inner.clone();
        return copy;
    }
}

package com.rsa.jsafe;

/**
 * The base of the library's private keys: the key classes fill in these template methods.
 */
public abstract class JSAFE_PrivateKey extends JSAFE_Object implements JSAFE_Key, Cloneable
{
    private static final long serialVersionUID = 1L;

    public abstract String getAlgorithm();

    public abstract String[] getSupportedSetFormats();

    public abstract String[] getSupportedGetFormats();

    public abstract void setKeyData(String format, byte[][] data)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException;

    public abstract void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException;

    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    public abstract byte[][] getKeyData();

    public abstract int getMaximumKeyLength();

    public abstract int getMinimumKeyLength();

    public abstract boolean dataEquals(Object other);

    /** Copies the base's fields from another key; the base holds none. */
    protected void a(JSAFE_PrivateKey other)
    {
    }

    /** The same as a(JSAFE_PrivateKey). */
    protected void copyBaseFields(JSAFE_PrivateKey other)
    {
        a(other);
    }
}

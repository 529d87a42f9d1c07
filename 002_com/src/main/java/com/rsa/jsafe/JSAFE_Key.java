package com.rsa.jsafe;

/**
 * A key of the library: the template methods that the key classes fill in.
 */
public interface JSAFE_Key
{
    String getAlgorithm();

    String[] getSupportedSetFormats();

    String[] getSupportedGetFormats();

    void setKeyData(String format, byte[][] data) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException;

    void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException;

    byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    byte[][] getKeyData();

    int getMaximumKeyLength();

    int getMinimumKeyLength();

    boolean dataEquals(Object other);

    void clearSensitiveData();
}

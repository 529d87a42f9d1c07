package com.rsa.jsafe;

/**
 * A key of the library.
 */
public interface JSAFE_Key
{
    String getAlgorithm();

    String[] getSupportedGetFormats();

    byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    void clearSensitiveData();
}

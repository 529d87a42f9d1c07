package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * The base of the library's algorithm parameters: the parameter classes fill in these template methods.
 */
public abstract class JSAFE_Parameters extends JSAFE_Object implements Cloneable
{
    private static final long serialVersionUID = 1L;

    public abstract String getAlgorithm();

    public abstract String[] getSupportedSetFormats();

    public abstract String[] getSupportedGetFormats();

    public abstract byte[] getDERAlgorithmID(String name) throws JSAFE_UnimplementedException;

    public abstract void setParameterData(String format, byte[][] data)
            throws JSAFE_InputException, JSAFE_UnimplementedException;

    public abstract void setParameterData(byte[][] data) throws JSAFE_InputException;

    public abstract byte[][] getParameterData(String format) throws JSAFE_UnimplementedException;

    public abstract byte[][] getParameterData();

    public abstract void generateInit(int[] parameters, SecureRandom random) throws JSAFE_InvalidParameterException;

    public abstract void generateReInit() throws JSAFE_InvalidUseException;

    public abstract void generate() throws JSAFE_InvalidUseException;

    /** Copies the base's fields from other parameters; the base holds none. */
    protected void a(JSAFE_Parameters other)
    {
    }
}

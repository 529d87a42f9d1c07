/*
 * The arithmetic operations the RSA code needs from a large-integer type. Operations that produce
 * a number write it into a result object that the caller supplies, instead of returning it, so
 * callers create their output objects first, as JA_RSA does with JCMPInt.
 */
package com.rsa.jsafe;

/**
 * A non-negative multi-precision integer, as its callers use it.
 */
public interface JCMPInteger
{
    boolean isZero();

    int intValue();

    long longValue();

    byte[] toOctetString();

    byte[] toFixedLenOctetString(int length) throws JSAFE_InputException;

    int getBitLength();

    int getBit(int index);

    void setBit(int index, int value);

    int compareTo(JCMPInteger other);

    void setValue(byte[] value, int offset, int length);

    void setValue(int value) throws JSAFE_InputException;

    void subtract(JCMPInteger a, JCMPInteger result) throws JSAFE_InputException;

    void clearSensitiveData();

    void modReduce(JCMPInteger modulus, JCMPInteger result) throws JSAFE_InputException;

    void multiply(JCMPInteger a, JCMPInteger result);

    /**
     * One call writes both the quotient and the remainder, each into its own object.
     */
    void divide(JCMPInteger divisor, JCMPInteger quotient, JCMPInteger remainder) throws JSAFE_InputException;
}

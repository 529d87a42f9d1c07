package com.rsa.jsafe;

/**
 * An object whose arithmetic runs on a chosen JCMPInteger class.
 */
interface ab
{
    void setIntegerClass(Class integerClass) throws JSAFE_InvalidArithmeticException;
}

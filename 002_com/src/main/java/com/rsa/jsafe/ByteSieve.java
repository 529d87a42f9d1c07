/*
 * Backs JA_PrimeSieve's candidate roster with a byte array, one byte per candidate, where any
 * nonzero byte counts as set. The constructor fills it through fillSieve.
 */
package com.rsa.jsafe;

/**
 * A prime sieve with one byte per candidate.
 */
final class ByteSieve extends JA_PrimeSieve
{
    private byte[] roster;

    ByteSieve(JCMPInteger bignum, JCMPInteger q, JCMPInteger rem, JCMPInteger divCo, JCMPInteger result)
            throws JSAFE_InputException
    {
        fillSieve(bignum, q, rem, divCo, result);
    }

    public void allocatePrimeRoster(int size)
    {
        roster = new byte[size];
    }

    public int length()
    {
        return roster.length;
    }

    public boolean isSet(int i)
    {
        return roster[i] != 0;
    }

    public void set(int i)
    {
        roster[i] = 1;
    }
}

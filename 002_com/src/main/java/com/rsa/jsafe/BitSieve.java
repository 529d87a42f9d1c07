/*
 * Backs JA_PrimeSieve's candidate roster with a BitSet, one bit per candidate, which the
 * constructor fills through fillSieve.
 */
package com.rsa.jsafe;

import java.util.BitSet;

/**
 * A prime sieve with one bit per candidate.
 */
final class BitSieve extends JA_PrimeSieve
{
    private BitSet roster;
    private int size;

    BitSieve(JCMPInteger bignum, JCMPInteger q, JCMPInteger rem, JCMPInteger divCo, JCMPInteger result)
            throws JSAFE_InputException
    {
        fillSieve(bignum, q, rem, divCo, result);
    }

    public void allocatePrimeRoster(int size)
    {
        roster = new BitSet(size);
        // The size is kept apart because a BitSet's own length and size report the highest set bit
        // or a word-rounded capacity, not the requested count.
        this.size = size;
    }

    public int length()
    {
        return size;
    }

    public boolean isSet(int i)
    {
        return roster.get(i);
    }

    public void set(int i)
    {
        roster.set(i);
    }
}

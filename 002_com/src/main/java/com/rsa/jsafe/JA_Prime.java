/*
 * Three RSA and general prime-search entry points, each of which throws
 * UnsupportedOperationException as soon as it is called. None of them reads its arguments, writes
 * tPrime or returns a value.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Prime search. It sieves with JA_PrimeSieve, whose small-prime table is blanked (hidden data).
 */
final class JA_Prime
{
    private JA_Prime()
    {
    }

    /**
     * The exception is unchecked, so it reaches callers past the declared JSAFE_InputException; a
     * caller that only catches JSAFE exceptions will not stop it.
     */
    static boolean findPrime(JCMPInteger start, JCMPInt aux1, JCMPInt aux2, JCMPInteger tPrime, int certainty,
            SecureRandom random) throws JSAFE_InputException
    {
        throw new UnsupportedOperationException("Prime search needs the small-prime table, which is blanked");
    }

    /**
     * The generate flag is never read, because the body throws before any work starts.
     */
    static boolean findRSAPrime(JCMPInteger start, JCMPInteger tPrime, SecureRandom random, boolean generate)
            throws JSAFE_InputException
    {
        throw new UnsupportedOperationException("Prime search needs the small-prime table, which is blanked");
    }

    static boolean findRSAPrimeFromAuxiliaryPrimes(JCMPInt start, JCMPInt p1, JCMPInt p2, JCMPInteger tPrime,
            int certainty, SecureRandom random, byte[] preset) throws JSAFE_InputException
    {
        throw new UnsupportedOperationException("Prime search needs the small-prime table, which is blanked");
    }
}

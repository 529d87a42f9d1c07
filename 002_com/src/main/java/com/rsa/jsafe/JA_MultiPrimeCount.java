package com.rsa.jsafe;

/**
 * Whether a number of primes fits a multi-prime RSA modulus: PKCS #1 asks for at least two.
 */
final class JA_MultiPrimeCount
{
    private JA_MultiPrimeCount()
    {
    }

    static boolean a(int primes, int modulusBits)
    {
        return primes >= 2 && primes <= modulusBits;
    }
}

package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The RSA engine.
 */
abstract class JA_RSA extends JSAFE_Object
{
    private static final long serialVersionUID = 1L;

    /**
     * Computes a blinding pair for the modulus n = p q with public exponent e: a random r from the seed, then
     * F = r^e mod n and G = r^-1 mod n, so that F G^e = 1 (mod n). Each is written big-endian over the whole of
     * its output array. Returns false when no pair can be made.
     */
    static boolean a(byte[] n, byte[] p, byte[] q, byte[] e, byte[] seed, int offset, int length, byte[] outF,
            byte[] outG)
    {
        try {
            BigInteger modulus = new BigInteger(1, n);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(seed, offset, length);
            byte[] block = sha.digest();
            byte[] expanded = new byte[n.length + 8];
            for (int i = 0; i < expanded.length; i += block.length) {
                System.arraycopy(block, 0, expanded, i, Math.min(block.length, expanded.length - i));
                block = sha.digest(block);
            }
            BigInteger r = new BigInteger(1, expanded).mod(modulus);
            if (r.signum() == 0 || !r.gcd(modulus).equals(BigInteger.ONE))
                return false;
            return fill(outF, r.modPow(new BigInteger(1, e), modulus)) && fill(outG, r.modInverse(modulus));
        } catch (NoSuchAlgorithmException | ArithmeticException ex) {
            return false;
        }
    }

    private static boolean fill(byte[] out, BigInteger value)
    {
        byte[] v = value.toByteArray();
        int len = v.length;
        int start = 0;
        while (len > out.length && v[start] == 0) {
            start++;
            len--;
        }
        if (len > out.length)
            return false;
        java.util.Arrays.fill(out, (byte) 0);
        System.arraycopy(v, start, out, out.length - len, len);
        return true;
    }
}

package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * DSA domain parameters by FIPS 186-2 Appendix 2: q of qBits (160) from a SHA-1 seed, p of pBits from the same
 * seed and a counter, and g = h^((p-1)/q) mod p. The results fill the given arrays in place, left-padded.
 */
final class JA_PQGGen
{
    private static final BigInteger TWO = BigInteger.valueOf(2);

    private JA_PQGGen()
    {
    }

    /** Generates p, q and g, with the cofactor (p-1)/q, the 20-byte seed and the counter. */
    static void a(byte[] p, int pBits, byte[] q, int qBits, byte[] g, byte[] cofactor, byte[] seed, int[] counter,
            SecureRandom random, Class integerClass) throws JSAFE_InvalidUseException
    {
        if (qBits != 160 || pBits < 512 || pBits % 64 != 0)
            throw new JSAFE_InvalidUseException("FIPS 186-2 takes a 160-bit q and a p of 512 + 64k bits");
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_InvalidUseException("No SHA-1");
        }
        BigInteger mod160 = BigInteger.ONE.shiftLeft(160);
        int n = (pBits - 1) / 160;
        int b = (pBits - 1) % 160;
        while (true) {
            random.nextBytes(seed);
            BigInteger s = new BigInteger(1, seed);
            BigInteger u = hash(sha1, s, mod160).xor(hash(sha1, s.add(BigInteger.ONE), mod160));
            BigInteger qq = u.setBit(159).setBit(0);
            if (!qq.isProbablePrime(80))
                continue;
            for (int c = 0, offset = 2; c < 4096; c++, offset += n + 1) {
                BigInteger w = BigInteger.ZERO;
                for (int k = 0; k <= n; k++) {
                    BigInteger v = hash(sha1, s.add(BigInteger.valueOf(offset + k)), mod160);
                    if (k == n)
                        v = v.mod(BigInteger.ONE.shiftLeft(b));
                    w = w.add(v.shiftLeft(160 * k));
                }
                BigInteger x = w.add(BigInteger.ONE.shiftLeft(pBits - 1));
                BigInteger pp = x.subtract(x.mod(qq.shiftLeft(1)).subtract(BigInteger.ONE));
                if (pp.bitLength() == pBits && pp.isProbablePrime(80)) {
                    BigInteger k = pp.subtract(BigInteger.ONE).divide(qq);
                    BigInteger gg = BigInteger.ONE;
                    for (BigInteger h = TWO; gg.equals(BigInteger.ONE); h = h.add(BigInteger.ONE))
                        gg = h.modPow(k, pp);
                    fill(p, pp);
                    fill(q, qq);
                    fill(g, gg);
                    fill(cofactor, k);
                    counter[0] = c;
                    return;
                }
            }
        }
    }

    /** Generates p, q and g without keeping the seed and counter. */
    static void a(byte[] p, int pBits, byte[] q, int qBits, byte[] g, SecureRandom random, Class integerClass)
            throws JSAFE_InvalidUseException
    {
        a(p, pBits, q, qBits, g, new byte[p.length], new byte[20], new int[1], random, integerClass);
    }

    private static BigInteger hash(MessageDigest sha1, BigInteger value, BigInteger mod160)
    {
        byte[] v = value.mod(mod160).toByteArray();
        byte[] block = new byte[20];
        int len = Math.min(v.length, 20);
        System.arraycopy(v, v.length - len, block, 20 - len, len);
        return new BigInteger(1, sha1.digest(block));
    }

    /** Writes the value big-endian into the whole array, left-padded with zeros. */
    private static void fill(byte[] out, BigInteger value)
    {
        byte[] v = value.toByteArray();
        int len = Math.min(v.length, out.length);
        java.util.Arrays.fill(out, (byte) 0);
        System.arraycopy(v, v.length - len, out, out.length - len, len);
    }
}

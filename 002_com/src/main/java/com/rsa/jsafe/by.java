/*
 * Converts RSA private keys between PKCS #8 and the flat component array that JA_RSAPrivateKey
 * stores. For k primes the array holds 3k + 2 entries: n, e and d at 0 to 2, the primes at 3 to
 * 2+k, the exponents at 3+k to 2+2k, and the coefficients at 3+2k to 1+3k, starting with qInv.
 * Decoding maps the PKCS #1 sequence and any OtherPrimeInfos into that layout; encoding reads the
 * same indices back out.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The PKCS #8 codec of RSA private keys, two-prime and multi-prime (PKCS #1 OtherPrimeInfos). The key's
 * components run n, e, d, the primes, the exponents, then the coefficients.
 */
final class by
{
    private by()
    {
    }

    /** Decodes a PKCS #8 RSA key into the key; expectedPrimes 0 takes any number of primes. */
    static void a(JA_RSAPrivateKey key, byte[] encoded, int expectedPrimes) throws JSAFE_InvalidKeyException
    {
        BigInteger[] c;
        int primes;
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
            if (!info.getPrivateKeyAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption))
                throw new JSAFE_InvalidKeyException("Not an RSA key");
            ASN1Sequence rsa = ASN1Sequence.getInstance(info.parsePrivateKey());
            // Position 9, after the version and eight integers, holds the optional
            // otherPrimeInfos. When it is absent, an empty sequence stands in and the key has two
            // primes.
            ASN1Sequence others = rsa.size() > 9 ? ASN1Sequence.getInstance(rsa.getObjectAt(9)) : new DERSequence();
            // For example, one OtherPrimeInfo gives primes = 3 and an array of 11 entries.
            primes = 2 + others.size();
            c = new BigInteger[primes * 3 + 2];
            // n, e and d sit at sequence positions 1 to 3. The version at position 0 is never
            // read.
            for (int i = 0; i < 3; i++)
                c[i] = integer(rsa, i + 1);
            // PKCS #1 order p, q, dP, dQ, qInv, then (r, d, t) per other prime
            c[3] = integer(rsa, 4);
            c[4] = integer(rsa, 5);
            // With two primes, dP, dQ and qInv land at 5, 6 and 7. With three primes they land at
            // 6, 7 and 9, leaving 5 for the extra prime r, 8 for its exponent and 10 for its
            // coefficient.
            c[3 + primes] = integer(rsa, 6);
            c[4 + primes] = integer(rsa, 7);
            c[3 + 2 * primes] = integer(rsa, 8);
            for (int i = 0; i < others.size(); i++) {
                ASN1Sequence other = ASN1Sequence.getInstance(others.getObjectAt(i));
                c[5 + i] = integer(other, 0);
                c[5 + primes + i] = integer(other, 1);
                c[4 + 2 * primes + i] = integer(other, 2);
            }
        } catch (IOException | RuntimeException e) {
            // Any malformed structure or library runtime exception becomes a single key error.
            throw new JSAFE_InvalidKeyException("Invalid PKCS #8 RSA key");
        }
        // The prime count is checked only after a successful parse, so a well-formed key with the
        // wrong count gets a message naming its actual count.
        if (expectedPrimes != 0 && expectedPrimes != primes)
            throw new JSAFE_InvalidKeyException("The key has " + primes + " primes");
        // The key allocates room for this many primes before any component is stored.
        key.allocateKeyParts(primes);
        for (int i = 0; i < c.length; i++) {
            byte[] bytes = c[i].toByteArray();
            // Components are stored in array order. The last argument runs two behind the index,
            // starting at -2 for n.
            key.storeComponent(bytes, 0, bytes.length, i, i - 2);
        }
    }

    private static BigInteger integer(ASN1Sequence seq, int index)
    {
        // getPositiveValue reads the INTEGER's content bytes as unsigned.
        return ASN1Integer.getInstance(seq.getObjectAt(index)).getPositiveValue();
    }

    /** Encodes the components of a key with that many primes as PKCS #8. */
    static byte[] a(int primes, byte[][] components) throws JSAFE_Exception
    {
        ASN1EncodableVector rsa = new ASN1EncodableVector();
        // The PKCS #1 version is 1 for a multi-prime key and 0 for a two-prime key.
        rsa.add(new ASN1Integer(primes > 2 ? 1 : 0));
        // The eight fixed PKCS #1 integers are taken from these indices. For two primes that is 0
        // to 7 in sequence; for three primes it is 0, 1, 2, 3, 4, 6, 7, 9.
        int[] order = { 0, 1, 2, 3, 4, 3 + primes, 4 + primes, 3 + 2 * primes };
        for (int index : order)
            rsa.add(new ASN1Integer(new BigInteger(1, components[index])));
        if (primes > 2) {
            ASN1EncodableVector others = new ASN1EncodableVector();
            // Each extra prime becomes a (prime, exponent, coefficient) triple; for three primes
            // these come from indices 5, 8 and 10.
            for (int i = 0; i < primes - 2; i++)
                others.add(new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(1, components[5 + i])),
                        new ASN1Integer(new BigInteger(1, components[5 + primes + i])),
                        new ASN1Integer(new BigInteger(1, components[4 + 2 * primes + i])) }));
            rsa.add(new DERSequence(others));
        }
        try {
            // The rsaEncryption identifier is written with explicit NULL parameters.
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new DERSequence(rsa)).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_Exception("Cannot encode the key");
        }
    }
}

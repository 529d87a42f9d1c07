/*
 * Loads RSA, DSA and DH keys and DSA parameters from material produced by the JDK, then checks
 * that every route back out gives the same numbers. Routes include rows of big-endian bytes (rows
 * from toByteArray, bigs back to unsigned BigIntegers), the standard PKCS #8 and X.509 encodings,
 * Java serialization, and clone. Bad inputs are checked against the exception type they must
 * raise. The DSA generation test rebuilds q and p from the returned seed and counter with SHA-1,
 * following FIPS 186-2.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.util.Random;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

/** The key classes against the JDK's keys. */
public class KeysTest
{
    /**
     * The fixed seed makes the multi-prime search pick the same primes on every run.
     */
    private static final Random RANDOM = new Random(11);

    private static BigInteger big(byte[] b)
    {
        return new BigInteger(1, b);
    }

    private static BigInteger[] bigs(byte[][] rows)
    {
        BigInteger[] out = new BigInteger[rows.length];
        for (int i = 0; i < rows.length; i++)
            out[i] = big(rows[i]);
        return out;
    }

    /**
     * toByteArray can add a leading zero sign byte, so rows may carry one; getKeyData must return
     * the rows without it.
     */
    private static byte[][] rows(BigInteger... values)
    {
        byte[][] out = new byte[values.length][];
        for (int i = 0; i < values.length; i++)
            out[i] = values[i].toByteArray();
        return out;
    }

    private static RSAPrivateCrtKey jdkRsa(int bits) throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
    }

    /**
     * The order is n, e, d, p, q, dP, dQ, qInv, which is the row order setKeyData takes and
     * getKeyData returns.
     */
    private static BigInteger[] crt(RSAPrivateCrtKey k)
    {
        return new BigInteger[] { k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
            k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
    }

    @Test
    public void rsaRowsAndPkcs8RoundTrip() throws Exception
    {
        for (int bits : new int[] { 1024, 2048 }) {
            RSAPrivateCrtKey jdk = jdkRsa(bits);
            JA_RSAPrivateKey key = new JA_RSAPrivateKey();
            key.setKeyData(rows(crt(jdk)));
            // bigs compares by value, so leading zeros cannot show up here; the loop below checks
            // for them directly.
            assertArrayEquals(crt(jdk), bigs(key.getKeyData()));
            // leading zeros are stripped
            for (byte[] row : key.getKeyData())
                assertTrue(row[0] != 0);
            JA_RSAPrivateKey fromPkcs8 = new JA_RSAPrivateKey();
            // The second argument must match the encoding; a two-prime encoding given 3 is refused
            // further down.
            fromPkcs8.setPkcs8KeyData(jdk.getEncoded(), 0);
            assertArrayEquals(crt(jdk), bigs(fromPkcs8.getKeyData()));
            // Passing the rows with 2 to by.a must reproduce the JDK's PKCS #8 bytes exactly.
            assertArrayEquals(jdk.getEncoded(), by.a(2, key.getKeyData()));
            assertArrayEquals(crt(jdk), bigs(((JA_RSAPrivateKey) key.clone()).getKeyData()));
        }
        // Key lengths are bounded at 256 and 4096 bits.
        assertEquals(256, new JA_RSAPrivateKey().getMinimumKeyLength());
        assertEquals(4096, new JA_RSAPrivateKey().getMaximumKeyLength());
        try {
            // Seven rows are refused; the CRT form has eight.
            new JA_RSAPrivateKey().setKeyData(new byte[7][]);
            fail("seven rows");
        } catch (JSAFE_InvalidKeyException expected) {
        }
        try {
            new JA_RSAPrivateKey().setPkcs8KeyData(jdkRsa(1024).getEncoded(), 3);
            fail("three primes expected");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }

    @Test
    public void rsaMultiPrimeRoundTrip() throws Exception
    {
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger[] r = new BigInteger[3];
        // Each prime is redrawn until e is coprime with prime - 1; otherwise e would have no
        // inverse mod phi and d could not exist.
        for (int i = 0; i < 3; i++)
            do
                r[i] = BigInteger.probablePrime(512, RANDOM);
            while (!r[i].subtract(BigInteger.ONE).gcd(e).equals(BigInteger.ONE));
        BigInteger n = r[0].multiply(r[1]).multiply(r[2]);
        BigInteger phi = r[0].subtract(BigInteger.ONE).multiply(r[1].subtract(BigInteger.ONE)).multiply(r[2].subtract(BigInteger.ONE));
        BigInteger d = e.modInverse(phi);
        // There are 12 rows: n, e, d, the prime count 3, the three primes, their exponents, then
        // r1^-1 mod r0 and (r0 r1)^-1 mod r2.
        BigInteger[] values = { n, e, d, BigInteger.valueOf(3), r[0], r[1], r[2], d.mod(r[0].subtract(BigInteger.ONE)),
            d.mod(r[1].subtract(BigInteger.ONE)), d.mod(r[2].subtract(BigInteger.ONE)), r[1].modInverse(r[0]),
            r[0].multiply(r[1]).modInverse(r[2]) };
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        key.setMultiPrimeKeyData(rows(values));
        assertArrayEquals(values, bigs(key.getFullKeyData(false)));
        // through PKCS #8 with OtherPrimeInfos and back
        byte[][] components = new byte[11][];
        // components keeps the 11 rows other than the count at index 3, since by.a takes the count
        // as its own argument.
        byte[][] full = key.getFullKeyData(false);
        for (int i = 0, j = 0; i < full.length; i++)
            if (i != 3)
                components[j++] = full[i];
        JA_RSAPrivateKey again = new JA_RSAPrivateKey();
        again.setPkcs8KeyData(by.a(3, components), 3);
        assertArrayEquals(values, bigs(again.getFullKeyData(false)));
        try {
            // These five rows claim three primes but give only one.
            new JA_RSAPrivateKey().setMultiPrimeKeyData(rows(n, e, d, BigInteger.valueOf(3), r[0]));
            fail("too few rows for three primes");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }

    @Test
    public void rsaBlindingAndSerialization() throws Exception
    {
        RSAPrivateCrtKey jdk = jdkRsa(1024);
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        key.setKeyData(rows(crt(jdk)));
        // The rows are the eight CRT values plus three more. Rows 9 and 10 must satisfy f * g^e =
        // 1 mod n, so f is the inverse of g^e; row 8 is not checked here.
        byte[][] withBlinding = key.getKeyDataWithBlinding();
        assertEquals(11, withBlinding.length);
        BigInteger n = jdk.getModulus();
        BigInteger f = big(withBlinding[9]);
        BigInteger g = big(withBlinding[10]);
        assertEquals(BigInteger.ONE, f.multiply(g.modPow(jdk.getPublicExponent(), n)).mod(n));

        // After a serialization round trip the blinding rows must match the ones read before, so
        // they are carried over rather than made again.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(key);
        }
        JA_RSAPrivateKey read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (JA_RSAPrivateKey) in.readObject();
        }
        assertArrayEquals(crt(jdk), bigs(read.getKeyData()));
        assertArrayEquals(bigs(withBlinding), bigs(read.getKeyDataWithBlinding()));
        // Clearing leaves an empty array, not null.
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
    }

    private static KeyPair jdkDsa(int bits) throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    @Test
    public void dsaKeysImportTheJdkEncodings() throws Exception
    {
        KeyPair pair = jdkDsa(1024);
        DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
        DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
        DSAParams pqg = pub.getParams();

        JA_DSAPublicKey ours = new JA_DSAPublicKey();
        // The X.509 public key bytes load into the rows p, q, g, y.
        ours.setEncodedKey(pub.getEncoded(), 0);
        assertArrayEquals(new BigInteger[] { pqg.getP(), pqg.getQ(), pqg.getG(), pub.getY() }, bigs(ours.getKeyData()));
        byte[][] k = ours.getKeyData();
        // bq.a with null and the four rows must rebuild the JDK's encoding byte for byte, and bp.a
        // must do the same for the private key below.
        assertArrayEquals(pub.getEncoded(), bq.a(null, k[0], k[1], k[2], k[3]));

        JA_DSAPrivateKey oursPriv = new JA_DSAPrivateKey();
        oursPriv.setKeyBytes(priv.getEncoded(), 0);
        assertArrayEquals(new BigInteger[] { pqg.getP(), pqg.getQ(), pqg.getG(), priv.getX() }, bigs(oursPriv.getKeyData()));
        byte[][] x = oursPriv.getKeyData();
        assertArrayEquals(priv.getEncoded(), bp.a(null, x[0], x[1], x[2], x[3]));
        // A loaded key must not equal an empty one.
        assertFalse(oursPriv.equals(new JA_DSAPrivateKey()));

        JA_DSAPublicKey byRows = new JA_DSAPublicKey();
        byRows.setKeyData(ours.getKeyData());
        assertArrayEquals(ours.getKeyData(), ((JA_DSAPublicKey) byRows.clone()).getKeyData());
    }

    @Test
    public void dsaChecksRefuseBadKeys() throws Exception
    {
        KeyPair wide = jdkDsa(2048);
        DSAPublicKey pub = (DSAPublicKey) wide.getPublic();
        DSAParams pqg = pub.getParams();
        try {
            // The JDK's 2048-bit parameters must be refused, and the failure message prints q's
            // width.
            new JA_DSAPublicKey().setKeyData(rows(pqg.getP(), pqg.getQ(), pqg.getG(), pub.getY()));
            fail("a q of " + pqg.getQ().bitLength() + " bits");
        } catch (JSAFE_InvalidKeyException expected) {
        }
        DSAParams small = ((DSAPublicKey) jdkDsa(1024).getPublic()).getParams();
        try {
            // y equal to p is outside the allowed range, so it must be refused; the same holds for
            // x equal to q below.
            new JA_DSAPublicKey().setKeyData(rows(small.getP(), small.getQ(), small.getG(), small.getP()));
            fail("y = p");
        } catch (JSAFE_InvalidKeyException expected) {
        }
        try {
            new JA_DSAPrivateKey().setKeyData(rows(small.getP(), small.getQ(), small.getG(), small.getQ()));
            fail("x = q");
        } catch (JSAFE_InvalidKeyException expected) {
        }
        try {
            // Here p is two zero bytes and y is a single zero byte.
            new JA_DSAPublicKey().setKeyData(new byte[][] { new byte[2], small.getQ().toByteArray(), small.getG().toByteArray(), new byte[1] });
            fail("an all-zero p");
        } catch (JSAFE_InvalidKeyException expected) {
        }
        try {
            new JA_DSAPrivateKey().setKeyData(rows(small.getP(), small.getQ(), small.getG()));
            fail("three rows");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }

    @Test
    public void dsaParametersFromDerAndBack() throws Exception
    {
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA");
        DSAParams pqg = ((DSAPublicKey) jdkDsa(1024).getPublic()).getParams();
        jdk.init(new DSAParameterSpec(pqg.getP(), pqg.getQ(), pqg.getG()));
        JA_DSAParameters params = new JA_DSAParameters();
        // The JDK's DER encoding of p, q and g loads straight in.
        params.setDERData(jdk.getEncoded(), -1);
        assertArrayEquals(new BigInteger[] { pqg.getP(), pqg.getQ(), pqg.getG() }, bigs(params.getParameterData()));
        // The identifier is parsed with Bouncy Castle. 1.2.840.10040.4.1 is the DSA algorithm OID,
        // and its parameters must match the JDK encoding.
        AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(params.getDERAlgorithmID(null));
        assertEquals("1.2.840.10040.4.1", id.getAlgorithm().getId());
        assertArrayEquals(jdk.getEncoded(), id.getParameters().toASN1Primitive().getEncoded());
        JA_DSAParameters fromId = new JA_DSAParameters();
        // setDERData also accepts a whole AlgorithmIdentifier.
        fromId.setDERData(params.getDERAlgorithmID(null), -1);
        assertArrayEquals(params.getParameterData(), ((JA_DSAParameters) fromId.clone()).getParameterData());
    }

    @Test
    public void dsaParametersGenerateByFips186() throws Exception
    {
        JA_DSAParameters params = new JA_DSAParameters();
        try {
            params.generate();
            fail("generate before generateInit");
        } catch (JSAFE_InvalidUseException expected) {
        }
        try {
            // 700 is refused, while 576 = 9 * 64 is accepted.
            params.generateInit(new int[] { 700 }, new SecureRandom());
            fail("not a multiple of 64");
        } catch (JSAFE_InvalidParameterException expected) {
        }
        params.generateInit(new int[] { 576 }, new SecureRandom());
        params.generate();
        int[] counter = new int[1];
        // The rows are p, q, g, the cofactor and the seed, and the counter is written into the
        // one-element array; the seed is taken from a second call.
        BigInteger[] v = bigs(params.getParameterDataWithCounter(counter));
        BigInteger p = v[0], q = v[1], g = v[2], cofactor = v[3];
        byte[] seed = params.getParameterDataWithCounter(counter)[4];
        assertEquals(576, p.bitLength());
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
        assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
        assertEquals(p.subtract(BigInteger.ONE).divide(q), cofactor);
        assertTrue(g.compareTo(BigInteger.ONE) > 0 && g.compareTo(p) < 0);
        // Since q is prime and g is not 1, g^q = 1 mod p means g has order q.
        assertEquals(BigInteger.ONE, g.modPow(q, p));
        int[] cloneCounter = new int[1];
        assertArrayEquals(v, bigs(((JA_DSAParameters) params.clone()).getParameterDataWithCounter(cloneCounter)));
        assertEquals(counter[0], cloneCounter[0]);

        // the seed and counter give back q and p (FIPS 186-2 appendix 2.2)
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The seed is treated as an integer so that it can be incremented mod 2^160.
        BigInteger s = big(seed);
        BigInteger mod = BigInteger.ONE.shiftLeft(160);
        // U = SHA1(seed) xor SHA1(seed + 1); setting its top and bottom bits must give q.
        BigInteger u = sha(sha1, s, mod).xor(sha(sha1, s.add(BigInteger.ONE), mod));
        assertEquals(q, u.setBit(159).setBit(0));
        // n = 575 / 160 = 3 and b = 575 % 160 = 95. The offset starts at 2 and grows by n + 1 for
        // each counter step.
        int n = (576 - 1) / 160, b = (576 - 1) % 160;
        int offset = 2 + counter[0] * (n + 1);
        BigInteger w = BigInteger.ZERO;
        // W = V0 + V1 * 2^160 + V2 * 2^320 + (V3 mod 2^95) * 2^480, which is below 2^575, so
        // setting bit 575 adds 2^575.
        for (int k = 0; k <= n; k++) {
            BigInteger vk = sha(sha1, s.add(BigInteger.valueOf(offset + k)), mod);
            w = w.add((k == n ? vk.mod(BigInteger.ONE.shiftLeft(b)) : vk).shiftLeft(160 * k));
        }
        BigInteger x = w.setBit(575);
        // p = X - (X mod 2q - 1), which makes p - 1 a multiple of 2q.
        assertEquals(p, x.subtract(x.mod(q.shiftLeft(1)).subtract(BigInteger.ONE)));
    }

    /**
     * Hashes v mod 2^160 as a fixed 20-byte block. toByteArray can return 21 bytes with a sign
     * byte, so the low 20 bytes are copied right-aligned, and shorter values are zero-padded on
     * the left.
     */
    private static BigInteger sha(MessageDigest sha1, BigInteger v, BigInteger mod)
    {
        byte[] b = v.mod(mod).toByteArray();
        byte[] block = new byte[20];
        int len = Math.min(b.length, 20);
        System.arraycopy(b, b.length - len, block, 20 - len, len);
        return big(sha1.digest(block));
    }

    @Test
    public void dhPrivateKeyImportsTheJdkEncoding() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
        g.initialize(1024);
        DHPrivateKey jdk = (DHPrivateKey) g.generateKeyPair().getPrivate();
        JA_DHPrivateKey key = new JA_DHPrivateKey();
        // The JDK's PKCS #8 DH bytes load with p in row 0, g in row 1 and x in row 3; row 2 is not
        // checked.
        key.setEncodedPrivateKey(jdk.getEncoded(), 0);
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getG(), big(data[1]));
        assertEquals(jdk.getX(), big(data[3]));
        assertArrayEquals(data, ((JA_DHPrivateKey) key.clone()).getKeyData());
        assertFalse(key.equals(new JA_DHPrivateKey())); // an empty key's data has no rows to wipe
        JA_DHPrivateKey byRows = new JA_DHPrivateKey();
        byRows.setKeyData(data);
        assertArrayEquals(data, byRows.getKeyData());
        try {
            // Three rows are refused for a private key.
            new JA_DHPrivateKey().setKeyData(new byte[][] { data[0], data[1], data[2] });
            fail("three rows");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }
}

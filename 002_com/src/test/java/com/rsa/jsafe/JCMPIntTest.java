/*
 * Checks JCMPInt's multi-precision arithmetic by running each operation on the same inputs as
 * java.math.BigInteger and comparing the results. Every operand goes in through of and every
 * result comes out through big, so each check is also a round trip through setValue and
 * toOctetString. Most tests loop over all pairs from values(), which covers zero, values at 32-bit
 * word boundaries, and seeded random values. Later tests read the private words array by
 * reflection to see masked operands, check that XorMask undoes itself for each array type, and run
 * known answers through three block cipher objects.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** JCMPInt against java.math.BigInteger. */
public class JCMPIntTest
{
    /**
     * Equals 2^32, one more than the largest 32-bit word; it is used only to build the one-word
     * modulus 2^32 - 5.
     */
    private static final BigInteger TWO_32 = BigInteger.ONE.shiftLeft(32);

    /**
     * toByteArray is signed big-endian and adds a leading zero byte when the top bit is set (255
     * gives 00 FF), so setValue must accept that byte and ignore it; zero arrives as a single 00
     * byte.
     */
    static JCMPInt of(BigInteger v)
    {
        JCMPInt x = new JCMPInt();
        byte[] b = v.toByteArray();
        x.setValue(b, 0, b.length);
        return x;
    }

    /**
     * A signum of 1 reads the octets as unsigned, so a set top bit in toOctetString never yields a
     * negative result.
     */
    static BigInteger big(JCMPInt x)
    {
        return new BigInteger(1, x.toOctetString());
    }

    /** Edge values: 0, 1, 2^32k ± small, runs of 0xFFFFFFFF words, and random values. */
    static List<BigInteger> values()
    {
        // A fresh list on every call holds 2 + 5 * 4 + 30 = 52 values, so each pair loop runs 52 *
        // 52 = 2704 combinations.
        List<BigInteger> vs = new ArrayList<>();
        vs.add(BigInteger.ZERO);
        vs.add(BigInteger.ONE);
        for (int k = 1; k <= 5; k++) {
            BigInteger p = BigInteger.ONE.shiftLeft(32 * k);
            vs.add(p);
            vs.add(p.subtract(BigInteger.ONE));
            vs.add(p.add(BigInteger.ONE));
            // Puts k zero words under a value with a small low word; for k = 1 this is (2^32 + 7)
            // * 2^32, which is the words 1, 7, 0 from the top, and it is there to drive borrows
            // across zero words.
            vs.add(p.add(BigInteger.valueOf(7)).shiftLeft(32 * k));
        }
        // The fixed seed makes failures repeatable; nextInt(300) + 1 gives widths from 1 to 300
        // bits, and each random value can still come out shorter or zero.
        Random r = new Random(1);
        for (int i = 0; i < 30; i++)
            vs.add(new BigInteger(1 + r.nextInt(300), r));
        return vs;
    }

    @Test
    public void octetsIntsBitsAndCompare() throws Exception
    {
        for (BigInteger a : values()) {
            JCMPInt x = of(a);
            assertEquals(a, big(x));
            assertEquals(Math.max(1, a.bitLength()), x.getBitLength()); // zero counts as 1 bit
            // BigInteger keeps only the low 32 or 64 bits here, so JCMPInt must truncate the same
            // way; for example, 2^32 + 1 has intValue 1.
            assertEquals(a.intValue(), x.intValue());
            assertEquals(a.longValue(), x.longValue());
            assertEquals(a.signum() == 0, x.isZero());
            assertEquals(!a.testBit(0), x.isEven());
            // Bit 3 is checked only on values wider than 3 bits, and the hex string serves as the
            // failure message.
            if (a.bitLength() > 3)
                assertEquals(a.toString(16), a.testBit(3) ? 1 : 0, x.getBit(3));
            // The widest listed value is (2^160 + 7) << 160, which is 321 bits or 41 bytes, so
            // every value fits in 50 octets and must come out left-padded with zeros to exactly
            // 50.
            byte[] fixed = x.toFixedLenOctetString(50);
            assertEquals(a, new BigInteger(1, fixed));
            assertEquals(50, fixed.length);
            // Only the signs are compared, because neither compareTo is relied on to return
            // exactly -1, 0 or 1.
            for (BigInteger b : values())
                assertEquals(a + " vs " + b, Integer.signum(a.compareTo(b)), Integer.signum(x.compareTo(of(b))));
        }
        JCMPInt x = new JCMPInt();
        assertTrue(x.isZero()); // no words yet, which the arithmetic reads as zero
        x.setValue(12345);
        assertEquals(BigInteger.valueOf(12345), big(x));
        // Bit 40 lies in the second word, so setting it must grow the one-word value.
        x.setBit(40, 1);
        assertEquals(BigInteger.valueOf(12345).setBit(40), big(x));
        // setPowerOfTwo replaces the whole value, so both 12345 and bit 40 are gone afterwards.
        x.setPowerOfTwo(70);
        assertEquals(BigInteger.ONE.shiftLeft(70), big(x));
        try {
            x.setValue(-1);
            fail();
        } catch (JSAFE_InputException expected) {
        }
    }

    @Test
    public void addSubtractMultiplyWithCarriesAndBorrows() throws Exception
    {
        for (BigInteger a : values()) {
            for (BigInteger b : values()) {
                // r is reused as the output of add, multiply and subtract, so each call must fully
                // overwrite whatever the previous call left there, even when that was longer.
                JCMPInt r = new JCMPInt();
                of(a).add(of(b), r);
                assertEquals(a + " + " + b, a.add(b), big(r));
                of(a).multiply(of(b), r);
                assertEquals(a + " * " + b, a.multiply(b), big(r));
                JCMPInt s = of(a);
                s.addInPlace(of(b));
                assertEquals(a.add(b), big(s));
                // Subtraction is defined only when a >= b; when a < b, a JSAFE_InputException is
                // expected rather than a wrapped-around result.
                if (a.compareTo(b) >= 0) {
                    of(a).subtract(of(b), r);
                    assertEquals(a + " - " + b, a.subtract(b), big(r));
                    JCMPInt t = of(a);
                    t.subtractInPlace(of(b));
                    assertEquals(a.subtract(b), big(t));
                } else {
                    try {
                        of(a).subtract(of(b), r);
                        fail();
                    } catch (JSAFE_InputException expected) {
                    }
                }
            }
            // carry out of the top word, and a borrow across zero words
            JCMPInt c = of(a);
            // For a = 2^32k - 1, adding 1 carries through every word into a new top word.
            c.addInPlace(1);
            assertEquals(a.add(BigInteger.ONE), big(c));
            // Zero has no non-negative predecessor, so it is skipped; for a = 2^32k, subtracting 1
            // borrows through k zero words.
            if (a.signum() > 0) {
                JCMPInt d = of(a);
                d.subtractInPlace(1);
                assertEquals(a + " - 1", a.subtract(BigInteger.ONE), big(d));
            }
        }
    }

    @Test
    public void divideModReduceAndShifts() throws Exception
    {
        for (BigInteger a : values()) {
            for (BigInteger b : values()) {
                // Division by zero is checked once, separately, after the loops.
                if (b.signum() == 0)
                    continue;
                JCMPInt q = new JCMPInt();
                JCMPInt r = new JCMPInt();
                of(a).divide(of(b), q, r);
                // For non-negative operands, divideAndRemainder gives the floor quotient and a
                // remainder in [0, b), so modReduce must also match a.mod(b).
                BigInteger[] qr = a.divideAndRemainder(b);
                assertEquals(a + " / " + b, qr[0], big(q));
                assertEquals(a + " % " + b, qr[1], big(r));
                JCMPInt m = new JCMPInt();
                of(a).modReduce(of(b), m);
                assertEquals(a.mod(b), big(m));
            }
            // The counts fall just below, on, and just past one word boundary (31, 32, 33), and
            // across several words (95 is two words plus 31 bits).
            for (int n : new int[] { 1, 5, 31, 32, 33, 95 }) {
                JCMPInt l = of(a);
                l.shiftLeftByBits(n);
                assertEquals(a + " << " + n, a.shiftLeft(n), big(l));
                JCMPInt s = of(a);
                // A shift larger than the bit length must give zero; for example, 1 >> 5 is 0.
                s.shiftRightByBits(n);
                assertEquals(a.shiftRight(n), big(s));
            }
        }
        try {
            of(BigInteger.TEN).divide(of(BigInteger.ZERO), new JCMPInt(), new JCMPInt());
            fail();
        } catch (JSAFE_InputException expected) {
        }
    }

    @Test
    public void modularArithmetic() throws Exception
    {
        Random rnd = new Random(2);
        List<BigInteger> moduli = new ArrayList<>();
        // The moduli are 3, one full word (2^32 - 5), all-ones words (2^256 - 1, and 2^521 - 1,
        // whose top word is only partly filled), and eight random ones of 64 to 1063 bits;
        // setBit(0) makes them odd, because modExp refuses an even modulus.
        moduli.add(BigInteger.valueOf(3));
        moduli.add(TWO_32.subtract(BigInteger.valueOf(5)));
        moduli.add(BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE));
        moduli.add(BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE));
        for (int i = 0; i < 8; i++)
            moduli.add(new BigInteger(64 + rnd.nextInt(1000), rnd).setBit(0));
        for (BigInteger n : moduli) {
            for (int i = 0; i < 6; i++) {
                // When i is 0 the base is n - 1, the largest one allowed; any other base is
                // reduced mod n, because modExp refuses a base above the modulus.
                BigInteger base = i == 0 ? n.subtract(BigInteger.ONE) : new BigInteger(n.bitLength() + 20, rnd).mod(n);
                // When i is 1 the exponent is n - 1; a random exponent can be up to 8 bits wider
                // than n.
                BigInteger exp = i == 1 ? n.subtract(BigInteger.ONE) : new BigInteger(1 + rnd.nextInt(n.bitLength() + 8), rnd);
                JCMPInt r = new JCMPInt();
                of(base).modExp(of(exp), of(n), r);
                assertEquals(base + "^" + exp + " mod " + n, base.modPow(exp, n), big(r));
                // other can be up to 5 bits wider than n, so modMultiply must accept a second
                // factor that is not reduced.
                BigInteger other = new BigInteger(n.bitLength() + 5, rnd);
                of(base).modMultiply(of(other), of(n), r);
                assertEquals(base.multiply(other).mod(n), big(r));
                // An inverse exists only when gcd(base, n) is 1; a zero base is skipped.
                if (base.signum() > 0 && base.gcd(n).equals(BigInteger.ONE)) {
                    assertTrue(of(base).modInvert(of(n), r));
                    assertEquals(base.modInverse(n), big(r));
                }
                JCMPInt g = new JCMPInt();
                // 3 divides both 6(base + 1) and 15n, so the expected gcd is never smaller than 3.
                BigInteger gb = base.add(BigInteger.ONE).multiply(BigInteger.valueOf(6));
                JCMPInt.computeGCD(of(gb), of(n.multiply(BigInteger.valueOf(15))), g);
                assertEquals(gb.gcd(n.multiply(BigInteger.valueOf(15))), big(g));
                JCMPInt.computeLCM(of(gb), of(n), g);
                assertEquals(gb.multiply(n).divide(gb.gcd(n)), big(g));
            }
        }
        // all-ones words make the Montgomery step carry into a word that wraps
        BigInteger n = BigInteger.ONE.shiftLeft(96).subtract(BigInteger.ONE);
        // 2^96 - 1 is three all-ones words, with base n - 2 and exponent 4.
        JCMPInt r = new JCMPInt();
        of(n.subtract(BigInteger.TWO)).modExp(of(BigInteger.valueOf(4)), of(n), r);
        assertEquals(n.subtract(BigInteger.TWO).modPow(BigInteger.valueOf(4), n), big(r));
        try {
            // A modulus of 10 is even, so it must be refused.
            of(BigInteger.TWO).modExp(of(BigInteger.valueOf(5)), of(BigInteger.TEN), new JCMPInt());
            fail("even modulus");
        } catch (JSAFE_InputException expected) {
        }
        try {
            // A base of 11 is larger than the modulus 9; callers must reduce the base first.
            of(BigInteger.valueOf(11)).modExp(of(BigInteger.TWO), of(BigInteger.valueOf(9)), new JCMPInt());
            fail("base above the modulus");
        } catch (JSAFE_InputException expected) {
        }
    }

    @Test
    public void modExpCRTIsRsaCrt() throws Exception
    {
        Random rnd = new Random(3);
        for (int bits : new int[] { 256, 512, 1024 }) {
            BigInteger p = BigInteger.probablePrime(bits, rnd);
            BigInteger q = BigInteger.probablePrime(bits, rnd);
            BigInteger n = p.multiply(q);
            BigInteger e = BigInteger.valueOf(65537);
            BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
            BigInteger m = new BigInteger(2 * bits - 1, rnd);
            JCMPInt r = new JCMPInt();
            // The array holds n, p, q, d mod (p - 1), d mod (q - 1) and q^-1 mod p, with 2 as the
            // prime count. The result must equal modPow with the full d, and raising it to e must
            // give back m.
            of(m).modExpCRT(2, new JCMPInteger[] { of(n), of(p), of(q), of(d.mod(p.subtract(BigInteger.ONE))),
                of(d.mod(q.subtract(BigInteger.ONE))), of(q.modInverse(p)) }, r);
            assertEquals(m.modPow(d, n), big(r));
            assertEquals(m, big(r).modPow(e, n));
        }
    }

    /**
     * Reads the private field by reflection and clones it, so later operations cannot change the
     * saved copy.
     */
    private static int[] words(JCMPInt x) throws Exception
    {
        java.lang.reflect.Field f = JCMPInt.class.getDeclaredField("words");
        f.setAccessible(true);
        return ((int[]) f.get(x)).clone();
    }

    @Test
    public void aMaskedValueIsMaskedInMemoryAndComputesTheSame() throws Exception
    {
        // a has 201 bits, b has 72 bits, and n = 2^256 - 189 is odd, as modExp needs.
        BigInteger a = BigInteger.ONE.shiftLeft(200).add(BigInteger.valueOf(12345));
        BigInteger b = BigInteger.valueOf(0xFFFFFFFFL).shiftLeft(40).add(BigInteger.ONE);
        BigInteger n = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.valueOf(189));
        JCMPInt x = of(a);
        JCMPInt y = of(b);
        JCMPInt m = of(n);
        int[] plainX = words(x), plainY = words(y), plainM = words(m);
        x.obfuscate();
        // A second masking call must not undo the first, because the single unmasking call later
        // brings back the plain words.
        x.obfuscate();
        y.obfuscate();
        m.obfuscate();
        assertFalse(java.util.Arrays.equals(plainX, words(x)));
        JCMPInt r = new JCMPInt();
        // The masked operands go straight into multiply, add, divide and modExp, and each result
        // is compared with its unmasked BigInteger value.
        x.multiply(y, r);
        assertEquals(a.multiply(b), big(r));
        x.add(y, r);
        assertEquals(a.add(b), big(r));
        JCMPInt q = new JCMPInt();
        x.divide(y, q, r);
        assertEquals(a.divide(b), big(q));
        y.modExp(x, m, r);
        assertEquals(b.modPow(a, n), big(r));
        // each operand that was masked before an operation is masked again after it
        assertFalse(java.util.Arrays.equals(plainX, words(x)));
        assertFalse(java.util.Arrays.equals(plainY, words(y)));
        assertFalse(java.util.Arrays.equals(plainM, words(m)));
        // getBitLength and isZero must report the value the mask hides.
        assertEquals(a.bitLength(), x.getBitLength());
        assertFalse(x.isZero());
        // A clone taken while x is masked must still read back as a.
        JCMPInt c = (JCMPInt) x.clone();
        x.deobfuscate();
        assertArrayEquals(plainX, words(x));
        assertEquals(a, big(x));
        assertEquals(a, big(c));
    }

    @Test
    public void xorMaskRestoresEachArrayType()
    {
        Object[] arrays = { new byte[] { 1, 2, 3, 4, 5 }, new short[] { 300, -2, 7 }, new int[] { 1, -1, 0x12345678 },
            new long[] { Long.MIN_VALUE, 42, -7 } };
        // type runs from 0 to 3, which matches the byte, short, int and long order of arrays. The
        // first apply must change at least one element, and a second apply with the same mask must
        // restore every element.
        for (int type = 0; type < 4; type++) {
            Object data = arrays[type];
            Object original = copy(data);
            XorMask mask = new XorMask(type);
            mask.apply(data);
            assertFalse(java.util.Objects.deepEquals(original, data));
            mask.apply(data);
            assertTrue(java.util.Objects.deepEquals(original, data));
        }
    }

    /**
     * The copy keeps the primitive array type so that deepEquals compares contents; without it,
     * original and data would be one array.
     */
    private static Object copy(Object a)
    {
        if (a instanceof byte[]) return ((byte[]) a).clone();
        if (a instanceof short[]) return ((short[]) a).clone();
        if (a instanceof int[]) return ((int[]) a).clone();
        return ((long[]) a).clone();
    }

    private static byte[] hex(String s)
    {
        // Reads two hex digits per byte; because the length is halved with integer division, an
        // odd last digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] counting(int n)
    {
        byte[] b = new byte[n];
        // Gives bytes 0, 1, 2 and so on; past 127 the cast wraps to negative bytes.
        for (int i = 0; i < n; i++)
            b[i] = (byte) i;
        return b;
    }

    /** RC5 known answers, through bd (32-bit words) and bf (64-bit words). */
    @Test
    public void rc5KnownAnswers() throws Exception
    {
        be[] ciphers = { new bd(12), new bd(20), new bf(24) };
        byte[][] keys = { new byte[16], counting(16), counting(24) };
        byte[][] plain = { new byte[8], counting(8), counting(16) };
        String[] expected = { "21a5dbee154b8f6d", "2a0edc0e9431ff73", "a46772820edbce0235abea32ae7178da" };
        // The test keys each object with the three-argument a, encrypts one block with the
        // four-argument a, and compares the output with the expected hex.
        for (int i = 0; i < ciphers.length; i++) {
            ciphers[i].a(keys[i], 0, keys[i].length);
            byte[] out = new byte[plain[i].length];
            ciphers[i].a(plain[i], 0, out, 0);
            assertArrayEquals(hex(expected[i]), out);
            // The clone is never keyed again, so it must keep the original's key to decrypt with b
            // back to the plaintext.
            be clone = (be) (ciphers[i] instanceof bd ? ((bd) ciphers[i]).clone() : ((bf) ciphers[i]).clone());
            byte[] back = new byte[out.length];
            clone.b(out, 0, back, 0);
            assertArrayEquals(plain[i], back);
        }
    }
}

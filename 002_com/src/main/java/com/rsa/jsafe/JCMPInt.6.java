package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {

    // We use unsigned 32-bit integers to store the bits of the value
    private int[] words;
    // Number of words that are currently in use
    private int wordCount;
    private transient ObfuscationState obfuscationState;
    private int flags;

    private static final int ZERO = 0;
    private static final int FLAG_DEOBFUSCATED = 1;
    private static final int BITS_PER_WORD = 32;
    private static final String[] STRINGS;

    /**
     * Returns -m^-1 mod 2^32 for the odd low word m, built one bit at a time. Example for m = 3: b
     * goes 3 (mod 4), 3 (mod 8), 11 (mod 16), since 3*11 = 33 = 1 mod 16. The result is what
     * montgomeryMultiply and montgomerySquare take as moduloInverse.
     */
    private int computeInverseWord() throws JSAFE_InputException {
        // Returns -m^-1 mod word_size where m is
        // the first word of this value, which has to be odd
        ASN1Container[] containers = JSAFE_Object.getContainers();
        long lowWord = words[ZERO] & 0xffffffffL;
        try {
            // An even low word has no inverse mod 2^32, so an even modulus is rejected here.
            if ((lowWord & 1) == 0) {
                throw new JSAFE_InputException(decodeString(9170, -30139));
            }
        } catch (JSAFE_InputException e) {
            throw checkCastException(e);
        }

        // Compute the inverse modulo word_size one bit at a time
        long b = 1;
        long bitLSB = 2;
        long mask = 3;
        // Seeds b as the inverse mod 4. For an odd m, m = 1 mod 4 gives b = 1, and m = 3 mod 4
        // gives b = 3.
        if ((mask & lowWord) >= bitLSB) {
            b += bitLSB;
        }

        for (int i = 3; i <= BITS_PER_WORD; i++) {
            bitLSB <<= 1;
            mask |= bitLSB;

            // b is the inverse mod bitLSB, so the masked product is either 1 or bitLSB + 1. In the
            // second case, adding bitLSB clears that bit because m is odd. The 64-bit product may
            // wrap, but only its low bits are kept, and those stay exact.
            if ((lowWord * b & mask) > bitLSB) {
                b += bitLSB;
            }
            if (containers != null) {
                break;
            }
        }
        // Return -b
        return (int)(-b & 0xffffffffL);
    }

    /**
     * Computes this * src * 2^(-32n) mod modulus into result, where n is the modulus word count.
     * Operands must be below the modulus so that the single final subtraction is enough.
     */
    private void montgomeryMultiply(JCMPInt src, JCMPInt modulus, int moduloInverse, JCMPInt result) throws JSAFE_InputException {
        // The multiply part of Montgomery multiplication
        // Products have about twice the number of words as the
        // operands, plus one word for the last carry
        int modulusWordCount = modulus.wordCount;
        result.resetToSize(2*modulusWordCount + 1);

        ASN1Container[] containers = JSAFE_Object.getContainers();

        int[] column = words;
        int[] row = src.words;
        int[] columnFactors = modulus.words;
        // Read only after resetToSize, so it refers to the array just sized to 2n + 1 words.
        int[] tempResult = result.words;
        int t = src.wordCount;
        int k = wordCount;
        long lsb = 0xffffffffL;
        int i;
        int i2;
        long factor = column[0] & lsb;
        long a = 0L;

        // temp_result = words[0]*row
        i = 0;
        while (i < t) {
            a += factor * (row[i] & lsb);
            tempResult[i] = (int)a;
            a >>>= 32;
            i++;
            if (containers != null) {
                break;
            }
        }

        tempResult[i] = (int)a;
        // The int multiply wraps mod 2^32, which is the arithmetic needed here. The mask then
        // treats the result as unsigned.
        factor = (tempResult[0] * moduloInverse) & lsb;
        // First reduction step:
        // temp_result += modulus * (temp_result[0] * moduloInverse mod word_size)
        a = 0L;
        i2 = 0;
        for (int j = 0; j < modulusWordCount; j++) {
            a += (columnFactors[j] & lsb) * factor + (tempResult[i2] & lsb);
            tempResult[i2] = (int)a;
            a >>>= 32;
            i2 += 1;
            if (containers != null) {
                break;
            }
        }

        int m = i2 + 1;
        a += tempResult[i2] & lsb;
        tempResult[i2] = (int)a;
        a >>>= 32;
        if (a != 0) {
            // Carry into the next word; if that wraps as well,
            // grow the word count and carry on from there
            tempResult[m]++;

            if (tempResult[m] == 0) {
                result.wordCount = (m+1);
                result.incrementFromWord(m+1);
            }
        }

        // from the 2nd word of this value on
        i = 1;
        while (i < k) {
            // The multiply part
            // temp_result += words[i]*row, starting at word i
            factor = (column[i] & lsb);

            a = 0L;
            i2 = i;
            for (int j2 = 0; j2 < t; j2++) {
                a += factor * (row[j2] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= 32;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= 32;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = (i2+2);
                    result.incrementFromWord(i2+2);
                }
            }

            // The division part
            factor = (tempResult[i] * moduloInverse) & lsb;
            // m = a * -inv_mod
            // And now do the a + m*modulus
            a = 0L;
            i2 = i;
            for (int j3 = 0; j3 < modulusWordCount; j3++) {
                a += factor * (columnFactors[j3] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= 32;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= 32;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = (i2+2);
                    result.incrementFromWord(i2+2);
                }
            }
            i++;
            if (containers != null) {
                break;
            }
        }

        // Remaining reduction steps
        while (i < modulusWordCount) {
            factor = (tempResult[i] * moduloInverse) & lsb;
            // m = a*-inv_mod
            // And now do the a + m*modulus
            a = 0L;
            i2 = i;
            for (int j4 = 0; j4 < modulusWordCount; j4++) {
                a += factor * (columnFactors[j4] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= 32;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= 32;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = (i2+2);
                    result.incrementFromWord(i2+2);
                }
            }
            i++;
            if (containers != null) {
                break;
            }
        }

        try {
            // Carry handling may have lowered wordCount, so the full width is restored before
            // trimming to catch every set word.
            result.wordCount = ((2*modulusWordCount) + 1);

            // Shift the result right by the length of the modulus
            // and do the final reduction
            result.trimLeadingZeroWords();
            // Drops the n zeroed low words, which divides by 2^(32n).
            result.shiftRightByWords(modulusWordCount);
            result.trimLeadingZeroWords();
            // The shifted value is below 2 * modulus, so at most one subtraction is needed.
            if (result.compareTo(modulus) >= 0) {
                result.subtractInPlace(modulus);
            }
        } catch (JSAFE_InputException e1) {
            throw checkCastException(e1);
        }
    }

    /**
     * Computes this^2 * 2^(-32n) mod modulus into result. The same bounds apply as for
     * montgomeryMultiply.
     */
    private void montgomerySquare(JCMPInt modulus, int moduloInverse, JCMPInt result) throws JSAFE_InputException {
        // The multiply part of Montgomery multiplication
        // Products have about twice the number of words as the
        // operands, plus one word for the last carry
        int modulusWordCount = modulus.wordCount;
        result.resetToSize((2*modulusWordCount) + 1);

        int[] column = words;
        ASN1Container[] containers = JSAFE_Object.getContainers();
        int[] columnFactors = modulus.words;
        int[] tempResult = result.words;
        int k = wordCount;

        // temp_result = words[0]*words (Don't bother with the first
        // word of the row, its square is added later)
        long factor = column[0] & 0xffffffffL;
        long a = 0L;
        // Starts at word 1 because each cross product words[0]*words[j] with j >= 1 belongs at
        // word j. Word 0 receives only the square of words[0].
        int i2 = 1;

        while (i2 < k) {
            a += factor * (column[i2] & 0xffffffffL);
            tempResult[i2] = (int)a;
            a >>>= 32;
            i2++;
            if (containers != null) {
                break;
            }
        }

        // Set the leftmost word to be the upper word of a
        tempResult[i2] = (int)a;

        // From the 2nd word on, add the cross products words[i]*words[j] for j > i
        for (int i3 = 1; i3 < k - 1; i3++) {
            factor = column[i3] & 0xffffffffL;
            a = 0L;
            int i4 = (2*i3) + 1;
            // Start with the rightmost non-zero word
            for (int j = i3 + 1; j < k; j++) {
                a += factor * (column[j] & 0xffffffffL);
                a += (tempResult[i4] & 0xffffffffL);
                tempResult[i4] = (int)a;
                a >>>= 32;
                i4 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i4] & 0xffffffffL;
            tempResult[i4] = ((int)a);
            a >>>= 32;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i4 + 1]++;

                if (tempResult[i4 + 1] == 0) {
                    result.wordCount = (i4+2);
                    result.incrementFromWord(i4+2);
                }
            }
            if (containers != null) {
                break;
            }
        }

        // Double the cross products
        result.wordCount = ((2*modulusWordCount) + 1);
        result.trimLeadingZeroWords();
        // Every cross product was added once, so doubling counts both words[i]*words[j] and
        // words[j]*words[i]. This must happen before the squares are added, or the squares would
        // be doubled as well.
        result.shiftLeftByBits(1);
        result.trimLeadingZeroWords();

        // Add the squares of the words
        squareInto(result);

        // The division part
        for (int i5 = 0; i5 < modulusWordCount; i5++) {
            factor = (tempResult[i5] * moduloInverse) & 0xffffffffL;
            // m = a * -inv_mod
            // And now do the a + m*modulus
            a = 0L;
            int pos = i5;
            for (int j2 = 0; j2 < modulusWordCount; j2++) {
                a += factor * (columnFactors[j2] & 0xffffffffL);
                a += (tempResult[pos] & 0xffffffffL);
                tempResult[pos] = (int)a;
                a >>>= 32;
                pos += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[pos] & 0xffffffffL;
            tempResult[pos] = (int)a;
            a >>>= 32;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[pos + 1]++;

                if (tempResult[pos + 1] == 0) {
                    result.wordCount = (pos+2);
                    result.incrementFromWord(pos+2);
                }
            }

            if (containers != null) {
                break;
            }
        }
        try {
            result.wordCount = ((2*modulusWordCount) + 1);

            // Shift the result right by the length of the modulus
            // and do the final reduction
            result.trimLeadingZeroWords();
            result.shiftRightByWords(modulusWordCount);
            result.trimLeadingZeroWords();
            if (result.compareTo(modulus) >= 0) {
                result.subtractInPlace(modulus);
            }
        } catch (JSAFE_InputException e) {
            throw checkCastException(e);
        }
    }

    /**
     * words[i]^2 is added at word 2i. Carries run on from one square pair into the next.
     */
    private void squareInto(JCMPInt result) {
        // Adds the square of every word of this value to result
        int count = wordCount;
        ASN1Container[] containers = JSAFE_Object.getContainers();
        long carry = 0L;
        int[] temps = result.words;
        int[] source = words;

        int i = 0;
        // Index of the lower word of the current square in temps
        int j = 0;

        while (i < count) {
            // Add source[i]*source[i] to temps[j+1] & temps[j]
            long word = source[i] & 0xffffffffL;

            // Square it
            long square = word * word;
            long upper = square >>> 32;

            // Add the lower word to temps[j] taking care of carry
            long lowerSum = carry + ((square & 0xffffffffL) + (temps[j] & 0xffffffffL));
            temps[j] = (int)lowerSum;
            // Add the upper word and the carry of the lower word to temps[j + 1]
            long upperSum = (lowerSum >>> 32) + (upper + (temps[j + 1] & 0xffffffffL));
            temps[j + 1] = (int)upperSum;
            carry = upperSum >>> 32;
            i++;
            j += 2;

            if (containers != null) {
                break;
            }
        }

        try {
            // Widens wordCount to cover the highest pair written, 2 * count words.
            if (j > result.wordCount) {
                result.wordCount = j;
            }
        } catch (ClassCastException e) {
            throw checkCastException(e);
        }

        try {
            if (carry != 0) {
                // A carry left over after the last pair goes into word j, just above the highest
                // square.
                result.incrementFromWord(j);
            }
        } catch (ClassCastException e1) {
            throw checkCastException(e1);
        }

        // Clear the intermediate values
        long word = 0L;
        long square = 0L;
    }

    public void computeLCM(JCMPInteger other, JCMPInteger lcm) {
        computeLCM(this, other, lcm);
    }

    /**
     * Both p and q must be JCMPInt because of the cast. The quotient goes to result. The remainder
     * of the exact division lands in lcmResult and is then cleared.
     */
    public static void computeLCM(JCMPInteger p, JCMPInteger q, JCMPInteger result) {
        JCMPInteger m = null;
        JCMPInteger lcm = null;
        JCMPInt gcd = null;
        JCMPInteger lcmResult = null;

        try {

            m = new JCMPInt();
            lcmResult = new JCMPInt();
            lcm = new JCMPInt();
            gcd = new JCMPInt();

            // lcm(x, y) = (x * y) / gcd(x, y)
            p.multiply(q, lcm);

            JCMPInt.computeGCD((JCMPInt)p, (JCMPInt)q, gcd);

            lcm.divide(gcd, result, lcmResult);
        }
        catch (JSAFE_InputException e) {
            e.printStackTrace();
        }
        finally {
            if (lcm != null) {
                lcm.clearSensitiveData();
            }
            if (m != null) {
                m.clearSensitiveData();
            }
            if (lcm != null) {
                lcmResult.clearSensitiveData();
            }
            if (gcd != null) {
                gcd.clearSensitiveData();
            }
        }
    }

    public void computeGCD(JCMPInt o, JCMPInt gcd) throws JSAFE_InputException {
        JCMPInt.computeGCD(this, o, gcd);
    }

    /**
     * Euclid's algorithm on copies, so result may be the same object as i or j. When the remainder
     * reaches zero, q holds the gcd. Example: (12, 18) gives 18 mod 12 = 6, then 12 mod 6 = 0, so
     * the gcd is 6.
     */
    public static void computeGCD(JCMPInt i, JCMPInt j, JCMPInt result) throws JSAFE_InputException {
        JCMPInt p = null;
        ASN1Container[] containers = JSAFE_Object.getContainers();
        JCMPInt q = null;

        try {

            p = new JCMPInt();
            q = new JCMPInt();

            // Arrange numbers so that p >= q
            boolean firstIsLarger = i.compareTo(j) >= 0;
            if (firstIsLarger) {
                p.setValue(i);
                q.setValue(j);
            }
            if (!firstIsLarger || containers != null) {
                p.setValue(j);
                q.setValue(i);
            }
            p.modReduce(q, result);

            while (!result.isZero()) {
                p.setValue(q);
                q.setValue(result);
                p.modReduce(q, result);
                if (containers != null) {
                    break;
                }
            }
            result.setValue(q);
        }
        finally {
            if (p != null) {
                p.clearSensitiveData();
            }
            if (q != null) {
                q.clearSensitiveData();
            }
        }
    }

}

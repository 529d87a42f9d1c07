package com.rsa.jsafe;

import java.io.Serializable;

// A non-negative multi-precision integer held as 32-bit words, least significant word first.
public class JCMPInt
    implements JCMPInteger, Cloneable, Serializable
{
    private int[] words;
    private int wordCount;
    private transient JCMPIntCache cache;
    private int flags;
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int BITS_PER_WORD = 32;
    private static final String[] encodedStrings;

    // For subtraction
    public void subtract(JCMPInteger a, JCMPInteger b)
        throws JSAFE_InputException
    {
        JCMPInt arg = (JCMPInt)a;
        JCMPInt result = (JCMPInt)b;
        int deobf = deobfuscateOperands(this, arg, null);

        int cmp = compareMagnitude(arg);
        // Since this is strictly larger, the final borrow from subtractWithBorrow is always 0, so
        // its return value is not needed.
        if (cmp > 0) {
            /* Straightforward subtraction where this is bigger.
             */
            int length = wordCount;
            result.ensureCapacity(length);
            subtractWithBorrow(words, wordCount, arg.words, arg.wordCount, result.words);
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            result.wordCount = length;
            result.trimLeadingZeroWords();
        }
        else {
            /* Slightly less straightforward because the result would be
             * negative and we do not handle negative values.
             */
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            // The result is zeroed on both remaining paths. Equal operands give the correct 0, and
            // a smaller this throws because negative values cannot be held.
            result.setSingleWord(ZERO);
            if (cmp == 0) {
                return;
            }
            else {
                throw new JSAFE_InputException(decodeString(9175, -29099));
            }
        }
    }

    public void subtractInPlace(int arg)
        throws JSAFE_InputException
    {
        addInPlace(-arg);
    }

    public void subtractInPlace(JCMPInteger input)
        throws JSAFE_InputException
    {
        JCMPInt arg = (JCMPInt)input;
        int deobf = deobfuscateOperands(this, arg, null);
        int cmp = compareMagnitude(arg);
        if (cmp > 0) {
            /* Straightforward subtraction where this is bigger.
             */
            subtractWithBorrow(words, wordCount, arg.words, arg.wordCount, words);
            trimLeadingZeroWords();
        }
        else {
            /* Slightly less straightforward because the result would be
             * negative and we do not handle negative values.
             */
            setSingleWord(ZERO);
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            if (cmp == 0) {
                return; /* 0 is correct */
            }
            else {
                throw new JSAFE_InputException(decodeString(9175, -29099));
            }
        }
    }

    /**
     * Subtracts argArray from thisArray word by word into aReturns and
     * returns the final borrow, 0 or -1.
     */
    private int subtractWithBorrow(int[] thisArray, int thisLength, 
                                   int[] argArray, int argLength,
                                   int[] aReturns)
    {
        long diff;
        long borrow = 0;
        int item = 0;

        while (item < argLength) {
            diff = (thisArray[item] & 0x00000000FFFFFFFFL)
                - (argArray[item] & 0x00000000FFFFFFFFL)
                + borrow;
            aReturns[item] = (int)diff;
            // Each word is masked to its unsigned value, so diff lies between -2^32 and 2^32-1,
            // and the arithmetic shift leaves -1 after a borrow and 0 otherwise. For example, 0 -
            // 1 stores 0xFFFFFFFF and carries -1.
            borrow = diff >> 32;  /* Grab -1 if it happened. */
            ++item;
        }
        if (thisLength == argLength) return (int)borrow;

        /* Finish copying the larger to aReturns if a different array
         */
        if (aReturns != thisArray) {
            for (; item < thisLength; ++item) {
                aReturns[item] = thisArray[item];
            }
            item = argLength;
        }

        /* Propagate the borrow into the remaining words of this
         * until it stops.
         */
        for (; borrow != 0 && item < thisLength; ++item) {
            diff = (aReturns[item] & 0x00000000FFFFFFFFL) + borrow;
            aReturns[item] = (int)diff;
            borrow = diff >> 32;  /* Grab -1 if it happened. */
        }
        return (int)borrow;
    }

    // For multiplication
    public void multiply(JCMPInteger a, JCMPInteger b)
    {
        JCMPInt arg = (JCMPInt)a;
        JCMPInt result = (JCMPInt)b;
        int deobf = deobfuscateOperands(this, arg, null);

        /* Reserve storage to hold the result.
         */
        result.resetToSize(wordCount + arg.wordCount);

        /* Multiply first word of this by all of arg.
         */
        long thisWord = this.words[0] & 0x00000000FFFFFFFFL;
        long carry = 0;
        long product;
        int argItem = 0;
        int resItem = argItem;
        int stopAt = argItem + arg.wordCount;
        while (argItem < stopAt) {
            product = (arg.words[argItem] & 0x00000000FFFFFFFFL)
                          * thisWord + carry;
            result.words[resItem] = (int)product;
            carry = product >>> 32;
            ++argItem;
            ++resItem;
        }
        result.words[resItem] = (int)carry;

        /* For the rest of this, add the product of that word
         * times all of arg to the running total.  Let resItem
         * just ride along with argItem to determine where carries
         * have gotten to.
         */
        for (int thisItem = 1; thisItem < this.wordCount; ++thisItem) {
            thisWord = this.words[thisItem] & 0x00000000FFFFFFFFL;
            carry = 0;
            argItem = 0;
            // Row thisItem is added starting at word thisItem, which matches that word's weight of
            // 2^(32*thisItem).
            resItem = thisItem;
            stopAt = argItem + arg.wordCount;
            while (argItem < stopAt) {
                // The largest possible sum is (2^32-1)^2 + 2(2^32-1) = 2^64-1. This fits 64 bits
                // only as an unsigned value, so the carry is taken with >>>.
                product = (arg.words[argItem] & 0x00000000FFFFFFFFL)
                              * thisWord
                              + (result.words[resItem] & 0x00000000FFFFFFFFL)
                              + carry;
                result.words[resItem] = (int)product;
                carry = product >>> 32;
                ++argItem;
                ++resItem;
            }
            result.words[resItem] = (int)carry;
        }
        if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
        // After the last row, resItem is this.wordCount - 1 + arg.wordCount, so the count is n + m
        // words before trimming.
        result.wordCount = resItem + 1;
        result.trimLeadingZeroWords();
    }

    /**
     * Multiplies the given number of words of this, starting at ourItem,
     * by thatWord and adds the product into arg starting at argItem,
     * updating carries along the way.  Raises the word count of arg to
     * cover the last word written and passes a final carry on to the
     * word after it.
     */
    private void multiplyAddRow(int thatWord,int ourItem,int words,
                                             JCMPInt arg,int argItem)
    {
        long product;
        long carry = 0;
        long thisWord = thatWord & 0x00000000FFFFFFFFL;
        int runout = ourItem + words;
        while (ourItem < runout) {
            // This sum has the same 2^64-1 bound as multiply, which is why >>> is used.
            product = thisWord
                            * (this.words[ourItem] & 0x00000000FFFFFFFFL)
                            + (arg.words[argItem] & 0x00000000FFFFFFFFL)
                            + carry;
            arg.words[argItem] = (int)product;
            carry = product >>> 32;
            ++ourItem;
            ++argItem;
        }

        product = (arg.words[argItem] & 0x00000000FFFFFFFFL) + carry;
        arg.words[argItem] = (int)product;
        carry = product >>> 32;
        // The count is raised to cover the word just written. A carry out of that word is passed
        // on by incrementFromWord.
        if (argItem + 1 > arg.wordCount) arg.wordCount = argItem + 1;
        if (carry != 0) arg.incrementFromWord(argItem + 1);
    }

    /*
     * Modular math
     *
     */
    public void modMultiply(JCMPInteger a, JCMPInteger b, JCMPInteger c)
        throws JSAFE_InputException
    {
        JCMPInt modulus = new JCMPInt();
        int deobf = deobfuscateOperands(this, (JCMPInt)a, (JCMPInt)b);
        // The temporary holds this times a. It is reduced by b into c and cleared in finally, even
        // when the reduction throws.
        multiply(a, modulus);
        try {
            modulus.modReduce(b, c);
        } finally {
            if (deobf != 0) obfuscateOperands(deobf, this, (JCMPInt)a, (JCMPInt)b);
            modulus.clearSensitiveData();
        }
    }


    public void divide(JCMPInteger a, JCMPInteger b, JCMPInteger c)
        throws JSAFE_InputException
    {
        JCMPInt arg = (JCMPInt)a;
        JCMPInt quotient = (JCMPInt)b;
        JCMPInt rem = (JCMPInt)c;

        int deobf = deobfuscateOperands(this, arg, null);
        // The divisor is trimmed so the zero test and the word counts below depend on its top
        // nonzero word.
        arg.trimLeadingZeroWords();

        /* Allocate space to hold the quotient */
        int quotientLength = wordCount - arg.wordCount + 2;
        int[] q  = null;
        // q is read only on the cmp > 0 path, so a non-positive length leaves it unallocated.
        if (quotientLength > 0) q = new int[quotientLength];

        if ((arg.wordCount == 1) && (arg.words[0] == ZERO)) {
            quotient.setSingleWord(ZERO);
            rem.setSingleWord(ZERO);
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            throw new JSAFE_InputException(decodeString(9174, 8133));
        }

        int cmp = compareMagnitude(arg);

        if (cmp > 0) {
            /* Straightforward division where this is bigger than arg.
             */
        }
        else {
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            if (cmp == 0) {
                quotient.setSingleWord(1);
                rem.setSingleWord(ZERO);
            }
            else { /* This is smaller than arg. */
                quotient.setValue(ZERO);
                rem.setValue(this);
            }
            return;
        }

        /* Work out the shift that moves the top bit of the divisor
         * to the top of its word.
         */
        int rightmost1Shift = 0;
        int bitLength = getBitLength();
        int divisorBitLength = arg.getBitLength();
        // When this is larger than arg but has the same bit length, it is less than twice arg, so
        // the quotient is 1 and the remainder is this - arg.
        if (bitLength == divisorBitLength) {
            /* Equal bit lengths: the quotient is 1.
             */
            quotient.setSingleWord(1);
            subtract(arg, rem);
            if (deobf != 0) obfuscateOperands(deobf, this, arg, null);
            return;
        }
        else {
            // This shift moves the divisor's top bit to bit 31 of its top word. For example, a bit
            // length of 40 gives 40 % 32 = 8 and a shift of 24, while a bit length of 64 needs no
            // shift.
            int bitRemainder = divisorBitLength % BITS_PER_WORD;
            rightmost1Shift = bitRemainder == 0 ? 0 : BITS_PER_WORD - bitRemainder;
        }

        /* quotient temporarily holds the divisor, rem the dividend */
        if (quotientLength > arg.wordCount) {
            // quotient must later receive quotientLength words from q through arraycopy.
            quotient.resetToSize(quotientLength);
        }
        quotient.setValue(arg);
        // The extra word receives bits shifted out of the top of the dividend.
        rem.resetToSize(wordCount + 1);
        rem.setValue(this);
        if (deobf != 0) obfuscateOperands(deobf, this, arg, null);

        /* Normalize divisor and dividend - bitwise shift */
        if (rightmost1Shift != 0) {
            rem.shiftLeftByBits(rightmost1Shift);
            // Shifting both operands by the same amount leaves the quotient unchanged. Only the
            // remainder is shifted back at the end.
            quotient.shiftLeftByBits(rightmost1Shift);
        }

        /* Long division, one quotient word per step.
         */
        int[] rems = rem.words;
        int remsLen = rem.wordCount;
        int[] divs = quotient.words;
        int divsLen = quotient.wordCount;
        // This is the index of the highest quotient word.
        int inverseDivIndex = remsLen - divsLen;
        int remsIndex = remsLen - 1;     // base case
        int remsCrossRef = remsLen - 1;
        int divsCrossRef = divsLen - 1;

        // Find the highest word where remainder and divisor differ to
        // decide whether the top quotient word is 1.
        do {
            if (divsCrossRef > 0 && rems[remsCrossRef] == divs[divsCrossRef]) {
                --remsCrossRef;
                --divsCrossRef;
            }
            else break;
        } while (true);
        // The top quotient word can only be 0 or 1, and it is 1 when the remainder's top words
        // exceed the divisor.
        if ((rems[remsCrossRef] & 0x00000000FFFFFFFFL)
                   > (divs[divsCrossRef] & 0x00000000FFFFFFFFL)) {
            /* subtract the divisor from the remainder resulting in 1
             * as the left most quotient
             */
            long difference= 0;
            long borrow = 0;
            int rdi = inverseDivIndex;
            int index = 0;
            while (index < divsLen) {
                difference = (rems[rdi] & 0x00000000FFFFFFFFL) + borrow
                              - (divs[index] & 0x00000000FFFFFFFFL);
                rems[rdi] = (int)difference;
                borrow = difference >> 32; // leaves -1 if necessary
                ++index;
                ++rdi;
            }
            q[inverseDivIndex] = 1;
        }
        --inverseDivIndex;

        /* For each lower quotient word, estimate it from the top two words of
         * the remainder and the top word of the divisor, correct the estimate
         * with the second divisor word, subtract estimate times divisor from
         * the remainder and add the divisor back once if that overdrew it.
         */
        long quotientElem;
        long quotientElem2;
        long dividend;
        long divisor, div1, div2, divLow;
        // Divisor words used by the estimates
        divLow = divs[0] & 0x00000000FFFFFFFFL;
        divisor = divs[divsLen - 1] & 0x00000000FFFFFFFFL;
        // After normalization the top divisor word has bit 31 set, so div1 is at least 2^30 and is
        // never zero.
        div1 = divisor >>> 1;
        div2 = divsLen > 1? (divs[divsLen-2] & 0x00000000FFFFFFFFL) : 0;
        for (; inverseDivIndex >= 0; --inverseDivIndex) {
            dividend =
                   ((long)rems[remsIndex] << 32) | (rems[remsIndex-1] & 0x00000000FFFFFFFFL);
            // A negative value means the top remainder word has bit 31 set, and signed division
            // would give a wrong result.
            if (dividend >= 0L) {
                quotientElem = dividend/divisor;
                quotientElem2 = dividend - (quotientElem*divisor);
            }
            else {
                /* The two words do not fit a signed long: estimate from
                 * half of them, then adjust.
                 */
                quotientElem = (dividend >>> 1)/div1;
                quotientElem2 = dividend - (quotientElem*divisor);
                while (quotientElem2 < 0L) {
                    quotientElem2 += divisor;
                    --quotientElem;
                }
                while (quotientElem2 > divisor) {
                    quotientElem2 -= divisor;
                    ++quotientElem;
                }
            }

            // With a one-word divisor, the two-word step remainder is already the new partial
            // remainder. When the estimate is 0, there is nothing to subtract.
            if (divsLen == 1 || quotientElem == 0) {
                /* Store the word and the remainder directly and
                 * move on to the next row of the remainder.
                 */
                q[inverseDivIndex] = (int)quotientElem;
                rems[remsIndex] = 0;
                rems[remsIndex - 1] = (int)quotientElem2;
                --remsIndex;
                continue;
            }

            long shiftedQuotient =  quotientElem * div2;
            long upperMult =  shiftedQuotient >>> 32;
            long lowerMult = shiftedQuotient & 0x00000000FFFFFFFFL;
            // The estimate is lowered while its product with the second divisor word exceeds the
            // partial remainder joined with the next remainder word.
            while (quotientElem2 < upperMult
                     || (quotientElem2 == upperMult
                             && (rems[remsIndex - 2]&0x00000000FFFFFFFFL) < lowerMult) ) {
                /* The estimate is too large against the second divisor word. */
                --quotientElem;
                quotientElem2 += divisor;
                upperMult -= div2;
            }
            // A quotient word cannot exceed 32 bits.
            if (quotientElem > 0x00000000FFFFFFFFL) quotientElem = 0x00000000FFFFFFFFL;
            

            /* Subtract the product from the remainder                  */
            shiftedQuotient = quotientElem * divLow;
            long difference = (rems[inverseDivIndex] & 0x00000000FFFFFFFFL) - (shiftedQuotient & 0x00000000FFFFFFFFL);
            rems[inverseDivIndex] = (int) difference;
            // The high half of the product goes forward together with the borrow. Because
            // difference >> 32 is -1 after a borrow, subtracting it adds 1.
            shiftedQuotient = (shiftedQuotient >>> 32) - (difference >> 32);
            int startIndex = inverseDivIndex + 1;
            int index = 1;
            while (index < divsLen) {
                upperMult = (divs[index] & 0x00000000FFFFFFFFL) * quotientElem + shiftedQuotient;
                difference = (rems[startIndex] & 0x00000000FFFFFFFFL) -
                                (upperMult & 0x00000000FFFFFFFFL);
                rems[startIndex] = (int) difference;
                shiftedQuotient = (upperMult >>> 32) - (difference >> 32);
                ++startIndex;
                ++index;
            }
            // Any leftover carry is taken from the top remainder word. If that goes negative, the
            // estimate was one too large, so the divisor is added back once.
            if (shiftedQuotient != 0) {  // it has a bit set
                // If the remainder is now overdrawn, add the divisor back once and adjust Q.
                difference = (rems[remsIndex] & 0x00000000FFFFFFFFL) - shiftedQuotient;
                rems[remsIndex] = 0;
                if (difference < 0L) {
                    --quotientElem;
                    startIndex = inverseDivIndex;
                    difference = 0;
                    index = 0;
                    while (index < divsLen) {
                        difference = difference + ((rems[startIndex] & 0x00000000FFFFFFFFL)
                                  + (divs[index] & 0x00000000FFFFFFFFL));
                        rems[startIndex] = (int)difference;
                        difference >>>= 32;
                        ++index;
                        ++startIndex;
                    }
                }
            }
            q[inverseDivIndex] = (int)quotientElem;
            --remsIndex;

        }

        /* Copy the temporary quotient into quotient and undo the
         * normalization of the remainder.
         */
        System.arraycopy(q, 0, quotient.words, 0, quotientLength);
        quotient.wordCount = quotientLength;
        quotient.trimLeadingZeroWords();
        rem.wordCount = remsLen;
        // This undoes the normalizing shift, leaving the true remainder.
        rem.shiftRightByBits(rightmost1Shift);
        rem.trimLeadingZeroWords();
    }

    public void modReduce(JCMPInteger a, JCMPInteger out)
        throws JSAFE_InputException
    {
        JCMPInt mod = new JCMPInt();
        try {
            // Only the remainder is kept. The quotient is cleared even if the divisor is zero and
            // divide throws.
            divide(a, mod, out);
        } finally {
            mod.clearSensitiveData();
        }
    }
}

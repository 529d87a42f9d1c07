package com.rsa.jsafe;

import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    private int[] words;                // words[0] is the least significant word
    private int wordCount;              // the number of words actually used to represent this integer
    
    private transient BigIntBuffer obfuscationState;
    
    private static final int ZERO = 0;
    private static final int FLAG_SIGN = 0x00000004;
    private static final int BITS_PER_WORD = 32;
    
    /**
     *  Returns whether the integer has a modular inverse, relative to n.
     *  If it does, the inverse is stored in inverse and the method
     *  returns true; returns false otherwise. The inverse is calculated
     *  with the extended Euclidean algorithm.
     *
     *  @throws JSAFE_InputException if this integer is not smaller than n
     */
    public boolean modInvert (JCMPInteger n, JCMPInteger inverse) throws JSAFE_InputException {
        boolean inverseExists = false;
        
        JCMPInt NN = (JCMPInt) n;
        JCMPInt INV = (JCMPInt) inverse;
        
        // remove the masking of the operands while they are examined
        final int mask = deobfuscateOperands (this, NN, null);
        
        // this must be smaller than n
        if (compareMagnitude (NN) >= 0) {
            // The result is zeroed and the operand masking restored before throwing, so the
            // caller's operands come back unchanged.
            INV.setSingleWord (ZERO);
            if (mask != 0) {
                obfuscateOperands (mask, this, NN, null);
            }
            throw new JSAFE_InputException (decryptString (9180, 6577));
        }
        
        boolean thisIsTrivial = false;
        
        // Zero has no inverse and one is its own, so neither needs division.
        if (wordCount == 1) {
            if (this.words [0] == 0) {
                INV.setSingleWord (ZERO);
                inverseExists = false;
                thisIsTrivial = true;
            }
            else if (this.words [0] == 1) {
                INV.setSingleWord (1);
                inverseExists = true;
                thisIsTrivial = true;
            }
        }
        
        if (thisIsTrivial) {
            if (mask != 0) {
                obfuscateOperands (mask, this, NN, null);
            }
            return inverseExists;
        }
        
        JCMPInt Q = new JCMPInt();
        JCMPInt R = new JCMPInt();
        // calculate q=(n/this), r=(n%this)
        
        NN.divide (this, Q, R);
        
        // this is at least 2 here, so if it divides n the gcd is not one and there is no inverse.
        if (R.wordCount == 1 && R.words [0] == 0) {
            INV.setSingleWord (ZERO);
            if (mask != 0) {
                obfuscateOperands (mask, this, NN, null);
            }
            return inverseExists;
        }
        
        JCMPInt curN = new JCMPInt();
        curN.setValue (this);
        
        // The masking is restored once curN holds a plain copy of this, so the loop works only on
        // copies.
        if (mask != 0) {
            obfuscateOperands (mask, this, NN, null);
        }
        
        JCMPInt u = new JCMPInt();
        u.resetToSize (wordCount);
        u.setSingleWord (1);
        int uSign = 1;
        int lastSign = -1;
        
        JCMPInt rem = new JCMPInt();
        int resultStep;
        
        // Extended Euclidean algorithm: the remainders alternate between
        // R and curN, the coefficients between Q and u. lastSign is the
        // sign of the coefficient updated last.
        for (;;) {
            // The flags are set before each test, so a break leaves inverseExists true on a
            // remainder of one and false on zero. resultStep records whether Q or u holds the
            // coefficient.
            resultStep = 1;
            inverseExists = true;
            if (R.wordCount == 1 && R.words [0] == 1) {
                break;
            }
            curN.divide (R, INV, rem);
            inverseExists = false;
            if (rem.wordCount == 1 && rem.words [0] == 0) {
                break;
            }
            INV.multiply (Q, curN);
            int qSign = lastSign;
            lastSign = u.subtractSigned (uSign, curN, lastSign, INV);
            swapContents (curN, rem);
            
            resultStep = 4;
            inverseExists = true;
            if (curN.wordCount == 1 && curN.words [0] == 1) {
                break;
            }
            R.divide (curN, INV, rem);
            inverseExists = false;
            if (rem.wordCount == 1 && rem.words [0] == 0) {
                break;
            }
            INV.multiply (u, R);
            int newUSign = lastSign;
            lastSign = Q.subtractSigned (qSign, R, lastSign, INV);
            uSign = newUSign;
            swapContents (R, rem);
        }
        
        if (!inverseExists) {
            INV.clearBuffer();
            return inverseExists;
        }
        
        switch (resultStep) {
        case 1 :
            if (lastSign == 1) {
                INV.setValue (Q);
            }
            else {
                NN.subtract (Q, INV);
            }
            return inverseExists;
            
        case 4 :
            if (lastSign == 1) {
                INV.setValue (u);
            }
            else {
                NN.subtract (u, INV);
            }
            return inverseExists;
            
        default :
            INV.clearBuffer();
            return false;
        }
    }
    
    /*
        Find multiplicative inverse of 'this' mod 'n'
     */
    private boolean extendedBinaryInverse (JCMPInt n, JCMPInt inverse) throws JSAFE_InputException {
        boolean inverseExists = true;
        
        JCMPInt x = new JCMPInt();
        JCMPInt y = new JCMPInt();
        JCMPInt u = new JCMPInt();
        JCMPInt v = new JCMPInt();
        
        x.resetToSize (n.wordCount);
        x.setSingleWord (1);
        y.resetToSize (n.wordCount);
        u.setValue (this);
        v.setValue (n);
        
        int xsign = 1;
        int ysign = 1;
        int xory2;
        
        // u is made odd, and divisions2 counts every factor of 2 removed. x then carries
        // 2^divisions2, which the reduction below divides out.
        int divisions2 = u.removeTrailingZeroBits();
        
        while (true) {
            if (u.wordCount == 1) {
                if (u.words [0] == 1) {
                    break;
                }
                if (u.words [0] == ZERO) {
                    inverseExists = false;
                    break;
                }
            }
            
            if (u.compareTo (v) < 0) {
                JCMPInt temp = u;
                u = v;
                v = temp;    // interchange u,v
                temp = x;
                x = y;
                y = temp;    // interchange x,y
                xory2 = xsign;
                xsign = ysign;
                ysign = xory2;  // same
            }
            
            // After the shift, u and v are odd, so their low two bits are either equal or differ
            // by 2. Equal bits make u - v divisible by 4, otherwise u + v is. With v = 3, u = 7
            // gives 7 - 3 = 4, and u = 5 gives 5 + 3 = 8.
            if (((u.words [0] ^ v.words [0]) & 3) == 0) {
                u.subtractInPlace (v);
                xsign = x.subtractSigned (xsign, y, ysign, inverse);
            }
            else {
                u.addInPlace (v);
                xsign = x.subtractSigned (xsign, y, -ysign, inverse);
            }
            final int dividedbys = u.removeTrailingZeroBits();
            if (dividedbys != 0) {
                // y is doubled as often as u was halved, so x and y stay consistent with u and v.
                y.shiftLeftByBits (dividedbys);
                divisions2 += dividedbys;
            }
        }
        
        if (inverseExists) {
            // Adds n until x is non-negative.
            while (xsign < 0) {
                xsign = x.subtractSigned (xsign, n, -1, inverse);
            }
            
            // Newton iteration for the inverse of the lowest word of n modulo 2^32
            int inv0 = n.words [0];
            int iteration = 0;
            while (iteration < 4) {
                iteration++;
                inv0 *= 2 - inv0 * n.words [0];
            }
            
            // Negated to give -n^-1 mod 2^32, so adding inv0 * low word times n clears that word.
            inv0 = -inv0;
            
            // divide x by 2^divisions2 modulo n (Montgomery reduction)
            int bitIndex = (divisions2) / BITS_PER_WORD;
            // One word more than n plus the words to be cleared, so the added multiples of n fit.
            inverse.resetToSize (n.wordCount + bitIndex + 1);
            inverse.setValue (x);
            
            for (int i = 0; i < bitIndex; i++) {
                // Adds the multiple of n that zeroes word i, leaving the value unchanged modulo n.
                n.multiplyAddRow (inverse.words [i] * inv0, ZERO, n.wordCount, inverse, i);
            }
            
            inverse.shiftRightByWords (bitIndex);
            
            for (int i = inverse.wordCount; i < inverse.words.length; i++) {
                inverse.words [i] = ZERO;
            }
            
            bitIndex = divisions2 & (BITS_PER_WORD - 1);
            
            if (bitIndex != ZERO) {
                // Masked to the low bitIndex bits, so only those bits are cleared before the bit
                // shift.
                n.multiplyAddRow ((inverse.words [ZERO] * inv0) & ( (1 << bitIndex) - 1), ZERO, n.wordCount, inverse, ZERO);
                
                inverse.shiftRightByBits (bitIndex);
            }
        }
        
        // Brings the result into the range 0 to n - 1.
        if (inverse.compareTo (n) >= 0) {
            inverse.subtractInPlace (n);
        }
        
        return inverseExists;
    }
    
    private int removeTrailingZeroBits()
    {
            int indx;
            int bitsShifted = ZERO;
            int testval;

            for (indx = ZERO; indx < wordCount; indx++) {
                    if (words[indx] != ZERO) break;
            }
            // either indx >= wordCount (number is zero)
            // or indx is at the lowest non-zero word

            if (indx >= wordCount) {
                    return ZERO; // number is zero
            }

            testval = words[indx];

            bitsShifted = indx * 8;

            // testval is non-zero here, so this loop ends.
            while ((testval & 1) != 1) {
                    testval >>>= 1;
                    ++bitsShifted;
            }

            if (bitsShifted != ZERO)
            {
                    shiftRightByBits (bitsShifted);
            }
            return bitsShifted;
    }
    
    /**
     * Computes thisSign*|this| - rhsSign*|rhs|, stores the magnitude in this and returns its sign.
     * For example, 5 minus -3 gives 8 with sign +1.
     */
    public int subtractSigned (int thisSign, JCMPInt rhs, int rhsSign, JCMPInt resultNeedNotBeNull) throws JSAFE_InputException {
        if (this.compareTo (rhs) >= 0) {
            if (thisSign != rhsSign) {
                this.addInPlace (rhs);
                return thisSign;
            }
            this.subtractInPlace (rhs);
            return thisSign;
        }
        if (thisSign != rhsSign) {
            this.addInPlace (rhs);
            return -rhsSign;
        }
        // |this| < |rhs|: the result is rhs - this with the opposite sign
        swapContents (this, resultNeedNotBeNull);
        
        rhs.subtract(resultNeedNotBeNull, this);
        
        return -rhsSign;
    }
    
    /**
     * Only the array references and counts are exchanged, nothing is copied.
     */
    private static void swapContents (JCMPInt toA, JCMPInt fromB) {
        // swaps the word arrays and word counts of two integers
        int[] swap;
        int swapi;
        swap = toA.words;
        swapi = toA.wordCount;
        toA.words = fromB.words;
        toA.wordCount = fromB.wordCount;
        fromB.words = swap;
        fromB.wordCount = swapi;
    }
}

package com.rsa.jsafe;

import java.io.Serializable;

public class JCMPInt
implements JCMPInteger,
       Cloneable,
       Serializable {
    private int[] words;
    private int wordCount;
    private transient Obfuscator obfuscator;
    private int flags;                          // bit 0 is set while the words are obfuscated
    private static final int ZERO = 0;
    private static final int BITS_PER_WORD = 32;
    
    /**
     * Handles exponents of at most two bits; exponentSign is the exponent's bit length minus 2, so
     * a negative value means the exponent is 0 or 1.
     */
    protected void modMultiplyDispatch(JCMPInt exponent, JCMPInt modulus, JCMPInt result, int exponentSign) throws JSAFE_InputException {
        if (exponentSign < 0) {
            // An exponent of 0 gives 1 and an exponent of 1 gives the base unchanged, with no
            // reduction.
            if (exponent.words[0] == 0) {
                result.setSingleWord(1);
                return;
            }
            result.setValue(this);
            return;
        }
        if (exponent.isThree()) {
            this.modCube(modulus, result);
            return;
        }
        // Exponent 2: the base is multiplied by itself modulo the modulus.
        this.modMultiply(this, modulus, result);
    }
    
    public void modCube(JCMPInt mod, JCMPInt result) throws JSAFE_InputException {
        JCMPInt tmpres = new JCMPInt();
        JCMPInt dividend = new JCMPInt();
        try {
            // Squares and reduces first, then multiplies by the base and reduces again, so each
            // product stays under twice the modulus length.
            this.multiply(this, tmpres);
            tmpres.divide(mod, dividend, result);
            result.multiply(this, tmpres);
            tmpres.divide(mod, dividend, result);
        }
        finally {
            tmpres.clearSensitiveData();
            dividend.clearSensitiveData();
        }
    }
    
    public void modExp(JCMPInteger exponent, JCMPInteger fullMod, JCMPInteger fullResult) throws JSAFE_InputException {
        JCMPInt base = this;
        JCMPInt exp = (JCMPInt)exponent;
        JCMPInt mod = (JCMPInt)fullMod;
        JCMPInt res = (JCMPInt)fullResult;
        JCMPInt RmodN = null;
        JCMPInt[] xpwTab = null;
        int obfuscationState = this.deobfuscateOperands(base, exp, mod);
        try {
            // Montgomery conversion below assumes base < modulus; larger bases are rejected and
            // the result is zeroed.
            if (this.compareMagnitude(mod) >= 0) {
                res.setSingleWord(0);
                throw new JSAFE_InputException(decodeString(9172, -7413));
            }
            // Index of the bit below the top one; the top bit is covered by starting from the base
            // itself.
            int zpos = exp.getBitLength() - 2;
            if (zpos <= 0) {
                this.modMultiplyDispatch(exp, mod, res, zpos);
                return;
            }
            int modInv = mod.computeInverseWord();
            int wndBits = this.windowSize(zpos);
            // Odd powers 1, 3, ..., 2^w - 1 need 2^(w-1) slots, plus one for the square; w = 4
            // gives 9.
            int tableSize = (1 << wndBits - 1) + 1;
            // table of odd powers of the base in Montgomery form; the last slot holds its square
            xpwTab = new JCMPInt[tableSize];
            xpwTab[0] = new JCMPInt();
            RmodN = new JCMPInt();
            int modlen = mod.wordCount;
            res.resetToSize(modlen + modlen + 1);
            RmodN.resetToSize(modlen + modlen + 1);
            res.setValue(this);
            // Shifting by modlen words multiplies by R = 2^(32 * modlen), so the remainder below
            // is base * R mod N.
            res.shiftLeftByWords(modlen);
            res.divide(mod, RmodN, xpwTab[0]);
            // False while the running value is in RmodN, true while it is in res.
            boolean xNormal = false;
            RmodN.setValue(xpwTab[0]);
            int[] xpwInfo = new int[2];
            // sliding window exponentiation, alternating between RmodN and res
            while (true) {
                // A window may not extend below bit 0.
                if (wndBits > zpos + 1) {
                    wndBits = zpos + 1;
                }
                exp.findWindow(wndBits, zpos, xpwInfo);
                int l = xpwInfo[0];
                zpos -= l;
                if (xNormal) {
                    res.montgomerySquare(mod, modInv, RmodN);
                    xNormal = false;
                    --l;
                }
                while (l > 0) {
                    RmodN.montgomerySquare(mod, modInv, res);
                    xNormal = true;
                    if (--l <= 0) break;
                    res.montgomerySquare(mod, modInv, RmodN);
                    xNormal = false;
                    --l;
                }
                int index = xpwInfo[1];
                if (index != 0) {
                    // Maps an odd window value to its slot, e.g. 5 becomes 2.
                    index = (index - 1) >>> 1;
                    if (xpwTab[index] == null) {
                        this.fillPowerTable(mod, modInv, index, xpwTab);
                    }
                    if (!xNormal) {
                        xpwTab[index].montgomeryMultiply(RmodN, mod, modInv, res);
                    } else {
                        xpwTab[index].montgomeryMultiply(res, mod, modInv, RmodN);
                    }
                    xNormal = !xNormal;
                }
                if (zpos < 0) break;
            }
            // Leaves the final Montgomery value in RmodN for the conversion below.
            if (xNormal) {
                JCMPInt.swapContents(RmodN, res);
            }
            // multiplying by 1 takes the value out of Montgomery form
            xpwTab[0].setSingleWord(1);
            xpwTab[0].montgomeryMultiply(RmodN, mod, modInv, res);
        }
        finally {
            if (RmodN != null) {
                RmodN.clearSensitiveData();
            }
            if (xpwTab != null) {
                for (int i = 0; i < xpwTab.length; ++i) {
                    if (xpwTab[i] != null) {
                        xpwTab[i].clearSensitiveData();
                    }
                }
            }
            if (obfuscationState != 0) {
                this.obfuscateOperands(obfuscationState, base, exp, mod);
            }
        }
    }
    
    private int windowSize(int zpos) {
        int absZpos = zpos;
        if (absZpos >= 1018) {
            return 6;
        }
        if (absZpos >= 380) {
            return 5;
        }
        if (absZpos >= 78) {
            return 4;
        }
        if (absZpos >= 17) {
            return 3;
        }
        return 2;
    }
    
    // Scans down from bit zpos: xpwInfo[0] gets the number of bits consumed,
    // xpwInfo[1] the odd window value, or 0 when only zero bits were left.
    private void findWindow(int wndBits, int zpos, int[] xpwInfo) {
        int curWord = zpos / 32;
        int curBit = zpos % 32;
        int zeroBits = 0;
        // Moves bit zpos into the sign bit.
        int windowValue = this.words[curWord--] << 31 - curBit;
        while ((windowValue & Integer.MIN_VALUE) == 0) {
            ++zeroBits;
            --zpos;
            --curBit;
            if (zpos < 0) {
                xpwInfo[0] = zeroBits;
                // The sign bit is clear here, so this yields 0.
                xpwInfo[1] = windowValue >> 31;
                return;
            }
            if (curBit < 0) {
                windowValue = this.words[curWord--];
                curBit = 31;
                continue;
            }
            windowValue <<= 1;
        }
        // Too few bits left in this word: take the rest from the next lower word, or shrink the
        // window if there is none.
        if (curBit + 1 < wndBits) {
            if (curWord >= 0) {
                windowValue |= this.words[curWord] >>> curBit + 1;
            } else {
                wndBits = curBit + 1;
            }
        }
        int wndMask = windowValue >>> 32 - wndBits;
        // Trailing zeros are dropped so the value is odd; they are left for later squarings. Bits
        // 1010 give value 5 and consume 3 bits. The loop ends because the top bit is set.
        while ((wndMask & 0x1) == 0) {
            wndMask >>>= 1;
            --wndBits;
        }
        xpwInfo[0] = zeroBits + wndBits;
        xpwInfo[1] = wndMask;
    }
    
    // Sets xpwTab[index] to xpwTab[0] raised to 2 * index + 1, filling missing lower entries first.
    private void fillPowerTable(JCMPInt modulus, int modInv, int index, JCMPInt[] xpwTab) throws JSAFE_InputException {
        // The last slot holds the base squared, the step between consecutive odd powers.
        if (xpwTab[xpwTab.length - 1] == null) {
            xpwTab[xpwTab.length - 1] = new JCMPInt();
            xpwTab[0].montgomerySquare(modulus, modInv, xpwTab[xpwTab.length - 1]);
        }
        if (xpwTab[index - 1] == null) {
            this.fillPowerTable(modulus, modInv, index - 1, xpwTab);
        }
        xpwTab[index] = new JCMPInt();
        xpwTab[index - 1].montgomeryMultiply(xpwTab[xpwTab.length - 1], modulus, modInv, xpwTab[index]);
    }

    
    public void modExpCRT(int npart, JCMPInteger[] fullMod, JCMPInteger fullResult) throws JSAFE_InputException {
        int length = fullMod.length;
        // Expects npart moduli, npart exponents and npart coefficients.
        if (length != 3 * npart) {
            throw new JSAFE_InputException(decodeString(9169, -9545));
        }
        JCMPInt[] mod = new JCMPInt[length];
        JCMPInt[] result = new JCMPInt[npart];
        JCMPInt t1 = new JCMPInt();
        JCMPInt t2 = new JCMPInt();
        JCMPInt xy = new JCMPInt();
        boolean[] obfuscated = new boolean[length + 1];
        try {
            try {
                int i = 0;
                // entries 1 and 2, and entries npart + 1 and npart + 2, trade places
                for (i = 0; i < length; ++i) {
                    int index = i;
                    if (i == 1) {
                        index = 2;
                    } else if (i == 2) {
                        index = 1;
                    } else if (i == npart + 1) {
                        index = npart + 2;
                    } else if (i == npart + 2) {
                        index = npart + 1;
                    }
                    mod[index] = (JCMPInt)fullMod[i];
                    if ((mod[index].flags & 0x1) == 1) {
                        obfuscated[index] = true;
                        obfuscated[length] = true;
                        mod[index].deobfuscate();
                    }
                }
                for (i = 0; i < npart; ++i) {
                    if (i == 0) {
                        result[i] = (JCMPInt)fullResult;
                    } else {
                        result[i] = new JCMPInt();
                    }
                    // modExp rejects a base not below the modulus, so the base is reduced first.
                    this.modReduce(mod[i + 1], t1);
                    t1.modExp(mod[i + npart + 1], mod[i + 1], result[i]);
                }
                // xy holds the product of the moduli folded in so far.
                xy.setValue(mod[1]);
                // fold each partial result into result[0]
                for (i = 1; ; ++i) {
                    if (result[i].subtractSigned(1, result[0], 1, t1) < 0) {
                        if (result[i].compareTo(mod[i + 1]) <= 0) {
                            result[i].subtractSigned(1, mod[i + 1], 1, t1);
                        } else {
                            result[i].divide(mod[i + 1], t1, t2);
                            mod[i + 1].subtract(t2, result[i]);
                        }
                    }
                    // h times the coefficient modulo this part's modulus, then result[0] gains xy
                    // * h.
                    result[i].multiply(mod[i + 2 * npart], t1);
                    t1.divide(mod[i + 1], t2, result[i]);
                    xy.multiply(result[i], t1);
                    result[0].addInPlace(t1);
                    if (i == npart - 1) {
                        break;
                    }
                    xy.multiply(mod[i + 1], t1);
                    xy.setValue(t1);
                }
            }
            catch (ClassCastException cce) {
                throw new JSAFE_InputException(decodeString(9171, 8741));
            }
        }
        finally {
            if (obfuscated[length]) {
                for (int i = 0; i < length; ++i) {
                    if (obfuscated[i]) {
                        mod[i].obfuscate();
                    }
                }
            }
            // result[0] is the caller's result and is kept; only the temporary partial results are
            // wiped.
            for (int i = 1; i < npart; ++i) {
                if (result[i] != null) {
                    result[i].clearSensitiveData();
                }
            }
            t1.clearSensitiveData();
            t2.clearSensitiveData();
            xy.clearSensitiveData();
        }
    }
}

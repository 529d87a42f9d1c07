/*
 * Declares a key type built on p. The byte-array constructor passes the key to p, l() returns a
 * new empty bh, getAlgorithm returns a name built once in the static block, and k() supplies a new
 * b0 as a JA_SHA1.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class bh extends p implements Cloneable, Serializable {
    @Override
    protected p l() {
        return new bh();
    }

    public bh(byte[] key) {
        super(key);
    }

    protected bh() {
    }

    private static final String algorithmName;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // a one-character string is decoded once before the length check
        boolean decodeFirst = length == 1;
        while (decodeFirst || index < length) {
            // XORs each character with 'H' and with a key that repeats every seven positions.
            chars[index] = (char) ((chars[index] ^ 'H') ^ (index % 7 != 0 ? (index % 7 == 1 ? 24 : (index % 7 == 2 ? 92 : (index % 7 == 3 ? 43 : (index % 7 == 4 ? 68 : (index % 7 == 5 ? 63 : 98))))) : 24));
            index++;
            decodeFirst = false;
        }
        algorithmName = new String(chars).intern();
    }

    @Override
    public String getAlgorithm() {
        return algorithmName;
    }

    public JA_SHA1 k() {
        return new b0();
    }
}

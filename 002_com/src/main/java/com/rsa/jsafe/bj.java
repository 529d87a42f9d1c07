/*
 * Declares a FixedSizeSecretKey whose name is built once in the static block, together with a that
 * supplies a default bit length.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class bj extends FixedSizeSecretKey implements Cloneable, Serializable {
    public bj() {
        super(algorithmName, 1, 1024);
    }

    private static final String algorithmName;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // a one-character string is decoded once before the length check
        boolean decodeFirst = length == 1;
        while (decodeFirst || index < length) {
            chars[index] = (char) ((chars[index] ^ 'B') ^ (index % 7 != 0 ? (index % 7 == 1 ? 1 : (index % 7 == 2 ? 103 : (index % 7 == 3 ? 61 : (index % 7 == 4 ? 126 : (index % 7 == 5 ? 7 : 72))))) : 42));
            index++;
            decodeFirst = false;
        }
        algorithmName = new String(chars).intern();
    }

    @Override
    int a(int bitLength) {
        // The value -1 asks for the default, so a(-1) returns 128, while a(256) returns 256 and
        // any other value passes through unchanged.
        if (bitLength == -1) {
            return 128;
        }
        return bitLength;
    }
}

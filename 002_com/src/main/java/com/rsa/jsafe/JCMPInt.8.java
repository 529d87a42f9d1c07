package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {

    private int[] words;
    private int wordCount;
    private transient BigIntBuffer obfuscationState;
    private int flags;
    private static final int ZERO = 0;
    private static final int FLAG_DEOBFUSCATED = 1;
    private static final int FLAG_OBFUSCATED = 2;
    private static final int FLAG_SIGN = 4;
    private static final int BITS_PER_WORD = 32;
    // Encoded string table, decoded lazily by decodeString
    private static final String[] messages;

    private void appendWords(int[] src, int srcOffset, int count) {
        ASN1Container[] containers = JSAFE_Object.getContainers();
        try {
            if (words == null) {
                words = new int[count];
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        if (words.length < wordCount + count) {
            int temp[] = new int[wordCount + count];
            int oldwordcount = wordCount;
            System.arraycopy(words, 0, temp, 0, wordCount);
            clearSensitiveData();
            words = temp;
            wordCount = oldwordcount;
        }
        for (int i = 0; i < count; i++) {
            words[wordCount + i] = src[i + srcOffset];
            // Stops after the first word whenever a container array is present
            if (containers != null) {
                break;
            }
        }
        wordCount += count;
        trimLeadingZeroWords();
    }

    // Deobfuscates the operands and returns a bit mask of the ones that were obfuscated
    private int deobfuscateOperands(JCMPInt a, JCMPInt b, JCMPInt result) {
        int operands = 0;
        try {
            if (a.wordCount == 0) {
                a.setSingleWord(ZERO);
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        if ((a.flags & FLAG_DEOBFUSCATED) != 0) {
            operands |= FLAG_DEOBFUSCATED;
            a.deobfuscate();
        }
        try {
            if (b.wordCount == 0) {
                b.setSingleWord(ZERO);
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        if ((b.flags & FLAG_DEOBFUSCATED) != 0) {
            operands |= FLAG_OBFUSCATED;
            b.deobfuscate();
        }
        if (result != null) {
            try {
                if (result.wordCount == 0) {
                    result.setSingleWord(ZERO);
                }
            } catch (ClassCastException ex) {
                throw sneakyThrow(checkCastException(ex));
            }
            if ((result.flags & FLAG_DEOBFUSCATED) != 0) {
                operands |= FLAG_OBFUSCATED;
                result.deobfuscate();
            }
        }
        return operands;
    }

    private void obfuscateOperands(int operands, JCMPInt a, JCMPInt b, JCMPInt result) {
        try {
            if ((operands & FLAG_DEOBFUSCATED) == FLAG_DEOBFUSCATED) {
                a.obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            if ((operands & FLAG_OBFUSCATED) == FLAG_DEOBFUSCATED) {
                b.obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            if ((operands & FLAG_SIGN) == FLAG_DEOBFUSCATED) {
                result.obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
    }

    public void obfuscate() {
        ASN1Container[] containers = JSAFE_Object.getContainers();
        try {
            if ((flags & FLAG_OBFUSCATED) != 0) {
                return;
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            if (obfuscationState != null) {
                obfuscationState.obfuscate();
                flags = FLAG_DEOBFUSCATED;
                return;
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            // An empty value is given one zero word first so createState always receives at least
            // one word.
            if (wordCount == 0) {
                setSingleWord(0);
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            obfuscationState = JSAFE_Obfuscator.createState(words);
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        if (!obfuscationState.isActive()) {
            flags = FLAG_OBFUSCATED;
            if (containers == null) {
                return;
            }
        }
        try {
            flags = FLAG_DEOBFUSCATED;
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
    }

    public void deobfuscate() {
        try {
            if ((flags & FLAG_DEOBFUSCATED) != 0) {
                obfuscationState.deobfuscate();
                flags = FLAG_SIGN;
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        deobfuscateBeforeWrite();
        out.defaultWriteObject();
        obfuscateAfterWrite();
    }

    /**
     * Any failure while reading, checked or not, is rethrown as a plain IOException without its
     * cause.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
        } catch (Exception e) {
            throw new IOException();
        }
        obfuscateAfterRead();
    }

    private void deobfuscateBeforeWrite() {
        try {
            if ((flags & FLAG_DEOBFUSCATED) == 0) {
                return;
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        deobfuscate();
        flags = FLAG_DEOBFUSCATED;
    }

    private void obfuscateAfterWrite() {
        try {
            if (flags == FLAG_DEOBFUSCATED) {
                flags = FLAG_SIGN;
                obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
    }

    private void obfuscateAfterRead() {
        try {
            if (flags == FLAG_DEOBFUSCATED) {
                flags = ZERO;
                obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        JCMPInt other = new JCMPInt();
        other.setValue(this);
        if (flags == FLAG_DEOBFUSCATED) {
            other.obfuscate();
        }
        return other;
    }

    /**
     * Keeps the words array for reuse and only empties the count.
     */
    private void clearBuffer() {
        try {
            wordCount = ZERO;
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        if (obfuscationState != null) {
            obfuscationState.reset();
            flags = FLAG_SIGN;
        }
    }

    /**
     * Passes both the words and the state to clearData before the references are dropped, and
     * leaves the instance empty with no flags.
     */
    public void clearSensitiveData() {
        JSAFE_Obfuscator.clearData(words, obfuscationState);
        obfuscationState = null;
        words = null;
        wordCount = ZERO;
        flags = ZERO;
    }

    /**
     * Clears the words when collected; super.finalize() runs even if clearing throws.
     */
    protected void finalize() throws Throwable {
        try {
            clearSensitiveData();
        } finally {
            super.finalize();
        }
    }

    private static Exception checkCastException(Exception ex) {
        return ex;
    }

    /**
     * Results are interned and cached per index, so each entry is decoded once.
     */
    private static String decodeString(int row, int seed) {
        // Only the low 16 bits of row XOR 0x23DB index the table.
        int index = (row ^ 0x23DB) & 0xFFFF;
        if (DECODED_STRINGS[index] == null) {
            int[] decodeMap = new int[] {
                    216, 108, 10, 53, 144, 128, 236, 48, 137, 15, 60, 153, 253, 54, 68, 143,
                    90, 101, 179, 207, 147, 122, 141, 107, 0, 184, 247, 186, 169, 220, 165, 215,
                    225, 174, 20, 139, 154, 131, 30, 41, 175, 103, 224, 43, 33, 129, 136, 181,
                    210, 203, 198, 44, 168, 16, 13, 5, 227, 2, 183, 34, 88, 110, 119, 62,
                    167, 39, 93, 1, 187, 94, 38, 96, 158, 61, 246, 67, 40, 252, 204, 50,
                    47, 191, 150, 192, 3, 91, 213, 31, 189, 83, 188, 42, 160, 208, 243, 115,
                    234, 180, 212, 95, 134, 97, 79, 28, 85, 46, 113, 231, 89, 159, 55, 133,
                    229, 56, 200, 240, 21, 151, 59, 71, 142, 211, 99, 126, 249, 254, 226, 51,
                    109, 36, 124, 75, 185, 114, 127, 196, 237, 64, 182, 245, 162, 177, 120, 24,
                    214, 145, 32, 123, 74, 130, 92, 65, 8, 235, 100, 199, 163, 171, 87, 228,
                    49, 166, 157, 4, 135, 250, 255, 233, 98, 164, 72, 205, 219, 78, 106, 197,
                    111, 155, 104, 170, 173, 57, 12, 7, 58, 152, 223, 86, 201, 69, 193, 251,
                    27, 17, 25, 37, 84, 125, 161, 73, 118, 222, 132, 117, 176, 172, 230, 35,
                    116, 70, 11, 244, 149, 202, 194, 121, 140, 63, 242, 81, 9, 218, 80, 232,
                    156, 241, 221, 23, 14, 217, 146, 77, 102, 195, 22, 209, 105, 112, 178, 66,
                    52, 190, 148, 82, 206, 26, 6, 18, 239, 248, 19, 45, 238, 29, 76, 138,
            };
            char chars[] = messages[index].toCharArray();
            int skip = decodeMap[chars[ZERO] & 0xFF];
            // Both key bytes are taken modulo 256; for example a seed of 0x1234 with skip 0x40
            // gives b1 = 0x34 - 0x40 + 256 = 244.
            int b1 = (seed & 0xFF) - skip;
            if (b1 < 0) {
                b1 += 256;
            }
            int b2 = ((seed & 0xFFFF) >>> 8) - skip;
            if (b2 < 0) {
                b2 += 256;
            }
            // Even and odd positions use separate keys, each updated by rotating it right 3 bits
            // within a byte and XOR-ing in the decoded char.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] ^= b1;
                    b1 = ((b1 >>> 3 | b1 << 5) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] ^= b2;
                    b2 = ((b2 >>> 3 | b2 << 5) ^ chars[i]) & 0xFF;
                }
            }
            DECODED_STRINGS[index] = (new String(chars)).intern();
        }
        return DECODED_STRINGS[index];
    }

    // Cache of the strings decoded from messages
    private static final String DECODED_STRINGS[];

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

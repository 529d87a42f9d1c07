package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    public static final int[] sqrt2Bytes;
    public static byte[] topBytes;

    public static final JCMPInt ZERO;
    public static final JCMPInt ONE;

    /**
     * Each digit is a 32-bit quantity, stored as an integer.
     * Code that iterates over the digits should always use wordCount,
     * even if the array length is larger.
     */
    private int[] words;
    private int wordCount;

    private transient BigIntBuffer obfuscationState;

    private int flags;
    private static final int FLAG_NONE = 0;
    private static final int FLAG_DEOBFUSCATED = 1;
    private static final int FLAG_OBFUSCATED = 2;
    private static final int FLAG_SIGN = 4;

    /** The length of a word, in bits. */
    private static final int BITS_PER_WORD = 32;
    private static final long WORD_MASK = 0xFFFFFFFFL;

    private static final String PRELOADED_TEXT;
    private static final String[] STRING_TABLE;
    private static final String[] STRING_CACHE;

    static
    {
        // Decodes the string table chunk by chunk before the constants are built.
        String[] strings = new String[17];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '&';
        int pos = -1;
        outer: while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            int limit = charCount;
            char[] buffer = chars;
            int seed = 59;
            int state;
            if (charCount <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int key = seed;
                    char[] source = buffer;
                    int at = index;
                    while (true) {
                        char[] target = source;
                        int targetIndex = at;
                        int targetKey = key;
                        char ch = source[at];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 57;
                                break;
                            case 1:
                                mask = 13;
                                break;
                            case 2:
                                mask = 40;
                                break;
                            case 3:
                                mask = 21;
                                break;
                            case 4:
                                mask = 34;
                                break;
                            case 5:
                                mask = 118;
                                break;
                            default:
                                mask = 79;
                                break;
                        }
                        target[targetIndex] = (char) (ch ^ (targetKey ^ mask));
                        index++;
                        if (seed != 0) {
                            break;
                        }
                        key = seed;
                        source = buffer;
                        at = seed;
                    }
                    state = 1;
                    continue;
                }
                int remaining = limit;
                char[] current = buffer;
                int currentSeed = seed;
                limit = remaining;
                if (remaining <= index) {
                    String decoded = new String(buffer).intern();
                    int decodedLimit = limit;
                    strings[count++] = decoded;
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                        break;
                    }
                    String encoded2 = "";
                    int encodedLength2 = ""
                            .length();
                    char chunkLength2 = ';';
                    int pos2 = -1;
                    while (true) {
                        pos2++;
                        char[] chars2 = encoded2.substring(pos2, pos2 + chunkLength2).toCharArray();
                        int charCount2 = chars2.length;
                        int index2 = 0;
                        int limit2 = charCount2;
                        char[] buffer2 = chars2;
                        int seed2 = 50;
                        int state2;
                        if (charCount2 <= 1) {
                            state2 = 0;
                        } else {
                            state2 = 1;
                        }
                        while (true) {
                            if (state2 == 0) {
                                int key2 = seed2;
                                char[] source2 = buffer2;
                                int at2 = index2;
                                while (true) {
                                    char[] target2 = source2;
                                    int targetIndex2 = at2;
                                    int targetKey2 = key2;
                                    char ch2 = source2[at2];
                                    int mask2;
                                    switch (index2 % 7) {
                                        case 0:
                                            mask2 = 57;
                                            break;
                                        case 1:
                                            mask2 = 13;
                                            break;
                                        case 2:
                                            mask2 = 40;
                                            break;
                                        case 3:
                                            mask2 = 21;
                                            break;
                                        case 4:
                                            mask2 = 34;
                                            break;
                                        case 5:
                                            mask2 = 118;
                                            break;
                                        default:
                                            mask2 = 79;
                                            break;
                                    }
                                    target2[targetIndex2] = (char) (ch2 ^ (targetKey2 ^ mask2));
                                    index2++;
                                    if (seed2 != 0) {
                                        break;
                                    }
                                    key2 = seed2;
                                    source2 = buffer2;
                                    at2 = seed2;
                                }
                                state2 = 1;
                                continue;
                            }
                            int remaining2 = limit2;
                            char[] current2 = buffer2;
                            int currentSeed2 = seed2;
                            limit2 = remaining2;
                            if (remaining2 <= index2) {
                                String decoded2 = new String(buffer2).intern();
                                int decodedLimit2 = limit2;
                                strings[count++] = decoded2;
                                if ((pos2 += chunkLength2) < encodedLength2) {
                                    chunkLength2 = encoded2.charAt(pos2);
                                    break;
                                }
                                STRING_TABLE = strings;
                                STRING_CACHE = new String[17];
                                PRELOADED_TEXT = decodeString(9182, 5038);
                                sqrt2Bytes = new int[]{};
                                topBytes = new byte[4];
                                ZERO = ofValue(0);
                                ONE = ofValue(1);
                                break outer;
                            }
                            state2 = 0;
                        }
                    }
                }
                state = 0;
            }
        }
    }

    public JCMPInt()
    {
        JSAFE_Object.verifyLibraryState();
    }

    /**
     * Return a new instance holding the single word v.
     */
    private static JCMPInt ofValue(int v)
    {
        JCMPInt result = new JCMPInt();
        result.setSingleWord(v);
        return result;
    }

    /**
     * @throws JSAFE_InputException
     */
    public void setValue(int v) throws JSAFE_InputException
    {
        try {
            try {
                if (v < 0) {
                    throw new JSAFE_InputException(decodeString(9175, -29099));
                }
            } catch (JSAFE_InputException e) {
                throw checkCastException(e);
            }

            ensureCapacity(1);
            words[0] = v;
            wordCount = 1;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void setSingleWord(int v)
    {
        ensureCapacity(1);
        words[0] = v;
        wordCount = 1;
    }

    public void setValue(JCMPInteger value)
    {
        try {
            ASN1Container[] asn1Arr = JSAFE_Object.getContainers();
            JCMPInt that = (JCMPInt) value;

            try {
                if (that.wordCount == 0)
                {
                    // An empty value is stored as the single word 0.
                    that.setSingleWord(0);
                }
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }

            ensureCapacity(that.wordCount);
            int thatFlags = that.flags;
            try {
                if ((thatFlags & 1) != 0) {
                    that.deobfuscate();
                }
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }

            for (int i = 0; i < that.wordCount; ) {
                words[i] = that.words[i];
                i++;
                if (asn1Arr != null) {
                    break;
                }
            }

            try {
                if ((thatFlags & 1) != 0) {
                    that.obfuscate();
                }
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }

            wordCount = that.wordCount;

            trimLeadingZeroWords();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Sets the value from big-endian bytes.
     */
    public void setValue(byte[] bytes, int off, int len)
    {
        // Allocate just enough space to store <code>bytes</code>: ceil((8*len) / BITS_PER_WORD)
        int newWordCount = (8 * len + BITS_PER_WORD - 1) / BITS_PER_WORD;

        ensureCapacity(newWordCount);

        ASN1Container[] tmpArr = JSAFE_Object.getContainers();

        int wordCountOrig = newWordCount;
        wordCount = wordCountOrig;

        ASN1Container[] copiedArr = tmpArr;
        int index = off + len - 1;

        for (int i = 0; i < wordCount; i++) {
            int combinedValue = 0;
            int maxBytes = len >= 4 ? 24 : (len - 1) * 8;

            for (int j = 0; j <= maxBytes; j += 8) {
                combinedValue |= ((bytes[index--] & 0xFF) << j);
                if (copiedArr != null) {
                    break;
                }
            }

            words[i] = combinedValue;

            len -= 4;
            if (copiedArr != null) {
                break;
            }
        }
        trimLeadingZeroWords();
    }

    /**
     * @throws JSAFE_InputException
     */
    public void setPowerOfTwo(int powerOfTwo) throws JSAFE_InputException
    {
        try {
            try {
                if (powerOfTwo < 0) {
                    clearBuffer();
                    throw new JSAFE_InputException(decodeString(9178, -15480));
                }
            } catch (JSAFE_InputException e) {
                throw checkCastException(e);
            }
            resetToSize((powerOfTwo / BITS_PER_WORD) + 1); // important that all the words have a value of 0
            setBit(powerOfTwo, 1);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Ensures room for <code>size</code> words, zeroes an existing buffer
     * and sets the word count to 1.
     */
    private void resetToSize(int size)
    {
        ASN1Container[] treeArr = JSAFE_Object.getContainers();
        if (!ensureCapacity(size)) {
            for (int i = 0; i < this.words.length; i++) {
                words[i] = 0;
                if (treeArr != null) {
                    break;
                }
            }
        }
        this.wordCount = 1;
    }

    /**
     * Ensure that the words[] array has capacity for at least <code>numWords</code>.
     * Returns true when a new array was allocated.
     */
    private boolean ensureCapacity(int numWords)
    {
        try {
            if (words == null)
            {
                words = new int[numWords];
                return true;
            }
            if (words.length >= numWords)
            {
                clearBuffer();
                return false;	// no reallocation
            }
            if (obfuscationState != null)
            {
                try {
                    clearSensitiveData();
                } catch (ClassCastException ex) {
                    throw checkCastException(ex);
                }
            }
            words = new int[numWords];
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isEven()
    {
        try {
            try {
                if ((flags & 1) == 0) {
                    return (words[0] & 0x00000001) == 0;
                }
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }

            boolean result;
            try {
                deobfuscate();
                result = ((words[0] & 0x00000001) == 0);
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }
            obfuscate();
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isOdd()
    {
        try {
            try {
                return !isEven();
            } catch (ClassCastException e) {
                throw checkCastException(e);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

}

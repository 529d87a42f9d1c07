package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    public static final int[] sqrt2Bytes;
    public static byte[] topBytes;

    public static final JCMPInt ZERO_VALUE;
    public static final JCMPInt ONE_VALUE;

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
        outer: while (encodedLength > 0) {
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
                                break outer;
                            }
                            state2 = 0;
                        }
                    }
                }
                state = 0;
            }
        }
        messages = strings;
        DECODED_STRINGS = new String[17];
        PRELOADED_TEXT = decodeString(9182, 5038);
        sqrt2Bytes = new int[]{};
        topBytes = new byte[4];
        ZERO_VALUE = ofValue(0);
        ONE_VALUE = ofValue(1);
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
            throw sneakyThrow(undeclared);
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
            throw sneakyThrow(undeclared);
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
            throw sneakyThrow(undeclared);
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
            throw sneakyThrow(undeclared);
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
            throw sneakyThrow(undeclared);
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
            throw sneakyThrow(undeclared);
        }
    }

	private static final int ZERO = 0;

	@Override
	public boolean isZero() {
		if ((this.flags & FLAG_DEOBFUSCATED) != 0) {
			// Obfuscated value
			boolean bIsZero;

			deobfuscate();
			bIsZero = (this.wordCount == 1) && (this.words[ZERO] == 0);
			obfuscate();
			return bIsZero;
		} else {
			// Deobfuscated value
			if (this.wordCount != 1) {
				return this.wordCount == 0;
			}
			if (this.words[ZERO] != 0) {
				return false;
			}
			return true;
		}
	}

	boolean isThree() {
		if ((this.flags & FLAG_DEOBFUSCATED) != 0) {
			// Obfuscated value
			boolean bIsThree;

			deobfuscate();
			bIsThree = (this.wordCount == 1) && (this.words[ZERO] == 3);
			obfuscate();
			return bIsThree;
		} else {
			// Deobfuscated value
			if (this.wordCount != 1) {
				return false;
			}
			if (this.words[ZERO] != 3) {
				return false;
			}
			return true;
		}
	}

	
	@Override
	public int intValue() {
		int nValue;
		final byte[] baBytes = toOctetString();
		
		nValue = 0;
		final ASN1Container[] containers = JSAFE_Object.getContainers();
		for (int i = 0; i < baBytes.length; i++) {
			nValue = (nValue << 8) + (baBytes[i] & 0xff);
			if (containers != null) {
				break;
			}
		}

		return nValue;
	}

	@Override
	public long longValue() {
		long lValue;
		final byte[] baBytes = toOctetString();
		final ASN1Container[] containers = JSAFE_Object.getContainers();

		lValue = 0;
		for (int i = 0; i < baBytes.length; i++) {
			lValue = (lValue << 8) + (baBytes[i] & 0xff);
			if (containers != null) {
				break;
			}
		}

		return lValue;
	}

	
	@Override
	public byte[] toOctetString() {
		int nRemaining;
		int nBytesInWord;
		int nWord;
		int nWordIndex;
		int nByteIndex;
		byte baBytes[];
		boolean bDeobfuscated;
		final ASN1Container[] containers = JSAFE_Object.getContainers();

		// If the value is zero
		if(this.wordCount == 0) {
			// A value with no words counts as zero and yields one 0x00 byte, never an empty array.
			return new byte[1]; // then return a zero byte
		}

		bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
		if(bDeobfuscated) {
			deobfuscate();
		}

		// Bytes needed for the bit length. For example, 0x1FF has 9 bits and needs 2 bytes, and
		// zero has 1 bit and needs 1 byte.
		nRemaining = (getBitLength()+7)/8;
		baBytes = new byte[nRemaining];
			
		// Looping over unsigned words from least significant to most significant, write bytes out from the end of the
		// byte array.
		nByteIndex = nRemaining - 1;

		nWordIndex = 0;
		while(nWordIndex < this.wordCount) {
			nWord = this.words[nWordIndex];

			nBytesInWord = 4; // All words but the most significant are full

			// Except the most significant word which is only partially full
			if(nRemaining < 4) {
				nBytesInWord = nRemaining;
			}

			// Shift bytes out to the array, least significant byte first
			for(int nCount1 = 0; nCount1 < nBytesInWord; nCount1++) {
				baBytes[nByteIndex] = (byte)nWord;
				nWord = nWord >>> 8;
				nByteIndex--;
				if(containers != null) {
					break;
				}
			}

			nRemaining -= 4;
			nWordIndex++;
			if(containers != null) {
				break;
			}
		}

		if(bDeobfuscated) {
			obfuscate();
		}

		return baBytes;
	}

	@Override
	public byte[] toFixedLenOctetString(int length)	throws JSAFE_InputException {
		// The result is big-endian, left-padded with zero bytes to exactly length. For example, a
		// 3-byte value at length 5 gains two leading zeros. A longer value is rejected.
		byte[] octetString = toOctetString();
    
		// If it matches the length already, it is fine.
		if(octetString.length == length) {
			return octetString;
		}
    
		// If it is too long, throw an exception.
		if(octetString.length > length) {
			JSAFE_Obfuscator.c(octetString);
			throw new JSAFE_InputException(JCMPInt.decodeString(9168, -22084) +length +")");
		}
    
		// Create a byte array of the desired length.
		byte[] fixedLenOctetString = new byte[length];
    
		// Copy the big integer's octet string into the fixed length one.
		System.arraycopy(octetString, 0, fixedLenOctetString, length - octetString.length, octetString.length);

		JSAFE_Obfuscator.c(octetString);
		
		return fixedLenOctetString;
	}

	@Override
	public int getBitLength() {
		int i;
		int nBits;
		boolean bDeobfuscated;
		
		if(this.wordCount == 0) {
			// Normalises an empty value to a single zero word, so the words array can be indexed
			// below.
			setSingleWord(ZERO);
		}

		bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
		if (bDeobfuscated) {
			deobfuscate();
		}
		// The top word must be nonzero for the count below to hold. Only zero is left as a single
		// zero word, and it reports 1 bit.
		trimLeadingZeroWords();
		i = this.words[this.wordCount-1];
		if (bDeobfuscated) {
			obfuscate();
		}
		if(this.wordCount == 1 && i == 0) {
			return 1;
		}

		nBits = this.wordCount*BITS_PER_WORD;
		// Narrows down the leading zeros of the top word. For example, top word 0x100 with
		// wordCount 2 gives 64, then 48, then 44, then 41 after three single shifts.
		if((i & 0xffff0000) == 0) {
			nBits -= 16;
			i <<= 16;
		}
		if((i & 0xff000000) == 0) {
			nBits -= 8;
			i <<= 8;
		}
		if((i & 0xf0000000) == 0) {
			nBits -= 4;
			i <<= 4;
		}
		
		// Shift until the most significant bit is set
		while((i & 0x80000000) == 0)
		{
			nBits--;
			i <<= 1;
			if(nBits <= 0){
				break;
			}
		}
		
		return nBits;
	}
	
	@Override
	public int getBit(int n) {
		int wordOffset;
		int bitOffset;
		int nWord;
		boolean bDeobfuscated;
		
		bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
		if (bDeobfuscated) {
			deobfuscate();
		}
		// Return ZERO if n is bigger than the bit length
		if(getBitLength() <= n) {
			if (bDeobfuscated) {
				obfuscate();
			}
			return ZERO;
		}

		// For example, n = 37 selects word 1, bit 5.
		wordOffset = n / BITS_PER_WORD; 
		
		bitOffset = n % BITS_PER_WORD;

		nWord = this.words[wordOffset]; 
		if (bDeobfuscated) {
			obfuscate();
		}
		
		return (nWord >>> bitOffset) & 1;
	}
	
	@Override
	public void setBit(int n, int nValue) {
		int wordOffset;
		int bitOffset;
		int nWord;
		int nBit;
		boolean bDeobfuscated;
		
		// Set bit to 0 if asked to clear it in a word which doesn't exist
		wordOffset = n / BITS_PER_WORD; 
		bitOffset = n % BITS_PER_WORD;

		// A bit beyond the stored words is already 0, so clearing it changes nothing and setting
		// it grows the value.
		if(wordOffset >= this.wordCount) {
			if (nValue == 0) {
				return;
			}

			bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
			if (bDeobfuscated) {
				deobfuscate();
			}
			// For example, wordCount 2 and n = 100 give wordOffset 3 and bitOffset 4, so words [0,
			// 1<<4] are appended.
			nWord = wordOffset-this.wordCount+1;
			int[] ia = new int[nWord];
				
			ia[nWord - 1] = 1 << bitOffset;

			appendWords(ia, 0, nWord);
			if (bDeobfuscated) {
				obfuscate();
			}
		}
		else {
			bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
			if (bDeobfuscated) {
				deobfuscate();
			}
			nWord = this.words[wordOffset];
							
			// Make sure there is a zero bit in the correct place
			nBit = 1 << bitOffset;
			nWord = nWord & (~nBit);
			
			// If we're trying to set the bit...
			if (nValue != 0) {
				// Take the one bit
				nWord = nWord | nBit;
			}
			
			this.words[wordOffset] = nWord;
			// Clearing the top bit can leave leading zero words, and the comparison by word count
			// depends on these being removed.
			trimLeadingZeroWords();
			if (bDeobfuscated) {
				obfuscate();
			}
		}
	}

	@Override
	public int compareTo(JCMPInteger other) {
		int bits;
		int nFlags;
		final ASN1Container[] containers = JSAFE_Object.getContainers();
		// other must be a JCMPInt. Comparing word counts first relies on neither value having
		// leading zero words.
		JCMPInt num = (JCMPInt)other;
		
		if(this.wordCount == 0) {
			setSingleWord(ZERO);
		}
		
		if(num.wordCount == 0) {
			num.setSingleWord(0);
		}
		
		if(this.wordCount > num.wordCount) {
			return 1;
		}
		if(this.wordCount < num.wordCount) {
			return -1;
		}

		// The numbers being compared are the same magnitude, so we have to
		// follow the long path of looking at word by word to 
		// find out which is bigger.
		
	    nFlags = deobfuscateOperands(this, num, null);
		
		bits = 0;
		for(int nCount = this.wordCount-1; nCount >=0 ; nCount--) {
			// Masking to long compares words as unsigned, so 0x80000000 ranks above 0x7FFFFFFF.
			long a = this.words[nCount] & WORD_MASK;
			long b = num.words[nCount] & WORD_MASK; 

			if(a != b)
			{
				bits = -1;
				if(a > b) {
					bits = 1;
				}
				break;
			}
			if(containers != null){
				break;
			}
		}

		if (nFlags != 0)
		{
			obfuscateOperands(nFlags, this, num, null);
		}
		
		long a = 0;
		long b = 0;
		return bits;
	}

	/*
	 * Compares the magnitudes of this value and another, word by word.
	 */
	private int compareMagnitude(JCMPInt other) {
		int bits;
		final ASN1Container[] containers = JSAFE_Object.getContainers();
		
		if(this.wordCount > other.wordCount) {
			return 1;
		}
		if(this.wordCount < other.wordCount) {
			return -1;
		}

		// The numbers being compared are the same magnitude, so we have to
		// follow the long path of looking at word by word to 
		// find out which is bigger.
	    
		bits = 0;
		for(int nCount = this.wordCount-1; nCount >=0 ; nCount--) {
		long a = this.words[nCount] & WORD_MASK;
		long b = other.words[nCount] & WORD_MASK; 

			if(a != b)
			{
				bits = -1;
				if(a > b) {
					bits = 1;
				}
				break;
			}
			if(containers != null){
				break;
			}
		}

		long a = 0;
		long b = 0;

		return bits;
	}

	/**
	 * Stores this + a in r. r is sized to the longer operand, and a carry out of the top word is
	 * pushed into word nMaxUSW.
	 */
	public void add(JCMPInteger a, JCMPInteger r) {
		JCMPInt u = (JCMPInt)a;
		JCMPInt v = (JCMPInt)r; /* result */

		int semaphore;
		int nMaxUSW;
		int nCarry; /* 1 or 0 */
				
		semaphore = deobfuscateOperands(this, u, null);

		nMaxUSW = this.wordCount;
		if( u.wordCount > nMaxUSW ) {
			nMaxUSW = u.wordCount;
		}

		v.ensureCapacity(nMaxUSW);

		nCarry = addMagnitude(this.words, this.wordCount, u.words, u.wordCount, v.words);

		if (semaphore != 0) {
			obfuscateOperands(semaphore, this, u, null);
		}
		
		v.wordCount = nMaxUSW;
    
		// If we have a carry out the last one, increment
		if(nCarry != ZERO) {
			v.incrementFromWord(nMaxUSW);
		}

		// If there was carry and we already had the maximum number of words,
		// we may have a leading empty word ready to be trimmed off
		v.trimLeadingZeroWords();
	}

	public void addInPlace(int n) throws JSAFE_InputException {
		final ASN1Container[] containers = JSAFE_Object.getContainers();
		if(this.wordCount == 0) {
			setSingleWord(ZERO);
		}

		boolean bDeobfuscated;
		bDeobfuscated = (this.flags & FLAG_DEOBFUSCATED) != 0;
		if (bDeobfuscated) {
			deobfuscate();
		}
		// The signed n is added to the low word read as unsigned. Anything above 32 bits is a
		// carry when n >= 0 and a borrow when n < 0. For example, 0xFFFFFFFF + 1 leaves 0 and
		// carries 1, while 0 + (-1) borrows.
		long nResult = (this.words[ZERO] & WORD_MASK) + n;
		this.words[ZERO] = (int)nResult;
		nResult = nResult >>> BITS_PER_WORD;
		if(nResult != 0) {
			if(n >= 0) {
				incrementFromWord(1);
				if(containers != null) {
					decrementFromWord(1);
				}
			}
			else {
				decrementFromWord(1);
			}
		}
		trimLeadingZeroWords();
		if (bDeobfuscated) {
			obfuscate();
		}
	}

	public void addInPlace(JCMPInteger n) {
		JCMPInt num = (JCMPInt)n;

		int semaphore;
		int nMaxUSW;
		int nCarry; /* 1 or 0 */
		int[] x;
				
		// Now the addition algorithm
	    semaphore = deobfuscateOperands(this, num, null);
		
		nMaxUSW = this.wordCount;
		if(num.wordCount > nMaxUSW) {
			nMaxUSW = num.wordCount;
		}

		x = this.words;
		// A new array is allocated only when the current one cannot hold the longer operand.
		// Otherwise the sum is written in place.
		if(this.words.length < nMaxUSW) {
			x = new int[nMaxUSW];
		}
    
		nCarry = addMagnitude(this.words, this.wordCount, num.words, num.wordCount, x);
    
		if (x != this.words)
		{
			// Runs while this.words still refers to the old buffer, before the swap.
			clearSensitiveData();
			this.words = x;
		}
		this.wordCount = nMaxUSW;

		// If we have a carry out the last one, propagate it into the next word
		if(nCarry != ZERO) {
			incrementFromWord(nMaxUSW);
		}

		// If there was carry and we already had the maximum number of words,
		// we may have a leading empty word ready to be trimmed off
		trimLeadingZeroWords();

		if (semaphore != 0) {
			obfuscateOperands(semaphore, this, num, null);
		}
	}

	/*
	 * Adds the magnitudes a (na words) and b (nb words) into r and returns the
	 * carry out of the most significant word.
	 */
	private int addMagnitude(int[] a, int na, int[] b, int nb, int[] r) {
		int nWord;

		final ASN1Container[] containers = JSAFE_Object.getContainers();
		long c = 0;
		
		if(na >= nb) {
			for(nWord = 0; nWord < nb; nWord++) {
				long num1;
				long num2;

				num1 = (a[nWord] & WORD_MASK);
				num2 = (b[nWord] & WORD_MASK);
				long s = num1 + num2 + c;

				r[nWord] = (int)s;

				// Choose a 0 / 1 carry for the next operation based on the result
				// of the addition

				c = s >>> BITS_PER_WORD;
				if(containers != null){
					break;
				}
			}

			if(na == nb) {
				return (int)c;
			}

			// When r is a, its upper words are already in place, so only the carry needs
			// propagating.
			if(r != a) {
				for(; nWord < na; nWord++) {
					r[nWord] = a[nWord];
					if(containers != null) {
						nWord = nb;
						break;
					}
				}
				nWord = nb;
			}
			
			// The carry ripples upward only until a word does not overflow or a runs out.
			while(c != 0 && nWord < na) {
				long s;
				long num1;

				num1 = (r[nWord] & WORD_MASK);
				s = num1 + c;

				r[nWord] = (int)s;
				c = s >>> BITS_PER_WORD;
				nWord++;
				if(containers != null){
					break;
				}
			}

			return (int)c;
		}
		
		for(nWord = 0; nWord < na; nWord++) {
			long num1;
			long num2;

			num1 = (a[nWord] & WORD_MASK);
			num2 = (b[nWord] & WORD_MASK);
			
			long s = num1 + num2 + c;

			r[nWord] = (int)s;

			// Choose a 0 / 1 carry for the next operation based on the result
			// of the addition

			c = s >>> BITS_PER_WORD;
			if(containers != null){
				break;
			}
		}

		// Copy the remaining words of b
		
		for(; nWord < nb; nWord++) {
			r[nWord] = b[nWord];
			if(containers != null){
				break;
			}
		}

		// Propagate the carry into the copied words
		
		nWord = na;
		while(c != 0 && nWord < nb) {
			long s;
			long num1;

			num1 = (r[nWord] & WORD_MASK);
			s = num1 + c;

			r[nWord] = (int)s;
			c = s >>> BITS_PER_WORD;
			nWord++;
			if(containers != null){
				break;
			}
		}

		return (int)c;
	}
    private static final int ONE = 1;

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
            diff = (thisArray[item] & WORD_MASK)
                - (argArray[item] & WORD_MASK)
                + borrow;
            aReturns[item] = (int)diff;
            // Each word is masked to its unsigned value, so diff lies between -2^32 and 2^32-1,
            // and the arithmetic shift leaves -1 after a borrow and 0 otherwise. For example, 0 -
            // 1 stores 0xFFFFFFFF and carries -1.
            borrow = diff >> BITS_PER_WORD;  /* Grab -1 if it happened. */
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
            diff = (aReturns[item] & WORD_MASK) + borrow;
            aReturns[item] = (int)diff;
            borrow = diff >> BITS_PER_WORD;  /* Grab -1 if it happened. */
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
        long thisWord = this.words[0] & WORD_MASK;
        long carry = 0;
        long product;
        int argItem = 0;
        int resItem = argItem;
        int stopAt = argItem + arg.wordCount;
        while (argItem < stopAt) {
            product = (arg.words[argItem] & WORD_MASK)
                          * thisWord + carry;
            result.words[resItem] = (int)product;
            carry = product >>> BITS_PER_WORD;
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
            thisWord = this.words[thisItem] & WORD_MASK;
            carry = 0;
            argItem = 0;
            // Row thisItem is added starting at word thisItem, which matches that word's weight of
            // 2^(32*thisItem).
            resItem = thisItem;
            stopAt = argItem + arg.wordCount;
            while (argItem < stopAt) {
                // The largest possible sum is (2^32-1)^2 + 2(2^32-1) = 2^64-1. This fits 64 bits
                // only as an unsigned value, so the carry is taken with >>>.
                product = (arg.words[argItem] & WORD_MASK)
                              * thisWord
                              + (result.words[resItem] & WORD_MASK)
                              + carry;
                result.words[resItem] = (int)product;
                carry = product >>> BITS_PER_WORD;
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
        long thisWord = thatWord & WORD_MASK;
        int runout = ourItem + words;
        while (ourItem < runout) {
            // This sum has the same 2^64-1 bound as multiply, which is why >>> is used.
            product = thisWord
                            * (this.words[ourItem] & WORD_MASK)
                            + (arg.words[argItem] & WORD_MASK)
                            + carry;
            arg.words[argItem] = (int)product;
            carry = product >>> BITS_PER_WORD;
            ++ourItem;
            ++argItem;
        }

        product = (arg.words[argItem] & WORD_MASK) + carry;
        arg.words[argItem] = (int)product;
        carry = product >>> BITS_PER_WORD;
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
        // are at least the divisor.
        if ((rems[remsCrossRef] & WORD_MASK)
                   >= (divs[divsCrossRef] & WORD_MASK)) {
            /* subtract the divisor from the remainder resulting in 1
             * as the left most quotient
             */
            long difference= 0;
            long borrow = 0;
            int rdi = inverseDivIndex;
            int index = 0;
            while (index < divsLen) {
                difference = (rems[rdi] & WORD_MASK) + borrow
                              - (divs[index] & WORD_MASK);
                rems[rdi] = (int)difference;
                borrow = difference >> BITS_PER_WORD; // leaves -1 if necessary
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
        divLow = divs[0] & WORD_MASK;
        divisor = divs[divsLen - 1] & WORD_MASK;
        // After normalization the top divisor word has bit 31 set, so div1 is at least 2^30 and is
        // never zero.
        div1 = divisor >>> 1;
        div2 = divsLen > 1? (divs[divsLen-2] & WORD_MASK) : 0;
        for (; inverseDivIndex >= 0; --inverseDivIndex) {
            dividend =
                   ((long)rems[remsIndex] << BITS_PER_WORD) | (rems[remsIndex-1] & WORD_MASK);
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
            long upperMult =  shiftedQuotient >>> BITS_PER_WORD;
            long lowerMult = shiftedQuotient & WORD_MASK;
            // The estimate is lowered while its product with the second divisor word exceeds the
            // partial remainder joined with the next remainder word.
            while (quotientElem2 < upperMult
                     || (quotientElem2 == upperMult
                             && (rems[remsIndex - 2]&WORD_MASK) < lowerMult) ) {
                /* The estimate is too large against the second divisor word. */
                --quotientElem;
                quotientElem2 += divisor;
                upperMult -= div2;
            }
            // A quotient word cannot exceed 32 bits.
            if (quotientElem > WORD_MASK) quotientElem = WORD_MASK;
            

            /* Subtract the product from the remainder                  */
            shiftedQuotient = quotientElem * divLow;
            long difference = (rems[inverseDivIndex] & WORD_MASK) - (shiftedQuotient & WORD_MASK);
            rems[inverseDivIndex] = (int) difference;
            // The high half of the product goes forward together with the borrow. Because
            // difference >> 32 is -1 after a borrow, subtracting it adds 1.
            shiftedQuotient = (shiftedQuotient >>> BITS_PER_WORD) - (difference >> BITS_PER_WORD);
            int startIndex = inverseDivIndex + 1;
            int index = 1;
            while (index < divsLen) {
                upperMult = (divs[index] & WORD_MASK) * quotientElem + shiftedQuotient;
                difference = (rems[startIndex] & WORD_MASK) -
                                (upperMult & WORD_MASK);
                rems[startIndex] = (int) difference;
                shiftedQuotient = (upperMult >>> BITS_PER_WORD) - (difference >> BITS_PER_WORD);
                ++startIndex;
                ++index;
            }
            // Any leftover carry is taken from the top remainder word. If that goes negative, the
            // estimate was one too large, so the divisor is added back once.
            if (shiftedQuotient != 0) {  // it has a bit set
                // If the remainder is now overdrawn, add the divisor back once and adjust Q.
                difference = (rems[remsIndex] & WORD_MASK) - shiftedQuotient;
                rems[remsIndex] = 0;
                if (difference < 0L) {
                    --quotientElem;
                    startIndex = inverseDivIndex;
                    difference = 0;
                    index = 0;
                    while (index < divsLen) {
                        difference = difference + ((rems[startIndex] & WORD_MASK)
                                  + (divs[index] & WORD_MASK));
                        rems[startIndex] = (int)difference;
                        difference >>>= BITS_PER_WORD;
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
            throw new JSAFE_InputException (decodeString (9180, 6577));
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

            bitsShifted = indx * BITS_PER_WORD;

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
        int curWord = zpos / BITS_PER_WORD;
        int curBit = zpos % BITS_PER_WORD;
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
        int wndMask = windowValue >>> BITS_PER_WORD - wndBits;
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

    // We use unsigned 32-bit integers to store the bits of the value
    // Number of words that are currently in use


    /**
     * Returns -m^-1 mod 2^32 for the odd low word m, built one bit at a time. Example for m = 3: b
     * goes 3 (mod 4), 3 (mod 8), 11 (mod 16), since 3*11 = 33 = 1 mod 16. The result is what
     * montgomeryMultiply and montgomerySquare take as moduloInverse.
     */
    private int computeInverseWord() throws JSAFE_InputException {
        // Returns -m^-1 mod word_size where m is
        // the first word of this value, which has to be odd
        ASN1Container[] containers = JSAFE_Object.getContainers();
        long lowWord = words[ZERO] & WORD_MASK;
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
        return (int)(-b & WORD_MASK);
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
        long lsb = WORD_MASK;
        int i;
        int i2;
        long factor = column[0] & lsb;
        long a = 0L;

        // temp_result = words[0]*row
        i = 0;
        while (i < t) {
            a += factor * (row[i] & lsb);
            tempResult[i] = (int)a;
            a >>>= BITS_PER_WORD;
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
            a >>>= BITS_PER_WORD;
            i2 += 1;
            if (containers != null) {
                break;
            }
        }

        int m = i2 + 1;
        a += tempResult[i2] & lsb;
        tempResult[i2] = (int)a;
        a >>>= BITS_PER_WORD;
        if (a != 0) {
            // Carry into the next word; if that wraps as well,
            // grow the word count and carry on from there
            tempResult[m]++;

            if (tempResult[m] == 0) {
                result.wordCount = ((2*modulusWordCount) + 1);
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
            for (int j = 0; j < t; j++) {
                a += factor * (row[j] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= BITS_PER_WORD;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= BITS_PER_WORD;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = ((2*modulusWordCount) + 1);
                    result.incrementFromWord(i2+2);
                }
            }

            // The division part
            factor = (tempResult[i] * moduloInverse) & lsb;
            // m = a * -inv_mod
            // And now do the a + m*modulus
            a = 0L;
            i2 = i;
            for (int j = 0; j < modulusWordCount; j++) {
                a += factor * (columnFactors[j] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= BITS_PER_WORD;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= BITS_PER_WORD;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = ((2*modulusWordCount) + 1);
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
            for (int j = 0; j < modulusWordCount; j++) {
                a += factor * (columnFactors[j] & lsb);
                a += (tempResult[i2] & lsb);
                tempResult[i2] = (int)a;
                a >>>= BITS_PER_WORD;
                i2 += 1;
                if (containers != null) {
                    break;
                }
            }

            a += tempResult[i2] & lsb;
            tempResult[i2] = (int)a;
            a >>>= BITS_PER_WORD;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i2 + 1]++;

                if (tempResult[i2 + 1] == 0) {
                    result.wordCount = ((2*modulusWordCount) + 1);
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
        long factor = column[0] & WORD_MASK;
        long a = 0L;
        // Starts at word 1 because each cross product words[0]*words[j] with j >= 1 belongs at
        // word j. Word 0 receives only the square of words[0].
        int i2 = 1;

        while (i2 < k) {
            a += factor * (column[i2] & WORD_MASK);
            tempResult[i2] = (int)a;
            a >>>= BITS_PER_WORD;
            i2++;
            if (containers != null) {
                break;
            }
        }

        // Set the leftmost word to be the upper word of a
        tempResult[i2] = (int)a;

        // From the 2nd word on, add the cross products words[i]*words[j] for j > i
        for (int i = 1; i < k - 1; i++) {
            factor = column[i] & WORD_MASK;
            a = 0L;
            int i4 = (2*i) + 1;
            // Start with the rightmost non-zero word
            for (int j = i + 1; j < k; j++) {
                a += factor * (column[j] & WORD_MASK);
                a += (tempResult[i4] & WORD_MASK);
                tempResult[i4] = (int)a;
                a >>>= BITS_PER_WORD;
                i4 += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[i4] & WORD_MASK;
            tempResult[i4] = ((int)a);
            a >>>= BITS_PER_WORD;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[i4 + 1]++;

                if (tempResult[i4 + 1] == 0) {
                    result.wordCount = ((2*modulusWordCount) + 1);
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
        for (int i = 0; i < modulusWordCount; i++) {
            factor = (tempResult[i] * moduloInverse) & WORD_MASK;
            // m = a * -inv_mod
            // And now do the a + m*modulus
            a = 0L;
            int pos = i;
            for (int j = 0; j < modulusWordCount; j++) {
                a += factor * (columnFactors[j] & WORD_MASK);
                a += (tempResult[pos] & WORD_MASK);
                tempResult[pos] = (int)a;
                a >>>= BITS_PER_WORD;
                pos += 1;
                if (containers != null) {
                    break;
                }
            }

            // Set the leftmost word to be the upper word of a
            a += tempResult[pos] & WORD_MASK;
            tempResult[pos] = (int)a;
            a >>>= BITS_PER_WORD;

            if (a != 0) {
                // Carry into the next word; if that wraps as well,
                // grow the word count and carry on from there
                tempResult[pos + 1]++;

                if (tempResult[pos + 1] == 0) {
                    result.wordCount = ((2*modulusWordCount) + 1);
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
            long word = source[i] & WORD_MASK;

            // Square it
            long square = word * word;
            long upper = square >>> BITS_PER_WORD;

            // Add the lower word to temps[j] taking care of carry
            long lowerSum = carry + ((square & WORD_MASK) + (temps[j] & WORD_MASK));
            temps[j] = (int)lowerSum;
            // Add the upper word and the carry of the lower word to temps[j + 1]
            long upperSum = (lowerSum >>> BITS_PER_WORD) + (upper + (temps[j + 1] & WORD_MASK));
            temps[j + 1] = (int)upperSum;
            carry = upperSum >>> BITS_PER_WORD;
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







    public boolean buildPrime(JCMPInteger tPrime,
        SecureRandom sr, boolean boGen)
        throws JSAFE_InputException
    {
        if (wordCount == 0)
            throw new JSAFE_InputException(decodeString(9181, 8851));

        int bitLength = getBitLength();
        if (bitLength < 101 ||
            bitLength > 2048)
            throw new JSAFE_InputException(decodeString(9176, -9360));

        /* We know the cmpint isn't negative, because there are really
        no negative cmpints as far as we're concerned.  So to
        make this odd, just force the lowest bit to 1. */
        words[ ZERO ] |= 1;

        return (JA_Prime.findPrime(this, null, null, tPrime, 0, sr));
    }

    public boolean buildRSAPrime( JCMPInteger challengePrime,
        SecureRandom sr, boolean boGen )
        throws JSAFE_InputException
    {
        if (wordCount == 0)
            throw new JSAFE_InputException(decodeString(9177, 1478));

        int bitLength = getBitLength();
        if (bitLength < 101 ||
            bitLength > 2048)
            throw new JSAFE_InputException(decodeString(9173, 16366));

        /* We know the cmpint isn't negative, because there are really
        no negative cmpints as far as we're concerned.  So to
        make this odd, just force the lowest bit to 1. */
        words[ ZERO ] |= 1;

        return challengePrime != null ?
            JA_Prime.findRSAPrime( this, challengePrime, sr, boGen ) :
            JA_Prime.findPrime( this, null, null, challengePrime, 0, sr );
    }

    public boolean generatePrime(int bits, JCMPInteger tPrime, int nCertainty,
                                 boolean boGen, SecureRandom sr )
      throws JSAFE_InputException
    {
        // Note: (bits + 7) / 8 is the smallest number of bytes that
        // will hold that many bits, since there are 8 bits in a byte
        if (bits <= 9)
            throw new JSAFE_InputException(decodeString(9179, 22338));

        // First, generate a byte random, with the appropriate number
        // of bits.
        JCMPInt challengePrime1, challengePrime2;

        challengePrime1 = null;
        challengePrime2 = null;

        byte[] buf = new byte[(bits + 7) / 8];

        int firstByte = 0x80;
        int secondByte = 0x00;
        int lowerLimit = bits % 8;

        byte[] sha1Buf1 = null;
        byte[] sha1Buf2 = null;
        int firstByte2 = 0x10;
        int firstByte3 = 0x1f;
        if (boGen)
        {
            sha1Buf1 = new byte[13];
            sha1Buf2 = new byte[13];
        }

        if (!boGen)
        {
            if (lowerLimit == 1)
                secondByte = 0x80;

            if (lowerLimit != 0)
                lowerLimit = 8 - lowerLimit;

            firstByte = 0xc0;
            firstByte = firstByte >>> lowerLimit;
        }
        int firstByte4 = 0xff;
        firstByte4 = firstByte4 >>> lowerLimit;

        if (boGen)
        {
            sr.nextBytes(sha1Buf1);
            sr.nextBytes(sha1Buf2);

            // Fix the top bits of each 13-byte seed (to ensure a certain
            // length), and set the lowest order bit (to make it odd)
            sha1Buf1[ ZERO ] = (byte)(sha1Buf1[ ZERO ] & firstByte3);
            sha1Buf1[ ZERO ] = (byte)(sha1Buf1[ ZERO ] | firstByte2);
            sha1Buf1[12] = (byte)(sha1Buf1[12] | 1);

            // Same thing again here
            sha1Buf2[ ZERO ] = (byte)(sha1Buf2[ ZERO ] & firstByte3);
            sha1Buf2[ ZERO ] = (byte)(sha1Buf2[ ZERO ] | firstByte2);
            sha1Buf2[12] = (byte)(sha1Buf2[12] | 1);
        }

        sr.nextBytes(buf);

        // Special processing here to give the candidate
        // the highest order bits on (to ensure a certain length),
        // and the lowest order bit set (to make it odd)
        buf[ ZERO ] = (byte)(buf[ ZERO ] & firstByte4);
        buf[ ZERO ] = (byte)(buf[ ZERO ] | firstByte);
        buf[1] = (byte)(buf[1] | secondByte);

        buf[buf.length - 1] = (byte)(buf[buf.length - 1] | 1);

        if (boGen)
        {
            // The candidate's top bytes must not fall below sqrt2Bytes
            if (!isAboveSqrt2Bytes(buf))
                return (false);

            challengePrime1 = new JCMPInt();
            challengePrime2 = new JCMPInt();
            challengePrime1.setValue(sha1Buf1, 0, sha1Buf1.length);
            challengePrime2.setValue(sha1Buf2, 0, sha1Buf2.length);

            JSAFE_Obfuscator.clearArray(sha1Buf1);
            JSAFE_Obfuscator.clearArray(sha1Buf2);

            if (!challengePrime1.buildPrime(tPrime, sr, boGen) ||
                !challengePrime2.buildPrime(tPrime, sr, boGen))
            {
                challengePrime1.clearSensitiveData();
                challengePrime2.clearSensitiveData();
                return (false);
            }
        }

        setValue(buf, 0, buf.length);
        JSAFE_Obfuscator.clearArray(buf);

        boolean rv = JA_Prime.findPrime( this, challengePrime1,
            challengePrime2, tPrime, nCertainty, sr);

        if (challengePrime1 != null)
            challengePrime1.clearSensitiveData();

        if (challengePrime2 != null)
            challengePrime2.clearSensitiveData();

        return (rv);
    }

    public boolean generateRSAPrime(
        int bits, JCMPInteger challengePrime, int certainty, boolean boGen,
        SecureRandom sr, byte[] presetBits, byte exp[][] )
        throws JSAFE_InputException
    {
        // Note: (bits + 7) / 8 is the smallest number of bytes that
        // will hold that number of bits
        if(bits <= 9)
            throw new JSAFE_InputException(decodeString(9163, -32161));

        int byteLength = ( bits + 7 ) / 8;

        byte sha1Buf1[] = null;
        byte sha1Buf2[] = null;
        int firstByte2 = 0x10;
        int firstByte3 = 0x1f;
        if( boGen )
        {
            sha1Buf1 = new byte[ 13 ];
            sha1Buf2 = new byte[ 13 ];
        }

        int firstByte = 0x80;
        int secondByte = 0x00;
        int lowerLimit = bits % 8;

        if( ! boGen )
        {
            if( lowerLimit == 1 )
                secondByte = 0x80;

            if( lowerLimit != 0 )
                lowerLimit = 8 - lowerLimit;

            firstByte = 0xc0;
            firstByte = firstByte >>> lowerLimit;
        }

        int firstByte4 = 0xff;
        firstByte4 = firstByte4 >>> lowerLimit;

        byte buf[];
        if( presetBits != null )
        {
            buf = presetBits.clone();
        }
        else
        {
            // First, generate a byte random, with the appropriate number of bits.
            buf = new byte[ byteLength ];
            sr.nextBytes( buf );

            // Hand the raw random bytes back to the caller
            if( certainty == 3 && exp != null )
                exp[0] = buf.clone();

            // Special processing here to give the candidate
            // the highest order bits on (to ensure a certain length),
            // and the lowest order bit set (to make it odd)
            buf[ ZERO ] = (byte)(buf[ ZERO ] & firstByte4);
            buf[ ZERO ] = (byte)(buf[ ZERO ] | firstByte);
            buf[1] = (byte)(buf[1] | secondByte);

            buf[buf.length - 1] = (byte)(buf[buf.length - 1] | 1);

            if( boGen )
            {
                int highBitLength = bits;

                int firstToCopy = 4;
                System.arraycopy( buf, 0, topBytes, 0, firstToCopy );
                topBytes[0] |= 0x80;

                if (!isAboveSqrt2Bytes(topBytes))
                    topBytes[0] |= 0x04;

                int allBytes = (highBitLength - 25) / 8;
                System.arraycopy( topBytes, 0, buf, 0, firstToCopy );

                if (sr instanceof JSAFE_SecureRandom)
                {
                    JSAFE_SecureRandom tmp = (JSAFE_SecureRandom)sr;
                    tmp.generateRandomBytes( buf, firstToCopy, allBytes);
                }
                else
                {
                    byte topBuf[] = new byte[ allBytes ];
                    sr.nextBytes( topBuf );
                    System.arraycopy( topBuf, 0, buf, firstToCopy, allBytes);
                }
            }
        }

        if( boGen )
        {
            sr.nextBytes(sha1Buf1);
            sr.nextBytes(sha1Buf2);

            // Fix the top bits of each 13-byte seed (to ensure a certain
            // length), and set the lowest order bit (to make it odd)
            sha1Buf1[ ZERO ] = (byte)(sha1Buf1[ ZERO ] & firstByte3);
            sha1Buf1[ ZERO ] = (byte)(sha1Buf1[ ZERO ] | firstByte2);
            sha1Buf1[12] = (byte)(sha1Buf1[12] | 1);

            // Same thing again here
            sha1Buf2[ ZERO ] = (byte)(sha1Buf2[ ZERO ] & firstByte3);
            sha1Buf2[ ZERO ] = (byte)(sha1Buf2[ ZERO ] | firstByte2);
            sha1Buf2[12] = (byte)(sha1Buf2[12] | 1);
        }

        return generateRSAPrime(
            bits, challengePrime, certainty, boGen, sr, sha1Buf1, sha1Buf2, buf, new byte[][]{null, null, null});
    }

    // Builds the two auxiliary primes from the seeds, then the prime from randomBits
    public boolean generateRSAPrime(int bits, JCMPInteger challengePrime, int certainty,
        boolean boGen, SecureRandom sr, byte[] sha1Buf1, byte[] sha1Buf2, byte[] randomBits, byte[][] primes)
        throws JSAFE_InputException
    {
        // Note: (bits + 7) / 8 is the smallest number of bytes that
        // will hold that number of bits
        if(bits <= 9)
            throw new JSAFE_InputException(decodeString(9179, 22338));

        byte[] basePrimeBits1 = null;
        byte[] basePrimeBits2 = null;

        JCMPInt challengePrime1, challengePrime2;

        int byteLength = ( bits + 7 ) / 8;
        int firstByte2 = 0x10;
        int firstByte3 = 0x1f;
        int firstByte = 0x80;
        int secondByte = 0x00;
        int lowerLimit = bits % 8;

        int[] lowerBound = {};

        // Compare the top bytes of randomBits against the lower bound
        for(int i=0;i<4;i++)
        {
            if((randomBits[i] & 0x00ff) > lowerBound[i])
            {
                break;
            }
            if((randomBits[i] & 0x00ff) < lowerBound[i])
            {
                return false;
            }
        }

        challengePrime1 = new JCMPInt();
        challengePrime2 = new JCMPInt();
        challengePrime1.setValue(sha1Buf1, 0, sha1Buf1.length);
        challengePrime2.setValue(sha1Buf2, 0, sha1Buf2.length);

        try
        {
            if(!challengePrime1.buildRSAPrime(challengePrime, sr, boGen))
            {
                return false;
            }

            if(!challengePrime2.buildRSAPrime(challengePrime, sr, boGen))
            {
                return false;
            }

            primes[0] = challengePrime1.toOctetString();
            primes[1] = challengePrime2.toOctetString();
            setValue(randomBits, 0, byteLength );
            boolean rv = JA_Prime.findRSAPrimeFromAuxiliaryPrimes(this, challengePrime1, challengePrime2,
                challengePrime, certainty, sr, primes[2]);
            primes[2] = toOctetString();
            return rv;
        }
        finally
        {
            if (challengePrime1 != null)
                challengePrime1.clearSensitiveData();

            if (challengePrime2 != null)
                challengePrime2.clearSensitiveData();
        }
    }
    
    static boolean isAboveSqrt2Bytes(byte[] buf)
    {
        for (int i = 0; i < 4; i++)
        {
            if ((buf[i] & 0xff) > sqrt2Bytes[i])
            {
                return true;
            }
            if ((buf[i] & 0xff) < sqrt2Bytes[i])
            {
                return false;
            }
        }

        return true;
    }
    
    public void shiftLeftByBits(int n)
    {
        if (n <= ZERO) return;

        int numberOfWords  = n >>> 5;
        int numberOfBits   = n & 0x1F;

        if( numberOfWords != ZERO ) shiftLeftByWords(numberOfWords);

        if (numberOfBits == ZERO)
            return;

        int maxWord = wordCount - 2;
        int rightShiftAmount = BITS_PER_WORD - numberOfBits;
        int topWord = wordCount - 1;
        int nBitsCarry = (words[topWord] >>> rightShiftAmount);

        /* Here we do some arcanism to deal with potential overflow
        of the top word.  We need to deal with special case in which
        we shift the top word far enough to make it overflow. */
        words[topWord] = (words[topWord] << numberOfBits);

        if( nBitsCarry != 0 )
        {
            int[] rgWordNew = new int[] {nBitsCarry};
            appendWords(rgWordNew, ZERO, 1);
        }

        int nCarry = 0;
        int saved;
        int index;
        for (index = 0;
            index <= maxWord;
            ++index)
        {
            saved = nCarry;
            nCarry = (words[index] >>> rightShiftAmount);
            words[index] = (words[index] << numberOfBits) | saved;
        }

        //deal with the final carry bit
        words[index] |= nCarry;

        nCarry = ZERO;
        nBitsCarry = ZERO;
        trimLeadingZeroWords();
    }

    public void shiftLeftByWords(int numberOfWords)
    {
        if (numberOfWords <= ZERO) return;

        // If we can't shift cleanly into the existing
        // array, we'll have to create one
        // that's bigger to hold the result
        if (words.length < wordCount + numberOfWords)
        {
            int expandedWords[] = new int[words.length + numberOfWords];
            System.arraycopy(words, ZERO,
                expandedWords, numberOfWords, wordCount);
            words = expandedWords;
            wordCount += numberOfWords;
            trimLeadingZeroWords();
            return;
        }

        // Move the words up by the given number in the array
        for (int index = wordCount - 1; index >= ZERO; --index)
            words[index + numberOfWords] = words[index];

        // Zero out the newly added words at the low end
        for (int index = ZERO; index < numberOfWords; ++index)
            words[index] = ZERO;

        wordCount += numberOfWords;
        trimLeadingZeroWords();
    }

    public void shiftRightByBits(int n)
    {
        if (n <= ZERO) return;

        int numberOfWords  = n >>> 5;
        int numberOfBits   = n & 0x1F;

        if( numberOfWords != ZERO ) shiftRightByWords(numberOfWords);

        if (numberOfBits == ZERO) return;

        int leftShiftAmount = BITS_PER_WORD - numberOfBits;
        int nCarry = 0;
        int lastCarry = 0;
        for (int index = wordCount - 1; index >= ZERO ; --index)
        {
            lastCarry = nCarry;
            nCarry = (words[index] << leftShiftAmount);
            words[index] = (words[index] >>> numberOfBits) | lastCarry;
        }

        // Clear the carries, then trim.
        lastCarry = ZERO;
        nCarry = ZERO;
        trimLeadingZeroWords();
    }

    public void shiftRightByWords(int numberOfWords)
    {
        if (numberOfWords <= ZERO) return;

        // If the shift takes it down to zero,
        // just make the result value zero.
        if (numberOfWords >= wordCount)
        {
            words[ZERO] = ZERO;
            wordCount = 1;
            return;
        }

        // Go ahead and do the shift though, by moving everything
        // to the right the given number of zero positions
        for (int index = ZERO;
            index < (wordCount - numberOfWords);
            ++index)
        {
            words[index] = words[index + numberOfWords];
        }

        wordCount -= numberOfWords;
        trimLeadingZeroWords();
    }

    private void incrementFromWord(int n)
    {
        for (int i = n; i < wordCount; i++)
        {
            // Put increment into high long for accurate carry estimation
            long nSum = (words[i] & WORD_MASK) + 1;

            // Quit now, if no carry happened
            words[i] = (int)nSum;
            if (nSum >>> BITS_PER_WORD == 0) return;
        }

        // A carry happened off the high order word, so blow in another word
        int [] rgMoreWords = new int[] {1};
        appendWords(rgMoreWords, ZERO, 1);
    }

    private void decrementFromWord(int n) throws JSAFE_InputException
    {
        if (n>=wordCount)
            throw new JSAFE_InputException(decodeString(9183, -1578));

        for (int i = n; i < wordCount; i++)
        {
            // Put decrement into high long
            words[i] = (int)((words[i] & WORD_MASK) -1);
            // No borrow unless the word was 0 and is now all ones
            if (words[i] != -1)
            {
                if (words[i]!=0) return;

                // a zero top word is trimmed
                if (i != wordCount-1) return;

                wordCount--;
                return;
            }
        }

        throw new JSAFE_InputException(decodeString(9175, -29099));
    }

    private void trimLeadingZeroWords()
    {
        if( words == null )
        {
            wordCount = 0;
        }
        else for ( int i = wordCount - 1; i > ZERO; wordCount--, i-- )
        {
            if ( words[i] != 0 ) break;
        }
    }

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
                operands |= FLAG_SIGN;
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
            if ((operands & FLAG_OBFUSCATED) == FLAG_OBFUSCATED) {
                b.obfuscate();
            }
        } catch (ClassCastException ex) {
            throw sneakyThrow(checkCastException(ex));
        }
        try {
            if ((operands & FLAG_SIGN) == FLAG_SIGN) {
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

    private static <T extends Throwable> T checkCastException(T ex) {
        return ex;
    }

    /**
     * Results are interned and cached per index, so each entry is decoded once.
     */
    private static String decodeString(int row, int seed) {
        // Only the low 16 bits of row XOR 0x23DB index the table.
        int index = (row ^ 0x23DB) & 0xFFFF;
        if (messages[index] == null) {
            return "";
        }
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

package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {
	private static final int ZERO = 0;
	private static final int FLAG_DEOBFUSCATED = 0x01;
	private static final int FLAG_OBFUSCATED = 0x02;
	private static final int BITS_PER_WORD = 32;
	private static final String[] STRINGS;
	private int[] words;
	private int wordCount;
	private int flags;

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
				return false;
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
			long a = (long)this.words[nCount] & 0x00000000FFFFFFFFL;
			long b = (long)num.words[nCount] & 0x00000000FFFFFFFFL; 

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
		long a = (long)this.words[nCount] & 0x00000000FFFFFFFFL;
		long b = (long)other.words[nCount] & 0x00000000FFFFFFFFL; 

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
		long nResult = ((long)this.words[ZERO] & 0x00000000FFFFFFFFL) + n;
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

				num1 = ((long)a[nWord] & 0x00000000FFFFFFFFL);
				num2 = ((long)b[nWord] & 0x00000000FFFFFFFFL);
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

				num1 = ((long)r[nWord] & 0x00000000FFFFFFFFL);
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

			num1 = ((long)a[nWord] & 0x00000000FFFFFFFFL);
			num2 = ((long)b[nWord] & 0x00000000FFFFFFFFL);
			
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

			num1 = ((long)r[nWord] & 0x00000000FFFFFFFFL);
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
}

package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    public static final int[] sqrt2Bytes;
    public static byte[] topBytes;

    private final static int ZERO = 0;
    private int flags;
    private static final int FLAG_DEOBFUSCATED = 0x01;
    private static final int FLAG_OBFUSCATED = 0x02;

    private final static int BITS_PER_WORD = 32;

    private int wordCount;
    private int[] words;

    private transient BigIntBuffer obfuscationState;

    private static final String[] encodedStrings;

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
            buf = (byte[])presetBits.clone();
        }
        else
        {
            // First, generate a byte random, with the appropriate number of bits.
            buf = new byte[ byteLength ];
            sr.nextBytes( buf );

            // Hand the raw random bytes back to the caller
            if( certainty == 3 && exp != null )
                exp[0] = (byte[])buf.clone();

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
            if ((buf[i] & 0xff) >= sqrt2Bytes[i])
            {
                return true;
            }
        }

        return false;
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
        int rightShiftAmount = 32 - numberOfBits;
        int topWord = wordCount - 1;
        int nBitsCarry = (words[topWord] >>> rightShiftAmount);

        /* Here we do some arcanism to deal with potential overflow
        of the top word.  We need to deal with special case in which
        we shift the top word far enough to make it overflow. */
        words[topWord] = (words[topWord] << numberOfBits);

        if( nBitsCarry != 0 )
        {
            int[] rgWordNew = new int[0];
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

        int leftShiftAmount = 32 - numberOfBits;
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
            long nSum = (words[i] & 0xffffffffl) + 1;

            // Quit now, if no carry happened
            words[i] = (int)nSum;
            if (nSum >>> 32 == 0) return;
        }

        // A carry happened off the high order word, so blow in another word
        int [] rgMoreWords = new int[0];
        appendWords(rgMoreWords, ZERO, 1);
    }

    private void decrementFromWord(int n) throws JSAFE_InputException
    {
        if (n>=wordCount)
            throw new JSAFE_InputException(decodeString(9183, -1578));

        for (int i = n; i < wordCount; i++)
        {
            // Put decrement into high long
            words[i] = (int)((words[i] & 0xffffffffl) -1);
            if ((words[i]+1 & 0xffffffffl) >>> 32 == 0)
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
}

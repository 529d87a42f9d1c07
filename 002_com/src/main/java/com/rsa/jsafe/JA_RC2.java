/*
 * Implements the RC2 block cipher on 8-byte blocks: each block is read as four little-endian
 * 16-bit words, which go through 16 mixing rounds and two mashing rounds driven by a 64-word key
 * schedule. initEncrypt and initDecrypt both expand the secret key bytes into keySchedule under
 * the current effectiveKeyBits. For that reason initKey or setEffectiveKeyBits must run before the
 * key is set for a non-default bit count to take effect. The transient engine wraps keySchedule
 * and is masked after each key setup, around serialization and on clone, and clearSensitiveData
 * clears it together with the schedule. Messages and the algorithm name come from decodeString, a
 * lazily filled cache over strings built in the static initializer.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 *  RC2 BlockCipher 
 */

final public class JA_RC2 extends JSAFE_Object implements BlockCipher, Cloneable
        , Serializable
{
    private transient BigIntBuffer engine;
    /**
     * Expanded key of 64 words, each holding a 16-bit value in its low bits. Encryption consumes
     * the words in order 0..63 and decryption in order 63..0, and the mashing steps index them
     * with the low six bits of a register.
     */
    private int[] keySchedule = new int[64];
    /**
     * Effective key size in bits, from 1 to 1024. setKeyFromSecret limits the key material to it,
     * and doFinal and getKeyBitsParams report it.
     */
    private int effectiveKeyBits;
    /**
     * Eight bytes, read as the four 16-bit words r0..r3.
     */
    public static final int BLOCK_SIZE = 8;

    /**
     * Defaults to 128 effective bits; the key schedule holds nothing useful until initEncrypt or
     * initDecrypt runs.
     */
    public JA_RC2()
    {
        this.effectiveKeyBits = 128;
    }

    /**
     * Takes the effective-bit parameter array under the same rules as initKey.
     */
    public JA_RC2(int[] p)
            throws JSAFE_InvalidParameterException
    {
        initKey(p);
    }

    /**
     * Reads the effective key bit count from a one-element array. A null or empty array keeps the
     * 128 default when no container flags are set; otherwise the array must have exactly one
     * element, or the parameter exception is thrown. The value must lie in 1..1024, so {40} is
     * stored while {0} or {2048} throws. Only the bit count changes here; the schedule is not
     * rebuilt.
     */
    public void initKey(int[] p)
            throws JSAFE_InvalidParameterException
    {
        ASN1Container[] containers = JSAFE_Object.getContainerFlags();
        int bits = 128;
        if (p != null && p.length != 0 || containers != null) {
            if (p.length != 1) {
                throw new JSAFE_InvalidParameterException(decodeString(19065, 19537));
            }
            bits = p[0];
        }
        if (bits < 1 || bits > 1024) {
            throw new JSAFE_InvalidParameterException(decodeString(19067, -17059));
        }
        this.effectiveKeyBits = bits;
    }

    public int[] getKeyBitsParams()
    {
        // Returns a fresh one-element array, the form initKey accepts, so the two round-trip.
        int[] ai = new int[1];
        ai[0] = this.effectiveKeyBits;
        return ai;
    }

    /**
     * Counterpart of doFinal: where doFinal encodes effectiveKeyBits, this passes encoded bytes,
     * this cipher, the feedback mode and the context to BlockCipherUtil.decodeParameters.
     */
    public void setAlgorithmParameters(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode,
            OperationContext context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException
    {
        BlockCipherUtil.decodeParameters(this, data, offset, length, feedbackMode, context);
    }

    /**
     * Block cipher rather than stream cipher, so the answer is false whatever the flag.
     */
    public boolean isStreaming(boolean flag)
    {
        boolean result = false;
        return result;
    }

    /**
     * Encrypts input[inputOffset..+7] into output[outputOffset..+7] and returns 8. Input and
     * output may be the same array, because all eight bytes are read before any is written. Both
     * ranges must fit their arrays, or an index exception follows.
     */
    public int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset)
    {
        // Bytes pair into words little-endian: bytes 0x34 then 0x12 give r0 = 0x1234.
        int r0 = (input[inputOffset] & 255) + ((input[inputOffset + 1] & 255) << 8);
        int r1 = (input[inputOffset + 2] & 255) + ((input[inputOffset + 3] & 255) << 8);
        int r2 = (input[inputOffset + 4] & 255) + ((input[inputOffset + 5] & 255) << 8);
        int r3 = (input[inputOffset + 6] & 255) + ((input[inputOffset + 7] & 255) << 8);
        ASN1Container[] containers = JSAFE_Object.getContainerFlags();
        // keyIndex walks the schedule forward four words per round, 16 x 4 = 64 in total.
        int keyIndex = 0;
        // 16 mixing rounds, with a mashing round after the 5th and the 11th
        for (int round = 0; round < 16; round++) {
            // Mixing step for r0: it adds the next key word and a bitwise select, which takes bits
            // of r2 where r3 has a 1 and bits of r1 where r3 has a 0, then rotates left by 1
            // within 16 bits. Bits above bit 15 stay in the int but never reach the low 16.
            // Addition, AND, NOT and left shift only move information upward, and the right shift
            // masks to 16 bits first.
            int sum = (r3 & r2) + (~r3 & r1) + (this.keySchedule[keyIndex++] + r0);
            r0 = sum << 1 | (sum & 65535) >>> 15;
            sum = (r0 & r3) + (~r0 & r2) + (this.keySchedule[keyIndex++] + r1);
            r1 = sum << 2 | (sum & 65535) >>> 14;
            sum = (r1 & r0) + (~r1 & r3) + (this.keySchedule[keyIndex++] + r2);
            r2 = sum << 3 | (sum & 65535) >>> 13;
            sum = (r2 & r1) + (~r2 & r0) + (this.keySchedule[keyIndex++] + r3);
            // The four words rotate by 1, 2, 3 and 5; decryptBlock rotates right by the same
            // amounts.
            r3 = sum << 5 | (sum & 65535) >>> 11;
            // Mashing runs after rounds 4 and 10, the 5th and 11th. Each word gains the schedule
            // entry picked by the low six bits of the word updated just before it, starting with
            // r3 steering r0. decryptBlock relies on exactly this order when it reverses it.
            if (round == 4 || round == 10) {
                r0 = r0 + this.keySchedule[r3 & 0x3f];
                r1 = r1 + this.keySchedule[r0 & 0x3f];
                r2 = r2 + this.keySchedule[r1 & 0x3f];
                r3 = r3 + this.keySchedule[r2 & 0x3f];
            }
        }
        // Only the low 16 bits of each word are written, low byte first. 65280 is 0xFF00, which
        // drops the higher bits the rounds leave behind.
        output[outputOffset++] = (byte) (r0 & 255);
        output[outputOffset++] = (byte) ((r0 & 65280) >>> 8);
        output[outputOffset++] = (byte) (r1 & 255);
        output[outputOffset++] = (byte) ((r1 & 65280) >>> 8);
        output[outputOffset++] = (byte) (r2 & 255);
        output[outputOffset++] = (byte) ((r2 & 65280) >>> 8);
        output[outputOffset++] = (byte) (r3 & 255);
        output[outputOffset++] = (byte) ((r3 & 65280) >>> 8);
        // When container flags are set, each encrypted block also raises the shared ASN1Container
        // flag count by one.
        if (containers != null) {
            int count = ASN1Container.getFlagCount();
            count++;
            ASN1Container.setFlagCount(count);
        }
        return BLOCK_SIZE;
    }

    /**
     * Inverse of encryptBlock, with the same buffer rules and the same return value of 8. All
     * words are read before output is written, so in-place decryption works too.
     */
    public int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset)
    {
        int r0 = (input[inputOffset] & 255) + ((input[inputOffset + 1] & 255) << 8);
        int r1 = (input[inputOffset + 2] & 255) + ((input[inputOffset + 3] & 255) << 8);
        int r2 = (input[inputOffset + 4] & 255) + ((input[inputOffset + 5] & 255) << 8);
        int r3 = (input[inputOffset + 6] & 255) + ((input[inputOffset + 7] & 255) << 8);
        JSAFE_Object.getContainerFlags();
        // The schedule is consumed backwards from word 63, because each round's key words must be
        // removed in the reverse of the order they were added.
        int keyIndex = 63;
        // the encryption rounds undone in reverse order
        for (int round = 15; round >= 0; round--) {
            // Each step first rotates right: (x & 0xFFFF) >>> 5 | x << 11 is a 16-bit rotate by 5.
            // It then subtracts the key word and the same select term that encryption added. Words
            // are undone r3 first and r0 last, so each select reads word values not yet undone,
            // which are the values encryption used.
            r3 = ((r3 & 65535) >>> 5 | r3 << 11) - (this.keySchedule[keyIndex--] + (r2 & r1) + (~r2 & r0));
            r2 = ((r2 & 65535) >>> 3 | r2 << 13) - (this.keySchedule[keyIndex--] + (r1 & r0) + (~r1 & r3));
            r1 = ((r1 & 65535) >>> 2 | r1 << 14) - (this.keySchedule[keyIndex--] + (r0 & r3) + (~r0 & r2));
            r0 = ((r0 & 65535) >>> 1 | r0 << 15) - (this.keySchedule[keyIndex--] + (r3 & r2) + (~r3 & r1));
            // Rounds 11 and 5 undo the mashes that encryption applied after rounds 10 and 4. After
            // round 11 is unmixed, the state equals the state just after the mash, so subtracting
            // here restores the round-10 output. Subtraction runs from r3 to r0 so that each index
            // word still holds the value encryption used.
            if (round == 11 || round == 5) {
                r3 = r3 - this.keySchedule[r2 & 0x3f];
                r2 = r2 - this.keySchedule[r1 & 0x3f];
                r1 = r1 - this.keySchedule[r0 & 0x3f];
                r0 = r0 - this.keySchedule[r3 & 0x3f];
            }
        }
        try {
            output[outputOffset++] = (byte) (r0 & 255);
            output[outputOffset++] = (byte) ((r0 & 65280) >>> 8);
            output[outputOffset++] = (byte) (r1 & 255);
            output[outputOffset++] = (byte) ((r1 & 65280) >>> 8);
            output[outputOffset++] = (byte) (r2 & 255);
            output[outputOffset++] = (byte) ((r2 & 65280) >>> 8);
            output[outputOffset++] = (byte) (r3 & 255);
            output[outputOffset++] = (byte) ((r3 & 65280) >>> 8);
            // When ASN1Container reports a flag state of 0, the container flags are set to a new
            // three-element array once the block has been written.
            if (ASN1Container.getFlagState() == 0) {
                JSAFE_Object.setContainerFlags(new ASN1Container[3]);
            }
            return BLOCK_SIZE;
        } catch (ClassCastException cce) {
            // passThrough returns its argument unchanged, so the same ClassCastException is
            // rethrown.
            throw passThrough(cce);
        }
    }

    public String getAlgorithm()
    {
        // The name comes from decodeString entry 7, since 19071 ^ 0x4a78 = 7.
        return decodeString(19071, -30987);
    }

    public byte[] doFinal(byte[] data)
    {
        // Encodes the current effectiveKeyBits together with the given bytes through
        // BlockCipherUtil; setAlgorithmParameters takes such bytes back in.
        byte[] byteArray = BlockCipherUtil.encodeParameters(this.effectiveKeyBits, data);
        return byteArray;
    }

    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Lenient counterpart of initKey: values outside 1..1024 fall back to 128 instead of throwing,
     * so 0 yields 128 and 64 is kept. The schedule already built is unaffected until the key is
     * set again.
     */
    public void setEffectiveKeyBits(int bits)
    {
        try {
            if (bits < 1 || bits > 1024) {
                this.effectiveKeyBits = 128;
            } else {
                this.effectiveKeyBits = bits;
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    /**
     * This cipher does no key wrapping; this method and the three unwrap methods below always
     * throw JSAFE_InvalidUseException.
     */
    public byte[] wrapKey(JSAFE_Key key, boolean flag, JA_FeedbackMode feedbackMode, OperationContext context)
            throws JSAFE_InvalidUseException
    {
        throw new JSAFE_InvalidUseException(decodeString(19056, -27882));
    }

    public JSAFE_PrivateKey unwrapPrivateKey(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode, OperationContext context, String algorithm)
            throws JSAFE_InvalidUseException
    {
        // Uses the same message entry, 4, as unwrapSecretKey.
        throw new JSAFE_InvalidUseException(decodeString(19068, -21933));
    }

    public JSAFE_PublicKey unwrapPublicKey(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode, OperationContext context, String algorithm)
            throws JSAFE_InvalidUseException
    {
        throw new JSAFE_InvalidUseException(decodeString(19069, -136));
    }

    public JSAFE_SecretKey unwrapSecretKey(byte[] data, int offset, int length, boolean flag, JA_FeedbackMode feedbackMode, OperationContext context, String algorithm)
            throws JSAFE_InvalidUseException
    {
        throw new JSAFE_InvalidUseException(decodeString(19068, -21933));
    }

    /**
     * Java serialization hook. engine.unmask() runs before the non-transient fields are written
     * and engine.mask() runs after, so the stream captures keySchedule between those two calls. A
     * null engine skips both.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        clearEngine();
        out.defaultWriteObject();
        initEngine();
    }

    /**
     * Any failure in the default read, including ClassNotFoundException, is reported as a bare
     * IOException with no cause. The engine is then rebuilt from the keySchedule that was read.
     */
    private void readObject(ObjectInputStream in)
            throws IOException
    {
        try {
            in.defaultReadObject();
        } catch (Exception exception) {
            throw new IOException();
        }
        restoreEngine();
    }

    /**
     * Same body as wipeEngine; a null engine, as before any key is set, is skipped.
     */
    private void clearEngine()
    {
        try {
            if (this.engine != null) {
                this.engine.unmask();
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    /**
     * Same body as resetEngine; used once serialization has written the fields.
     */
    private void initEngine()
    {
        try {
            if (this.engine != null) {
                this.engine.mask();
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    /**
     * Runs after deserialization: wraps the restored keySchedule in a new engine and masks it, the
     * same end state that setKeyFromSecret leaves. A null schedule leaves the engine null.
     */
    private void restoreEngine()
    {
        try {
            if (this.keySchedule != null) {
                this.engine = JSAFE_Obfuscator.wrap(this.keySchedule);
                this.engine.mask();
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    public Object clone()
            throws CloneNotSupportedException
    {
        JA_RC2 copy = new JA_RC2();
        copy.keySchedule = (int[]) JSAFE_Obfuscator.copy(this.keySchedule, this.engine);
        copy.engine = JSAFE_Obfuscator.wrapCopy(copy.keySchedule);
        copy.effectiveKeyBits = this.effectiveKeyBits;
        return copy;
    }

    /**
     * Both directions set the key the same way, because RC2 uses one schedule for encryption and
     * decryption; the SecureRandom is not used.
     */
    public void initEncrypt(JSAFE_SecretKey key, SecureRandom random)
            throws JSAFE_InvalidKeyException {
        setKeyFromSecret(key, random);
    }

    public void initDecrypt(JSAFE_SecretKey key, SecureRandom random)
            throws JSAFE_InvalidKeyException {
        setKeyFromSecret(key, random);
    }

    /**
     * Expands the secret key bytes into the 64-word schedule in five steps: copy the key into a
     * 128-byte buffer, fill the rest forward, limit it to effectiveKeyBits, fill backward, then
     * pack byte pairs into words. A key that is not a FixedSizeSecretKey causes a
     * ClassCastException, which becomes JSAFE_InvalidKeyException. Other JSAFE_Exception failures
     * map to a different message.
     */
    private void setKeyFromSecret(JSAFE_SecretKey key, SecureRandom random)
            throws JSAFE_InvalidKeyException {
        ASN1Container[] containers = JSAFE_Object.getContainerFlags();
        byte[] therandom = null;
        try {
            therandom = ((FixedSizeSecretKey)key).getSecretKeyData(decodeString(19064, 8651));
        } catch (ClassCastException e) {
            throw new JSAFE_InvalidKeyException(decodeString(19070, -2013));
        } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidKeyException(decodeString(19066, -24153));
        }
        // Working buffer for the expanded key. Keys of up to 128 bytes fit; a longer key makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] keybytes = new byte[128];
        try {
            if (therandom != null) {
                System.arraycopy(therandom, 0, keybytes, 0, therandom.length);
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
        // Forward fill: each new byte is the substitution of the previous byte plus the byte one
        // key length back. Java bytes are signed, so & 0xff reduces the sum mod 256. With a 5-byte
        // key, byte 5 uses bytes 4 and 0, and -1 + 2 gives index 1. A 128-byte key skips this
        // loop.
        for(int i = therandom.length; i < 128; i++) {
            int k = (keybytes[i-1] + keybytes[i-therandom.length]) & 0xff;
            keybytes[i] = JA_PI_SUBST.table[k];
            if (containers != null) {
                break;
            }
        }
            
        // keybytelen is the number of bytes the effective bits need, and mask keeps only the used
        // bits of the first of those bytes. For 128 bits: keybytelen is 16, 135 % 8 is 7, and mask
        // is 255. For 63 bits: keybytelen is 8, 70 % 8 is 6, and mask is 255 >>> 1 = 127.
        int keybytelen =  (effectiveKeyBits + 7)/ 8;
        int mask = 255 >>> (7 - (effectiveKeyBits + 7) % 8);
        // The first of the last keybytelen bytes is replaced by the substitution of its masked
        // value.
        keybytes[128 - keybytelen] = JA_PI_SUBST.table[keybytes[128 - keybytelen] & mask];
        // Backward fill rewrites every byte in front of that position from its right neighbour XOR
        // the byte keybytelen places further right. As a result, only the final keybytelen bytes,
        // masked to effectiveKeyBits, determine the schedule.
        for(int i = 127 - keybytelen; i>= 0; i--) {
            keybytes[i] = JA_PI_SUBST.table[(keybytes[i + 1] ^ keybytes[i + keybytelen]) & 0xff];
            if (containers != null) {
                break;
            }
        }

        // An existing engine is discarded before the schedule words are overwritten in place.
        if (engine != null) {
            engine.discard();
        }
        // Packs byte pairs little-endian into 16-bit words. The & 0xffff strips the sign extension
        // of the high byte, so byte 0xFF gives 0xFF00 rather than 0xFFFFFF00.
        for(int i = 0; i < 64; i++) {
            keySchedule[i] = ((keybytes[2 * i + 1] << 8) & 0xffff) + (keybytes[i * 2] & 0xff);
            if (containers != null) {
                break;
            }
        }
        
        // The first key setup, or the first after clearSensitiveData, wraps the schedule; later
        // setups reuse the existing wrapper and mask it again.
        if (engine == null) {
            engine = JSAFE_Obfuscator.wrap(keySchedule);
        }
        engine.mask();
        // Zeroes the array getSecretKeyData returned, then the working buffer, so the raw and
        // expanded key bytes are overwritten after use.
        for(int i = 0; i < therandom.length; i++) {
            therandom[i] = 0;
            if (containers != null) {
                break;
            }
        }
        for(int i = 0; i < keybytes.length; i++) {
            keybytes[i] = 0;
            if (containers != null) {
                break;
            }
        }
    }

    /**
     * Public form of the mask step; does nothing when no engine exists.
     */
    public void resetEngine()
    {
        try {
            if (this.engine != null) {
                this.engine.mask();
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    /**
     * Public form of the unmask step; does nothing when no engine exists.
     */
    public void wipeEngine()
    {
        try {
            if (this.engine != null) {
                this.engine.unmask();
            }
        } catch (ClassCastException cce) {
            throw passThrough(cce);
        }
    }

    /**
     * Strings built by the static initializer and indexed by decodeString; an entry is null when
     * no string was produced for it.
     */
    static private final String[] encodedStrings;
    /**
     * Cache of decoded strings, filled on the first request for each index.
     */
    static private final String[] decodedStrings;

    /**
     * Clears the schedule through its engine and drops the engine, so the next key setup wraps
     * keySchedule afresh.
     */
    public void clearSensitiveData() {
        super.clearSensitiveData();
        JSAFE_Obfuscator.clear(this.keySchedule, this.engine);
        this.engine = null;
    }
    /**
     * Runs clearSensitiveData when the object is finalized, and calls the superclass finalizer
     * even if clearing throws.
     */
    protected void finalize() {
        try {
            clearSensitiveData();
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns its argument; callers write throw passThrough(e), so the exception propagates
     * unchanged.
     */
    static private <T extends Exception> T passThrough(T e) {
        return e;
    }
    static {
        // Fills the nine-entry string table from two packed strings. Each chunk is XORed with a
        // seven-entry key that repeats by position; the key entries combine a per-block constant
        // (61, then 66) with seven fixed values. The first chunk's length is fixed (5, then 3),
        // and each later length is read from the character after the previous chunk. x runs across
        // both blocks, so the second block fills entries where the first stopped.
        String[] ss = new String[9];
        int x = 0;
        {
            int i = -1;
            int chunkLength = 5;
            String flatString = "";
            int length = flatString.length();
            while (length > 0) {
                i++;
                char[] carr = flatString.substring(i, i + chunkLength).toCharArray();
                int j = 0;
                do {
                    switch (j % 7) {
                        case 0: carr[j] ^= 61 ^ 90; break;
                        case 1: carr[j] ^= 61 ^ 13; break;
                        case 2: carr[j] ^= 61 ^ 97; break;
                        case 3: carr[j] ^= 61 ^ 67; break;
                        case 4: carr[j] ^= 61 ^ 20; break;
                        case 5: carr[j] ^= 61 ^ 52; break;
                        default: carr[j] ^= 61 ^ 28; break;
                    }
                    j++;
                } while (j < carr.length);
                ss[x++] = new String(carr).intern();
                // Stops once the index passes the end. Otherwise the character at i is a length
                // rather than data, and the i++ at the top of the loop skips it.
                if ((i += chunkLength) >= length) break;
                chunkLength = flatString.charAt(i);
            }
        }
        {
            int i = -1;
            int chunkLength = 3;
            String flatString = "";
            int length = flatString.length();
            while (length > 0) {
                i++;
                char[] carr = flatString.substring(i, i + chunkLength).toCharArray();
                int j = 0;
                do {
                    switch (j % 7) {
                        case 0: carr[j] ^= 66 ^ 90; break;
                        case 1: carr[j] ^= 66 ^ 13; break;
                        case 2: carr[j] ^= 66 ^ 97; break;
                        case 3: carr[j] ^= 66 ^ 67; break;
                        case 4: carr[j] ^= 66 ^ 20; break;
                        case 5: carr[j] ^= 66 ^ 52; break;
                        default: carr[j] ^= 66 ^ 28; break;
                    }
                    j++;
                } while (j < carr.length);
                ss[x++] = new String(carr).intern();
                if ((i += chunkLength) >= length) break;
                chunkLength = flatString.charAt(i);
            }
        }

        // Deobfuscate strings at class init time
        encodedStrings = ss;
        decodedStrings = new String[ss.length];
    }
    /**
     * Returns the message for id, decoding and caching it on first use. The index is (id ^ 0x4a78)
     * & 0xffff, and 0x4a78 is 19064, so the ids used in this class map to 0..8. For example, 19067
     * gives 3 and 19056 gives 8. An id outside that set would index past the nine entries.
     */
    private static String decodeString(int id, int seed) {
        int n = (id ^ 0x4a78) & 0xffff;
        String decodedString = decodedStrings[n];
        // A missing entry yields the empty string rather than null.
        if (encodedStrings[n] == null) {
            return "";
        }
        if (decodedString == null) {
            char[] carr = encodedStrings[n].toCharArray();
            int c;
            // The low byte of the first character picks a key value from this 256-entry table.
            switch (carr[0] & 0xFF) {
                case 0: c = 181; break;
                case 1: c = 17; break;
                case 2: c = 217; break;
                case 3: c = 90; break;
                case 4: c = 12; break;
                case 5: c = 9; break;
                case 6: c = 221; break;
                case 7: c = 171; break;
                case 8: c = 107; break;
                case 9: c = 46; break;
                case 10: c = 198; break;
                case 11: c = 232; break;
                case 12: c = 33; break;
                case 13: c = 233; break;
                case 14: c = 82; break;
                case 15: c = 159; break;
                case 16: c = 78; break;
                case 17: c = 152; break;
                case 18: c = 73; break;
                case 19: c = 105; break;
                case 20: c = 72; break;
                case 21: c = 36; break;
                case 22: c = 234; break;
                case 23: c = 14; break;
                case 24: c = 151; break;
                case 25: c = 186; break;
                case 26: c = 86; break;
                case 27: c = 170; break;
                case 28: c = 227; break;
                case 29: c = 169; break;
                case 30: c = 135; break;
                case 31: c = 133; break;
                case 32: c = 100; break;
                case 33: c = 182; break;
                case 34: c = 175; break;
                case 35: c = 144; break;
                case 36: c = 63; break;
                case 37: c = 111; break;
                case 38: c = 88; break;
                case 39: c = 6; break;
                case 40: c = 213; break;
                case 41: c = 2; break;
                case 42: c = 85; break;
                case 43: c = 32; break;
                case 44: c = 125; break;
                case 45: c = 83; break;
                case 46: c = 231; break;
                case 47: c = 71; break;
                case 48: c = 178; break;
                case 49: c = 124; break;
                case 50: c = 140; break;
                case 51: c = 81; break;
                case 52: c = 75; break;
                case 53: c = 68; break;
                case 54: c = 226; break;
                case 55: c = 172; break;
                case 56: c = 113; break;
                case 57: c = 70; break;
                case 58: c = 235; break;
                case 59: c = 89; break;
                case 60: c = 165; break;
                case 61: c = 1; break;
                case 62: c = 60; break;
                case 63: c = 79; break;
                case 64: c = 61; break;
                case 65: c = 230; break;
                case 66: c = 185; break;
                case 67: c = 94; break;
                case 68: c = 246; break;
                case 69: c = 247; break;
                case 70: c = 55; break;
                case 71: c = 195; break;
                case 72: c = 0; break;
                case 73: c = 120; break;
                case 74: c = 131; break;
                case 75: c = 67; break;
                case 76: c = 30; break;
                case 77: c = 207; break;
                case 78: c = 228; break;
                case 79: c = 161; break;
                case 80: c = 91; break;
                case 81: c = 222; break;
                case 82: c = 129; break;
                case 83: c = 102; break;
                case 84: c = 239; break;
                case 85: c = 189; break;
                case 86: c = 154; break;
                case 87: c = 238; break;
                case 88: c = 52; break;
                case 89: c = 49; break;
                case 90: c = 254; break;
                case 91: c = 204; break;
                case 92: c = 37; break;
                case 93: c = 114; break;
                case 94: c = 187; break;
                case 95: c = 188; break;
                case 96: c = 39; break;
                case 97: c = 22; break;
                case 98: c = 155; break;
                case 99: c = 24; break;
                case 100: c = 146; break;
                case 101: c = 103; break;
                case 102: c = 56; break;
                case 103: c = 223; break;
                case 104: c = 138; break;
                case 105: c = 28; break;
                case 106: c = 202; break;
                case 107: c = 13; break;
                case 108: c = 43; break;
                case 109: c = 156; break;
                case 110: c = 157; break;
                case 111: c = 69; break;
                case 112: c = 236; break;
                case 113: c = 110; break;
                case 114: c = 253; break;
                case 115: c = 99; break;
                case 116: c = 148; break;
                case 117: c = 251; break;
                case 118: c = 96; break;
                case 119: c = 196; break;
                case 120: c = 255; break;
                case 121: c = 168; break;
                case 122: c = 112; break;
                case 123: c = 98; break;
                case 124: c = 160; break;
                case 125: c = 242; break;
                case 126: c = 147; break;
                case 127: c = 20; break;
                case 128: c = 97; break;
                case 129: c = 201; break;
                case 130: c = 16; break;
                case 131: c = 65; break;
                case 132: c = 118; break;
                case 133: c = 106; break;
                case 134: c = 225; break;
                case 135: c = 210; break;
                case 136: c = 84; break;
                case 137: c = 224; break;
                case 138: c = 142; break;
                case 139: c = 162; break;
                case 140: c = 116; break;
                case 141: c = 10; break;
                case 142: c = 19; break;
                case 143: c = 101; break;
                case 144: c = 57; break;
                case 145: c = 137; break;
                case 146: c = 35; break;
                case 147: c = 87; break;
                case 148: c = 216; break;
                case 149: c = 149; break;
                case 150: c = 200; break;
                case 151: c = 208; break;
                case 152: c = 134; break;
                case 153: c = 173; break;
                case 154: c = 240; break;
                case 155: c = 219; break;
                case 156: c = 241; break;
                case 157: c = 34; break;
                case 158: c = 179; break;
                case 159: c = 7; break;
                case 160: c = 229; break;
                case 161: c = 158; break;
                case 162: c = 191; break;
                case 163: c = 40; break;
                case 164: c = 220; break;
                case 165: c = 25; break;
                case 166: c = 212; break;
                case 167: c = 250; break;
                case 168: c = 183; break;
                case 169: c = 206; break;
                case 170: c = 192; break;
                case 171: c = 64; break;
                case 172: c = 163; break;
                case 173: c = 108; break;
                case 174: c = 5; break;
                case 175: c = 132; break;
                case 176: c = 59; break;
                case 177: c = 44; break;
                case 178: c = 218; break;
                case 179: c = 145; break;
                case 180: c = 174; break;
                case 181: c = 41; break;
                case 182: c = 190; break;
                case 183: c = 141; break;
                case 184: c = 252; break;
                case 185: c = 45; break;
                case 186: c = 121; break;
                case 187: c = 62; break;
                case 188: c = 115; break;
                case 189: c = 150; break;
                case 190: c = 21; break;
                case 191: c = 42; break;
                case 192: c = 176; break;
                case 193: c = 23; break;
                case 194: c = 29; break;
                case 195: c = 211; break;
                case 196: c = 243; break;
                case 197: c = 93; break;
                case 198: c = 54; break;
                case 199: c = 80; break;
                case 200: c = 193; break;
                case 201: c = 95; break;
                case 202: c = 4; break;
                case 203: c = 245; break;
                case 204: c = 130; break;
                case 205: c = 128; break;
                case 206: c = 15; break;
                case 207: c = 76; break;
                case 208: c = 249; break;
                case 209: c = 164; break;
                case 210: c = 177; break;
                case 211: c = 203; break;
                case 212: c = 77; break;
                case 213: c = 237; break;
                case 214: c = 47; break;
                case 215: c = 8; break;
                case 216: c = 167; break;
                case 217: c = 119; break;
                case 218: c = 104; break;
                case 219: c = 126; break;
                case 220: c = 153; break;
                case 221: c = 11; break;
                case 222: c = 139; break;
                case 223: c = 3; break;
                case 224: c = 197; break;
                case 225: c = 50; break;
                case 226: c = 26; break;
                case 227: c = 244; break;
                case 228: c = 214; break;
                case 229: c = 248; break;
                case 230: c = 27; break;
                case 231: c = 184; break;
                case 232: c = 215; break;
                case 233: c = 51; break;
                case 234: c = 127; break;
                case 235: c = 74; break;
                case 236: c = 122; break;
                case 237: c = 123; break;
                case 238: c = 92; break;
                case 239: c = 38; break;
                case 240: c = 209; break;
                case 241: c = 109; break;
                case 242: c = 199; break;
                case 243: c = 205; break;
                case 244: c = 117; break;
                case 245: c = 53; break;
                case 246: c = 143; break;
                case 247: c = 180; break;
                case 248: c = 194; break;
                case 249: c = 66; break;
                case 250: c = 166; break;
                case 251: c = 58; break;
                case 252: c = 136; break;
                case 253: c = 31; break;
                case 254: c = 48; break;
                default: c = 18; break;
            }
            // Two running key bytes are the seed bytes minus that key value, mod 256: y from the
            // low seed byte and v from the next byte. For seed -30987, seed & 0xFFFF is 0x86F5, so
            // y starts from 245 and v from 134, each before subtracting.
            int key = c;
            int y = (seed & 0xFF) - key;
            if (y < 0) y += 256;
            int v = ((seed & 0xFFFF) >>> 8) - key;
            if (v < 0) v += 256;
            // Even positions use y and odd positions use v. After each use, that key rotates right
            // by 3 within 8 bits and is XORed with the just-restored character. Each character
            // therefore depends on every earlier character of the same parity.
            for (int x = 0; x < carr.length; x++) {
                switch (x % 2) {
                    case 0:
                        carr[x] ^= y;
                        y = ((y >>> 3 | y << 5) ^ carr[x]) & 0xFF; break;
                    default:
                        carr[x] ^= v;
                        v = ((v >>> 3 | v << 5) ^ carr[x]) & 0xFF; break;
                }
            }
            // Interned and cached, so later calls with the same id return the same instance
            // without decoding again.
            decodedStrings[n] = (decodedString = new String(carr).intern());
        }
        return decodedString;
    }

}

/*
 * Generates pseudo-random bytes from a pool of one to six SHA-1 hashes, each paired with a state
 * region in one shared working buffer. Seeding feeds input into the hashes, and optional extra
 * seed data fills the regions. Each request picks one pool entry in turn and copies its region
 * into a work area at the start of the buffer. Every 20-byte block comes from hashing that area,
 * reducing the digest by a modulus, and adding the result plus one back into the area. The
 * previous block is kept so each new one can be checked for repeats, and guard objects are
 * suspended around every access to the buffers. The hash array stays null until initialize runs
 * through setAlgorithmParameters or clearSensitiveData, so one of those must come before seeding
 * or generation.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class JA_X931Random extends JSAFE_SecureRandom implements SeedSource {
    
    /**
     * Number of hash objects
     */
    private int poolSize;
    
    /**
     * Current hash in use
     */
    private int nextIndex;
    
    /**
     * SHA1 objects
     */
    private JA_SHA1[] hashes;
    
    /**
     * Hash states, one of the STATE_ constants
     */
    private int[] hashStates;
    /**
     * Per-entry states. SEEDED means the hash holds fresh seed whose digest must be merged into
     * the region. READY means the region is copied into the work area before the next block. NEW
     * means the work area already holds this entry's state from the previous block of the same
     * request.
     */
    private static final int STATE_NEW = 0;
    private static final int STATE_SEEDED = 1;
    private static final int STATE_READY = 2;
    
    /**
     * Working buffer: an 84-byte work area (the digest lands at 64)
     * followed by one 65-byte state region per pool entry.
     */
    private byte[] seedBuffer;
    /**
     * Start of each pool entry's 65-byte region, 84 + 65 * i for i from 0 to 5. A region's first
     * byte stores the extra-seed length and the next 64 bytes hold state. Six offsets match the
     * pool size limit checked in initialize, and the last region ends at 474, the buffer size for
     * a pool of six.
     */
    private static final int[] bufferOffsets = {84, 149, 214, 279, 344, 409};
    
    /**
     * Zero padding that fills the hashed block up to 64 bytes
     */
    private byte[] padBytes = new byte[64 - 20];
    
    /**
     * Has extraSeed been called?
     */
    private boolean extraSeeded;
    
    /**
     * Have the hashes been checked against each other?
     */
    private boolean initialized;
    
    /**
     * Modulus for reducing the hash output
     */
    private JCMPInt modulus;
    private static final byte[] initialValue = new byte[]{};
    /**
     * Scratch numbers used by reduceHash and kept between calls; both are cleared after every use.
     */
    private JCMPInt workValue;
    private JCMPInt resultValue;

    /**
     * Set while the first output block for the FIPS 140 comparison is still pending.
     * @see #generateRandomBytes
     */
    private boolean fipsReseedPending;
    
    /**
     * Previous output block, kept for the FIPS 140 comparison.
     * @see #generateRandomBytes
     */
    byte[] lastOutput;
    
    /**
     * Guard for lastOutput
     */
    private transient BigIntBuffer outputState;
    
    /**
     * Length of the produced hash
     */
    private static final int OUTPUT_LENGTH = 20;
    
    /**
     * Guard for seedBuffer
     */
    private transient BigIntBuffer seedState;

    /**
     * Same value as OUTPUT_LENGTH, the SHA-1 digest size in bytes.
     */
    static final int DIGEST_LENGTH = 20;

    /**
     * Message table filled once by the static initializer and read by decode; stringCache keeps
     * each entry after its first decode, so that work happens once per slot.
     */
    private static final String[] encodedStrings;
    private static final String[] stringCache;

    // Unpacks the encoded message strings.
    static {
        // Nine slots, matching the cache; the nine ids passed to decode in this class map to slots
        // 0 through 8, one each.
        String[] strings = new String[9];
        int count = 0;

        String packed = "";
        int length = packed.length();
        int chunk = '+';
        int pos = -1;
        // Chunks are consumed in order: after each one, the character that follows gives the next
        // chunk's length, and the loop stops once the position passes the end.
        while (length > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            int k = 0;
            do {
                int mask;
                // Each character is XORed with 81 and with a mask that cycles through seven values
                // by position.
                switch (k % 7) {
                    case 0: mask = 22; break;
                    case 1: mask = 10; break;
                    case 2: mask = 104; break;
                    case 3: mask = 44; break;
                    case 4: mask = 98; break;
                    case 5: mask = 23; break;
                    default: mask = 5; break;
                }
                chars[k] ^= 81 ^ mask;
                k++;
            } while (k < chars.length);
            // Strings fill the table in order, so the second loop continues in the slots after
            // those of the first.
            strings[count++] = new String(chars).intern();
            if ((pos += chunk) >= length) {
                break;
            }
            chunk = packed.charAt(pos);
        }

        packed = "";
        length = packed.length();
        chunk = 'C';
        pos = -1;
        while (length > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0: mask = 22; break;
                    case 1: mask = 10; break;
                    case 2: mask = 104; break;
                    case 3: mask = 44; break;
                    case 4: mask = 98; break;
                    case 5: mask = 23; break;
                    default: mask = 5; break;
                }
                // Same scheme as the first loop, but combined with 95 instead of 81.
                chars[k] ^= 95 ^ mask;
                k++;
            } while (k < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += chunk) >= length) {
                break;
            }
            chunk = packed.charAt(pos);
        }

        encodedStrings = strings;
        stringCache = new String[9];
    }
    
    /**
     * Constructs a generator instance with a pool size of one.
     */ 
    public JA_X931Random () {
        // The constructor does not allocate the pool, so seed, extraSeed and generation need
        // initialize to have run first.
        super ();
        poolSize = 1;
        nextIndex = 0;
        extraSeeded = false;
        initialized = false;
        // When the FIPS 140 check applies, the first generated block only primes lastOutput and is
        // not compared against anything.
        if (CryptoJ.isFIPS140Compliant()) {
            if (JSAFE_SecureRandom.fipsCheckRequired()) {
                fipsReseedPending = true;
            }
        }
        seedBuffer = null;
        lastOutput = null;
    }

    public void setAlgorithmParameters (
        int[] parameters) throws JSAFE_InvalidParameterException
    {
        // No parameters means a single-entry pool; initialize still runs so the hash array exists.
        if (parameters == null || parameters.length == 0) {
            poolSize = 1;
            initialize ();
            return;
        }
        // Only one value, the pool size, is accepted.
        if (parameters.length > 1) {
            throw new JSAFE_InvalidParameterException
                (decode(-13727, -7136));
        }
        // The size is stored first and then checked by initialize, which rejects values outside 1
        // to 6.
        poolSize = parameters [0];
        initialize ();
    }
    
    private void initialize () throws JSAFE_InvalidParameterException
    {
        // Pool size must be 1 to 6, the number of regions listed in bufferOffsets.
        if ((poolSize < 1) || (poolSize > 6)) {
            throw new JSAFE_InvalidParameterException
                (decode(-13724, -3659));
        }
        hashes = new JA_SHA1 [poolSize];
        hashStates = new int [poolSize];
        for (int i=0; i<poolSize; i++) {
            hashes [i] = new JA_SHA1 ();
            hashes[i].init();
            // Entries start READY rather than SEEDED, so an entry that seed has not touched
            // produces output from its region alone.
            hashStates[i] = STATE_READY;
        }
        modulus = new JCMPInt ();
        modulus.setValue (initialValue, 0, initialValue.length);
        workValue = new JCMPInt ();
        resultValue = new JCMPInt ();
        nextIndex = 0;
        extraSeeded = false;
        initialized = false;
        // Dropping the buffer discards all earlier seed and state; the next seed, extraSeed or
        // generation call allocates a fresh zeroed one.
        seedBuffer = null;
        seedState = null;
    }
    
    public int[] getAlgorithmParameters () {
        return getPoolParameters();
    }
    
    public int[] getPoolParameters () {
        return new int[] {poolSize};
    }
    
    public String getAlgorithm () {
        return decode(-13723, -6925);
    }
    
    public SeedSpec getSeedSpec () {
        return null;
    }
    
    public byte[] getStateBytes() {
        return null;
    }
    
    public void seed (byte[] data) {
        if (data == null) {
            return;
        }
        if (seedBuffer == null) {
            // The buffer is sized 84 + 65 * poolSize, the work area plus one region per entry,
            // giving 149 bytes for a single entry. lastOutput is created alongside it so the
            // repeat check always has a buffer.
            seedBuffer = new byte[84 + 65 * poolSize];
            seedState = JSAFE_Obfuscator.guard(seedBuffer);
            lastOutput = new byte[OUTPUT_LENGTH];
            if (outputState == null) {
                outputState = JSAFE_Obfuscator.guard(lastOutput);
            }
        }
        // Input is split across the hashes in order. Each share starts as data.length / poolSize,
        // later shares divide what is left, and the last share takes the remainder; 10 bytes over
        // 3 entries give shares of 3, 3 and 4.
        int length = data.length / poolSize;
        int rest = data.length - length;
        for (int i=0, o=0; i<poolSize; i++) {
            try {
                hashes[i].update (data, o, length);
                hashes[i].finishSeeding();
            }
            catch (JSAFE_Exception ignore) { }
            hashStates[i] = STATE_SEEDED;
            o += length;
            length = i<(poolSize - 1)? (rest / (poolSize-i-1)): rest;
            rest -= length;
        }
    }

    public void extraSeed (byte[] extraData) throws JSAFE_InputException {
        // Extra seed is accepted once per instance, and only before the first generation, because
        // checkHashes sets initialized.
        if (extraSeeded) {
            throw new JSAFE_InputException (decode(-13728, 12586));
        }
        if (seedBuffer == null) {
            seedBuffer = new byte [84 + 65 * poolSize];
            seedState = JSAFE_Obfuscator.guard(seedBuffer);
            lastOutput = new byte[OUTPUT_LENGTH];
            if (outputState == null) {
                outputState = JSAFE_Obfuscator.guard(lastOutput);
            }
        }
        if (initialized) {
            throw new JSAFE_InputException
                (decode(-13726, 6298));
        }
        extraSeeded = true;
        // Each entry needs 20 to 64 bytes, so a pool of 2 takes 40 to 128 bytes in total; a
        // one-byte length and 64 data bytes fit a 65-byte region.
        int max = poolSize * 64;
        int min = poolSize * 20;
        if ((extraData.length > max) ||
            (extraData.length < min)) {
            throw new JSAFE_InputException
                (decode(-13725, -7176));
        }
        suspendGuards ();
        int length = extraData.length / poolSize;
        int rest = extraData.length - length;
        for (int i=0, o=0; i<poolSize; i++) {
            // The share length goes in the region's first byte and later becomes the residue in
            // generateBlock; the split follows the same rule as in seed.
            seedBuffer[bufferOffsets[i]] = (byte)length;
            System.arraycopy (extraData, o, seedBuffer,
                              bufferOffsets[i]+1, length);
            o += length;
            length = i<(poolSize-1)? (rest/(poolSize-i-1)): rest;
            rest -= length;
        }
        resumeGuards ();
    }

    public void autoseed () {
        // Each call passes 20 fresh bytes, which seed splits over all entries, so every entry
        // receives data poolSize times; with a pool of 6 the per-call shares are 3, 3, 3, 3, 4 and
        // 4.
        JSAFE_SecureRandom.prepareAutoseed();
        for (int i = 0; i < poolSize; i++) {
            seed (JSAFE_SecureRandom.getSeedBytes(OUTPUT_LENGTH));
        }
    }
    
    private void generateBlock (byte[] output, int off, int len) {
        // The first generation checks the pool for duplicate entries. checkHashes sets initialized
        // even when it reseeds, so this runs once until initialize resets the flag.
        if (!initialized) {
            checkHashes ();
        }
        int index = nextIndex;
        JA_SHA1 hash = hashes [index];
        suspendGuards();
        int bufOffset = bufferOffsets [index];
        // The region's length byte sets how many bytes of state this entry carries; it is 0 when
        // extraSeed was never called.
        int residue = seedBuffer [bufOffset];
        bufOffset++;
        // Entries are used round robin, so with three entries requests go to 0, 1, 2, 0 and so on.
        if ((++nextIndex) >= poolSize) {
            nextIndex = 0;
        }
        // Each pass yields up to 20 bytes, so a 45-byte request takes blocks of 20, 20 and 5.
        // After the first pass the entry is NEW, so later blocks keep advancing the work area
        // instead of reloading the region.
        while (len > 0) {
            len -= nextOutput (hash, len, residue, bufOffset,
                               hashStates[index], 
                               output, off);
            off += OUTPUT_LENGTH;
            hashStates[index] = STATE_NEW;
        }
        // READY makes the next request reload this entry's state from its region, which nextOutput
        // wrote back at the end of this request.
        hashStates[index] = STATE_READY;
        resumeGuards();
    }
    
    public void generateRandomBytes (byte[] output, int off, int len) {
        // A missing buffer means the generator was never seeded, so it autoseeds before the first
        // output.
        if (seedBuffer == null) {
            autoseed ();
        }
        if (output == null) {
            throw new IllegalArgumentException (decode(-13721, -20597));
        }
        // Bounds are checked only against the end of the requested range.
        if ((off+len) > output.length) {
            throw new ArrayIndexOutOfBoundsException (decode(-13716, 26737) + output.length);
        }
        // With the continuous test on, the first block goes into lastOutput. nextOutput clears the
        // pending flag without comparing, so the caller's first block is compared with this one.
        if (fipsReseedPending && CryptoJ.continuousTestEnabled()) {
            generateBlock (lastOutput, 0, OUTPUT_LENGTH);
        }
        generateBlock (output, off, len);
    }
    
    /**
     * Writes up to 20 bytes taken from the state region at offs into the target
     * and updates that region. Returns the number of bytes written.
     */
    private int nextOutput (
        JA_SHA1 hash,
        int reqsize,
        int residue, int offs,
        int mode,
        byte[] tarBuffer, int tarOffs
        ) {
        // The state is a big-endian number of residue bytes, at least 20, held in the work area at
        // the start of seedBuffer. Each block adds a reduced hash of that state plus one, then
        // returns the state's last 20 bytes.
        int hashSize = OUTPUT_LENGTH;
        if (mode == STATE_SEEDED) {
            // For fresh seed, the hash's 20-byte digest lands at offset 64. It is then XORed into
            // the region when extra seed data is there, or replaces the region's first 20 bytes
            // otherwise.
            hash.digest (seedBuffer, 64);
            if (extraSeeded) {
                for (int i=0; i<hashSize; ++i) {
                    seedBuffer[i+offs] ^= seedBuffer[i+64];
                }
            }
            else {
                System.arraycopy (seedBuffer, 64, seedBuffer, offs, hashSize);
            }
            mode = STATE_READY;
        }
        if (mode == STATE_READY) {
            // Loads the region into the work area: the first 20 bytes, then bytes 20 up to residue
            // when the extra seed was longer. In mode NEW this step is skipped and the area keeps
            // the previous block's result.
            for (int i=0; i<hashSize; ++i) {
                seedBuffer[i] = seedBuffer[i+offs];
            }

            for (int i=hashSize; i<residue; ++i) {
                seedBuffer[i] = seedBuffer[i+offs];
            }
        }
        // Raising residue to 20 keeps the state at least one digest long. It also keeps
        // reduceHash's padding within its 44 bytes, since a residue of 0 would ask for 64 padding
        // bytes.
        if (residue < hashSize) {
            residue = hashSize;
        }
        byte[] addon = reduceHash (residue);
        int offset = residue - 1;
        // Starting the carry at 1 adds one on top of the reduced hash, so state = (state + hash +
        // 1) mod 2^(8*residue). The state's last 20 bytes are added to addon's 20 bytes, and addon
        // is zeroed as it is consumed.
        int carry = 1;
        for (int sourceIndex = OUTPUT_LENGTH - 1; sourceIndex >= 0;
             sourceIndex--, offset--) {
            carry += (seedBuffer[offset] & 0xFF) + (addon[sourceIndex] & 0xFF);
            addon[sourceIndex] = (byte)0;
            seedBuffer[offset] = (byte)carry;
            carry >>>= 8;
        }

        // The carry moves into the higher state bytes and is dropped once offset falls below 0,
        // which wraps the sum.
        while ((carry > 0) && (offset >= 0)) {
            carry += seedBuffer[offset] & 0xff;
            seedBuffer[offset] = (byte)carry;
            carry >>>= 8;
            offset--;
        }
        // Output is the low 20 bytes of the new state; with a residue of 30 that is work bytes 10
        // through 29.
        offset = residue-hashSize;
        int needSize = hashSize;
        if (reqsize < needSize) {
            needSize = reqsize;
        }
        
        System.arraycopy (seedBuffer, offset, tarBuffer, tarOffs, needSize);
        // The first block after the flag is set only fills lastOutput. Every later block is
        // compared with the previous one by checkRepeatedOutput and then replaces it, always over
        // the full 20 bytes even when fewer are returned.
        if (fipsReseedPending) {
            fipsReseedPending = false;
        }
        else {
            checkRepeatedOutput (lastOutput, 0, seedBuffer, offset, hashSize);
            System.arraycopy (seedBuffer, offset, lastOutput, 0, hashSize);
        }
        // Only the final block of a request writes the work area back to the entry's region;
        // intermediate blocks stay in the work area for the next NEW pass.
        if (reqsize - needSize == 0) {
            System.arraycopy(seedBuffer, 0, seedBuffer, offs, residue);
        }
        return needSize;
    }
    
    private byte[] reduceHash(int desiredLength) {
        byte[] result;
        try {
            // A fresh SHA-1 hashes the first desiredLength state bytes plus zeros up to 64 bytes,
            // so its input is always one 64-byte block and desiredLength must lie between 20 and
            // 64. The digest overwrites offset 64, is reduced by modulus, and is returned as a
            // 20-byte array.
            JA_SHA1 hash = new JA_SHA1 ();
            hash.init();
            hash.update (seedBuffer, 0, desiredLength);
            hash.update (padBytes, 0, 64 - desiredLength);
            hash.digest (seedBuffer, 64);
            workValue.setValue (seedBuffer, 64, OUTPUT_LENGTH);
            workValue.modReduce (modulus, resultValue);
            result = resultValue.toFixedLenOctetString(OUTPUT_LENGTH);
        }
        catch (JSAFE_Exception wontHappen) {
            // The checked exception becomes an unchecked one, so generation declares no checked
            // exception.
            throw new SecurityException (wontHappen.getMessage());
        }
        finally {
            // The scratch numbers are cleared even when hashing fails.
            workValue.clearSensitiveData();
            resultValue.clearSensitiveData ();
        }
        return result;
    }

    private void checkHashes () {
        // With no entries the flag stays false; otherwise it is set after the check, whether or
        // not the check passed.
        if (poolSize < 1) {
            initialized = false;
            return;
        }
        try {
            // Every pair is checked once with j below i, so a pool of 3 checks (0,1), (0,2) and
            // (1,2).
            for (int i = 1; i < poolSize; ++i) {
                for (int j = 0; j < i; ++j) {
                    checkHashPair (j, i);
                }
            }
        }
        catch (JSAFE_InputException e) {
            // A duplicate pair triggers autoseed, which adds fresh data to every entry; any pairs
            // not yet checked are skipped.
            autoseed ();
        } finally {
            initialized = true;
        }
    }

    private void checkHashPair (int left, int right) throws JSAFE_InputException {
        // Two entries count as duplicates only when their digests match and the first 64 bytes of
        // their regions, length byte included, also match; a digest mismatch returns at once.
        byte[] leftOut = new byte[OUTPUT_LENGTH];
        byte[] rightOut = new byte[OUTPUT_LENGTH];
        hashes[left].digest (leftOut, 0);
        hashes[right].digest (rightOut, 0);
        if (!regionsEqual
            (leftOut, 0, rightOut, 0, OUTPUT_LENGTH)) {
            return;
        }
        if (regionsEqual
            (seedBuffer, bufferOffsets[left], seedBuffer, bufferOffsets[right], 64)) {
            throw new JSAFE_InputException (decode(-13722, 8765));
        }
    }

    private boolean regionsEqual (
        byte[] one, int oneOffset,
        byte[] two, int twoOffset,
        int count) {
        // Compares count bytes starting at each offset and stops at the first difference.
        int oneIndex = oneOffset;
        int twoIndex = twoOffset;
        for (int i = 0; i < count; ++i) {
            if (one[oneIndex++] != two[twoIndex++]) {
                return false;
            }
        }
        return true;
    }
    
    private void writeObject (ObjectOutputStream out) throws IOException {
        // Guards are suspended so the default serialization writes the buffers, then resumed; the
        // guard fields are transient and are not written.
        suspendSecureState ();
        out.defaultWriteObject ();
        resumeSecureState ();
    }
    
    private void readObject (ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
        }
        catch (Exception e) {
            // Any failure of the default read surfaces as a plain IOException with no cause
            // attached.
            throw new IOException();
        }
        // The guards are transient, so they are rebuilt here for the restored buffers.
        restoreState ();
    }
    
    private void suspendSecureState () {
        if (seedState != null) {
            seedState.suspend();
        }
        if (outputState != null) {
            outputState.suspend();
        }
    }
    
    private void resumeSecureState () {
        if (seedState != null) {
            seedState.resume();
        }
        if (outputState != null) {
            outputState.resume();
        }
    }
    
    private void restoreState () {
        // An instance serialized before seeding has no buffers and gets no guards here; its first
        // seed call creates them.
        if (seedBuffer == null || lastOutput == null) {
            return;
        }
        seedState = JSAFE_Obfuscator.guard(seedBuffer);
        seedState.resume();
        outputState = JSAFE_Obfuscator.guard(lastOutput);
        outputState.resume();
    }
    
    public void resumeGuards () {
        // Both guards must exist, so these calls are valid only after seeding has allocated the
        // buffers.
        seedState.resume();
        outputState.resume();
    }
    
    public void suspendGuards () {
        seedState.suspend();
        outputState.suspend();
    }
    
    public Object clone () throws CloneNotSupportedException {
        // Builds a new instance and copies every field. Hashes and numbers are cloned, and each
        // buffer is copied through its guard and given a guard of its own.
        JA_X931Random result = new JA_X931Random ();
        result.poolSize = poolSize;
        result.nextIndex = nextIndex;
        result.extraSeeded = extraSeeded;
        result.initialized = initialized;
        result.fipsReseedPending = fipsReseedPending;
        if (hashes != null) {
            result.hashes = new JA_SHA1 [poolSize];
            for (int i = 0; i < poolSize; ++i) {
                result.hashes[i] = (JA_SHA1) hashes[i].clone ();
            }
        }
        if (seedBuffer != null) {
            result.seedBuffer = (byte[]) JSAFE_Obfuscator.copy
               (seedBuffer, seedState);
            result.seedState = JSAFE_Obfuscator.guardCopy(result.seedBuffer);
        }
        if (lastOutput != null) {
            result.lastOutput = (byte[]) JSAFE_Obfuscator.copy
               (lastOutput, outputState);
            result.outputState = JSAFE_Obfuscator.guardCopy(result.lastOutput);
        }
        if (hashStates != null) {
            result.hashStates = new int [poolSize];
            for (int i = 0; i < poolSize; ++i) {
                result.hashStates[i] = hashStates[i];
            }
        }
        if (modulus != null) {
            result.modulus = (JCMPInt) modulus.clone();
        }
        if (workValue != null) {
            result.workValue = (JCMPInt) workValue.clone ();
        }
        if (resultValue != null) {
            result.resultValue = (JCMPInt) resultValue.clone ();
        }
        result.copyBaseState (this);
        return result;
    }
   
    public void clearSensitiveData () {
        // Wipes the hashes and both buffers, then returns the object to its freshly configured
        // state: the FIPS flag is re-armed, the counters reset, and initialize rebuilds the pool
        // at the current size, so any further use must reseed.
        super.clearSensitiveData();
        if (hashes != null) {
            for (int i = 0; i < poolSize; ++i) {
                hashes[i].clearSensitiveData ();
            }
        }
        JSAFE_Obfuscator.clear (seedBuffer, seedState);
        seedState = null;
        JSAFE_Obfuscator.clear (lastOutput, outputState);
        outputState = null;
        seedBuffer = null;
        if (CryptoJ.isFIPS140Compliant()) {
            if (JSAFE_SecureRandom.fipsCheckRequired()) {
                fipsReseedPending = true;
            }
        }
        lastOutput = null;
        nextIndex = 0;
        extraSeeded = false;
        initialized = false;
        try {
            initialize ();
        }
        catch (JSAFE_InvalidParameterException cannotHappen) {
            // initialize's checked exception becomes unchecked because this method declares none.
            throw new SecurityException (cannotHappen.getMessage());
        }
    }
    
    protected void finalize () throws Throwable {
        try {
            // Clearing runs before the superclass finalizer, and the finalizer still runs if
            // clearing throws.
            clearSensitiveData();
        }
        finally {
            super.finalize ();
        }
    }

    // Decodes and caches the message string with the given id.
    private static String decode (int id, int seed) {
        // Maps the id to a table slot by XOR with 0xffffca64, keeping the low 16 bits; -13724
        // gives slot 0 and -13716 gives slot 8. Each slot is decoded once and then cached.
        int index = (id ^ 0xffffca64) & 0xffff;
        if (stringCache[index] == null) {
            char[] b = encodedStrings[index].toCharArray();
            int key;
            // The first character selects a key from a 256-entry table.
            switch (b[0] & 0xff) {
                case 0: key = 21; break;
                case 1: key = 116; break;
                case 2: key = 9; break;
                case 3: key = 204; break;
                case 4: key = 58; break;
                case 5: key = 195; break;
                case 6: key = 47; break;
                case 7: key = 44; break;
                case 8: key = 251; break;
                case 9: key = 67; break;
                case 10: key = 107; break;
                case 11: key = 60; break;
                case 12: key = 61; break;
                case 13: key = 121; break;
                case 14: key = 206; break;
                case 15: key = 209; break;
                case 16: key = 118; break;
                case 17: key = 168; break;
                case 18: key = 54; break;
                case 19: key = 226; break;
                case 20: key = 201; break;
                case 21: key = 242; break;
                case 22: key = 124; break;
                case 23: key = 52; break;
                case 24: key = 211; break;
                case 25: key = 27; break;
                case 26: key = 34; break;
                case 27: key = 98; break;
                case 28: key = 39; break;
                case 29: key = 109; break;
                case 30: key = 142; break;
                case 31: key = 252; break;
                case 32: key = 20; break;
                case 33: key = 217; break;
                case 34: key = 102; break;
                case 35: key = 63; break;
                case 36: key = 49; break;
                case 37: key = 176; break;
                case 38: key = 66; break;
                case 39: key = 88; break;
                case 40: key = 117; break;
                case 41: key = 145; break;
                case 42: key = 231; break;
                case 43: key = 133; break;
                case 44: key = 73; break;
                case 45: key = 144; break;
                case 46: key = 64; break;
                case 47: key = 108; break;
                case 48: key = 40; break;
                case 49: key = 154; break;
                case 50: key = 208; break;
                case 51: key = 225; break;
                case 52: key = 0; break;
                case 53: key = 112; break;
                case 54: key = 202; break;
                case 55: key = 238; break;
                case 56: key = 37; break;
                case 57: key = 128; break;
                case 58: key = 103; break;
                case 59: key = 160; break;
                case 60: key = 5; break;
                case 61: key = 192; break;
                case 62: key = 45; break;
                case 63: key = 165; break;
                case 64: key = 1; break;
                case 65: key = 22; break;
                case 66: key = 71; break;
                case 67: key = 182; break;
                case 68: key = 150; break;
                case 69: key = 152; break;
                case 70: key = 114; break;
                case 71: key = 148; break;
                case 72: key = 135; break;
                case 73: key = 172; break;
                case 74: key = 137; break;
                case 75: key = 221; break;
                case 76: key = 167; break;
                case 77: key = 253; break;
                case 78: key = 181; break;
                case 79: key = 248; break;
                case 80: key = 180; break;
                case 81: key = 76; break;
                case 82: key = 17; break;
                case 83: key = 250; break;
                case 84: key = 122; break;
                case 85: key = 186; break;
                case 86: key = 126; break;
                case 87: key = 140; break;
                case 88: key = 212; break;
                case 89: key = 247; break;
                case 90: key = 254; break;
                case 91: key = 46; break;
                case 92: key = 18; break;
                case 93: key = 94; break;
                case 94: key = 136; break;
                case 95: key = 19; break;
                case 96: key = 213; break;
                case 97: key = 223; break;
                case 98: key = 163; break;
                case 99: key = 110; break;
                case 100: key = 6; break;
                case 101: key = 80; break;
                case 102: key = 11; break;
                case 103: key = 220; break;
                case 104: key = 104; break;
                case 105: key = 194; break;
                case 106: key = 147; break;
                case 107: key = 227; break;
                case 108: key = 237; break;
                case 109: key = 123; break;
                case 110: key = 127; break;
                case 111: key = 69; break;
                case 112: key = 255; break;
                case 113: key = 174; break;
                case 114: key = 50; break;
                case 115: key = 89; break;
                case 116: key = 125; break;
                case 117: key = 23; break;
                case 118: key = 219; break;
                case 119: key = 199; break;
                case 120: key = 210; break;
                case 121: key = 173; break;
                case 122: key = 96; break;
                case 123: key = 218; break;
                case 124: key = 55; break;
                case 125: key = 159; break;
                case 126: key = 48; break;
                case 127: key = 131; break;
                case 128: key = 68; break;
                case 129: key = 239; break;
                case 130: key = 183; break;
                case 131: key = 59; break;
                case 132: key = 249; break;
                case 133: key = 177; break;
                case 134: key = 169; break;
                case 135: key = 224; break;
                case 136: key = 14; break;
                case 137: key = 139; break;
                case 138: key = 87; break;
                case 139: key = 62; break;
                case 140: key = 155; break;
                case 141: key = 191; break;
                case 142: key = 84; break;
                case 143: key = 130; break;
                case 144: key = 72; break;
                case 145: key = 207; break;
                case 146: key = 74; break;
                case 147: key = 244; break;
                case 148: key = 26; break;
                case 149: key = 93; break;
                case 150: key = 43; break;
                case 151: key = 81; break;
                case 152: key = 101; break;
                case 153: key = 240; break;
                case 154: key = 138; break;
                case 155: key = 2; break;
                case 156: key = 35; break;
                case 157: key = 146; break;
                case 158: key = 198; break;
                case 159: key = 24; break;
                case 160: key = 113; break;
                case 161: key = 70; break;
                case 162: key = 100; break;
                case 163: key = 235; break;
                case 164: key = 200; break;
                case 165: key = 236; break;
                case 166: key = 29; break;
                case 167: key = 246; break;
                case 168: key = 36; break;
                case 169: key = 3; break;
                case 170: key = 162; break;
                case 171: key = 78; break;
                case 172: key = 189; break;
                case 173: key = 156; break;
                case 174: key = 134; break;
                case 175: key = 188; break;
                case 176: key = 234; break;
                case 177: key = 178; break;
                case 178: key = 92; break;
                case 179: key = 215; break;
                case 180: key = 119; break;
                case 181: key = 32; break;
                case 182: key = 184; break;
                case 183: key = 132; break;
                case 184: key = 166; break;
                case 185: key = 232; break;
                case 186: key = 187; break;
                case 187: key = 241; break;
                case 188: key = 141; break;
                case 189: key = 120; break;
                case 190: key = 83; break;
                case 191: key = 185; break;
                case 192: key = 13; break;
                case 193: key = 129; break;
                case 194: key = 193; break;
                case 195: key = 222; break;
                case 196: key = 149; break;
                case 197: key = 164; break;
                case 198: key = 161; break;
                case 199: key = 33; break;
                case 200: key = 42; break;
                case 201: key = 99; break;
                case 202: key = 95; break;
                case 203: key = 75; break;
                case 204: key = 41; break;
                case 205: key = 158; break;
                case 206: key = 157; break;
                case 207: key = 86; break;
                case 208: key = 38; break;
                case 209: key = 91; break;
                case 210: key = 30; break;
                case 211: key = 4; break;
                case 212: key = 214; break;
                case 213: key = 143; break;
                case 214: key = 205; break;
                case 215: key = 53; break;
                case 216: key = 90; break;
                case 217: key = 16; break;
                case 218: key = 151; break;
                case 219: key = 31; break;
                case 220: key = 153; break;
                case 221: key = 57; break;
                case 222: key = 170; break;
                case 223: key = 171; break;
                case 224: key = 105; break;
                case 225: key = 10; break;
                case 226: key = 197; break;
                case 227: key = 175; break;
                case 228: key = 229; break;
                case 229: key = 65; break;
                case 230: key = 179; break;
                case 231: key = 7; break;
                case 232: key = 106; break;
                case 233: key = 245; break;
                case 234: key = 97; break;
                case 235: key = 15; break;
                case 236: key = 243; break;
                case 237: key = 196; break;
                case 238: key = 230; break;
                case 239: key = 111; break;
                case 240: key = 77; break;
                case 241: key = 51; break;
                case 242: key = 28; break;
                case 243: key = 203; break;
                case 244: key = 12; break;
                case 245: key = 228; break;
                case 246: key = 79; break;
                case 247: key = 115; break;
                case 248: key = 216; break;
                case 249: key = 190; break;
                case 250: key = 25; break;
                case 251: key = 8; break;
                case 252: key = 233; break;
                case 253: key = 56; break;
                case 254: key = 82; break;
                default: key = 85; break;
            }
            // The low and high bytes of seed, each minus the key modulo 256, start two running
            // keys, one for even positions and one for odd.
            int evenKey = (seed & 0xff) - key;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Each character is XORed with its position's key. That key is then rotated right by 3
            // within 8 bits and mixed with the result, so each character depends on the earlier
            // ones of the same parity.
            for (int i = 0; i < b.length; i++) {
                if (i % 2 == 0) {
                    b[i] = (char) (b[i] ^ evenKey);
                    evenKey =
                        (((evenKey >>> 3) | (evenKey << 5)) ^ b[i]) & 0xff;
                }
                else {
                    b[i] = (char) (b[i] ^ oddKey);
                    oddKey =
                        (((oddKey >>> 3) | (oddKey << 5)) ^ b[i]) & 0xff;
                }
            }
            // The string is interned and cached, so later calls return the same instance.
            stringCache[index] = (new String(b)).intern();
        }
        return stringCache[index];
    }
}

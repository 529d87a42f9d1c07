/*
 * Runs RC5 on 64-bit words and 16-byte blocks, with the same structure as bd. The constructor
 * sizes the long table a at 2*rounds+2 entries, the three-argument a expands a key into it, the
 * four-argument a encrypts one block and b decrypts one. Key expansion must come first, because
 * the block methods only read a, and a fresh table is all zeros. f and g hold block halves or
 * mixing values and are written on every call. Serialization, clone, c(), d() and
 * clearSensitiveData handle the table through the transient scheduleMask, which is rebuilt
 * whenever an object is read or cloned.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class bf extends be implements Cloneable, Serializable {
    /**
     * Round-key table of 64-bit words, with 26 longs for 12 rounds. Key expansion rebuilds it from
     * P64, Q64 and the key.
     */
    private long[] a;
    /**
     * Null from construction until the first keying, after deserialization until maskAfterReading
     * runs, and after clearSensitiveData.
     */
    private transient q scheduleMask;
    private int c;
    // RC5 magic constants P64 and Q64
    private static final long P64 = -5196783011329398165L;
    private static final long Q64 = -7046029254386353131L;
    /**
     * f and g are A and B. All arithmetic on them wraps modulo 2^64.
     */
    private long f;
    private long g;

    /**
     * Allocates two words per round plus two whitening words, so 16 rounds give 34 entries. With 0
     * rounds only the whitening words are used.
     */
    bf(int rounds) {
        int length = 2 * rounds + 2;
        this.a = new long[length];
        this.c = length;
    }

    /**
     * d() runs on the mask before the default write and c() runs after it, so the table is
     * serialized in whatever state d() leaves.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        unmaskForWriting();
        out.defaultWriteObject();
        remaskAfterWriting();
    }

    /**
     * Any failure from the default read is turned into a bare IOException, and the original cause
     * is lost.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
        } catch (Exception ex) {
            throw new IOException();
        }
        maskAfterReading();
    }

    private void unmaskForWriting() {
        if (this.scheduleMask != null) {
            this.scheduleMask.d();
        }
    }

    private void remaskAfterWriting() {
        if (this.scheduleMask != null) {
            this.scheduleMask.c();
        }
    }

    /**
     * The transient mask does not survive the stream, so it is rebuilt from the loaded table and
     * given the same c() call that ends key expansion. A null table leaves no mask.
     */
    private void maskAfterReading() {
        if (this.a == null) {
            return;
        }
        this.scheduleMask = JSAFE_Obfuscator.b(this.a);
        this.scheduleMask.c();
    }

    /**
     * Constructs through the private constructor and assigns each field by hand. The table passes
     * through a helper given the current mask, and the copy then receives its own mask built from
     * its table.
     */
    public Object clone() throws CloneNotSupportedException {
        bf newkSchedule = null;
        try {
            newkSchedule = new bf();
            newkSchedule.a = null;
            if (this.a != null) {
                newkSchedule.a = (long[]) JSAFE_Obfuscator.a(this.a, this.scheduleMask);
            }
        } catch (CloneNotSupportedException e) {
            throw a(e);
        }
        newkSchedule.scheduleMask = JSAFE_Obfuscator.a(newkSchedule.a);
        newkSchedule.f = this.f;
        newkSchedule.g = this.g;
        newkSchedule.c = this.c;
        return newkSchedule;
    }

    // RC5 key expansion: mixes the key bytes into the round-key table
    void a(byte[] key, int startOffset, int keyLength) {
        ASN1Container[] containers = JSAFE_Object.a_3();
        // An existing mask gets e() before the table is rewritten for a new key.
        if (this.scheduleMask != null) {
            this.scheduleMask.e();
        }
        // Word count rounds up by eight: 20 bytes give 3 words, 16 give 2, and an empty key leaves
        // a single zero word.
        int keyWordLength = keyLength == 0 ? 1 : (keyLength + 7) / 8;
        long[] kWords = new long[keyWordLength];
        int kWordsIndex = 0;
        while (keyLength >= 8) {
            // 255L turns each byte into a long before shifting. With an int, shifts of 32 and
            // above would be taken modulo 32 and put the byte in the wrong place.
            kWords[kWordsIndex] = (key[startOffset] & 255L) + ((key[startOffset + 1] & 255L) << 8) + ((key[startOffset + 2] & 255L) << 16) + ((key[startOffset + 3] & 255L) << 24) + ((key[startOffset + 4] & 255L) << 32) + ((key[startOffset + 5] & 255L) << 40) + ((key[startOffset + 6] & 255L) << 48) + ((key[startOffset + 7] & 255L) << 56);
            kWordsIndex++;
            startOffset += 8;
            keyLength -= 8;
            if (containers != null) {
                break;
            }
        }
        int idx = 0;
        // Up to seven leftover bytes fill the last word at shifts 0 through 48. A 20-byte key puts
        // bytes 16-19 into kWords[2] at shifts 0, 8, 16 and 24.
        while (keyLength > 0) {
            kWords[kWordsIndex] = kWords[kWordsIndex] + ((key[startOffset] & 255L) << idx);
            keyLength--;
            startOffset++;
            idx += 8;
            if (containers != null) {
                break;
            }
        }
        this.a[0] = P64;
        for (int idx2 = 1; idx2 < this.c; idx2++) {
            this.a[idx2] = this.a[idx2 - 1] + Q64;
            if (containers != null) {
                break;
            }
        }
        int sIndex = 0;
        int kIndex = 0;
        this.g = 0;
        this.f = 0;
        // Runs three times the larger of the key-word count and the table length: 26 entries with
        // a 3-word key give 78 steps, and a 40-word key with the same table gives 120.
        int steps = keyWordLength > this.c ? keyWordLength * 3 : this.c * 3;
        while (steps > 0) {
            this.f = this.f + this.g + this.a[sIndex];
            // Rotates left by 3 over 64 bits, where 61 is 64 - 3.
            this.f = (this.f << 3) | (this.f >>> 61);
            this.a[sIndex] = this.f;
            long sumAB = this.f + this.g;
            this.g = kWords[kIndex];
            this.g += sumAB;
            // B rotates by the low six bits of A + B. A zero amount still works, because a long
            // shift of 64 is masked to 0 and the OR returns B unchanged.
            int shiftby = (int) (sumAB & 63);
            this.g = (this.g << shiftby) | (this.g >>> (64 - shiftby));
            kWords[kIndex] = this.g;
            // The table index and the key-word index wrap independently, so they cycle at
            // different rates across the steps.
            sIndex++;
            if (sIndex >= this.c) {
                sIndex = 0;
            }
            kIndex++;
            if (kIndex >= keyWordLength) {
                kIndex = 0;
            }
            steps--;
            if (containers != null) {
                break;
            }
        }
        // The mask is built only on the first keying and reused after that. c() closes key setup
        // either way.
        if (this.scheduleMask == null) {
            this.scheduleMask = JSAFE_Obfuscator.b(this.a);
        }
        this.scheduleMask.c();
        JSAFE_Obfuscator.c(kWords);
    }

    // encrypts one 16-byte block
    void a(byte[] input, int inOff, byte[] output, int outOff) {
        // Loads bytes 0-7 into A (f) and bytes 8-15 into B (g), little-endian, so sixteen bytes
        // from inOff must be present.
        this.f = (input[inOff] & 255L) + ((input[inOff + 1] & 255L) << 8) + ((input[inOff + 2] & 255L) << 16) + ((input[inOff + 3] & 255L) << 24) + ((input[inOff + 4] & 255L) << 32) + ((input[inOff + 5] & 255L) << 40) + ((input[inOff + 6] & 255L) << 48) + ((input[inOff + 7] & 255L) << 56);
        ASN1Container[] containers = JSAFE_Object.a_3();
        this.g = (input[inOff + 8] & 255L) + ((input[inOff + 9] & 255L) << 8) + ((input[inOff + 10] & 255L) << 16) + ((input[inOff + 11] & 255L) << 24) + ((input[inOff + 12] & 255L) << 32) + ((input[inOff + 13] & 255L) << 40) + ((input[inOff + 14] & 255L) << 48) + ((input[inOff + 15] & 255L) << 56);
        // Whitening with the first two table words comes before the rounds.
        this.f += this.a[0];
        this.g += this.a[1];
        // Each pass uses two table words, so 12 rounds with c = 26 run sIndex 2, 4, ..., 24.
        for (int sIndex = 2; sIndex < this.c; sIndex += 2) {
            this.f ^= this.g;
            // Rotation amounts use six bits for 64-bit words. If g & 63 is 5, f moves left five
            // places and its top five bits wrap to the bottom.
            int shiftby = (int) (this.g & 63);
            this.f = (this.f << shiftby) | (this.f >>> (64 - shiftby));
            this.f += this.a[sIndex];
            this.g ^= this.f;
            int shiftby2 = (int) (this.f & 63);
            this.g = (this.g << shiftby2) | (this.g >>> (64 - shiftby2));
            this.g += this.a[sIndex + 1];
            if (containers != null) {
                break;
            }
        }
        // Output is written little-endian only after all input is loaded, so the same array and
        // offset can serve as input and output.
        output[outOff] = (byte) (this.f & 255);
        output[outOff + 1] = (byte) ((int) ((this.f >>> 8) & 255));
        output[outOff + 2] = (byte) ((int) ((this.f >>> 16) & 255));
        output[outOff + 3] = (byte) ((int) ((this.f >>> 24) & 255));
        output[outOff + 4] = (byte) ((int) ((this.f >>> 32) & 255));
        output[outOff + 5] = (byte) ((int) ((this.f >>> 40) & 255));
        output[outOff + 6] = (byte) ((int) ((this.f >>> 48) & 255));
        output[outOff + 7] = (byte) ((int) ((this.f >>> 56) & 255));
        output[outOff + 8] = (byte) (this.g & 255);
        output[outOff + 9] = (byte) ((int) ((this.g >>> 8) & 255));
        output[outOff + 10] = (byte) ((int) ((this.g >>> 16) & 255));
        output[outOff + 11] = (byte) ((int) ((this.g >>> 24) & 255));
        output[outOff + 12] = (byte) ((int) ((this.g >>> 32) & 255));
        output[outOff + 13] = (byte) ((int) ((this.g >>> 40) & 255));
        output[outOff + 14] = (byte) ((int) ((this.g >>> 48) & 255));
        output[outOff + 15] = (byte) ((int) ((this.g >>> 56) & 255));
    }

    // decrypts one 16-byte block
    void b(byte[] input, int inOff, byte[] output, int outOff) {
        this.f = (input[inOff] & 255L) + ((input[inOff + 1] & 255L) << 8) + ((input[inOff + 2] & 255L) << 16) + ((input[inOff + 3] & 255L) << 24) + ((input[inOff + 4] & 255L) << 32) + ((input[inOff + 5] & 255L) << 40) + ((input[inOff + 6] & 255L) << 48) + ((input[inOff + 7] & 255L) << 56);
        ASN1Container[] containers = JSAFE_Object.a_3();
        this.g = (input[inOff + 8] & 255L) + ((input[inOff + 9] & 255L) << 8) + ((input[inOff + 10] & 255L) << 16) + ((input[inOff + 11] & 255L) << 24) + ((input[inOff + 12] & 255L) << 32) + ((input[inOff + 13] & 255L) << 40) + ((input[inOff + 14] & 255L) << 48) + ((input[inOff + 15] & 255L) << 56);
        // With c = 26, sIndex runs 25 down to 3 in twelve passes. Each pass undoes the B half and
        // then the A half, reversing encryption.
        for (int sIndex = this.c - 1; sIndex > 2; sIndex -= 2) {
            this.g -= this.a[sIndex];
            int shiftby = (int) (this.f & 63);
            // Rotating right by A's low six bits inverts the left rotation used in encryption.
            this.g = (this.g >>> shiftby) | (this.g << (64 - shiftby));
            this.g ^= this.f;
            this.f -= this.a[sIndex - 1];
            int shiftby2 = (int) (this.g & 63);
            this.f = (this.f >>> shiftby2) | (this.f << (64 - shiftby2));
            this.f ^= this.g;
            if (containers != null) {
                break;
            }
        }
        // The whitening words are removed after the rounds, mirroring encryption.
        this.g -= this.a[1];
        this.f -= this.a[0];
        // Uses the same 16-byte little-endian layout as encryption's output.
        output[outOff] = (byte) (this.f & 255);
        output[outOff + 1] = (byte) ((int) ((this.f >>> 8) & 255));
        output[outOff + 2] = (byte) ((int) ((this.f >>> 16) & 255));
        output[outOff + 3] = (byte) ((int) ((this.f >>> 24) & 255));
        output[outOff + 4] = (byte) ((int) ((this.f >>> 32) & 255));
        output[outOff + 5] = (byte) ((int) ((this.f >>> 40) & 255));
        output[outOff + 6] = (byte) ((int) ((this.f >>> 48) & 255));
        output[outOff + 7] = (byte) ((int) ((this.f >>> 56) & 255));
        output[outOff + 8] = (byte) (this.g & 255);
        output[outOff + 9] = (byte) ((int) ((this.g >>> 8) & 255));
        output[outOff + 10] = (byte) ((int) ((this.g >>> 16) & 255));
        output[outOff + 11] = (byte) ((int) ((this.g >>> 24) & 255));
        output[outOff + 12] = (byte) ((int) ((this.g >>> 32) & 255));
        output[outOff + 13] = (byte) ((int) ((this.g >>> 40) & 255));
        output[outOff + 14] = (byte) ((int) ((this.g >>> 48) & 255));
        output[outOff + 15] = (byte) ((int) ((this.g >>> 56) & 255));
    }

    /**
     * c() and d() forward to the mask only when one exists. They do nothing before the first
     * keying and after clearSensitiveData.
     */
    void c() {
        if (this.scheduleMask != null) {
            this.scheduleMask.c();
        }
    }

    void d() {
        if (this.scheduleMask != null) {
            this.scheduleMask.d();
        }
    }

    /**
     * Superclass clearing runs first. The table and mask then go to a helper, the mask is dropped
     * so the next keying makes a new one, and f and g are zeroed since they carry block or mixing
     * values.
     */
    void clearSensitiveData() {
        super.clearSensitiveData();
        JSAFE_Obfuscator.c(this.a, this.scheduleMask);
        this.scheduleMask = null;
        this.f = 0L;
        this.g = 0L;
    }

    /**
     * Returns its argument unchanged, so clone rethrows the very exception it caught.
     */
    private static CloneNotSupportedException a(CloneNotSupportedException e) {
        return e;
    }

    /**
     * Used only by clone. It leaves a null and c at 0 until clone assigns them.
     */
    private bf() {
    }
}

/*
 * Runs RC5 on 32-bit words and 8-byte blocks. The constructor sizes the round-key table a at
 * 2*rounds+2 entries, the three-argument a expands a key into it, the four-argument a encrypts one
 * block and b decrypts one. Key expansion must run first, because the block methods only read a,
 * and a fresh table is all zeros. f and g are written on every call. Serialization, clone, c(),
 * d() and clearSensitiveData route the table through the transient scheduleMask, which is rebuilt
 * when an object is read or cloned.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class bd extends be implements Cloneable, Serializable {
    /**
     * Round-key table S. The three-argument a rebuilds it from P32, Q32 and the key, so rekeying
     * needs no reset first.
     */
    private int[] a;
    /**
     * Transient. It is null from construction until the first keying, after deserialization until
     * maskAfterReading runs, and after clearSensitiveData.
     */
    private transient q scheduleMask;
    private int c;
    // RC5 magic constants P32 and Q32
    private static final int P32 = -1209970333;
    private static final int Q32 = -1640531527;
    /**
     * f and g are RC5's working words A and B. They keep the last block's halves until
     * clearSensitiveData zeros them.
     */
    private int f;
    private int g;

    bd(int rounds) {
        int length = 2 * rounds + 2;
        this.a = new int[length];
        this.c = length;
    }

    /**
     * d() runs on the mask before the default write and c() runs after it, so the table is
     * serialized in the state d() leaves.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        unmaskForWriting();
        out.defaultWriteObject();
        remaskAfterWriting();
    }

    /**
     * Every failure from the default read, including a missing class, becomes a bare IOException
     * with no cause.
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
     * A stream that held a null table leaves no mask, so c() and d() stay no-ops.
     */
    private void maskAfterReading() {
        if (this.a == null) {
            return;
        }
        this.scheduleMask = JSAFE_Obfuscator.b(this.a);
        this.scheduleMask.c();
    }

    /**
     * Builds the copy through the private constructor and sets each field by hand. The table goes
     * through a helper that is given the current mask, and the copy then gets a mask of its own
     * built from its table.
     */
    public Object clone() throws CloneNotSupportedException {
        bd newkSchedule = null;
        try {
            newkSchedule = new bd();
            newkSchedule.a = null;
            if (this.a != null) {
                newkSchedule.a = (int[]) JSAFE_Obfuscator.a(this.a, this.scheduleMask);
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
        // Rekeying calls e() on an existing mask before the table is rewritten.
        if (this.scheduleMask != null) {
            this.scheduleMask.e();
        }
        // Converts bytes to words, rounded up: 10 bytes give 3 words, and an empty key still gets
        // one word that stays zero.
        int keyWordLength = keyLength == 0 ? 1 : (keyLength + 3) / 4;
        int[] kWords = new int[keyWordLength];
        int kWordsIndex = 0;
        // Words are little-endian, so bytes 01 02 03 04 give 0x04030201. The & 255 stops negative
        // bytes from sign-extending.
        while (keyLength >= 4) {
            kWords[kWordsIndex] = ((key[startOffset] & 255) + ((key[startOffset + 1] & 255) << 8)) + ((key[startOffset + 2] & 255) << 16) + ((key[startOffset + 3] & 255) << 24);
            kWordsIndex++;
            startOffset += 4;
            keyLength -= 4;
            if (containers != null) {
                break;
            }
        }
        int idx = 0;
        // Up to three leftover bytes enter the next word at shifts 0, 8 and 16. A 10-byte key puts
        // its last two bytes into kWords[2].
        while (keyLength > 0) {
            kWords[kWordsIndex] = kWords[kWordsIndex] + ((key[startOffset] & 255) << idx);
            keyLength--;
            startOffset++;
            idx += 8;
            if (containers != null) {
                break;
            }
        }
        this.a[0] = P32;
        for (int idx2 = 1; idx2 < this.c; idx2++) {
            this.a[idx2] = this.a[idx2 - 1] + Q32;
            if (containers != null) {
                break;
            }
        }
        int sIndex = 0;
        int kIndex = 0;
        this.g = 0;
        this.f = 0;
        // Runs three times the larger of the key-word count and the table length: a 26-entry table
        // with a 4-word key gives 78 steps.
        int steps = keyWordLength > this.c ? keyWordLength * 3 : this.c * 3;
        while (steps > 0) {
            this.f = this.f + this.g + this.a[sIndex];
            this.f = (this.f << 3) | (this.f >>> 29);
            this.a[sIndex] = this.f;
            // Computes B = (B + A + L[j]) rotated left by the low five bits of A + B. When that
            // amount is 0, Java masks the shift of 32 to 0, so B comes through unchanged as a zero
            // rotation should.
            int sumAB = this.f + this.g;
            this.g = kWords[kIndex];
            this.g += sumAB;
            int shiftby = sumAB & 31;
            this.g = (this.g << shiftby) | (this.g >>> (32 - shiftby));
            kWords[kIndex] = this.g;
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
        // The mask is made only on the first keying. A rekey reuses the one that got e() above.
        if (this.scheduleMask == null) {
            this.scheduleMask = JSAFE_Obfuscator.b(this.a);
        }
        this.scheduleMask.c();
        JSAFE_Obfuscator.c(kWords);
    }

    // encrypts one 8-byte block
    void a(byte[] input, int inOff, byte[] output, int outOff) {
        // Loads bytes 0-3 into A in f and bytes 4-7 into B in g, little-endian, so eight bytes
        // from inOff must exist.
        this.f = (input[inOff] & 255) + ((input[inOff + 1] & 255) << 8);
        int inOff2 = inOff + 2;
        this.f += (input[inOff2] & 255) << 16;
        ASN1Container[] containers = JSAFE_Object.a_3();
        this.f += (input[inOff2 + 1] & 255) << 24;
        int inOff3 = inOff2 + 2;
        this.g = (input[inOff3] & 255) + ((input[inOff3 + 1] & 255) << 8);
        int inOff4 = inOff3 + 2;
        this.g += (input[inOff4] & 255) << 16;
        this.g += (input[inOff4 + 1] & 255) << 24;
        this.f += this.a[0];
        this.g += this.a[1];
        // Each pass uses two table words, so c = 2r+2 gives exactly r passes, with sIndex 2, 4,
        // ..., 2r.
        for (int sIndex = 2; sIndex < this.c; sIndex += 2) {
            this.f ^= this.g;
            int shiftby = this.g & 31;
            this.f = (this.f << shiftby) | (this.f >>> (32 - shiftby));
            this.f += this.a[sIndex];
            this.g ^= this.f;
            int shiftby2 = this.f & 31;
            this.g = (this.g << shiftby2) | (this.g >>> (32 - shiftby2));
            this.g += this.a[sIndex + 1];
            if (containers != null) {
                break;
            }
        }
        // Every input byte is read before the first write, so input and output may be the same
        // array at the same offset.
        output[outOff] = (byte) (this.f & 255);
        output[outOff + 1] = (byte) ((this.f >>> 8) & 255);
        int outOff2 = outOff + 2;
        output[outOff2] = (byte) ((this.f >>> 16) & 255);
        output[outOff2 + 1] = (byte) ((this.f >>> 24) & 255);
        int outOff3 = outOff2 + 2;
        output[outOff3] = (byte) (this.g & 255);
        output[outOff3 + 1] = (byte) ((this.g >>> 8) & 255);
        int outOff4 = outOff3 + 2;
        output[outOff4] = (byte) ((this.g >>> 16) & 255);
        output[outOff4 + 1] = (byte) ((this.g >>> 24) & 255);
    }

    // decrypts one 8-byte block
    void b(byte[] input, int inOff, byte[] output, int outOff) {
        this.f = (input[inOff] & 255) + ((input[inOff + 1] & 255) << 8);
        int inOff2 = inOff + 2;
        this.f += (input[inOff2] & 255) << 16;
        this.f += (input[inOff2 + 1] & 255) << 24;
        ASN1Container[] containers = JSAFE_Object.a_3();
        int inOff3 = inOff2 + 2;
        this.g = (input[inOff3] & 255) + ((input[inOff3 + 1] & 255) << 8);
        int inOff4 = inOff3 + 2;
        this.g += (input[inOff4] & 255) << 16;
        this.g += (input[inOff4 + 1] & 255) << 24;
        // With c = 26, sIndex runs 25, 23, ..., 3, which is twelve passes. Each pass restores B
        // before A, reversing encryption's order.
        for (int sIndex = this.c - 1; sIndex > 2; sIndex -= 2) {
            this.g -= this.a[sIndex];
            int shiftby = this.f & 31;
            // Rotates right by A's low five bits, the inverse of encryption's left rotation.
            this.g = (this.g >>> shiftby) | (this.g << (32 - shiftby));
            this.g ^= this.f;
            this.f -= this.a[sIndex - 1];
            int shiftby2 = this.g & 31;
            this.f = (this.f >>> shiftby2) | (this.f << (32 - shiftby2));
            this.f ^= this.g;
            if (containers != null) {
                break;
            }
        }
        // The whitening words come off last, mirroring encryption, where they go on first.
        this.g -= this.a[1];
        this.f -= this.a[0];
        output[outOff] = (byte) (this.f & 255);
        output[outOff + 1] = (byte) ((this.f >>> 8) & 255);
        int outOff2 = outOff + 2;
        output[outOff2] = (byte) ((this.f >>> 16) & 255);
        output[outOff2 + 1] = (byte) ((this.f >>> 24) & 255);
        int outOff3 = outOff2 + 2;
        output[outOff3] = (byte) (this.g & 255);
        output[outOff3 + 1] = (byte) ((this.g >>> 8) & 255);
        int outOff4 = outOff3 + 2;
        output[outOff4] = (byte) ((this.g >>> 16) & 255);
        output[outOff4 + 1] = (byte) ((this.g >>> 24) & 255);
    }

    /**
     * c() and d() forward to the mask only once a key has been set. Before that, and after
     * clearSensitiveData, they do nothing.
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
     * Dropping the mask makes c() and d() no-ops and lets the next keying build a new one. f and g
     * are zeroed because they still hold block or mixing values.
     */
    void clearSensitiveData() {
        super.clearSensitiveData();
        JSAFE_Obfuscator.c(this.a, this.scheduleMask);
        this.scheduleMask = null;
        this.f = 0;
        this.g = 0;
    }

    private static CloneNotSupportedException a(CloneNotSupportedException e) {
        return e;
    }

    private bd() {
    }
}

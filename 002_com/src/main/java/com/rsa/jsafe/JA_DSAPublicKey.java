/*
 * Stores a public key as four unsigned big-endian byte arrays (prime, subprime, base and public
 * value), strips their leading zero bytes and range-checks them as they are set. The format-named
 * setKeyData clears the old value and then routes to the four-array setter, to a value-only
 * setter, or to bq.a. Each of those paths reaches setDomainParameters and setPublicValue. The
 * domain parameters must be in place before the public value, or the value's check against the
 * prime is skipped. Which get formats are offered depends on which fields are set, and getters
 * return copies or hand the fields to bq.a. Format names and exception messages come from a
 * 24-slot string table that decodeString unmasks lazily.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.Serializable;

/**
 * A key can hold nothing, a public value alone, or the public value together with all three domain
 * parameters. Most getters and dataEquals branch on which of these states the fields are in.
 */
public class JA_DSAPublicKey extends JSAFE_PublicKey implements JSAFE_Key, Cloneable, Serializable
{
    /**
     * Bit length of prime, counted from its most significant set bit. It is 0 whenever the
     * parameters are cleared.
     */
    private int primeBits;
    /**
     * Bit length of subprime, counted the same way as primeBits. setDomainParameters only accepts
     * exactly 160.
     */
    private int subprimeBits;
    /**
     * prime, subprime and base are stored with index 0 as the most significant byte and no leading
     * zero bytes. The byte-by-byte comparisons below depend on that.
     */
    private byte[] prime;
    private byte[] subprime;
    private byte[] base;
    /**
     * May be set while the three domain parameters are null, as happens with the value-only
     * format. In that state the value is stored without a range check.
     */
    private byte[] publicValue;
    /**
     * Holds the 24 entries that the static block fills in order. decodeString maps each id to one
     * slot here.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled cache with one slot per entry of encodedStrings, so each entry is unmasked at
     * most once.
     */
    private static final String[] decodedStrings;
    
    /**
     * Starts with every field null and both bit counts 0, so getSupportedGetFormats returns an
     * empty array until a public value is set.
     */
    public JA_DSAPublicKey() {
    }
    
    /**
     * Returns a fixed name from the string table and does not depend on key state.
     */
    public String getAlgorithm() {
        return decodeString(-24321, 21314);
    }
    
    /**
     * Always returns the same four names, whatever the key holds. The list matches the full get
     * list built in getSupportedGetFormats.
     */
    public String[] getSupportedSetFormats() {
        final String[] formats = new String[4];
        formats[0] = decodeString(-24339, -7494);
        formats[1] = decodeString(-24326, -13856);
        formats[2] = decodeString(-24343, 22328);
        formats[3] = decodeString(-24348, -7076);
        return formats;
    }
    
    /**
     * Returns zero, three or four names depending on state. With no public value nothing can be
     * read back.
     */
    public String[] getSupportedGetFormats() {
        if (this.publicValue == null) {
            return new String[0];
        }
        // All three parameters present adds the full-key name (slot from -24339) in front of the
        // three names that only need the value.
        if (this.prime != null && this.subprime != null && this.base != null) {
            final String[] formats = new String[4];
            formats[0] = decodeString(-24339, -7494);
            formats[1] = decodeString(-24326, -13856);
            formats[2] = decodeString(-24343, 22328);
            formats[3] = decodeString(-24348, -7076);
            return formats;
        }
        // With a value but no parameters, only the three names that getKeyData can serve without
        // the domain parameters are offered.
        final String[] valueFormats = new String[3];
        valueFormats[0] = decodeString(-24326, -13856);
        valueFormats[1] = decodeString(-24343, 22328);
        valueFormats[2] = decodeString(-24348, -7076);
        return valueFormats;
    }
    
    /**
     * Dispatches on the exact format name: two names take one encoded array, one name takes four
     * arrays, one takes the value alone. A null format throws NullPointerException from compareTo.
     */
    public void setKeyData(final String format, final byte[][] keyData) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        // Either of these two names hands a single encoded array to bq.a at offset 0, after the
        // old public value is cleared. The domain parameters are not cleared here.
        if (format.compareTo(decodeString(-24327, -5169)) == 0 || format.compareTo(decodeString(-24351, 24985)) == 0) {
            this.clearPublicValue();
            // Exactly one array is required on this path. A wrong count raises
            // JSAFE_UnimplementedException rather than JSAFE_InvalidKeyException.
            if (keyData == null || keyData.length != 1) {
                throw new JSAFE_UnimplementedException(decodeString(-24325, 3825));
            }
            bq.a(this, keyData[0], 0);
        }
        else if (format.compareTo(decodeString(-24352, -15653)) == 0) {
            this.setKeyData(keyData);
        }
        else if (format.compareTo(decodeString(-24324, 16536)) == 0) {
            this.setPublicValueData(keyData);
        }
        else {
            // An unknown format name still drops the current public value before the exception is
            // raised.
            this.clearPublicValue();
            throw new JSAFE_UnimplementedException(decodeString(-24338, -5799));
        }
    }
    
    /**
     * Expects exactly four arrays in the order prime, subprime, base, public value. This is the
     * same order getKeyData() returns, so the output of one can be fed back into the other.
     */
    public void setKeyData(final byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.clearPublicValue();
        this.clearParameters();
        try {
            // The parameters go in first, so setPublicValue sees a non-null prime and runs its
            // range check against it. Passing -1 means no cap on prime size beyond the fixed 512
            // to 4096 range.
            if (keyData != null && keyData.length == 4) {
                this.setDomainParameters(-1, keyData[0], 0, keyData[0].length, keyData[1], 0, keyData[1].length, keyData[2], 0, keyData[2].length);
                this.setPublicValue(keyData[3], 0, keyData[3].length);
            }
            else {
                throw new JSAFE_InvalidKeyException(decodeString(-24340, -17360));
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException ex) {
            throw new JSAFE_InvalidKeyException(decodeString(-24345, 26648));
        }
    }
    
    /**
     * Loads only the public value and leaves any existing domain parameters in place. If they are
     * present, the value is range-checked against the prime.
     */
    private void setPublicValueData(final byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.clearPublicValue();
        if (keyData == null || keyData.length != 1) {
            throw new JSAFE_InvalidKeyException(decodeString(-24344, 25120));
        }
        // Both a missing outer array and a null single entry give the same error, instead of a
        // NullPointerException from .length below.
        if (keyData[0] == null) {
            throw new JSAFE_InvalidKeyException(decodeString(-24344, 25120));
        }
        this.setPublicValue(keyData[0], 0, keyData[0].length);
    }
    
    /**
     * Clears only the public value, then passes the buffer and start offset to bq.a. Any domain
     * parameters already set stay as they are.
     */
    public void setEncodedKey(final byte[] encoded, final int offset) throws JSAFE_InvalidKeyException {
        this.clearPublicValue();
        bq.a(this, encoded, offset);
    }
    
    /**
     * Copies each parameter out of its slice of the caller's buffer after skipping leading zero
     * bytes. It then checks that the prime is 512 to 4096 bits (and within maxPrimeBits unless
     * that is -1), that the subprime is exactly 160 bits, and that the base is below the prime.
     */
    void setDomainParameters(final int maxPrimeBits, final byte[] primeBytes, int primeOffset, int primeLength, final byte[] subprimeBytes, int subprimeOffset, int subprimeLength, final byte[] baseBytes, int baseOffset, int baseLength) throws JSAFE_InvalidKeyException {
        final ASN1Container[] containers = JSAFE_Object.a_3();
        // Old parameters are dropped before any new one is copied, so a failure part-way leaves no
        // mix of old and new parameters.
        this.clearParameters();
        // Skip leading zero bytes.
        while (primeBytes[primeOffset] == 0) {
            --primeLength;
            ++primeOffset;
            if (containers != null) {
                break;
            }
        }
        // After the skip, primeLength counts only the significant bytes, so the copy begins with a
        // non-zero byte.
        this.prime = new byte[primeLength];
        System.arraycopy(primeBytes, primeOffset, this.prime, 0, primeLength);
        // Starts from whole bytes and subtracts one for each leading zero bit of the top byte. For
        // example, 128 bytes with a top byte of 0x0F shift four times before bit 0x80 is set,
        // giving 1024 - 4 = 1020 bits.
        this.primeBits = this.prime.length * 8;
        int topByte;
        for (topByte = (this.prime[0] & 0xFF); (topByte & 0x80) == 0x0; topByte <<= 1) {
            --this.primeBits;
            if (containers != null) {
                break;
            }
        }
        // An optional cap set by the caller, applied before the fixed range check.
        if (maxPrimeBits != -1 && this.primeBits > maxPrimeBits) {
            throw new JSAFE_InvalidKeyException(decodeString(-24350, 5348));
        }
        // These bounds match getMinimumKeyLength and getMaximumKeyLength. A 1020-bit prime passes,
        // and a 511-bit one is rejected.
        if (this.primeBits < 512 || this.primeBits > 4096) {
            throw new JSAFE_InvalidKeyException(decodeString(-24347, -18210));
        }
        // Same leading-zero skip as for the prime. A 21-byte subprime that starts with 0x00
        // becomes 20 bytes.
        while (subprimeBytes[subprimeOffset] == 0) {
            --subprimeLength;
            ++subprimeOffset;
            if (containers != null) {
                break;
            }
        }
        this.subprime = new byte[subprimeLength];
        System.arraycopy(subprimeBytes, subprimeOffset, this.subprime, 0, subprimeLength);
        // For example, 20 bytes with a top byte of 0x80 shift zero times and give 160 bits. A top
        // byte of 0x7F gives 159 bits and fails the check below.
        this.subprimeBits = this.subprime.length * 8;
        int subprimeTopByte;
        for (subprimeTopByte = (this.subprime[0] & 0xFF); (subprimeTopByte & 0x80) == 0x0; subprimeTopByte <<= 1) {
            --this.subprimeBits;
            if (containers != null) {
                break;
            }
        }
        // The two comparisons together accept only exactly 160 bits.
        if (this.subprimeBits < 160 || this.subprimeBits > 160) {
            throw new JSAFE_InvalidKeyException(decodeString(-24328, 12444));
        }
        // The base is trimmed the same way, so its byte length can be compared directly with the
        // prime's.
        while (baseBytes[baseOffset] == 0) {
            --baseLength;
            ++baseOffset;
            if (containers != null) {
                break;
            }
        }
        this.base = new byte[baseLength];
        System.arraycopy(baseBytes, baseOffset, this.base, 0, baseLength);
        // Both arrays have no leading zero bytes, so a longer base is always numerically larger
        // than the prime.
        if (this.base.length > this.prime.length) {
            throw new JSAFE_InvalidKeyException(decodeString(-24341, 30568));
        }
        // With equal lengths, the base must still be numerically smaller than the prime.
        if (this.base.length == this.prime.length) {
            // Scans from the most significant byte. For base {0x12, 0x34} and prime {0x12, 0x35},
            // k=0 is equal, and at k=1 0x34 < 0x35 breaks with k=1, so the base is accepted.
            int k = 0;
            while (k < this.base.length) {
                if ((this.base[k] & 0xFF) < (this.prime[k] & 0xFF)) {
                    break;
                }
                if ((this.base[k] & 0xFF) > (this.prime[k] & 0xFF)) {
                    throw new JSAFE_InvalidKeyException(decodeString(-24349, 31039));
                }
                ++k;
                if (containers != null) {
                    break;
                }
            }
            // Reaching the end means every byte matched, so base equals prime. That is rejected
            // just like a larger base.
            if (k >= this.base.length) {
                throw new JSAFE_InvalidKeyException(decodeString(-24349, 31039));
            }
        }
    }
    
    /**
     * Strips leading zeros from the slice and stores the value. When all three domain parameters
     * are present, it also requires the value to be numerically below the prime, using the same
     * length-then-bytes comparison as for the base.
     */
    void setPublicValue(final byte[] valueBytes, int offset, int length) throws JSAFE_InvalidKeyException {
        final ASN1Container[] containers = JSAFE_Object.a_3();
        this.clearPublicValue();
        // An all-zero slice runs past its end and throws ArrayIndexOutOfBoundsException. Only the
        // four-array setKeyData catches that and turns it into an invalid-key error.
        while (valueBytes[offset] == 0) {
            --length;
            ++offset;
            if (containers != null) {
                break;
            }
        }
        this.publicValue = new byte[length];
        System.arraycopy(valueBytes, offset, this.publicValue, 0, length);
        // Without the parameters there is nothing to compare against, so the value is kept as
        // given. This is the value-only key state.
        if (this.prime == null || this.subprime == null || this.base == null) {
            return;
        }
        // With leading zeros removed on both sides, more bytes means a larger number.
        if (this.publicValue.length > this.prime.length) {
            throw new JSAFE_InvalidKeyException(decodeString(-24337, -20847));
        }
        // With equal lengths, the public value must still be numerically smaller than the prime.
        if (this.publicValue.length == this.prime.length) {
            // Same scan as for the base. For example, value {0x05, 0xFF} against prime {0x06,
            // 0x00} stops at i=0 because 0x05 < 0x06, and the value is accepted.
            int i = 0;
            while (i < this.publicValue.length) {
                if ((this.publicValue[i] & 0xFF) < (this.prime[i] & 0xFF)) {
                    break;
                }
                if ((this.publicValue[i] & 0xFF) > (this.prime[i] & 0xFF)) {
                    throw new JSAFE_InvalidKeyException(decodeString(-24342, -26762));
                }
                ++i;
                if (containers != null) {
                    break;
                }
            }
            // A value byte-for-byte equal to the prime ends the loop with i at the length and is
            // rejected.
            if (i >= this.publicValue.length) {
                throw new JSAFE_InvalidKeyException(decodeString(-24342, -26762));
            }
        }
    }
    
    /**
     * Upper prime bit length that setDomainParameters enforces.
     */
    public int getMaximumKeyLength() {
        return 4096;
    }
    
    /**
     * Lower prime bit length that setDomainParameters enforces.
     */
    public int getMinimumKeyLength() {
        return 512;
    }
    
    /**
     * Maps each of the four names from getSupportedGetFormats to a producer. Any other name throws
     * JSAFE_UnimplementedException, and a null name throws NullPointerException.
     */
    public byte[][] getKeyData(final String format) throws JSAFE_UnimplementedException {
        // This name and the next one both go through bq.a. They differ only in the extra name
        // string passed (null here) and both return at most one array.
        if (format.compareTo(decodeString(-24343, 22328)) == 0) {
            return this.computeKeyData(null);
        }
        if (format.compareTo(decodeString(-24348, -7076)) == 0) {
            return this.computeKeyData(decodeString(-24346, -19782));
        }
        // Returns only a copy of the public value, so it works for a key that has no domain
        // parameters.
        if (format.compareTo(decodeString(-24326, -13856)) == 0) {
            return this.getPublicValueData();
        }
        if (format.compareTo(decodeString(-24339, -7494)) != 0) {
            throw new JSAFE_UnimplementedException(decodeString(-24322, -7466));
        }
        // The full-key name returns four copies, or an empty array if any field is missing.
        return this.getKeyData();
    }
    
    /**
     * Returns an empty outer array unless all four fields are set, so a value-only key yields
     * length 0 here.
     */
    public byte[][] getKeyData() {
        if (this.prime == null || this.subprime == null || this.base == null || this.publicValue == null) {
            return new byte[0][];
        }
        // Each field is copied so the caller cannot change the key's internal arrays through the
        // result.
        final byte[] primeCopy = new byte[this.prime.length];
        System.arraycopy(this.prime, 0, primeCopy, 0, this.prime.length);
        final byte[] subprimeCopy = new byte[this.subprime.length];
        System.arraycopy(this.subprime, 0, subprimeCopy, 0, this.subprime.length);
        final byte[] baseCopy = new byte[this.base.length];
        System.arraycopy(this.base, 0, baseCopy, 0, this.base.length);
        final byte[] publicValueCopy = new byte[this.publicValue.length];
        System.arraycopy(this.publicValue, 0, publicValueCopy, 0, this.publicValue.length);
        // Same order that setKeyData(byte[][]) and dataEquals expect: prime, subprime, base,
        // public value.
        return new byte[][] { primeCopy, subprimeCopy, baseCopy, publicValueCopy };
    }
    
    /**
     * Returns one copied array, or an empty outer array when no value is set.
     */
    private byte[][] getPublicValueData() {
        if (this.publicValue == null) {
            return new byte[0][];
        }
        final byte[] publicValueCopy = new byte[this.publicValue.length];
        System.arraycopy(this.publicValue, 0, publicValueCopy, 0, this.publicValue.length);
        return new byte[][] { publicValueCopy };
    }
    
    /**
     * Returns an empty outer array when there is no value. Otherwise it returns a single array
     * produced by bq.a from formatName and the four fields, where the domain parameters may be
     * null on a value-only key.
     */
    private byte[][] computeKeyData(final String formatName) {
        if (this.publicValue == null) {
            return new byte[0][];
        }
        try {
            return new byte[][] { bq.a(formatName, this.prime, this.subprime, this.base, this.publicValue) };
        }
        catch (JSAFE_Exception ex) {
            return new byte[0][];
        }
    }
    
    /**
     * Only another JA_DSAPublicKey can be equal, while dataEquals also accepts other public key
     * types.
     */
    public boolean equals(final Object o) {
        return o instanceof JA_DSAPublicKey && this.dataEquals(o);
    }
    
    /**
     * Compares this key's fields with whatever the other key can export. Any exception along the
     * way, such as a ClassCastException for a non-key object or an index error on empty data,
     * makes the result false.
     */
    public boolean dataEquals(final Object o) {
        final ASN1Container[] containers = JSAFE_Object.a_3();
        try {
            final JSAFE_PublicKey other = (JSAFE_PublicKey)o;
            // With no public value, this key counts as equal only to a key that reports one
            // particular algorithm name and does not offer the full-key get format.
            if (this.publicValue == null) {
                if (other.getAlgorithm().compareTo(decodeString(-24323, -27416)) != 0) {
                    return false;
                }
                // Offering the full-key name means the other key holds a value and parameters, so
                // it cannot match an empty key.
                final String[] formats = other.getSupportedGetFormats();
                for (int i = 0; i < formats.length; ++i) {
                    if (formats[i].equals(decodeString(-24339, -7494))) {
                        return false;
                    }
                    if (containers != null) {
                        break;
                    }
                }
                return true;
            }
            byte[][] otherData;
            // When this key has parameters, the other key's full data is fetched. If the other key
            // has none, the empty result makes the index access below throw, and the method
            // returns false.
            if (this.prime != null && this.subprime != null && this.base != null) {
                otherData = other.getKeyData(decodeString(-24339, -7494));
            }
            else {
                // A value-only key first checks that the other key offers the value-only format,
                // because asking for an unsupported format would throw.
                final String[] formats = other.getSupportedGetFormats();
                int i = 0;
                while (i < formats.length) {
                    if (formats[i].compareTo(decodeString(-24326, -13856)) == 0) {
                        break;
                    }
                    ++i;
                    if (containers != null) {
                        break;
                    }
                }
                // Running off the end means the value-only format is not offered, so the keys
                // cannot be compared.
                if (i == formats.length) {
                    return false;
                }
                otherData = other.getKeyData(decodeString(-24326, -13856));
                if (containers != null) {
                    otherData = other.getKeyData(decodeString(-24339, -7494));
                }
            }
            // Full key data carries the domain parameters before the public value.
            int valueIndex = 0;
            if (otherData.length > 1) {
                // Each parameter pair is passed to a, and a false result ends the comparison as
                // unequal.
                if (!a(this.prime, null, otherData[0], null)) {
                    return false;
                }
                if (!a(this.subprime, null, otherData[1], null)) {
                    return false;
                }
                if (!a(this.base, null, otherData[2], null)) {
                    return false;
                }
                valueIndex = 3;
            }
            // valueIndex is 3 for full data and 0 for value-only data, which selects the public
            // value in either layout.
            if (!a(this.publicValue, null, otherData[valueIndex], null)) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Builds the copy through copyTo instead of Object.clone, so each array is duplicated rather
     * than shared.
     */
    public Object clone() throws CloneNotSupportedException {
        final JA_DSAPublicKey copy = new JA_DSAPublicKey();
        this.copyTo(copy);
        return copy;
    }
    
    /**
     * Null fields stay null on the target, and each non-null array is cloned so the two keys own
     * separate buffers. Bit counts are copied directly because they are derived from the arrays
     * being copied.
     */
    protected void copyTo(final JA_DSAPublicKey target) throws CloneNotSupportedException {
        if (this.prime != null) {
            target.prime = this.prime.clone();
        }
        if (this.subprime != null) {
            target.subprime = this.subprime.clone();
        }
        if (this.base != null) {
            target.base = this.base.clone();
        }
        if (this.publicValue != null) {
            target.publicValue = this.publicValue.clone();
        }
        target.primeBits = this.primeBits;
        target.subprimeBits = this.subprimeBits;
        target.a((JSAFE_PublicKey)this);
    }
    
    /**
     * Passes the array to overwrite and then drops the reference, so the getters and format lists
     * treat the value as absent.
     */
    private void clearPublicValue() {
        overwrite(this.publicValue);
        this.publicValue = null;
    }
    
    /**
     * Drops all three parameters and resets both bit counts to 0, the same state a new instance
     * starts in.
     */
    private void clearParameters() {
        overwrite(this.prime);
        overwrite(this.base);
        overwrite(this.subprime);
        this.base = null;
        this.subprime = null;
        this.prime = null;
        this.subprimeBits = 0;
        this.primeBits = 0;
    }
    
    /**
     * The superclass state is cleared first, then the value and then the parameters, leaving an
     * instance that reports no get formats.
     */
    public void clearSensitiveData() {
        super.clearSensitiveData();
        this.clearPublicValue();
        this.clearParameters();
    }
    
    /**
     * Clears the key data when the object is finalized. The finally block makes sure
     * super.finalize runs even if clearing throws.
     */
    protected void finalize() {
        try {
            this.clearSensitiveData();
        }
        finally {
            super.finalize();
        }
    }
    
    // Unmasks an entry of the string table on first use and caches the result.
    private static String decodeString(final int id, final int seed) {
        // Turns the id into a slot number. For example, -24321 is 0xFFFFA0FF, and XOR with
        // 0xFFFFA0E9 leaves 0x16, which is slot 22 of the 24-slot table.
        final int index = (id ^ 0xFFFFA0E9) & 0xFFFF;
        // An unfilled slot yields an empty string instead of a null.
        if (encodedStrings[index] == null) return "";
        // Only the first call for a slot does the work. Later calls return the cached string from
        // decodedStrings.
        if (decodedStrings[index] == null) {
            final char[] chars = encodedStrings[index].toCharArray();
            // The low byte of the first stored character selects a value from the switch below.
            final int leadByte = chars[0] & 0xFF;
            int tableValue = 0;
            // Cases 0 to 254 each give a fixed value from 0 to 255, and default covers 255, so
            // every lead byte maps to exactly one key.
            switch (leadByte) {
                case 0: {
                    tableValue = 239;
                    break;
                }
                case 1: {
                    tableValue = 157;
                    break;
                }
                case 2: {
                    tableValue = 227;
                    break;
                }
                case 3: {
                    tableValue = 57;
                    break;
                }
                case 4: {
                    tableValue = 188;
                    break;
                }
                case 5: {
                    tableValue = 88;
                    break;
                }
                case 6: {
                    tableValue = 0;
                    break;
                }
                case 7: {
                    tableValue = 224;
                    break;
                }
                case 8: {
                    tableValue = 220;
                    break;
                }
                case 9: {
                    tableValue = 12;
                    break;
                }
                case 10: {
                    tableValue = 114;
                    break;
                }
                case 11: {
                    tableValue = 66;
                    break;
                }
                case 12: {
                    tableValue = 250;
                    break;
                }
                case 13: {
                    tableValue = 30;
                    break;
                }
                case 14: {
                    tableValue = 115;
                    break;
                }
                case 15: {
                    tableValue = 33;
                    break;
                }
                case 16: {
                    tableValue = 131;
                    break;
                }
                case 17: {
                    tableValue = 221;
                    break;
                }
                case 18: {
                    tableValue = 40;
                    break;
                }
                case 19: {
                    tableValue = 151;
                    break;
                }
                case 20: {
                    tableValue = 6;
                    break;
                }
                case 21: {
                    tableValue = 34;
                    break;
                }
                case 22: {
                    tableValue = 137;
                    break;
                }
                case 23: {
                    tableValue = 186;
                    break;
                }
                case 24: {
                    tableValue = 94;
                    break;
                }
                case 25: {
                    tableValue = 132;
                    break;
                }
                case 26: {
                    tableValue = 125;
                    break;
                }
                case 27: {
                    tableValue = 140;
                    break;
                }
                case 28: {
                    tableValue = 182;
                    break;
                }
                case 29: {
                    tableValue = 180;
                    break;
                }
                case 30: {
                    tableValue = 190;
                    break;
                }
                case 31: {
                    tableValue = 248;
                    break;
                }
                case 32: {
                    tableValue = 91;
                    break;
                }
                case 33: {
                    tableValue = 37;
                    break;
                }
                case 34: {
                    tableValue = 18;
                    break;
                }
                case 35: {
                    tableValue = 142;
                    break;
                }
                case 36: {
                    tableValue = 15;
                    break;
                }
                case 37: {
                    tableValue = 230;
                    break;
                }
                case 38: {
                    tableValue = 99;
                    break;
                }
                case 39: {
                    tableValue = 112;
                    break;
                }
                case 40: {
                    tableValue = 127;
                    break;
                }
                case 41: {
                    tableValue = 168;
                    break;
                }
                case 42: {
                    tableValue = 84;
                    break;
                }
                case 43: {
                    tableValue = 136;
                    break;
                }
                case 44: {
                    tableValue = 183;
                    break;
                }
                case 45: {
                    tableValue = 141;
                    break;
                }
                case 46: {
                    tableValue = 242;
                    break;
                }
                case 47: {
                    tableValue = 120;
                    break;
                }
                case 48: {
                    tableValue = 149;
                    break;
                }
                case 49: {
                    tableValue = 78;
                    break;
                }
                case 50: {
                    tableValue = 50;
                    break;
                }
                case 51: {
                    tableValue = 238;
                    break;
                }
                case 52: {
                    tableValue = 101;
                    break;
                }
                case 53: {
                    tableValue = 47;
                    break;
                }
                case 54: {
                    tableValue = 62;
                    break;
                }
                case 55: {
                    tableValue = 97;
                    break;
                }
                case 56: {
                    tableValue = 111;
                    break;
                }
                case 57: {
                    tableValue = 135;
                    break;
                }
                case 58: {
                    tableValue = 118;
                    break;
                }
                case 59: {
                    tableValue = 119;
                    break;
                }
                case 60: {
                    tableValue = 240;
                    break;
                }
                case 61: {
                    tableValue = 4;
                    break;
                }
                case 62: {
                    tableValue = 3;
                    break;
                }
                case 63: {
                    tableValue = 148;
                    break;
                }
                case 64: {
                    tableValue = 104;
                    break;
                }
                case 65: {
                    tableValue = 152;
                    break;
                }
                case 66: {
                    tableValue = 52;
                    break;
                }
                case 67: {
                    tableValue = 85;
                    break;
                }
                case 68: {
                    tableValue = 51;
                    break;
                }
                case 69: {
                    tableValue = 71;
                    break;
                }
                case 70: {
                    tableValue = 145;
                    break;
                }
                case 71: {
                    tableValue = 218;
                    break;
                }
                case 72: {
                    tableValue = 53;
                    break;
                }
                case 73: {
                    tableValue = 116;
                    break;
                }
                case 74: {
                    tableValue = 1;
                    break;
                }
                case 75: {
                    tableValue = 209;
                    break;
                }
                case 76: {
                    tableValue = 27;
                    break;
                }
                case 77: {
                    tableValue = 29;
                    break;
                }
                case 78: {
                    tableValue = 245;
                    break;
                }
                case 79: {
                    tableValue = 193;
                    break;
                }
                case 80: {
                    tableValue = 155;
                    break;
                }
                case 81: {
                    tableValue = 35;
                    break;
                }
                case 82: {
                    tableValue = 74;
                    break;
                }
                case 83: {
                    tableValue = 126;
                    break;
                }
                case 84: {
                    tableValue = 113;
                    break;
                }
                case 85: {
                    tableValue = 219;
                    break;
                }
                case 86: {
                    tableValue = 212;
                    break;
                }
                case 87: {
                    tableValue = 171;
                    break;
                }
                case 88: {
                    tableValue = 179;
                    break;
                }
                case 89: {
                    tableValue = 59;
                    break;
                }
                case 90: {
                    tableValue = 54;
                    break;
                }
                case 91: {
                    tableValue = 83;
                    break;
                }
                case 92: {
                    tableValue = 13;
                    break;
                }
                case 93: {
                    tableValue = 191;
                    break;
                }
                case 94: {
                    tableValue = 122;
                    break;
                }
                case 95: {
                    tableValue = 185;
                    break;
                }
                case 96: {
                    tableValue = 200;
                    break;
                }
                case 97: {
                    tableValue = 153;
                    break;
                }
                case 98: {
                    tableValue = 39;
                    break;
                }
                case 99: {
                    tableValue = 107;
                    break;
                }
                case 100: {
                    tableValue = 109;
                    break;
                }
                case 101: {
                    tableValue = 79;
                    break;
                }
                case 102: {
                    tableValue = 165;
                    break;
                }
                case 103: {
                    tableValue = 7;
                    break;
                }
                case 104: {
                    tableValue = 80;
                    break;
                }
                case 105: {
                    tableValue = 75;
                    break;
                }
                case 106: {
                    tableValue = 14;
                    break;
                }
                case 107: {
                    tableValue = 144;
                    break;
                }
                case 108: {
                    tableValue = 11;
                    break;
                }
                case 109: {
                    tableValue = 32;
                    break;
                }
                case 110: {
                    tableValue = 175;
                    break;
                }
                case 111: {
                    tableValue = 102;
                    break;
                }
                case 112: {
                    tableValue = 204;
                    break;
                }
                case 113: {
                    tableValue = 195;
                    break;
                }
                case 114: {
                    tableValue = 128;
                    break;
                }
                case 115: {
                    tableValue = 129;
                    break;
                }
                case 116: {
                    tableValue = 17;
                    break;
                }
                case 117: {
                    tableValue = 133;
                    break;
                }
                case 118: {
                    tableValue = 73;
                    break;
                }
                case 119: {
                    tableValue = 46;
                    break;
                }
                case 120: {
                    tableValue = 201;
                    break;
                }
                case 121: {
                    tableValue = 89;
                    break;
                }
                case 122: {
                    tableValue = 197;
                    break;
                }
                case 123: {
                    tableValue = 123;
                    break;
                }
                case 124: {
                    tableValue = 36;
                    break;
                }
                case 125: {
                    tableValue = 192;
                    break;
                }
                case 126: {
                    tableValue = 217;
                    break;
                }
                case 127: {
                    tableValue = 90;
                    break;
                }
                case 128: {
                    tableValue = 70;
                    break;
                }
                case 129: {
                    tableValue = 235;
                    break;
                }
                case 130: {
                    tableValue = 10;
                    break;
                }
                case 131: {
                    tableValue = 237;
                    break;
                }
                case 132: {
                    tableValue = 213;
                    break;
                }
                case 133: {
                    tableValue = 181;
                    break;
                }
                case 134: {
                    tableValue = 236;
                    break;
                }
                case 135: {
                    tableValue = 72;
                    break;
                }
                case 136: {
                    tableValue = 28;
                    break;
                }
                case 137: {
                    tableValue = 21;
                    break;
                }
                case 138: {
                    tableValue = 214;
                    break;
                }
                case 139: {
                    tableValue = 16;
                    break;
                }
                case 140: {
                    tableValue = 172;
                    break;
                }
                case 141: {
                    tableValue = 138;
                    break;
                }
                case 142: {
                    tableValue = 166;
                    break;
                }
                case 143: {
                    tableValue = 251;
                    break;
                }
                case 144: {
                    tableValue = 41;
                    break;
                }
                case 145: {
                    tableValue = 211;
                    break;
                }
                case 146: {
                    tableValue = 38;
                    break;
                }
                case 147: {
                    tableValue = 68;
                    break;
                }
                case 148: {
                    tableValue = 215;
                    break;
                }
                case 149: {
                    tableValue = 234;
                    break;
                }
                case 150: {
                    tableValue = 86;
                    break;
                }
                case 151: {
                    tableValue = 203;
                    break;
                }
                case 152: {
                    tableValue = 189;
                    break;
                }
                case 153: {
                    tableValue = 247;
                    break;
                }
                case 154: {
                    tableValue = 117;
                    break;
                }
                case 155: {
                    tableValue = 22;
                    break;
                }
                case 156: {
                    tableValue = 206;
                    break;
                }
                case 157: {
                    tableValue = 243;
                    break;
                }
                case 158: {
                    tableValue = 194;
                    break;
                }
                case 159: {
                    tableValue = 208;
                    break;
                }
                case 160: {
                    tableValue = 174;
                    break;
                }
                case 161: {
                    tableValue = 233;
                    break;
                }
                case 162: {
                    tableValue = 146;
                    break;
                }
                case 163: {
                    tableValue = 8;
                    break;
                }
                case 164: {
                    tableValue = 216;
                    break;
                }
                case 165: {
                    tableValue = 255;
                    break;
                }
                case 166: {
                    tableValue = 65;
                    break;
                }
                case 167: {
                    tableValue = 45;
                    break;
                }
                case 168: {
                    tableValue = 196;
                    break;
                }
                case 169: {
                    tableValue = 150;
                    break;
                }
                case 170: {
                    tableValue = 231;
                    break;
                }
                case 171: {
                    tableValue = 252;
                    break;
                }
                case 172: {
                    tableValue = 244;
                    break;
                }
                case 173: {
                    tableValue = 82;
                    break;
                }
                case 174: {
                    tableValue = 163;
                    break;
                }
                case 175: {
                    tableValue = 92;
                    break;
                }
                case 176: {
                    tableValue = 110;
                    break;
                }
                case 177: {
                    tableValue = 106;
                    break;
                }
                case 178: {
                    tableValue = 162;
                    break;
                }
                case 179: {
                    tableValue = 160;
                    break;
                }
                case 180: {
                    tableValue = 124;
                    break;
                }
                case 181: {
                    tableValue = 44;
                    break;
                }
                case 182: {
                    tableValue = 26;
                    break;
                }
                case 183: {
                    tableValue = 173;
                    break;
                }
                case 184: {
                    tableValue = 100;
                    break;
                }
                case 185: {
                    tableValue = 69;
                    break;
                }
                case 186: {
                    tableValue = 169;
                    break;
                }
                case 187: {
                    tableValue = 184;
                    break;
                }
                case 188: {
                    tableValue = 164;
                    break;
                }
                case 189: {
                    tableValue = 130;
                    break;
                }
                case 190: {
                    tableValue = 139;
                    break;
                }
                case 191: {
                    tableValue = 134;
                    break;
                }
                case 192: {
                    tableValue = 187;
                    break;
                }
                case 193: {
                    tableValue = 202;
                    break;
                }
                case 194: {
                    tableValue = 178;
                    break;
                }
                case 195: {
                    tableValue = 23;
                    break;
                }
                case 196: {
                    tableValue = 176;
                    break;
                }
                case 197: {
                    tableValue = 222;
                    break;
                }
                case 198: {
                    tableValue = 9;
                    break;
                }
                case 199: {
                    tableValue = 253;
                    break;
                }
                case 200: {
                    tableValue = 63;
                    break;
                }
                case 201: {
                    tableValue = 121;
                    break;
                }
                case 202: {
                    tableValue = 48;
                    break;
                }
                case 203: {
                    tableValue = 5;
                    break;
                }
                case 204: {
                    tableValue = 108;
                    break;
                }
                case 205: {
                    tableValue = 241;
                    break;
                }
                case 206: {
                    tableValue = 49;
                    break;
                }
                case 207: {
                    tableValue = 154;
                    break;
                }
                case 208: {
                    tableValue = 96;
                    break;
                }
                case 209: {
                    tableValue = 210;
                    break;
                }
                case 210: {
                    tableValue = 225;
                    break;
                }
                case 211: {
                    tableValue = 61;
                    break;
                }
                case 212: {
                    tableValue = 56;
                    break;
                }
                case 213: {
                    tableValue = 31;
                    break;
                }
                case 214: {
                    tableValue = 67;
                    break;
                }
                case 215: {
                    tableValue = 205;
                    break;
                }
                case 216: {
                    tableValue = 158;
                    break;
                }
                case 217: {
                    tableValue = 19;
                    break;
                }
                case 218: {
                    tableValue = 93;
                    break;
                }
                case 219: {
                    tableValue = 249;
                    break;
                }
                case 220: {
                    tableValue = 87;
                    break;
                }
                case 221: {
                    tableValue = 43;
                    break;
                }
                case 222: {
                    tableValue = 229;
                    break;
                }
                case 223: {
                    tableValue = 207;
                    break;
                }
                case 224: {
                    tableValue = 64;
                    break;
                }
                case 225: {
                    tableValue = 147;
                    break;
                }
                case 226: {
                    tableValue = 20;
                    break;
                }
                case 227: {
                    tableValue = 156;
                    break;
                }
                case 228: {
                    tableValue = 2;
                    break;
                }
                case 229: {
                    tableValue = 223;
                    break;
                }
                case 230: {
                    tableValue = 246;
                    break;
                }
                case 231: {
                    tableValue = 143;
                    break;
                }
                case 232: {
                    tableValue = 25;
                    break;
                }
                case 233: {
                    tableValue = 159;
                    break;
                }
                case 234: {
                    tableValue = 177;
                    break;
                }
                case 235: {
                    tableValue = 232;
                    break;
                }
                case 236: {
                    tableValue = 58;
                    break;
                }
                case 237: {
                    tableValue = 161;
                    break;
                }
                case 238: {
                    tableValue = 24;
                    break;
                }
                case 239: {
                    tableValue = 167;
                    break;
                }
                case 240: {
                    tableValue = 95;
                    break;
                }
                case 241: {
                    tableValue = 103;
                    break;
                }
                case 242: {
                    tableValue = 105;
                    break;
                }
                case 243: {
                    tableValue = 81;
                    break;
                }
                case 244: {
                    tableValue = 226;
                    break;
                }
                case 245: {
                    tableValue = 42;
                    break;
                }
                case 246: {
                    tableValue = 98;
                    break;
                }
                case 247: {
                    tableValue = 228;
                    break;
                }
                case 248: {
                    tableValue = 77;
                    break;
                }
                case 249: {
                    tableValue = 254;
                    break;
                }
                case 250: {
                    tableValue = 76;
                    break;
                }
                case 251: {
                    tableValue = 170;
                    break;
                }
                case 252: {
                    tableValue = 60;
                    break;
                }
                case 253: {
                    tableValue = 55;
                    break;
                }
                case 254: {
                    tableValue = 199;
                    break;
                }
                default: {
                    tableValue = 198;
                    break;
                }
            }
            final int key = tableValue;
            // The even key is the seed's low byte minus the table value, wrapped into 0..255. For
            // a seed of 0x1234 and a table value of 0x40, 0x34 - 0x40 = -12 becomes 244.
            int evenKey = (seed & 0xFF) - key;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd key uses the seed's second byte the same way. With the same example, 0x12 -
            // 0x40 = -46 becomes 210.
            int oddKey = ((seed & 0xFFFF) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions keep separate running keys, so each character's mask depends
            // on the earlier characters of the same parity.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] ^= (char)evenKey;
                    // After the XOR, the key is rotated right by 3 within 8 bits and mixed with
                    // the character just produced. For example, 244 (0xF4) rotates to 0x9E before
                    // that XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
                }
                else {
                    chars[i] ^= (char)oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
                }
            }
            // Stored interned, so every caller asking for the same slot gets the same String
            // instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
    
    // Splits the packed tables into length-prefixed chunks and unmasks each one.
    static {
        // Filled strictly in order, first from the packed text and then from the tail text, so an
        // entry's slot is its position across both.
        final String[] strings = new String[24];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        // The first chunk has a fixed length. Every later chunk length is read from the character
        // just after the previous chunk.
        int chunkLength = 15;
        // Starting at -1 lets the ++offset at the top of each pass also step over the length
        // character. The first chunk covers [0,15), and the next starts at 16 with its length
        // taken from position 15.
        int offset = -1;
        while (packedLength > 0) {
            ++offset;
            final char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                // The mask repeats with a period of seven positions inside each chunk, restarting
                // at each new chunk.
                switch (k % 7) {
                    case 0: {
                        mask = 121;
                        break;
                    }
                    case 1: {
                        mask = 4;
                        break;
                    }
                    case 2: {
                        mask = 72;
                        break;
                    }
                    case 3: {
                        mask = 53;
                        break;
                    }
                    case 4: {
                        mask = 14;
                        break;
                    }
                    case 5: {
                        mask = 41;
                        break;
                    }
                    default: {
                        mask = 92;
                        break;
                    }
                }
                // Each character is XORed with 110 ^ mask, so at k=0 the mask is 110 ^ 121.
                chunk[k] = (char)(chunk[k] ^ (110 ^ mask));
                ++k;
            } while (k < chunk.length);
            strings[count++] = new String(chunk).intern();
            // Moves to the character after the chunk, which holds the next chunk's length. The
            // loop stops once that position reaches the end of the text.
            offset += chunkLength;
            if (offset >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        // The tail text is split with the same chunk scheme but starts with a chunk length of 3,
        // and its entries continue from the current count.
        final String packedTail = "";
        final int packedTailLength = packedTail.length();
        chunkLength = 3;
        offset = -1;
        while (packedTailLength > 0) {
            ++offset;
            final char[] chunk = packedTail.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0: {
                        mask = 121;
                        break;
                    }
                    case 1: {
                        mask = 4;
                        break;
                    }
                    case 2: {
                        mask = 72;
                        break;
                    }
                    case 3: {
                        mask = 53;
                        break;
                    }
                    case 4: {
                        mask = 14;
                        break;
                    }
                    case 5: {
                        mask = 41;
                        break;
                    }
                    default: {
                        mask = 92;
                        break;
                    }
                }
                // Same position-based mask cycle as above, but combined with 107 instead of 110.
                chunk[k] = (char)(chunk[k] ^ (107 ^ mask));
                ++k;
            } while (k < chunk.length);
            strings[count++] = new String(chunk).intern();
            offset += chunkLength;
            if (offset >= packedTailLength) {
                break;
            }
            chunkLength = packedTail.charAt(offset);
        }
        // Published only after both texts are processed. decodedStrings starts with all 24 slots
        // null, so decodeString fills each one on first use.
        encodedStrings = strings;
        decodedStrings = new String[24];
    }
}

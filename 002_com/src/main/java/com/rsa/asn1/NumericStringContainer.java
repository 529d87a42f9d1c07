/*
 * Holds an ASN.1 NumericString by passing ASN1.NUMERIC_STRING and the fixed value 1 to
 * CharacterStringContainer. Constructors take nothing, a String, or a byte range, with optional
 * length bounds. The check adds a scan that accepts only digits and spaces and reports the first
 * other byte as a character appended to the error message.
 */
package com.rsa.asn1;

public class NumericStringContainer extends CharacterStringContainer
{
    public NumericStringContainer(final int special) throws ASN_Exception {
        super(special, ASN1.NUMERIC_STRING, 1);
    }
    
    public NumericStringContainer(final int special, final int lowerBound, final int upperBound) throws ASN_Exception {
        super(special, ASN1.NUMERIC_STRING, 1, lowerBound, upperBound);
    }
    
    public NumericStringContainer(final int special, final boolean dataPresent, final int tagInfo, final String value) throws ASN_Exception {
        // Missing bounds are passed on as -1 and -1.
        this(special, dataPresent, tagInfo, value, -1, -1);
    }
    
    public NumericStringContainer(final int special, final boolean dataPresent, final int tagInfo, final String value, final int lowerBound, final int upperBound) throws ASN_Exception {
        super(special, dataPresent, tagInfo, ASN1.NUMERIC_STRING, value, 1, lowerBound, upperBound);
    }
    
    public NumericStringContainer(final int special, final boolean dataPresent, final int tagInfo, final byte[] array, final int offset, final int length) throws ASN_Exception {
        // The byte-range form defaults its bounds to -1 and -1 in the same way.
        this(special, dataPresent, tagInfo, array, offset, length, -1, -1);
    }
    
    public NumericStringContainer(final int special, final boolean dataPresent, final int tagInfo, final byte[] array, final int offset, final int length, final int lowerBound, final int upperBound) throws ASN_Exception {
        super(special, dataPresent, tagInfo, ASN1.NUMERIC_STRING, array, offset, length, 1, 1, lowerBound, upperBound);
    }
    
    public NumericStringContainer(final int special, final boolean dataPresent, final int tagInfo, final int dataFlags, final byte[] array, final int offset, final int length, final int lowerBound, final int upperBound) throws ASN_Exception {
        super(special, dataPresent, tagInfo, ASN1.NUMERIC_STRING, dataFlags, array, offset, length, 1, 1, lowerBound, upperBound);
    }
    
    /**
     * The inherited check always runs first. The character scan follows only when check is true
     * and the inherited field b is false.
     */
    protected void a(final boolean check) throws ASN_Exception {
        final String loopGuard = ASN_Exception.b();
        try {
            super.a(check);
            if (b) {
                return;
            }
            if (check) {
                // Only the digits 0-9 and the space character are allowed.
                int i = this.dataOffset;
                while (i < this.dataLen + this.dataOffset) {
                    // Bytes 48 to 57 and 32 pass. Any other byte, including every negative one,
                    // ends the scan; in "12-3", '-' (45) stops it at the third byte.
                    if ((this.data[i] < 48 || this.data[i] >= 58) && this.data[i] != 32) {
                        break;
                    }
                    ++i;
                    if (loopGuard == null) {
                        break;
                    }
                }
                // Reaching the end means all bytes passed. An empty range returns here without a
                // scan.
                if (i >= this.dataLen + this.dataOffset) {
                    return;
                }
                // The & 0xFF keeps bytes from 0x80 upward positive, so the message shows their
                // character instead of a sign-extended value.
                final char invalid = (char)(this.data[i] & 0xFF);
                throw new ASN_Exception(invalidCharacterMessage + invalid);
            }
        }
        catch (ASN_Exception thrown) {
            throw b(thrown);
        }
    }
    
    /**
     * True only for a NumericStringContainer or a subclass.
     */
    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof NumericStringContainer;
    }
    
    /**
     * Creates an empty instance from the inherited h, i, c and d, returning null if construction
     * throws.
     */
    protected ASN1Container b() {
        try {
            return new NumericStringContainer(h, true, i, null, 0, 0, c, d);
        }
        catch (ASN_Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns its argument unchanged, so the catch above rethrows the same exception.
     */
    private static ASN_Exception b(final ASN_Exception ex) {
        return ex;
    }
    
    private static final String invalidCharacterMessage;
    
    static {
        // Builds the invalid-character prefix by XORing each character with key ^ mask, choosing
        // the mask by index modulo 7, then interning the result.
        final char[] chars = "".toCharArray();
        final int length = chars.length;
        int index = 0;
        final int key = 92;
        // 0 = decode the next character, 1 = check whether all characters are decoded
        int state = (length == 1) ? 0 : 1;
        while (true) {
            if (state == 0) {
                final int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 47;
                        break;
                    }
                    case 1: {
                        mask = 51;
                        break;
                    }
                    case 2: {
                        mask = 122;
                        break;
                    }
                    case 3: {
                        mask = 97;
                        break;
                    }
                    case 4: {
                        mask = 53;
                        break;
                    }
                    case 5: {
                        mask = 126;
                        break;
                    }
                    default: {
                        mask = 86;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
                ++index;
                state = 1;
                continue;
            }
            // When index reaches length, every character has been processed, so the message is
            // stored and the loop ends.
            if (length <= index) {
                invalidCharacterMessage = new String(chars).intern();
                break;
            }
            state = 0;
        }
    }
}

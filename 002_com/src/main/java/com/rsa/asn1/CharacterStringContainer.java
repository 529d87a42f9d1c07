/*
 * Holds a character string of one universal type as a slice of a byte array, with optional length
 * bounds. The constructor chains fill in defaults and end in the one that stores the type and
 * bounds and passes any given data through setDecoded, so built and decoded strings are checked
 * the same way. A String value is stored as its UTF-8 bytes.
 */
package com.rsa.asn1;

import java.nio.charset.StandardCharsets;

/**
 * A character string of one universal type, with optional bounds on its length.
 */
public abstract class CharacterStringContainer extends ASN1Container
{
    /** The universal type, such as ASN1.IA5_STRING. */
    private final int type;

    protected CharacterStringContainer(final int special, final int type, final int w) throws ASN_Exception {
        this(special, type, w, -1, -1);
    }

    protected CharacterStringContainer(final int special, final int type, final int w, final int lowerBound, final int upperBound) throws ASN_Exception {
        // No data is given, so b stays true and the bounds check waits for data. With dataPresent
        // true, the string encodes as empty.
        this(special, true, 0, type, null, 0, 0, w, 1, lowerBound, upperBound);
    }

    protected CharacterStringContainer(final int special, final boolean dataPresent, final int tagInfo, final int type, final String value, final int w, final int lowerBound, final int upperBound) throws ASN_Exception {
        this(special, dataPresent, tagInfo, type, value == null ? null : value.getBytes(StandardCharsets.UTF_8), w, lowerBound, upperBound);
    }

    private CharacterStringContainer(final int special, final boolean dataPresent, final int tagInfo, final int type, final byte[] bytes, final int w, final int lowerBound, final int upperBound) throws ASN_Exception {
        this(special, dataPresent, tagInfo, type, bytes, 0, bytes == null ? 0 : bytes.length, w, 1, lowerBound, upperBound);
    }

    /**
     * dataFlags is dropped, and the call continues as the constructor without it.
     */
    protected CharacterStringContainer(final int special, final boolean dataPresent, final int tagInfo, final int type, final int dataFlags, final byte[] array, final int offset, final int length, final int w, final int x, final int lowerBound, final int upperBound) throws ASN_Exception {
        this(special, dataPresent, tagInfo, type, array, offset, length, w, x, lowerBound, upperBound);
    }

    protected CharacterStringContainer(final int special, final boolean dataPresent, final int tagInfo, final int type, final byte[] array, final int offset, final int length, final int w, final int x, final int lowerBound, final int upperBound) throws ASN_Exception {
        super(special, dataPresent, tagInfo);
        this.type = type;
        this.c = lowerBound;
        this.d = upperBound;
        if (array != null) {
            setDecoded(array, offset, length);
        }
    }

    /** Checks the bounds of the data length; subclasses add their character set. */
    protected void a(final boolean check) throws ASN_Exception {
        // Nothing is checked while b says there is no data, or when the caller passes false.
        if (b || !check) {
            return;
        }
        // A bound of -1 means no limit. Length is counted in bytes, so UTF-8 text can exceed its
        // character count; for example, bounds 1..4 reject a 5-byte value.
        if ((c >= 0 && dataLen < c) || (d >= 0 && dataLen > d)) {
            throw new ASN_Exception("String length " + dataLen + " is outside " + c + ".." + d);
        }
    }

    int universalTag() {
        // The type keeps the tag above its low eight bits, and the shift drops those bits.
        return type >> 8;
    }

    byte[] contents() {
        final byte[] out = new byte[dataLen];
        // With no data, dataLen is 0, so the result is an empty array.
        if (data != null) {
            System.arraycopy(data, dataOffset, out, 0, dataLen);
        }
        return out;
    }

    void setDecoded(final byte[] in, final int offset, final int length) throws ASN_Exception {
        // Keeps the caller's array rather than a copy, so later changes to that array change this
        // string.
        data = in;
        dataOffset = offset;
        dataLen = length;
        dataPresent = true;
        b = false;
        // The check runs after b is cleared, so decoded data is always checked against the bounds.
        a(true);
    }
}

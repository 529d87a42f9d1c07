/*
 * Holds a BIT STRING as a slice of a byte array plus its used-bit count. contents prepends the
 * unused-bits octet when encoding, and setDecoded strips it when decoding, so data never includes
 * that octet.
 */
package com.rsa.asn1;

/**
 * A BIT STRING; its data is the octets after the unused-bits octet.
 */
public class BitStringContainer extends ASN1Container
{
    /** The number of bits used. */
    private int bitCount;

    public BitStringContainer(final int special, final boolean dataPresent, final int tagInfo, final byte[] array, final int offset, final int length, final int bitCount, final boolean namedBits) throws ASN_Exception {
        super(special, dataPresent, tagInfo);
        // Between 0 and 7 bits may be unused; for example, 3 octets allow 17 to 24 bits.
        if (bitCount > 8 * length || bitCount < 8 * length - 7) {
            throw new ASN_Exception("A BIT STRING of " + length + " octets cannot hold " + bitCount + " bits");
        }
        data = array;
        dataOffset = offset;
        dataLen = length;
        this.bitCount = bitCount;
        b = array == null;
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof BitStringContainer;
    }

    protected ASN1Container b() {
        try {
            // Zero octets with zero bits pass the check, so this element template never hits the
            // catch.
            return new BitStringContainer(h, false, i, null, 0, 0, 0, false);
        }
        catch (ASN_Exception ex) {
            return null;
        }
    }

    int universalTag() {
        return 0x03;
    }

    byte[] contents() {
        final byte[] out = new byte[dataLen + 1];
        // For example, 2 octets holding 13 bits give an unused count of 3.
        out[0] = (byte) (8 * dataLen - bitCount);
        if (data != null) {
            System.arraycopy(data, dataOffset, out, 1, dataLen);
        }
        return out;
    }

    void setDecoded(final byte[] in, final int offset, final int length) throws ASN_Exception {
        // The leading octet is the unused count, from 0 to 7, and it must be 0 when no octets
        // follow it.
        if (length == 0 || (in[offset] & 0xFF) > 7 || (length == 1 && in[offset] != 0)) {
            throw new ASN_Exception("Invalid BIT STRING");
        }
        data = in;
        dataOffset = offset + 1;
        dataLen = length - 1;
        bitCount = 8 * dataLen - in[offset];
        dataPresent = true;
        b = false;
    }
}

/*
 * Holds an INTEGER's content octets, either built from an int or pointed at inside a decoded
 * buffer, and hands out a copy of just those octets for encoding under universal tag 0x02.
 */
package com.rsa.asn1;

import java.math.BigInteger;

/**
 * An INTEGER; its data is the two's complement content octets.
 */
public class IntegerContainer extends ASN1Container
{
    public IntegerContainer(final int special, final boolean dataPresent, final int tagInfo, final int value) throws ASN_Exception {
        super(special, dataPresent, tagInfo);
        if (dataPresent) {
            // BigInteger gives the minimal two's complement form, so 255 becomes 00 FF and -1
            // becomes FF; a positive value with its top bit set gains a leading zero.
            data = BigInteger.valueOf(value).toByteArray();
            dataLen = data.length;
            b = false;
        }
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof IntegerContainer;
    }

    protected ASN1Container b() {
        try {
            return new IntegerContainer(h, false, i, 0);
        }
        catch (ASN_Exception ex) {
            return null;
        }
    }

    int universalTag() {
        return 0x02;
    }

    byte[] contents() {
        // Copies only the dataLen octets from dataOffset, so the decode buffer, which setDecoded
        // keeps by reference, is not handed out.
        final byte[] out = new byte[dataLen];
        System.arraycopy(data, dataOffset, out, 0, dataLen);
        return out;
    }

    void setDecoded(final byte[] in, final int offset, final int length) throws ASN_Exception {
        // DER needs at least one content octet for an INTEGER, so an empty one is rejected before
        // anything is stored.
        if (length == 0) {
            throw new ASN_Exception("INTEGER with no content");
        }
        data = in;
        dataOffset = offset;
        dataLen = length;
        dataPresent = true;
        b = false;
    }
}

package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * An element given or taken as its whole encoding (tag, length and contents). Its bytes are written verbatim,
 * with any tags already inside; a present element with no bytes writes nothing.
 */
public class EncodedContainer extends ASN1Container
{
    /** An element to decode: its special says which tag it takes (the type bits, or any). */
    public EncodedContainer(final int special) {
        super(special, true, 0);
    }

    public EncodedContainer(final int special, final boolean dataPresent, final int tagInfo, final byte[] array, final int offset, final int length) {
        super(special, dataPresent, tagInfo);
        data = array;
        dataOffset = offset;
        dataLen = length;
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof EncodedContainer;
    }

    protected ASN1Container b() {
        return new EncodedContainer(h);
    }

    int universalTag() {
        final int type = (h >> 8) & 0xFF;
        return type == 0 || type == 0xFF ? -1 : type;
    }

    @Override
    void derEncode(final ByteArrayOutputStream out) {
        if (data != null && dataLen > 0) {
            out.write(data, dataOffset, dataLen);
        }
    }

    byte[] contents() {
        throw new IllegalStateException("An EncodedContainer is written verbatim");
    }

    void setDecoded(final byte[] in, final int offset, final int length) {
        data = in;
        dataOffset = offset;
        dataLen = length;
        dataPresent = true;
    }
}

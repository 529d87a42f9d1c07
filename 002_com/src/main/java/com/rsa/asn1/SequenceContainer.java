package com.rsa.asn1;

/**
 * Opens a SEQUENCE in a flat template; the entries up to its EndContainer are its children.
 */
public class SequenceContainer extends ASN1Container
{
    public SequenceContainer(final int special, final boolean dataPresent, final int tagInfo) {
        super(special, dataPresent, tagInfo);
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof SequenceContainer;
    }

    protected ASN1Container b() {
        return new SequenceContainer(h, true, i);
    }

    int universalTag() {
        return 0x30;
    }

    byte[] contents() {
        throw new IllegalStateException("The template encodes a SEQUENCE's children");
    }

    void setDecoded(final byte[] in, final int offset, final int length) {
        dataPresent = true;
    }
}

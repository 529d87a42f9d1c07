/*
 * A marker with no tag of its own and no content: universalTag gives -1, contents throws, and
 * decoding into it records nothing, so it carries only its place in the template.
 */
package com.rsa.asn1;

/**
 * Closes the innermost SequenceContainer of a flat template.
 */
public class EndContainer extends ASN1Container
{
    public EndContainer() {
        super(0, true, 0);
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof EndContainer;
    }

    protected ASN1Container b() {
        return new EndContainer();
    }

    int universalTag() {
        return -1;
    }

    byte[] contents() {
        throw new IllegalStateException("An EndContainer has no contents");
    }

    void setDecoded(final byte[] in, final int offset, final int length) {
    }
}

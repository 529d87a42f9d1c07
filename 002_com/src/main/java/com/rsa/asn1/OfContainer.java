/*
 * Holds the elements of a SEQUENCE OF or SET OF, each checked against an element template before
 * it is added. Encoding runs derEncode on every element into its own byte array, sorts those
 * arrays for a SET OF, and joins them in order. Decoding only marks the container present;
 * newElement asks the template for a fresh empty element to fill, and clear empties the list so
 * the container can be reused.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SEQUENCE OF or SET OF; its elements are containers of the kind of its element template. A SET OF is
 * encoded with its elements sorted, as DER requires.
 */
public class OfContainer extends ASN1Container
{
    /** ASN1.SEQUENCE or ASN1.SET. */
    private final int ofType;
    /**
     * The template decides which containers addContainer accepts and makes the empty copies
     * newElement returns.
     */
    private final ASN1Container element;
    private final List<ASN1Container> elements = new ArrayList<ASN1Container>();

    public OfContainer(final int special, final boolean dataPresent, final int tagInfo, final int ofType, final ASN1Container element) throws ASN_Exception {
        super(special, dataPresent, tagInfo);
        // Only the two OF types are accepted; anything else throws at construction.
        if (ofType != ASN1.SEQUENCE && ofType != ASN1.SET) {
            throw new ASN_Exception("Not SEQUENCE OF or SET OF: " + ofType);
        }
        this.ofType = ofType;
        this.element = element;
    }

    public void addContainer(final ASN1Container container) throws ASN_Exception {
        // A null container or one the template does not accept throws, so the list holds only
        // elements of the template's kind.
        if (container == null || !element.a(container)) {
            throw new ASN_Exception("Element of the wrong kind");
        }
        elements.add(container);
    }

    public int getContainerCount() {
        return elements.size();
    }

    public ASN1Container containerAt(final int index) {
        return elements.get(index);
    }

    protected boolean a(final ASN1Container asn1Container) {
        return asn1Container instanceof OfContainer;
    }

    protected ASN1Container b() {
        try {
            // The copy shares the element template but starts with an empty element list.
            return new OfContainer(h, true, i, ofType, element);
        }
        catch (ASN_Exception ex) {
            return null;
        }
    }

    /** A new element to decode into. */
    ASN1Container newElement() {
        return element.b();
    }

    void clear() {
        elements.clear();
    }

    int universalTag() {
        // The universal tag is read from bits 8 and up of the type constant.
        return ofType >> 8;
    }

    byte[] contents() throws ASN_Exception {
        final byte[][] encodings = new byte[elements.size()][];
        for (int k = 0; k < encodings.length; k++) {
            final ByteArrayOutputStream one = new ByteArrayOutputStream();
            elements.get(k).derEncode(one);
            encodings[k] = one.toByteArray();
        }
        if (ofType == ASN1.SET) {
            // DER orders SET OF elements by their encodings compared as unsigned bytes, so 02 01
            // 05 sorts before 04 01 00, and an encoding that is a prefix of a longer one sorts
            // first.
            Arrays.sort(encodings, Arrays::compareUnsigned);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] encoding : encodings) {
            out.write(encoding, 0, encoding.length);
        }
        return out.toByteArray();
    }

    void setDecoded(final byte[] in, final int offset, final int length) {
        // Only presence is recorded; the bytes given are not kept.
        dataPresent = true;
    }
}

package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * One element of a flat ASN.1 template: its "special" (tagging and OPTIONAL/DEFAULT, as in ASN1's constants),
 * whether it is present, and its data.
 */
public abstract class ASN1Container
{
    /** The data: for a string its octets, for an EncodedContainer a whole TLV. */
    public byte[] data;
    public int dataOffset;
    public int dataLen;
    /** Whether the element is present in the encoding. */
    public boolean dataPresent;
    /** True when there is no data to check. */
    protected boolean b;
    /** The special: tag number, tag class, EXPLICIT, OPTIONAL and DEFAULT bits. */
    protected int h;
    /** The tag information given to the constructor. */
    protected int i;
    /** Lower and upper bounds of the data length; -1 for none. */
    protected int c = -1;
    protected int d = -1;

    protected ASN1Container(final int special, final boolean dataPresent, final int tagInfo) {
        this.h = special;
        this.dataPresent = dataPresent;
        this.i = tagInfo;
        this.b = true;
    }

    /** Whether the other container is of the same kind. */
    protected abstract boolean a(ASN1Container asn1Container);

    /** A new empty container of the same kind and tagging, as an element of SEQUENCE OF / SET OF. */
    protected abstract ASN1Container b();

    /** The universal tag byte of this kind, or -1 when any tag is accepted. */
    abstract int universalTag();

    /** The content octets when encoding. */
    abstract byte[] contents() throws ASN_Exception;

    /** Takes the decoded content octets (for an EncodedContainer, the whole TLV). */
    abstract void setDecoded(byte[] in, int offset, int length) throws ASN_Exception;

    /** Writes this element, tagged as its special says. */
    void derEncode(final ByteArrayOutputStream out) throws ASN_Exception {
        writeTagged(out, universalTag(), contents());
    }

    boolean isOptional() {
        return (h & (ASN1.OPTIONAL | ASN1.DEFAULT)) != 0;
    }

    boolean isExplicit() {
        return (h & ASN1.e) != 0 && (h & ASN1.d) != 0;
    }

    /** The tag byte that comes first in the encoding of this element. */
    int outerTag() {
        final int tagClass = h & ASN1.d;
        if (tagClass == 0) {
            return universalTag();
        }
        final int tag = (tagClass >> 16) | (h & ASN1.i);
        return isExplicit() ? tag | 0x20 : tag | (universalTag() & 0x20);
    }

    void writeTagged(final ByteArrayOutputStream out, final int universalTag, final byte[] content) {
        if (isExplicit()) {
            writeTLV(out, outerTag(), tlv(universalTag, content));
        } else {
            writeTLV(out, outerTag(), content);
        }
    }

    static byte[] tlv(final int tag, final byte[] content) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTLV(out, tag, content);
        return out.toByteArray();
    }

    static void writeTLV(final ByteArrayOutputStream out, final int tag, final byte[] content) {
        out.write(tag);
        final int len = content.length;
        if (len < 128) {
            out.write(len);
        } else {
            int n = 0;
            for (int v = len; v > 0; v >>>= 8) {
                n++;
            }
            out.write(0x80 | n);
            for (int k = n - 1; k >= 0; k--) {
                out.write(len >>> (8 * k));
            }
        }
        out.write(content, 0, len);
    }

    /** Always 0: no container flag is set. */
    public static int getFlag() {
        return 0;
    }

    public static int getFlagCount() {
        return 0;
    }

    public static void setFlagCount(final int count) {
    }

    public static int getFlagState() {
        return 0;
    }
}

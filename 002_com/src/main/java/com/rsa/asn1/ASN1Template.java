/*
 * Encodes and decodes one ASN.1 structure laid out as a flat array, where a SequenceContainer, its
 * children and a matching EndContainer form a bracket that may nest. derEncodeInit walks the array
 * through the recursive encode and caches the DER, and derEncode copies that cache.
 * berDecodeUpdate walks the array through decode, which moves the shared cursor pos, finds each
 * element's bounds with header, and marks absent optional elements. berDecodeFinal only checks
 * that an update ran.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * A flat list of containers, SequenceContainer ... EndContainer bracketing the children of a SEQUENCE, that
 * is encoded to DER or decoded from BER (definite or indefinite length).
 */
public class ASN1Template
{
    private final ASN1Container[] containers;
    /**
     * Cached DER from the last derEncodeInit. derEncode reuses it, so container changes made after
     * encoding are not seen until derEncodeInit runs again.
     */
    private byte[] encoding;
    /**
     * Read cursor shared by every decode call during one berDecodeUpdate.
     */
    private int pos;
    private boolean decoded;

    public ASN1Template(final ASN1Container[] containers) {
        this.containers = containers;
    }

    /** Encodes the template and returns the exact length of its DER. */
    public int derEncodeInit() throws ASN_Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // encode returns the index after everything it consumed, a whole bracket for a sequence,
        // so this loop only visits top-level entries.
        for (int index = 0; index < containers.length; ) {
            index = encode(index, out);
        }
        encoding = out.toByteArray();
        return encoding.length;
    }

    /** Writes the DER at offset and returns its length. */
    public int derEncode(final byte[] output, final int offset) throws ASN_Exception {
        if (encoding == null) {
            derEncodeInit();
        }
        // The output needs room for encoding.length bytes from offset; derEncodeInit returns that
        // length.
        System.arraycopy(encoding, 0, output, offset, encoding.length);
        return encoding.length;
    }

    private int encode(final int index, final ByteArrayOutputStream out) throws ASN_Exception {
        final ASN1Container c = entry(index);
        if (c instanceof EndContainer) {
            throw new ASN_Exception("EndContainer without its SequenceContainer");
        }
        if (!(c instanceof SequenceContainer)) {
            if (c.dataPresent) {
                c.derEncode(out);
            }
            return index + 1;
        }
        // Children go into their own buffer first, because the sequence's length octets need their
        // total size.
        final ByteArrayOutputStream children = new ByteArrayOutputStream();
        int next = index + 1;
        while (!(entry(next) instanceof EndContainer)) {
            next = encode(next, children);
        }
        // An absent sequence still consumes its children and EndContainer, so the whole bracket is
        // skipped.
        if (c.dataPresent) {
            c.writeTagged(out, 0x30, children.toByteArray());
        }
        return next + 1;
    }

    private ASN1Container entry(final int index) throws ASN_Exception {
        if (index >= containers.length) {
            throw new ASN_Exception("SequenceContainer without its EndContainer");
        }
        if (containers[index] == null) {
            throw new ASN_Exception("Template entry " + index + " is null");
        }
        return containers[index];
    }

    public void berDecodeInit() {
        decoded = false;
    }

    /** Decodes the template from input[offset, offset + length) and returns the number of bytes it took. */
    public int berDecodeUpdate(final byte[] input, final int offset, final int length) throws ASN_Exception {
        // The return value is how far pos moved from offset, so bytes after the structure are left
        // unread.
        pos = offset;
        for (int index = 0; index < containers.length; ) {
            index = decode(index, input, offset + length);
        }
        decoded = true;
        return pos - offset;
    }

    public void berDecodeFinal() throws ASN_Exception {
        if (!decoded) {
            throw new ASN_Exception("Nothing was decoded");
        }
    }

    private int decode(final int index, final byte[] in, final int end) throws ASN_Exception {
        final ASN1Container c = entry(index);
        // For a sequence, close is the index of its EndContainer, so an absent optional sequence
        // skips its whole bracket.
        final int close = c instanceof SequenceContainer ? closing(index) : index;
        final int expected = c.outerTag();
        // An outerTag of -1 accepts any tag. For example, an optional entry expecting 0xA0 that
        // meets 0x02 is marked absent, and the same byte is offered to the next entry.
        if (pos >= end || (expected != -1 && expected != (in[pos] & 0xFF))) {
            if (!c.isOptional()) {
                throw new ASN_Exception(pos >= end ? "Input ends too early" : "Unexpected tag " + (in[pos] & 0xFF) + " at " + pos);
            }
            c.dataPresent = false;
            return close + 1;
        }
        final int[] whole = header(in, pos, end);
        // An EncodedContainer takes the whole TLV, header included.
        if (c instanceof EncodedContainer) {
            c.setDecoded(in, pos, whole[2] - pos);
            pos = whole[2];
            return index + 1;
        }
        int[] content = whole;
        if (c.isExplicit()) {
            content = header(in, whole[0], whole[1]);
            // The inner TLV must carry the universal tag and fill the outer contents exactly.
            if ((in[whole[0]] & 0xFF) != c.universalTag() || content[2] != whole[1]) {
                throw new ASN_Exception("Bad EXPLICIT contents at " + whole[0]);
            }
        }
        if (c instanceof SequenceContainer) {
            pos = content[0];
            // Children decode against the sequence's content end, so none of them can read past
            // it.
            for (int next = index + 1; next < close; ) {
                next = decode(next, in, content[1]);
            }
            if (pos != content[1]) {
                throw new ASN_Exception("Extra data in SEQUENCE at " + pos);
            }
            c.setDecoded(in, content[0], content[1] - content[0]);
        } else if (c instanceof OfContainer) {
            final OfContainer of = (OfContainer) c;
            of.clear();
            // Each SEQUENCE OF or SET OF element is decoded by a one-entry template, and the
            // length it returns moves p forward.
            for (int p = content[0]; p < content[1]; ) {
                final ASN1Container element = of.newElement();
                p += new ASN1Template(new ASN1Container[] { element }).berDecodeUpdate(in, p, content[1] - p);
                of.addContainer(element);
            }
            of.setDecoded(in, content[0], content[1] - content[0]);
        } else {
            c.setDecoded(in, content[0], content[1] - content[0]);
        }
        // For an indefinite length, whole[2] lies past the end-of-contents octets.
        pos = whole[2];
        return close + 1;
    }

    /** The index of the EndContainer that closes the SequenceContainer at index. */
    private int closing(final int index) throws ASN_Exception {
        // Counting nested SequenceContainers keeps an inner EndContainer from closing the outer
        // one. For example, Seq, Seq, Int, End, End starting at 0 returns 4.
        int depth = 0;
        for (int k = index; ; k++) {
            final ASN1Container c = entry(k);
            if (c instanceof SequenceContainer) {
                depth++;
            } else if (c instanceof EndContainer && --depth == 0) {
                return k;
            }
        }
    }

    /**
     * Reads the tag and length at p: returns the start and end of the contents and the end of the element.
     * For an indefinite length, the contents end at the end-of-contents octets.
     */
    private static int[] header(final byte[] in, int p, final int end) throws ASN_Exception {
        if (p + 2 > end) {
            throw new ASN_Exception("Input ends too early");
        }
        // A low tag field of 31 means the tag number continues in further octets.
        if ((in[p] & 0x1F) == 0x1F) {
            throw new ASN_Exception("Multi-byte tags are not supported");
        }
        final boolean constructed = (in[p] & 0x20) != 0;
        int len = in[p + 1] & 0xFF;
        p += 2;
        // In the indefinite form, the contents run to the first 00 00 found at an element
        // boundary, and nested elements are skipped using their own headers.
        if (len == 0x80) {
            if (!constructed) {
                throw new ASN_Exception("Indefinite length on a primitive element");
            }
            int q = p;
            while (q + 2 <= end && (in[q] != 0 || in[q + 1] != 0)) {
                q = header(in, q, end)[2];
            }
            if (q + 2 > end) {
                throw new ASN_Exception("Missing end-of-contents");
            }
            return new int[] { p, q, q + 2 };
        }
        // In the long form, the low seven bits count the length octets. For example, 82 01 00
        // gives 256. Four octets can overflow to a negative value, which the next check rejects.
        if (len > 0x80) {
            final int n = len & 0x7F;
            if (n > 4 || p + n > end) {
                throw new ASN_Exception("Bad length");
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (in[p++] & 0xFF);
            }
        }
        if (len < 0 || p + len > end) {
            throw new ASN_Exception("Length beyond the input");
        }
        // For a definite length, the end of the contents and the end of the element are the same.
        return new int[] { p, p + len, p + len };
    }
}

/*
 * Checks the container-based ASN.1 encoder and decoder in com.rsa.asn1 against Bouncy Castle. A
 * template is a flat array of containers, where a SequenceContainer opens a level and an
 * EndContainer closes it. derEncode turns filled containers into DER, and berDecode fills empty
 * ones from input and returns the number of bytes used. The tests cover tags, SEQUENCE OF and SET
 * OF, definite and indefinite lengths, decode errors, and the character and length checks of the
 * string types.
 */
package com.rsa.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

public class ASN1Test
{
    /**
     * The anonymous vector adds the items in its initializer, so they keep their argument order.
     */
    private static DERSequence bcSequence(final org.bouncycastle.asn1.ASN1Encodable... items) {
        return new DERSequence(new ASN1EncodableVector() {{ for (final org.bouncycastle.asn1.ASN1Encodable e : items) add(e); }});
    }

    private static String text(final ASN1Container c) {
        // A decoded container points into its buffer through data, dataOffset and dataLen; this
        // reads that slice as text.
        return new String(c.data, c.dataOffset, c.dataLen);
    }

    @Test
    public void derEncodeEqualsBouncyCastle() throws Exception {
        // Flags 0 mean a universal tag with no options, and true marks each value as present.
        final byte[] der = ASN1.derEncode(new ASN1Container[] {
            new SequenceContainer(0, true, 0),
            new IntegerContainer(0, true, 0, 5),
            new IA5StringContainer(0, true, 0, "abc"),
            new NumericStringContainer(0, true, 0, "123"),
            new EndContainer() });
        assertArrayEquals(bcSequence(new ASN1Integer(5), new DERIA5String("abc"), new DERNumericString("123")).getEncoded(), der);
        // The expected hex reads as 30 0d (a 13-byte SEQUENCE), then 02 01 05, 16 03 "abc" and 12
        // 03 "123". The leading byte is nonzero, so BigInteger drops none.
        assertEquals("300d020105160361626312033132 33".replace(" ", ""), new BigInteger(1, der).toString(16));
    }

    @Test
    public void tagsFollowTheSpecial() throws Exception {
        final byte[] der = ASN1.derEncode(new ASN1Container[] {
            new SequenceContainer(0, true, 0),
            new IntegerContainer(ASN1.OPTIONAL | ASN1.CONTEXT_EXPLICIT | 2, false, 0, 9),
            new IntegerContainer(ASN1.CONTEXT_EXPLICIT, true, 0, 7),
            new IA5StringContainer(ASN1.CONTEXT_IMPLICIT | 1, true, 0, "x"),
            new SequenceContainer(ASN1.CONTEXT_EXPLICIT | 3, true, 0),
            new IntegerContainer(0, true, 0, 300),
            new EndContainer(),
            new EndContainer() });
        assertArrayEquals(bcSequence(new DERTaggedObject(true, 0, new ASN1Integer(7)),
            new DERTaggedObject(false, 1, new DERIA5String("x")),
            new DERTaggedObject(true, 3, bcSequence(new ASN1Integer(300)))).getEncoded(), der);
    }

    @Test
    public void sequenceOfAndSortedSetOf() throws Exception {
        for (final int type : new int[] { ASN1.SEQUENCE, ASN1.SET }) {
            // The second container is the element template, and added elements must match its
            // type.
            final OfContainer of = new OfContainer(0, true, 0, type, new IA5StringContainer(0));
            for (final String s : new String[] { "b", "aa", "a" })
                of.addContainer(new IA5StringContainer(0, true, 0, s));
            final ASN1EncodableVector v = new ASN1EncodableVector();
            for (final String s : new String[] { "b", "aa", "a" })
                v.add(new DERIA5String(s));
            // DER sorts SET OF by the elements' encodings, length byte included. The set therefore
            // encodes as "a", "b", "aa", while the sequence keeps "b", "aa", "a".
            final byte[] expected = (type == ASN1.SET ? new DERSet(v) : new DERSequence(v)).getEncoded();
            assertArrayEquals(expected, ASN1.derEncode(new ASN1Container[] { of }));

            final OfContainer decoded = new OfContainer(0, true, 0, type, new IA5StringContainer(0));
            // The return value is the number of bytes consumed, here the whole encoding.
            assertEquals(expected.length, ASN1.berDecode(expected, 0, new ASN1Container[] { decoded }));
            assertEquals(3, decoded.getContainerCount());
            assertEquals(type == ASN1.SET ? "a" : "b", text(decoded.containerAt(0)));
        }
        try {
            // An INTEGER does not match the IA5String element template, so addContainer throws.
            new OfContainer(0, true, 0, ASN1.SEQUENCE, new IA5StringContainer(0)).addContainer(new IntegerContainer(0, true, 0, 1));
            fail();
        } catch (ASN_Exception expected) {
        }
    }

    @Test
    public void berDecodeFillsTheContainersDefiniteAndIndefinite() throws Exception {
        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(-129));
        v.add(new DERTaggedObject(true, 0, new DERIA5String("abc")));
        v.add(new DERNumericString("12 34"));
        v.add(new DERSequence(new ASN1Integer(1)));
        // The same content is tried first with definite DER lengths, then as BER with an
        // indefinite length closed by two zero bytes.
        for (final byte[] bc : new byte[][] { new DERSequence(v).getEncoded(), new BERSequence(v).getEncoded("BER") }) {
            // Three bytes of padding before and two after check that decoding starts at the given
            // offset and stops at the end of the element, not at the end of the buffer.
            final byte[] input = new byte[bc.length + 5];
            System.arraycopy(bc, 0, input, 3, bc.length);
            final IntegerContainer number = new IntegerContainer(0, false, 0, 0);
            // An optional [5] that the input lacks is skipped and marked absent, and decoding
            // continues with the next container.
            final IntegerContainer absent = new IntegerContainer(ASN1.OPTIONAL | 5, true, 0, 0);
            final IA5StringContainer ia5 = new IA5StringContainer(ASN1.CONTEXT_EXPLICIT);
            final NumericStringContainer numeric = new NumericStringContainer(0);
            // EncodedContainer keeps the inner SEQUENCE's whole encoding, tag and length included.
            final EncodedContainer whole = new EncodedContainer(ASN1.SEQUENCE);
            final int used = ASN1.berDecode(input, 3, new ASN1Container[] {
                new SequenceContainer(0, true, 0), number, absent, ia5, numeric, whole, new EndContainer() });
            assertEquals(bc.length, used);
            // -129 is the two content bytes FF 7F, so reading them as signed gives the value back.
            assertEquals(-129, new BigInteger(Arrays.copyOfRange(number.data, number.dataOffset, number.dataOffset + number.dataLen)).intValue());
            assertFalse(absent.dataPresent);
            assertEquals("abc", text(ia5));
            assertEquals("12 34", text(numeric));
            assertArrayEquals(new DERSequence(new ASN1Integer(1)).getEncoded(),
                Arrays.copyOfRange(whole.data, whole.dataOffset, whole.dataOffset + whole.dataLen));
        }
    }

    @Test
    public void decodeErrors() throws Exception {
        try {
            // Null input is refused with ASN_Exception.
            ASN1.berDecode(null, 0, new ASN1Container[] { new IntegerContainer(0, false, 0, 0) });
            fail();
        } catch (ASN_Exception expected) {
        }
        try {
            // a NumericString template does not take an IA5String, nor a NumericString with a letter
            ASN1.berDecode(new byte[] { 0x16, 1, 0x31 }, 0, new ASN1Container[] { new NumericStringContainer(0) });
            fail();
        } catch (ASN_Exception expected) {
        }
        try {
            // 0x41 is 'A', outside digits and space, and the error message ends with that
            // character.
            ASN1.berDecode(new byte[] { 0x12, 2, 0x31, 0x41 }, 0, new ASN1Container[] { new NumericStringContainer(0) });
            fail();
        } catch (ASN_Exception expected) {
            assertTrue(expected.getMessage().endsWith("A"));
        }
    }

    @Test
    public void stringsRejectBytesOutsideTheirSetAndBounds() throws Exception {
        // Space is allowed in a NumericString alongside the digits.
        assertArrayEquals(new DERNumericString("12 34").getEncoded(),
            ASN1.derEncode(new ASN1Container[] { new NumericStringContainer(0, true, 0, "12 34") }));
        for (final ASN1ContainerMaker bad : new ASN1ContainerMaker[] {
                () -> new IA5StringContainer(0, true, 0, new byte[] { 0x61, (byte) 0xE9 }, 0, 2),
                () -> new NumericStringContainer(0, true, 0, "12a"),
                () -> new IA5StringContainer(0, true, 0, "abcd", 1, 3),
                () -> new NumericStringContainer(0, true, 0, "", 1, 3) }) {
            try {
                bad.make();
                fail();
            } catch (ASN_Exception expected) {
            }
        }
        // a character outside the set reaches the check as bytes it refuses, not as '?'
        for (final String outside : new String[] { "caf\u00e9", "\u20ac", "a\u20acb" }) {
            try {
                new IA5StringContainer(0, true, 0, outside);
                fail(outside);
            } catch (ASN_Exception expected) {
            }
        }
        // "abc" sits exactly at the upper bound of 3, so the bound is inclusive.
        new IA5StringContainer(0, true, 0, "abc", 1, 3);
    }

    private interface ASN1ContainerMaker {
        /**
         * A local functional interface, so the lambdas above can throw the checked ASN_Exception.
         */
        ASN1Container make() throws ASN_Exception;
    }
}

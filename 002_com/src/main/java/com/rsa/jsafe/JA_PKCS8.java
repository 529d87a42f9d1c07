/*
 * Encodes a wrapped key as a DER SEQUENCE of its AlgorithmIdentifier and an OCTET STRING. Going
 * back, it walks the DER headers by hand to find where the key's octets lie in the caller's
 * buffer, without copying. header reads one tag-length pair, and lengthBytes says how many
 * long-form length bytes follow.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A wrapped key with its algorithm: SEQUENCE { AlgorithmIdentifier, OCTET STRING }.
 */
final class JA_PKCS8
{
    private JA_PKCS8()
    {
    }

    static byte[] encodeWrappedKey(byte[] algorithmId, int idOffset, int idLength, byte[] wrapped, int offset, int length)
            throws JSAFE_InvalidUseException
    {
        try {
            // The identifier bytes must parse as one AlgorithmIdentifier. Malformed input surfaces
            // as a RuntimeException and becomes JSAFE_InvalidUseException.
            AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(Arrays.copyOfRange(algorithmId, idOffset, idOffset + idLength));
            return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { id,
                new DEROctetString(Arrays.copyOfRange(wrapped, offset, offset + length)) }).getEncoded("DER");
        } catch (IOException | RuntimeException e) {
            throw new JSAFE_InvalidUseException("Cannot encode the wrapped key");
        }
    }

    /** The offset and length of the wrapped key's octets inside the encoding at offset. */
    static int[] locateWrappedKey(byte[] encoded, int offset) throws JSAFE_InvalidUseException
    {
        int[] sequence = header(encoded, offset);
        int[] algorithmId = header(encoded, sequence[0]);
        int[] octets = header(encoded, algorithmId[0] + algorithmId[1]);
        // Only the outer SEQUENCE tag and the OCTET STRING tag are checked, and only after all
        // three headers have been read.
        if (encoded[offset] != 0x30 || encoded[algorithmId[0] + algorithmId[1]] != 0x04)
            throw new JSAFE_InvalidUseException("Not a wrapped key");
        return octets;
    }

    private static int lengthBytes(byte[] encoded, int offset)
    {
        int first = encoded[offset + 1] & 0xFF;
        return first < 0x80 ? 0 : first & 0x7F;
    }

    /** The contents' offset and length of the DER element at offset. */
    private static int[] header(byte[] encoded, int offset) throws JSAFE_InvalidUseException
    {
        try {
            int n = lengthBytes(encoded, offset);
            // In short form the byte is the length itself. Long form starts at zero and shifts in
            // n bytes: 82 01 2C gives n = 2, length 300, and contents from offset + 4.
            int length = n == 0 ? encoded[offset + 1] & 0xFF : 0;
            for (int i = 0; i < n; i++)
                length = (length << 8) | (encoded[offset + 2 + i] & 0xFF);
            int start = offset + 2 + n;
            // More than three length bytes is rejected, which also keeps the shifted length within
            // an int.
            if (n > 3 || start + length > encoded.length)
                throw new JSAFE_InvalidUseException("Bad length in the wrapped key");
            return new int[] { start, length };
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidUseException("Truncated wrapped key");
        }
    }
}

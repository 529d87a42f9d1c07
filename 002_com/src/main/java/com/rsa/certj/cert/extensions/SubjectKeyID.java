package com.rsa.certj.cert.extensions;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;

/**
 * The subjectKeyIdentifier extension (type 14).
 */
public class SubjectKeyID extends X509V3Extension
{
    private static final long serialVersionUID = 1L;

    private final byte[] keyID;

    public SubjectKeyID(byte[] keyID, int offset, int length, boolean critical)
    {
        super(14, "2.5.29.14", critical, octets(Arrays.copyOfRange(keyID, offset, offset + length)));
        // A second copy is kept apart from the encoded value, so getKeyID returns the bare ID
        // without unwrapping the OCTET STRING.
        this.keyID = Arrays.copyOfRange(keyID, offset, offset + length);
    }

    private static byte[] octets(byte[] id)
    {
        try {
            return new DEROctetString(id).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] getKeyID()
    {
        return keyID.clone();
    }
}

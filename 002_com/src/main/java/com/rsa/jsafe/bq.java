/*
 * Reads and writes DSA public keys as X.509 SubjectPublicKeyInfo through Bouncy Castle, mirroring
 * bp for private keys. Decoding checks the id-dsa OID, hands p, q and g to the key through bi,
 * then sets y. Encoding DER-encodes y as an INTEGER inside the subjectPublicKey bit string, under
 * bi's AlgorithmIdentifier.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * The X.509 SubjectPublicKeyInfo codec of DSA public keys.
 */
final class bq
{
    private bq()
    {
    }

    /** Decodes a SubjectPublicKeyInfo at offset into the key. */
    static void a(JA_DSAPublicKey key, byte[] encoded, int offset) throws JSAFE_InvalidKeyException
    {
        DSAParameter dss;
        BigInteger y;
        try {
            // Only the first DER object from offset is parsed; trailing bytes are ignored.
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(bi.read(encoded, offset));
            if (!info.getAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_dsa))
                throw new JSAFE_InvalidKeyException("Not a DSA key");
            dss = DSAParameter.getInstance(info.getAlgorithm().getParameters());
            // parsePublicKey reads the bit string's contents as DER, here the INTEGER y. It may
            // throw IOException, which is caught below.
            y = ASN1Integer.getInstance(info.parsePublicKey()).getPositiveValue();
        } catch (IOException | RuntimeException e) {
            // Malformed structure and any library runtime exception become one key error.
            throw new JSAFE_InvalidKeyException("Invalid DSA public key");
        }
        // The domain parameters go into the key before the public value y.
        bi.setDomainParameters(dss, (p, q, g) -> key.setDomainParameters(-1, p, 0, p.length, q, 0, q.length, g, 0, g.length));
        byte[] value = y.toByteArray();
        key.setPublicValue(value, 0, value.length);
    }

    /** The SubjectPublicKeyInfo of the key; a named variant is blocked, as the names are hidden text. */
    static byte[] a(String name, byte[] p, byte[] q, byte[] g, byte[] y) throws JSAFE_Exception
    {
        if (name != null)
            throw new UnsupportedOperationException("The DSA key format variants are named by hidden text");
        try {
            // y is read as unsigned, so a high first byte still gives a positive INTEGER.
            return new SubjectPublicKeyInfo(bi.algorithmId(p, q, g), new ASN1Integer(new BigInteger(1, y))).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_Exception("Cannot encode the key");
        }
    }
}

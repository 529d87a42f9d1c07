/*
 * Reads and writes DSA private keys as PKCS #8 PrivateKeyInfo through Bouncy Castle. Decoding
 * checks the id-dsa OID, hands p, q and g to the key through bi, then sets the private value x.
 * Encoding builds the same structure from unsigned byte arrays, with bi supplying the
 * AlgorithmIdentifier.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * The PKCS #8 codec of DSA private keys.
 */
final class bp
{
    private bp()
    {
    }

    /** Decodes a PKCS #8 PrivateKeyInfo at offset into the key. */
    static void a(JA_DSAPrivateKey key, byte[] encoded, int offset) throws JSAFE_InvalidKeyException
    {
        DSAParameter dss;
        BigInteger x;
        try {
            // bi.read parses only the first DER object from offset on, so trailing bytes are
            // ignored.
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(bi.read(encoded, offset));
            if (!info.getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_dsa))
                throw new JSAFE_InvalidKeyException("Not a DSA key");
            dss = DSAParameter.getInstance(info.getPrivateKeyAlgorithm().getParameters());
            // parsePrivateKey reads the privateKey octet string as DER, here the INTEGER x, and
            // getPositiveValue reads its content bytes as unsigned.
            x = ASN1Integer.getInstance(info.parsePrivateKey()).getPositiveValue();
        } catch (IOException | RuntimeException e) {
            // Parse failures and library runtime exceptions, such as a missing or wrongly typed
            // field, all become one JSAFE_InvalidKeyException.
            throw new JSAFE_InvalidKeyException("Invalid DSA private key");
        }
        // The domain parameters are set before x, with -1 as the first argument, exactly as bq
        // does for public keys.
        bi.setDomainParameters(dss, (p, q, g) -> key.setDomainParameters(-1, p, 0, p.length, q, 0, q.length, g, 0, g.length));
        byte[] value = x.toByteArray();
        key.setPrivateValue(value, 0, value.length);
    }

    /** The PKCS #8 encoding of the key; a named variant is blocked, as the names are hidden text. */
    static byte[] a(String name, byte[] p, byte[] q, byte[] g, byte[] x) throws JSAFE_Exception
    {
        if (name != null)
            throw new UnsupportedOperationException("The DSA key format variants are named by hidden text");
        try {
            // x is read as unsigned, so an array starting with byte 0x80 still encodes as a
            // positive INTEGER.
            return new PrivateKeyInfo(bi.algorithmId(p, q, g), new ASN1Integer(new BigInteger(1, x))).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_Exception("Cannot encode the key");
        }
    }
}

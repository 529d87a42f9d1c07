/*
 * Translates DH private keys between PKCS #8 DER and JA_DHPrivateKey. decode checks the algorithm
 * OID, splits out p, g, the optional l and the private value x, and hands them to the key. encode
 * rebuilds the PrivateKeyInfo from unsigned byte arrays.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The PKCS #8 codec of DH private keys: dhKeyAgreement (1.2.840.113549.1.3.1) with DHParameter {p, g, [l]}.
 */
final class DhKeyCodec
{
    private DhKeyCodec()
    {
    }

    static void decode(JA_DHPrivateKey key, byte[] encoded, int offset) throws JSAFE_InvalidKeyException
    {
        DHParameter dh;
        BigInteger x;
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(bi.read(encoded, offset));
            if (!info.getPrivateKeyAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.dhKeyAgreement))
                throw new JSAFE_InvalidKeyException("Not a DH key");
            dh = DHParameter.getInstance(info.getPrivateKeyAlgorithm().getParameters());
            // getPositiveValue reads the INTEGER's bytes as unsigned.
            x = ASN1Integer.getInstance(info.parsePrivateKey()).getPositiveValue();
        } catch (IOException | RuntimeException e) {
            throw new JSAFE_InvalidKeyException("Invalid DH private key");
        }
        // toByteArray gives two's complement bytes, so a value whose top bit is set gains a
        // leading zero. For example, p = 0x80 becomes {0x00, 0x80}.
        byte[] p = dh.getP().toByteArray();
        byte[] g = dh.getG().toByteArray();
        // -1 marks a DHParameter that has no private-value length l.
        int bits = dh.getL() == null ? -1 : dh.getL().intValue();
        key.setDomainParameters(p, 0, p.length, g, 0, g.length, bits, false, null, 0, 0);
        byte[] value = x.toByteArray();
        key.setEncryptedValue(value, 0, value.length);
    }

    static byte[] encode(byte[] p, byte[] g, byte[] x, int bits) throws JSAFE_Exception
    {
        try {
            // BigInteger(1, ...) reads each array as unsigned, so a leading zero added by decode
            // does no harm.
            DHParameter dh = new DHParameter(new BigInteger(1, p), new BigInteger(1, g), bits);
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement, dh),
                    new ASN1Integer(new BigInteger(1, x))).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_Exception("Cannot encode the key");
        }
    }
}

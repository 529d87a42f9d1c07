/*
 * Builds and reads the DER form of DSA domain parameters with Bouncy Castle, for the DSA key
 * codecs bp and bq. Encoding goes through algorithmId, which reads p, q and g as unsigned
 * big-endian bytes and places them under the id-dsa OID. Decoding accepts either a full
 * AlgorithmIdentifier or a bare Dss-Parms sequence. It returns the three integers as
 * two's-complement bytes from toByteArray.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * The DSA AlgorithmIdentifier: OID 1.2.840.10040.4.1 with Dss-Parms {p, q, g}; also what the DSA key codecs
 * bq and bp share.
 */
final class bi
{
    private bi()
    {
    }

    /** The DER AlgorithmIdentifier; a named variant is blocked, as the names are hidden text. */
    static byte[] a(String name, byte[] p, byte[] q, byte[] g) throws JSAFE_UnimplementedException
    {
        if (name != null)
            throw new UnsupportedOperationException("The DSA identifier variants are named by hidden text");
        try {
            // getEncoded can throw IOException, which is rethrown as JSAFE_UnimplementedException
            // so callers only deal with JSAFE types.
            return algorithmId(p, q, g).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_UnimplementedException("Cannot encode the DSA parameters");
        }
    }

    /**
     * Lets bp and bq pass their key's setDomainParameters as a lambda, so bi never needs to know
     * the key class.
     */
    interface DomainSetter
    {
        void set(byte[] p, byte[] q, byte[] g) throws JSAFE_InvalidKeyException;
    }

    /** The DER object at offset. */
    static ASN1Primitive read(byte[] encoded, int offset) throws IOException
    {
        // Copies from offset to the end of the array. readObject returns only the first object, so
        // any bytes after it are ignored. try-with-resources closes the stream.
        try (ASN1InputStream in = new ASN1InputStream(Arrays.copyOfRange(encoded, offset, encoded.length))) {
            return in.readObject();
        }
    }

    /** Hands a key's Dss-Parms to its setter. */
    static void setDomainParameters(DSAParameter dss, DomainSetter setter) throws JSAFE_InvalidKeyException
    {
        // A null dss is refused here with a key error, instead of failing later on getP.
        if (dss == null)
            throw new JSAFE_InvalidKeyException("The key has no DSA parameters");
        // toByteArray gives two's complement, so a value whose top bit is set gains a leading zero
        // byte. For example, 128 becomes {0x00, 0x80}.
        setter.set(dss.getP().toByteArray(), dss.getQ().toByteArray(), dss.getG().toByteArray());
    }

    static AlgorithmIdentifier algorithmId(byte[] p, byte[] q, byte[] g)
    {
        // Signum 1 reads each array as unsigned, so {0x80} means 128, not -128.
        return new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
                new DSAParameter(new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, g)));
    }

    /** Reads a DER AlgorithmIdentifier, or bare Dss-Parms, into the parameters. */
    static void a(JA_DSAParameters parameters, byte[] der, int maxBits) throws JSAFE_UnimplementedException
    {
        DSAParameter dss;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            // The first element tells the two forms apart: an AlgorithmIdentifier starts with an
            // OID, while Dss-Parms starts with the INTEGER p.
            if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(seq);
                if (!id.getAlgorithm().equals(X9ObjectIdentifiers.id_dsa))
                    throw new JSAFE_UnimplementedException("Not a DSA identifier");
                dss = DSAParameter.getInstance(id.getParameters());
            } else {
                dss = DSAParameter.getInstance(seq);
            }
        } catch (RuntimeException e) {
            // Malformed input that Bouncy Castle rejects with a runtime exception, such as a
            // sequence that is not Dss-Parms, becomes one JSAFE_UnimplementedException.
            throw new JSAFE_UnimplementedException("Invalid DSA identifier");
        }
        byte[] p = dss.getP().toByteArray();
        byte[] q = dss.getQ().toByteArray();
        byte[] g = dss.getG().toByteArray();
        try {
            // Each array is fresh, so every offset is 0 and every length is the full array.
            // maxBits goes through unchanged to the parameters object.
            parameters.setParameters(maxBits, p, 0, p.length, q, 0, q.length, g, 0, g.length);
        } catch (JSAFE_InputException e) {
            // An input error from the parameters object keeps its message but changes to the
            // exception type this method declares.
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }
}

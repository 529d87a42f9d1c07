package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.CertificateException;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

/**
 * The OCSP acceptable-responses extension (id-pkix-ocsp-response): a SEQUENCE of response type OIDs.
 */
public class OCSPAcceptableResponses extends X509V3Extension
{
    private static final long serialVersionUID = 1L;

    /** The DER OID of the basic response type, id-pkix-ocsp-basic. */
    public static final byte[] ID_PKIX_OCSP_BASIC = { 0x06, 0x09, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01 };

    private final ASN1EncodableVector types = new ASN1EncodableVector();

    public OCSPAcceptableResponses() throws CertificateException
    {
        super(0, "1.3.6.1.5.5.7.48.1.4", false, new byte[] { 0x30, 0 });
    }

    /** Adds a response type, given as its DER OID. */
    public void addAcceptableResponse(byte[] oid, int offset, int length) throws CertificateException
    {
        try {
            types.add(ASN1ObjectIdentifier.getInstance(Arrays.copyOfRange(oid, offset, offset + length)));
            setValue(new DERSequence(types).getEncoded("DER"));
        } catch (IOException | RuntimeException e) {
            throw new CertificateException("Not a DER OID");
        }
    }
}

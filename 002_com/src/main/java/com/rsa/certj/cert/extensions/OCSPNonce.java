/*
 * Builds the non-critical OCSP nonce extension (type 0), whose value is the DER OCTET STRING of a
 * slice of the caller's bytes.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.CertificateException;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;

/**
 * The OCSP nonce extension (id-pkix-ocsp-nonce): an OCTET STRING.
 */
public class OCSPNonce extends X509V3Extension
{
    private static final long serialVersionUID = 1L;

    public OCSPNonce(byte[] nonce, int offset, int length) throws CertificateException
    {
        // The slice is copied out before it is encoded, so the extension does not keep the
        // caller's array.
        super(0, "1.3.6.1.5.5.7.48.1.2", false, octets(Arrays.copyOfRange(nonce, offset, offset + length)));
    }

    static byte[] octets(byte[] data) throws CertificateException
    {
        try {
            return new DEROctetString(data).getEncoded("DER");
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }
}

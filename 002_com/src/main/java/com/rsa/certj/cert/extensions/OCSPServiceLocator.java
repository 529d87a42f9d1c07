/*
 * Builds the non-critical OCSP service-locator extension (type 0). Its value is a DER SEQUENCE of
 * the issuer name's DER followed by the AuthorityInfoAccess value's DER.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * The OCSP service-locator extension (id-pkix-ocsp-service-locator): the certificate's issuer and its
 * authority information access.
 */
public class OCSPServiceLocator extends X509V3Extension
{
    private static final long serialVersionUID = 1L;

    public OCSPServiceLocator(X500Name issuer, AuthorityInfoAccess locator) throws CertificateException
    {
        super(0, "1.3.6.1.5.5.7.48.1.7", false, value(issuer, locator));
    }

    private static byte[] value(X500Name issuer, AuthorityInfoAccess locator) throws CertificateException
    {
        try {
            // Each part is parsed back into an ASN.1 object so DERSequence can nest it. Bytes that
            // are not a single ASN.1 element raise IOException, which becomes a
            // CertificateException.
            return new DERSequence(new ASN1Primitive[] { ASN1Primitive.fromByteArray(issuer.getDEREncoding()),
                ASN1Primitive.fromByteArray(locator.getValue()) }).getEncoded("DER");
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }
}

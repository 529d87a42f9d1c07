package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;

/**
 * How requests to a responder are made: the CertID digest, the request extensions, and the signer certificate
 * (none for unsigned requests) with the extra certificates to send.
 */
public class OCSPRequestControl
{
    private final String digestAlgorithm;
    private final X509V3Extensions requestExtensions;
    private final X509Certificate signerCert;
    private final X509Certificate[] extraCerts;

    public OCSPRequestControl(String digestAlgorithm, X509V3Extensions requestExtensions, X509Certificate signerCert,
            X509Certificate[] extraCerts)
    {
        this.digestAlgorithm = digestAlgorithm;
        this.requestExtensions = requestExtensions;
        this.signerCert = signerCert;
        this.extraCerts = extraCerts;
    }

    /** The CertID digest: SHA1 or SHA256. */
    public String getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    public X509V3Extensions getRequestExtensions()
    {
        return requestExtensions;
    }

    public X509Certificate getSignerCert()
    {
        return signerCert;
    }

    public X509Certificate[] getExtraCerts()
    {
        return extraCerts;
    }
}

package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.cert.X509Certificate;

/**
 * An OCSP responder as requests see it. Flags: 0x1 no nonce, 0x2 leave out the signer certificate, 0x4 add the
 * signer's certificate path.
 */
public class OCSPResponderInternal
{
    public static final int NO_NONCE = 0x1;
    public static final int NO_SIGNER_CERT = 0x2;
    public static final int ADD_CERT_PATH = 0x4;

    private final int flags;
    private final X509Certificate[] caCerts;
    private final OCSPRequestControl requestControl;
    private final String signatureAlgorithm;

    public OCSPResponderInternal(int flags, X509Certificate[] caCerts, OCSPRequestControl requestControl,
            String signatureAlgorithm)
    {
        this.flags = flags;
        this.caCerts = caCerts.clone();
        this.requestControl = requestControl;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public int getFlags()
    {
        return flags;
    }

    /** The CA certificate that issued the certificate, or null. */
    public X509Certificate getResponderCACert(X509Certificate cert)
    {
        for (X509Certificate ca : caCerts)
            if (ca.getSubjectName().equals(cert.getIssuerName()))
                return ca;
        return null;
    }

    public OCSPRequestControl getRequestControl()
    {
        return requestControl;
    }

    /** The request signature algorithm, as the JDK names it (SHA1withRSA, SHA256withRSA). */
    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }
}

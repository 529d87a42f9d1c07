package com.rsa.certj.cert.extensions;

/**
 * The authorityInfoAccess extension (type 100); its value is the DER AuthorityInfoAccessSyntax.
 */
public class AuthorityInfoAccess extends X509V3Extension
{
    private static final long serialVersionUID = 1L;

    public AuthorityInfoAccess(byte[] value, boolean critical)
    {
        super(100, "1.3.6.1.5.5.7.1.1", critical, value);
    }
}

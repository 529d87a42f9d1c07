package com.rsa.certj.cert.extensions;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

/**
 * A certificate or OCSP extension: its type (14 SubjectKeyID, 100 AuthorityInfoAccess, 0 any other), its OID,
 * whether it is critical, and its value's DER.
 */
public class X509V3Extension implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int type;
    private final String oid;
    private final boolean critical;
    private byte[] value;

    public X509V3Extension(int type, String oid, boolean critical, byte[] value)
    {
        this.type = type;
        this.oid = oid;
        this.critical = critical;
        this.value = value.clone();
    }

    public int getExtensionType()
    {
        return type;
    }

    public String getOID()
    {
        return oid;
    }

    public boolean isCritical()
    {
        return critical;
    }

    /** The DER of the extension's value. */
    public byte[] getValue()
    {
        return value.clone();
    }

    /** Replaces the value's DER, for an extension that grows. */
    protected void setValue(byte[] value)
    {
        this.value = value.clone();
    }

    /** The DER Extension {extnID, critical, extnValue}. */
    public byte[] getDEREncoding() throws IOException
    {
        return new Extension(new ASN1ObjectIdentifier(oid), critical, value).getEncoded("DER");
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof X509V3Extension))
            return false;
        X509V3Extension e = (X509V3Extension) other;
        return oid.equals(e.oid) && critical == e.critical && Arrays.equals(value, e.value);
    }

    public int hashCode()
    {
        return oid.hashCode() ^ Arrays.hashCode(value);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

/*
 * Holds a private copy of a certificate's DER and reads its fields through the JDK's X.509 parser,
 * whose result is cached in a transient field and rebuilt on first use after deserialization.
 * Names, serial number and public key come from that JDK view; extensions are read again from the
 * same bytes with Bouncy Castle and turned into the toolkit's extension classes. Equality, hashing
 * and cloning all work on the DER alone, which is what lets the database find duplicates and keys.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.AuthorityInfoAccess;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.certj.cert.extensions.X509V3Extension;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * An X.509 certificate, read by the JDK; two certificates are equal when their DER is.
 */
public class X509Certificate extends Certificate implements Cloneable
{
    private static final long serialVersionUID = 1L;

    private final byte[] der;
    /**
     * Only der is serialized; jdk() parses again when this is null.
     */
    private transient java.security.cert.X509Certificate jdk;

    public X509Certificate(byte[] data, int offset, int length) throws CertificateException
    {
        der = Arrays.copyOfRange(data, offset, offset + length);
        // Parsing here rejects bytes that are not a certificate before the object exists.
        jdk();
    }

    private java.security.cert.X509Certificate jdk() throws CertificateException
    {
        // Parses once and keeps the result; runtime errors from the parser also become a
        // CertificateException.
        if (jdk == null) {
            try {
                jdk = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
            } catch (java.security.cert.CertificateException | RuntimeException e) {
                throw new CertificateException("Not an X.509 certificate: " + e.getMessage());
            }
        }
        return jdk;
    }

    /**
     * Lets the getters, which declare no checked exception, report a parse failure as
     * IllegalStateException.
     */
    private java.security.cert.X509Certificate parsed()
    {
        try {
            return jdk();
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    public X500Name getIssuerName()
    {
        return new X500Name(parsed().getIssuerX500Principal());
    }

    public X500Name getSubjectName()
    {
        return new X500Name(parsed().getSubjectX500Principal());
    }

    /** The serial number, two's complement big-endian. */
    public byte[] getSerialNumber()
    {
        // BigInteger gives the minimal two's complement form, so serial 128 becomes 00 80.
        return parsed().getSerialNumber().toByteArray();
    }

    /** The DER SubjectPublicKeyInfo. */
    public byte[] getSubjectPublicKeyInfo()
    {
        // A JDK public key's encoding is its X.509 SubjectPublicKeyInfo.
        return parsed().getPublicKey().getEncoded();
    }

    public boolean compareSubjectName(X500Name name)
    {
        return getSubjectName().equals(name);
    }

    /** The certificate's extensions (SubjectKeyID and AuthorityInfoAccess by their types), or null. */
    public X509V3Extensions getExtensions() throws CertificateException
    {
        Extensions extensions = org.bouncycastle.asn1.x509.Certificate.getInstance(der).getTBSCertificate().getExtensions();
        // A certificate without an extensions field gives null, not an empty set.
        if (extensions == null)
            return null;
        X509V3Extensions result = new X509V3Extensions(X509V3Extensions.CERTIFICATE);
        for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
            Extension e = extensions.getExtension(oid);
            // The extension value is the content of its OCTET STRING; for subjectKeyIdentifier
            // that content is itself an OCTET STRING, which is unwrapped once more to reach the
            // key identifier.
            byte[] value = e.getExtnValue().getOctets();
            if (oid.equals(Extension.subjectKeyIdentifier)) {
                byte[] id = ASN1OctetString.getInstance(value).getOctets();
                result.addV3Extension(new SubjectKeyID(id, 0, id.length, e.isCritical()));
            } else if (oid.equals(Extension.authorityInfoAccess)) {
                result.addV3Extension(new AuthorityInfoAccess(value, e.isCritical()));
            } else {
                // Other extensions keep their raw value under type 0; addV3Extension keeps one
                // extension per OID.
                result.addV3Extension(new X509V3Extension(0, oid.getId(), e.isCritical(), value));
            }
        }
        return result;
    }

    /** The length of the DER, tagged as the special says (0: untagged). */
    public int getDERLen(int special)
    {
        // Special 0 gives a copy of der; a context special gives it tagged, and its length is
        // measured on that tagged form.
        return X509V3Extensions.tag(der, special).length;
    }

    /** Writes the DER, tagged as the special says, and returns its length. */
    public int getDEREncoding(byte[] output, int offset, int special) throws CertificateException
    {
        return X509V3Extensions.writeTagged(der, special, output, offset);
    }

    public boolean equals(Object other)
    {
        // Only the DER is compared, so a clone or a second read of the same bytes is equal.
        return other instanceof X509Certificate && Arrays.equals(der, ((X509Certificate) other).der);
    }

    public int hashCode()
    {
        return Arrays.hashCode(der);
    }

    public Object clone()
    {
        try {
            // Builds a new object from the DER instead of sharing the cached JDK view; a parse
            // failure surfaces as IllegalStateException.
            return new X509Certificate(der, 0, der.length);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }
}

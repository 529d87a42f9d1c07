package com.rsa.certj.cert;

import com.rsa.asn1.ASN_Exception;
import com.rsa.certj.cert.extensions.X509V3Extension;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The extensions of a certificate (kind 1), a single OCSP request (4) or an OCSP request (5); one extension per
 * type, a later one replacing an earlier.
 */
public class X509V3Extensions implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int CERTIFICATE = 1;
    public static final int SINGLE_REQUEST = 4;
    public static final int REQUEST = 5;

    private final int kind;
    private ArrayList<X509V3Extension> extensions = new ArrayList<X509V3Extension>();

    public X509V3Extensions(int kind)
    {
        this.kind = kind;
    }

    public void addV3Extension(X509V3Extension extension) throws CertificateException
    {
        if (extension == null)
            throw new CertificateException("No extension");
        for (int i = 0; i < extensions.size(); i++) {
            if (extensions.get(i).getOID().equals(extension.getOID())) {
                extensions.set(i, extension);
                return;
            }
        }
        extensions.add(extension);
    }

    public int getExtensionCount()
    {
        return extensions.size();
    }

    public X509V3Extension getExtensionByIndex(int index)
    {
        return extensions.get(index);
    }

    /** The extension of that type, or null. */
    public X509V3Extension getExtensionByType(int type)
    {
        for (X509V3Extension e : extensions)
            if (e.getExtensionType() == type)
                return e;
        return null;
    }

    private byte[] der() throws ASN_Exception
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            for (X509V3Extension e : extensions)
                v.add(ASN1Primitive.fromByteArray(e.getDEREncoding()));
            return new DERSequence(v).getEncoded("DER");
        } catch (IOException e) {
            throw new ASN_Exception("Cannot encode the extensions");
        }
    }

    /** The length of the DER Extensions, tagged as the special says (0: untagged). */
    public int getDERLen(int special) throws ASN_Exception
    {
        return tag(der(), special).length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) throws ASN_Exception
    {
        return writeTagged(der(), special, output, offset);
    }

    /** Writes the DER tagged as the special says at offset, and returns the length written. */
    public static int writeTagged(byte[] der, int special, byte[] output, int offset)
    {
        byte[] tagged = tag(der, special);
        System.arraycopy(tagged, 0, output, offset, tagged.length);
        return tagged.length;
    }

    /**
     * DER tagged as an ASN1 special says: 0 leaves it as it is; a context-specific special tags it with its tag
     * number, EXPLICIT (wrapping the whole element) or IMPLICIT.
     */
    public static byte[] tag(byte[] der, int special)
    {
        if ((special & com.rsa.asn1.ASN1.CONTEXT_IMPLICIT) == 0)
            return der.clone();
        boolean explicit = (special & com.rsa.asn1.ASN1.CONTEXT_EXPLICIT) == com.rsa.asn1.ASN1.CONTEXT_EXPLICIT;
        try {
            return new DERTaggedObject(explicit, special & 0xFF, ASN1Primitive.fromByteArray(der)).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalArgumentException("Not DER", e);
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        X509V3Extensions copy = (X509V3Extensions) super.clone();
        copy.extensions = new ArrayList<X509V3Extension>(extensions);
        return copy;
    }
}

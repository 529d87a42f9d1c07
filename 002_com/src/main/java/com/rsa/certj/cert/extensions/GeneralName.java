/*
 * Holds one GeneralName as its DER, built by setGeneralName from an X500Name as a directoryName,
 * and writes it out untagged or tagged again by a context special.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.asn1.ASN_Exception;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509V3Extensions;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A GeneralName. Type 5 is a directoryName, written [4] EXPLICIT Name.
 */
public class GeneralName implements Cloneable, java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int DIRECTORY_NAME = 5;

    private byte[] der;

    public GeneralName()
    {
    }

    public void setGeneralName(X500Name name, int type) throws NameException
    {
        // Any type other than 5 throws before the stored bytes are touched, so an earlier name
        // stays.
        if (type != DIRECTORY_NAME)
            throw new NameException("Only directory names are taken here");
        try {
            // An explicit tag 4 wraps the whole Name, so the bytes are A4, a length, then the
            // Name's SEQUENCE.
            der = new DERTaggedObject(true, 4, ASN1Primitive.fromByteArray(name.getDEREncoding())).getEncoded("DER");
        } catch (IOException e) {
            throw new NameException(e.getMessage());
        }
    }

    private byte[] tagged(int special) throws NameException
    {
        // Until setGeneralName succeeds there are no bytes, so every length or encoding call
        // throws.
        if (der == null)
            throw new NameException("No name is set");
        return X509V3Extensions.tag(der, special);
    }

    public int getDERLen(int special) throws NameException
    {
        return tagged(special).length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) throws NameException, ASN_Exception
    {
        // Passes the untagged DER to writeTagged, which applies the special once, so the bytes
        // written match the length getDERLen gives.
        return X509V3Extensions.writeTagged(tagged(0), special, output, offset);
    }
}

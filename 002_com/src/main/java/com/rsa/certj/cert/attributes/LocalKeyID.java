/*
 * Holds a private copy of a local key identifier as attribute type 4.
 */
package com.rsa.certj.cert.attributes;

import java.util.Arrays;

/**
 * The PKCS #9 localKeyId attribute.
 */
public class LocalKeyID extends X501Attribute
{
    private static final long serialVersionUID = 1L;

    private final byte[] id;

    public LocalKeyID(byte[] id, int offset, int length)
    {
        // Only offset to offset plus length is copied, so the caller's array can change
        // afterwards.
        this.id = Arrays.copyOfRange(id, offset, offset + length);
    }

    public int getAttributeType()
    {
        return 4;
    }

    public byte[] getLocalKeyID()
    {
        // A clone is returned so callers cannot change the stored identifier.
        return id.clone();
    }
}

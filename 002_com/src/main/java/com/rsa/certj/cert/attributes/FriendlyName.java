/*
 * Holds a friendly name as attribute type 3; the string is kept as given, and null is not
 * rejected.
 */
package com.rsa.certj.cert.attributes;

/**
 * The PKCS #9 friendlyName attribute.
 */
public class FriendlyName extends X501Attribute
{
    private static final long serialVersionUID = 1L;

    private final String name;

    public FriendlyName(String name)
    {
        this.name = name;
    }

    public int getAttributeType()
    {
        return 3;
    }

    public String getFriendlyName()
    {
        return name;
    }
}

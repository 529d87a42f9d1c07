package com.rsa.certj.cert.attributes;

import java.io.Serializable;

/**
 * An X.501 attribute: FriendlyName is type 3, LocalKeyID type 4.
 */
public abstract class X501Attribute implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract int getAttributeType();
}

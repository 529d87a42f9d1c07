package com.rsa.certj.cert;

import java.io.Serializable;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, read and written in RFC 2253 form; two names are equal when their DER is.
 */
public class X500Name implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private final X500Principal principal;

    /** Reads an RFC 2253 name; leading blanks are allowed. */
    public X500Name(String name) throws NameException
    {
        try {
            principal = new X500Principal(name.trim());
        } catch (IllegalArgumentException e) {
            throw new NameException("Not an RFC 2253 name: " + name);
        }
    }

    X500Name(X500Principal principal)
    {
        this.principal = principal;
    }

    /** The DER encoding of the name. */
    public byte[] getDEREncoding()
    {
        return principal.getEncoded();
    }

    public String toString()
    {
        return principal.getName(X500Principal.RFC2253);
    }

    public boolean equals(Object other)
    {
        return other instanceof X500Name && principal.equals(((X500Name) other).principal);
    }

    public int hashCode()
    {
        return principal.hashCode();
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.Serializable;

/**
 * The base of the library's objects, with library-wide statics. The container flags are inert: the getters
 * return null and the setter does nothing, so the loops that test them run to their end.
 */
public abstract class JSAFE_Object implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Always null. */
    public static ASN1Container[] getContainers()
    {
        return null;
    }

    /** The same as getContainers. */
    static ASN1Container[] a_3()
    {
        return getContainers();
    }

    /** The same as getContainers. */
    static ASN1Container[] getContainerFlags()
    {
        return getContainers();
    }

    /** Does nothing: the flags stay unset. */
    static void setContainerFlags(ASN1Container[] flags)
    {
    }

    /** Nothing to check: the library is always usable. */
    public static void verifyLibraryState()
    {
    }

    /** Wipes what the object holds; subclasses add their own data. */
    public void clearSensitiveData()
    {
    }

    protected void finalize()
    {
    }
}

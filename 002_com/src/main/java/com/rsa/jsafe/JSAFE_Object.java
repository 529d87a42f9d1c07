package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

/**
 * Library-wide statics. The container flags are inert: the loops that test them run to their end.
 */
public abstract class JSAFE_Object
{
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

    /** Nothing to check: the library is always usable. */
    public static void verifyLibraryState()
    {
    }
}

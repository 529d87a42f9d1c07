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

    /** Zero-fills the array; null is allowed. */
    static void overwrite(byte[] data)
    {
        if (data != null)
            java.util.Arrays.fill(data, (byte) 0);
    }

    /** Whether two arrays, either of them possibly masked, hold the same bytes; null equals only null. */
    static boolean maskedArraysEqual(byte[] a, BigIntBuffer aMask, byte[] b, BigIntBuffer bMask)
    {
        if (a == null || b == null)
            return a == b;
        return java.util.Arrays.equals((byte[]) JSAFE_Obfuscator.copy(a, aMask), (byte[]) JSAFE_Obfuscator.copy(b, bMask));
    }

    /** The same as maskedArraysEqual. */
    static boolean a(byte[] a, q aMask, byte[] b, q bMask)
    {
        return maskedArraysEqual(a, aMask, b, bMask);
    }

    /** Wipes what the object holds; subclasses add their own data. */
    public void clearSensitiveData()
    {
    }

    protected void finalize()
    {
    }
}

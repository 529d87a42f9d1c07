package com.rsa.certj.crmf;

import com.rsa.certj.CertJException;

/**
 * This class implements an exception object for CRMF.
 */
public class CRMFException extends CertJException
{
    private static int[] buffer = null;
    
    /**
     * (Constructor) Create a CRMFException with message.
     *
     * @param s The message for the exception. 
     */
    public CRMFException (String s) 
    {
        super(s);
    }

    /**
     * (Static Method) Set the buffer.
     *
     * @param abyte The buffer to be stored.
     */
    public static void setBuffer (int[] abyte) 
    {
        buffer = abyte;
    }

    /**
     * (Static Method) Return the stored buffer.
     *
     * @return The buffer.
     */
    public static int[] getBuffer () 
    {
        return buffer;
    }

    // Internal stuff.

    static 
    {
        int[] oldBuffer = getBuffer();
        int[] buffer;

        if (oldBuffer != null) {
            buffer = new int[5];
            setBuffer(buffer);
        }
    }
}

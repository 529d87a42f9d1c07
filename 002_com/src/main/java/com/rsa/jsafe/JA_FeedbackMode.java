package com.rsa.jsafe;

import java.io.Serializable;

/**
 * The feedback mode around a block cipher; it holds the initialization vector.
 */
public class JA_FeedbackMode implements Serializable
{
    private static final long serialVersionUID = 1L;

    private byte[] iv;

    public void setIV(byte[] iv)
    {
        this.iv = iv.clone();
    }

    public byte[] getIV()
    {
        return iv == null ? null : iv.clone();
    }
}

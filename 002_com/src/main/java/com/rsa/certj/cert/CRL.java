package com.rsa.certj.cert;

import java.io.Serializable;

/**
 * A certificate revocation list of the toolkit.
 */
public abstract class CRL implements Serializable
{
    private static final long serialVersionUID = 1L;
}

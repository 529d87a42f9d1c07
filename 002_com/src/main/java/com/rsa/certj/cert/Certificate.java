package com.rsa.certj.cert;

import java.io.Serializable;

/**
 * A certificate of the toolkit.
 */
public abstract class Certificate implements Serializable
{
    private static final long serialVersionUID = 1L;
}

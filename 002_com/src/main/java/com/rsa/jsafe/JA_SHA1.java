/*
 * Gives the f digest interface a SHA-1 engine from the JDK. update feeds the running hash. Without
 * a stored seed digest, digest finishes and resets the JDK engine, so a second call with no update
 * in between returns the hash of empty input. init and clearSensitiveData both drop the stored
 * seed digest.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SHA-1 through the JDK. After finishSeeding, digest keeps returning the digest of the seed.
 */
public class JA_SHA1 implements f, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * It is not serialized, and deserialization does not run the constructor, so it stays null
     * until init is called.
     */
    private transient MessageDigest md;
    private byte[] seedDigest;

    public JA_SHA1()
    {
        init();
    }

    public void init()
    {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // A JVM that has no SHA-1 provider fails here with an unchecked exception.
            throw new IllegalStateException(e);
        }
        seedDigest = null;
    }

    public void update(byte[] input, int offset, int length) throws JSAFE_Exception
    {
        md.update(input, offset, length);
    }

    public void finishSeeding() throws JSAFE_Exception
    {
        seedDigest = md.digest();
    }

    /** Writes the 20-byte digest at offset and returns its length. */
    public int digest(byte[] output, int offset)
    {
        // The stored seed digest is copied out whole, so every later call writes the same 20
        // bytes.
        byte[] d = seedDigest != null ? seedDigest : md.digest();
        System.arraycopy(d, 0, output, offset, d.length);
        return d.length;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        JA_SHA1 copy = (JA_SHA1) super.clone();
        // The clone gets its own copy of the engine, so the original and the copy can hash
        // different input apart from each other.
        copy.md = (MessageDigest) md.clone();
        copy.seedDigest = seedDigest == null ? null : seedDigest.clone();
        return copy;
    }

    public void clearSensitiveData()
    {
        md.reset();
        if (seedDigest != null)
            Arrays.fill(seedDigest, (byte) 0);
        seedDigest = null;
    }
}

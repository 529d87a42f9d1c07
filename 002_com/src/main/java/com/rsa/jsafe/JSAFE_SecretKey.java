package com.rsa.jsafe;

import java.util.Arrays;

/**
 * A secret key of an algorithm, holding key bytes whose size in bits lies within the algorithm's limits.
 */
public class JSAFE_SecretKey extends JSAFE_Object implements Cloneable
{
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private final int minBits;
    private final int maxBits;
    private byte[] keyData;

    protected JSAFE_SecretKey(String algorithm, int minBits, int maxBits)
    {
        this.algorithm = algorithm;
        this.minBits = minBits;
        this.maxBits = maxBits;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    /** The key size in bits that a request resolves to: -1 asks for the algorithm's default. */
    int a(int bits)
    {
        return resolveKeySize(bits);
    }

    /** The same as a: subclasses override one or the other. */
    int resolveKeySize(int bits)
    {
        return bits;
    }

    /** Takes a copy of the key bytes. */
    public void setSecretKeyData(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException
    {
        checkSize(length * 8);
        clearSensitiveData();
        keyData = Arrays.copyOfRange(data, offset, offset + length);
    }

    private void checkSize(int bits) throws JSAFE_InvalidKeyException
    {
        if (bits < minBits || bits > maxBits)
            throw new JSAFE_InvalidKeyException("Key size " + bits + " is outside " + minBits + ".." + maxBits + " bits");
    }

    /** A copy of the key bytes, or null when none are set. */
    public byte[] getSecretKeyData(String format) throws JSAFE_UnimplementedException
    {
        return keyData == null ? null : keyData.clone();
    }

    /**
     * The format in which a cipher wraps this key: null, the plain key bytes. A format that also names the
     * algorithm would carry its identifier, which is hidden text.
     */
    public String getKeyWrappingFormat(boolean withAlgorithmID)
    {
        return null;
    }

    /** A new key of the named algorithm, among the secret-key classes of this library. */
    public static JSAFE_SecretKey getInstance(String algorithm, String device) throws JSAFE_UnimplementedException
    {
        for (JSAFE_SecretKey key : new JSAFE_SecretKey[] { new bj(), new JA_RC4Key(), new JA_RC5Key() })
            if (key.getAlgorithm().equals(algorithm))
                return key;
        throw new JSAFE_UnimplementedException("No secret key of algorithm " + algorithm);
    }

    /** A wrapped encoding names its algorithm by an identifier, which is hidden text. */
    public static JSAFE_SecretKey fromWrappedEncoding(byte[] encoding, int offset, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException
    {
        throw new JSAFE_UnimplementedException("The algorithm identifiers of wrapped keys are hidden text");
    }

    public Object clone() throws CloneNotSupportedException
    {
        JSAFE_SecretKey copy = (JSAFE_SecretKey) super.clone();
        copy.keyData = keyData == null ? null : keyData.clone();
        return copy;
    }

    public void clearSensitiveData()
    {
        if (keyData != null)
            Arrays.fill(keyData, (byte) 0);
        keyData = null;
    }
}

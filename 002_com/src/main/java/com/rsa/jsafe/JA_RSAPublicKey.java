/*
 * Holds an RSA public key as two unsigned big-endian byte arrays, the modulus and the exponent.
 * setKeyData(byte[][]) checks them and stores them, and getKeyData() hands back fresh copies,
 * which is how JA_RSA's loadPublic reads them. Every format-named setter and getter throws, and
 * both format lists are empty.
 */
package com.rsa.jsafe;

import java.math.BigInteger;

/**
 * An RSA public key: the modulus n and the public exponent e. Its formats are named by hidden text in the other
 * key classes, so it takes and gives its numbers only.
 */
public class JA_RSAPublicKey extends JSAFE_PublicKey
{
    private static final long serialVersionUID = 1L;

    private byte[] modulus;
    private byte[] exponent;

    public String getAlgorithm()
    {
        // Builds a throwaway JA_RSAPrivateKey on each call, so that the public and private key
        // classes report the same algorithm name.
        return new JA_RSAPrivateKey().getAlgorithm();
    }

    public String[] getSupportedSetFormats()
    {
        return new String[0];
    }

    public String[] getSupportedGetFormats()
    {
        return new String[0];
    }

    public void setKeyData(String format, byte[][] data) throws JSAFE_UnimplementedException
    {
        throw new JSAFE_UnimplementedException("No named formats");
    }

    /** Takes {n, e}. */
    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException
    {
        // Both rows are read as unsigned magnitudes, so a leading 0x80 byte in n is not taken as a
        // sign.
        if (data == null || data.length != 2 || data[0] == null || data[1] == null)
            throw new JSAFE_InvalidKeyException("An RSA public key is {n, e}");
        BigInteger n = new BigInteger(1, data[0]);
        BigInteger e = new BigInteger(1, data[1]);
        // The modulus must have between 256 and 4096 bits inclusive, as given by the two getters
        // below; a 2048-bit n passes and a 255-bit n fails. The exponent may be any nonzero value.
        if (n.bitLength() < getMinimumKeyLength() || n.bitLength() > getMaximumKeyLength() || e.signum() == 0)
            throw new JSAFE_InvalidKeyException("Invalid RSA public key");
        modulus = unsigned(n);
        exponent = unsigned(e);
    }

    private static byte[] unsigned(BigInteger v)
    {
        byte[] b = v.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, as in 0x80 giving {00, 80};
        // stripping it leaves {80}. A lone {00} is kept as it is.
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException
    {
        throw new JSAFE_UnimplementedException("No named formats");
    }

    public byte[][] getKeyData()
    {
        // Before setKeyData, or after clearSensitiveData, this returns zero rows, which
        // JA_RSA.loadPublic rejects because it needs two.
        if (modulus == null)
            return new byte[0][];
        return new byte[][] { modulus.clone(), exponent.clone() };
    }

    public int getMaximumKeyLength()
    {
        return 4096;
    }

    public int getMinimumKeyLength()
    {
        return 256;
    }

    public boolean dataEquals(Object other)
    {
        // Compares the contents of both rows, so two keys with no numbers set count as equal.
        return other instanceof JA_RSAPublicKey
                && java.util.Arrays.deepEquals(getKeyData(), ((JA_RSAPublicKey) other).getKeyData());
    }

    public Object clone() throws CloneNotSupportedException
    {
        JA_RSAPublicKey copy = (JA_RSAPublicKey) super.clone();
        copy.a(this);
        return copy;
    }

    public void clearSensitiveData()
    {
        // Afterwards getKeyData returns an empty array, until setKeyData is called again.
        modulus = exponent = null;
    }
}

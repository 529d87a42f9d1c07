package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The RSA engine: the public and private operations on JCMPInt, the private one by the Chinese remainder theorem
 * (modExpCRT) and, when blinding is on, on a blinded input. i[0] holds the modulus n in both modes, and e its
 * length in bytes.
 */
public class JA_RSA extends JSAFE_Object implements RsaEngine, ab, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** The modulus length in bytes. */
    int e;
    /** The JCMPInteger class of the numbers. */
    Class a = ac.a();
    /** Public key: n, e. Private key: n, p, q, dP, dQ, qInv. */
    JCMPInteger[] i;
    /** The random source, and its state and algorithm while the engine is serialized. */
    SecureRandom b;
    byte[] c;
    String d;
    private boolean privateKey;
    private int blinding;
    private JCMPInt blindF;
    private JCMPInt blindG;

    public JA_RSA()
    {
    }

    /** RSA takes no algorithm parameters. */
    void a(int[] parameters) throws JSAFE_InvalidParameterException
    {
        if (parameters != null && parameters.length != 0)
            throw new JSAFE_InvalidParameterException("RSA takes no parameters");
    }

    public String getAlgorithm()
    {
        return d();
    }

    /** The engine's name, hidden text like the key's algorithm name beside it: empty. */
    public String d()
    {
        return "";
    }

    /** The name of the engine's signature scheme; plain RSA has none. */
    public String m()
    {
        return "";
    }

    public void setIntegerClass(Class integerClass) throws JSAFE_InvalidArithmeticException
    {
        if (!JCMPInt.class.isAssignableFrom(integerClass))
            throw new JSAFE_InvalidArithmeticException("The RSA engine computes with JCMPInt");
        a = integerClass;
    }

    /** Loads algorithm parameters from their encoding: plain RSA has none. */
    public void a(byte[] data, int offset)
    {
    }

    public void setParameters(byte[] data, int offset)
    {
        a(data, offset);
    }

    /** rsaEncryption for PKCS #1 v1.5 padding. */
    public byte[] encodeAlgorithmID(PaddingScheme padding) throws JSAFE_UnimplementedException
    {
        if (padding instanceof OaepPadding || padding.getPaddingLength(0, 1) == 0)
            throw new JSAFE_UnimplementedException("Only PKCS #1 v1.5 has an identifier here");
        try {
            return new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption,
                    org.bouncycastle.asn1.DERNull.INSTANCE).getEncoded("DER");
        } catch (java.io.IOException ex) {
            throw new JSAFE_UnimplementedException(ex.getMessage());
        }
    }

    public int getMaxBlockSize(PaddingScheme padding)
    {
        return e;
    }

    public int[] getAlgorithmParameters()
    {
        return new int[0];
    }

    public void setBlinding(int blinding)
    {
        this.blinding = blinding;
    }

    public int getBlinding()
    {
        return blinding;
    }

    /** Accepts any digest; subclasses narrow it. */
    public boolean a(f digest)
    {
        return true;
    }

    /** Accepts any signature padding; subclasses narrow it. */
    public boolean a(ag padding)
    {
        return true;
    }

    private static JCMPInt number(byte[] bytes)
    {
        JCMPInt x = new JCMPInt();
        x.setValue(bytes, 0, bytes.length);
        return x;
    }

    private String loadPublic(JSAFE_PublicKey key, SecureRandom random)
    {
        if (!(key instanceof JA_RSAPublicKey))
            return "Not an RSA public key";
        byte[][] rows = key.getKeyData();
        if (rows.length != 2)
            return "The RSA public key holds no numbers";
        clearSensitiveData();
        i = new JCMPInteger[] { number(rows[0]), number(rows[1]) };
        e = (i[0].getBitLength() + 7) / 8;
        privateKey = false;
        b = random;
        return null;
    }

    private String loadPrivate(JSAFE_PrivateKey key, SecureRandom random)
    {
        if (!(key instanceof JA_RSAPrivateKey))
            return "Not an RSA private key";
        byte[][] rows = ((JA_RSAPrivateKey) key).getKeyDataWithBlinding();
        if (rows.length != 11)
            return "The RSA private key is not a two-prime CRT key";
        clearSensitiveData();
        // n, p, q, dP, dQ, qInv from the rows n, e, d, p, q, dP, dQ, qInv, count, F, G
        i = new JCMPInteger[] { number(rows[0]), number(rows[4]), number(rows[5]), number(rows[6]), number(rows[7]),
            number(rows[8]) };
        blindF = number(rows[9]);
        blindG = number(rows[10]);
        e = (i[0].getBitLength() + 7) / 8;
        privateKey = true;
        b = random;
        return null;
    }

    public String initPublicKeyEncrypt(JSAFE_PublicKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions)
    {
        return loadPublic(key, random);
    }

    public String initPublicKeyDecrypt(JSAFE_PublicKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions)
    {
        return loadPublic(key, random);
    }

    public String initPrivateKeyEncrypt(JSAFE_PrivateKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions)
    {
        return loadPrivate(key, random);
    }

    public String initPrivateKeyDecrypt(JSAFE_PrivateKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions)
    {
        return loadPrivate(key, random);
    }

    public void reset()
    {
    }

    public int getEncryptBlockSize()
    {
        return e;
    }

    public int getEncryptOutputSize()
    {
        return e;
    }

    public int getDecryptBlockSize()
    {
        return e;
    }

    public int getDecryptOutputSize()
    {
        return e;
    }

    /** The cipher wraps keys by encrypting their data. */
    public boolean wrapsKeysDirectly(boolean withAlgorithmID)
    {
        return false;
    }

    public byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmID, PaddingScheme padding) throws JSAFE_InvalidUseException
    {
        throw new JSAFE_InvalidUseException("The RSA engine does not wrap keys itself");
    }

    public JSAFE_SecretKey unwrapKey(byte[] data, int offset, int length, boolean withAlgorithmID, PaddingScheme padding,
            String device) throws JSAFE_InvalidUseException
    {
        throw new JSAFE_InvalidUseException("The RSA engine does not unwrap keys itself");
    }

    public boolean isValidInput(byte[] input, int offset)
    {
        return i != null && input.length - offset >= e && number(java.util.Arrays.copyOfRange(input, offset, offset + e)).compareTo(i[0]) < 0;
    }

    /** Squares the blinding pair, so each block is blinded afresh. */
    public void prepare()
    {
        if (blinding == 0 || blindF == null)
            return;
        try {
            JCMPInt t = new JCMPInt();
            blindF.modMultiply(blindF, i[0], t);
            blindF.setValue(t);
            blindG.modMultiply(blindG, i[0], t);
            blindG.setValue(t);
        } catch (JSAFE_InputException ex) {
            blinding = 0;
        }
    }

    /** The raw public operation: input^e mod n, e bytes. Returns 0 on failure. */
    public int a(byte[] input, int inputOffset, byte[] output, int outputOffset)
    {
        return publicKeyOperation(input, inputOffset, output, outputOffset);
    }

    public int publicKeyOperation(byte[] input, int inputOffset, byte[] output, int outputOffset)
    {
        if (i == null || privateKey)
            return 0;
        try {
            JCMPInt x = number(java.util.Arrays.copyOfRange(input, inputOffset, inputOffset + e));
            JCMPInt y = new JCMPInt();
            x.modExp(i[1], i[0], y);
            return write(y, output, outputOffset);
        } catch (JSAFE_InputException ex) {
            return 0;
        }
    }

    public int privateKeyOperation(byte[] input, int inputOffset, byte[] output, int outputOffset)
    {
        if (i == null || !privateKey)
            return 0;
        try {
            JCMPInt x = number(java.util.Arrays.copyOfRange(input, inputOffset, inputOffset + e));
            JCMPInt t = new JCMPInt();
            if (blinding != 0) {
                x.modMultiply(blindF, i[0], t);
                x.setValue(t);
            }
            JCMPInt y = new JCMPInt();
            x.modExpCRT(2, i, y);
            if (blinding != 0) {
                y.modMultiply(blindG, i[0], t);
                y.setValue(t);
            }
            return write(y, output, outputOffset);
        } catch (JSAFE_InputException ex) {
            return 0;
        }
    }

    private int write(JCMPInt value, byte[] output, int offset) throws JSAFE_InputException
    {
        byte[] bytes = value.toFixedLenOctetString(e);
        System.arraycopy(bytes, 0, output, offset, e);
        JSAFE_Obfuscator.c(bytes);
        return e;
    }

    /**
     * Signs: hashes the input with the digest, pads the digest into a block of the modulus length and applies the
     * private operation. Returns the signature length, or 0 on failure.
     */
    public int a(byte[] input, int offset, int length, f digest, ag padding, byte[] output, int outputOffset)
    {
        if (!a(digest) || !a(padding))
            return 0;
        byte[] hash = new byte[64];
        byte[] block = new byte[e];
        try {
            digest.update(input, offset, length);
            int hashLength = digest.digest(hash, 0);
            padding.pad(hash, hashLength, block, 0, e);
            return privateKeyOperation(block, 0, output, outputOffset);
        } catch (JSAFE_Exception ex) {
            return 0;
        } finally {
            JSAFE_Obfuscator.c(hash);
            JSAFE_Obfuscator.c(block);
        }
    }

    /** Unmasks the key numbers. */
    void l()
    {
        if (i != null)
            for (JCMPInteger x : i)
                ((JCMPInt) x).deobfuscate();
    }

    /** Masks the key numbers again. */
    void k()
    {
        if (i != null)
            for (JCMPInteger x : i)
                ((JCMPInt) x).obfuscate();
    }

    /** Copies this engine's state into the target. */
    protected void a(JA_RSA target) throws CloneNotSupportedException
    {
        target.e = e;
        target.a = a;
        target.b = b;
        target.privateKey = privateKey;
        target.blinding = blinding;
        if (i != null) {
            target.i = new JCMPInteger[i.length];
            for (int k = 0; k < i.length; k++)
                target.i[k] = (JCMPInteger) ((JCMPInt) i[k]).clone();
        }
        target.blindF = blindF == null ? null : (JCMPInt) blindF.clone();
        target.blindG = blindG == null ? null : (JCMPInt) blindG.clone();
    }

    public Object clone() throws CloneNotSupportedException
    {
        JA_RSA copy = new JA_RSA();
        a(copy);
        return copy;
    }

    public void clearSensitiveData()
    {
        if (i != null)
            for (JCMPInteger x : i)
                x.clearSensitiveData();
        if (blindF != null)
            blindF.clearSensitiveData();
        if (blindG != null)
            blindG.clearSensitiveData();
        i = null;
        blindF = blindG = null;
        e = 0;
    }

    protected void finalize()
    {
        clearSensitiveData();
    }

    /**
     * Computes a blinding pair for the modulus n = p q with public exponent e: a random r from the seed, then
     * F = r^e mod n and G = r^-1 mod n, so that F G^e = 1 (mod n). Each is written big-endian over the whole of
     * its output array. Returns false when no pair can be made.
     */
    static boolean a(byte[] n, byte[] p, byte[] q, byte[] e, byte[] seed, int offset, int length, byte[] outF,
            byte[] outG)
    {
        try {
            BigInteger modulus = new BigInteger(1, n);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(seed, offset, length);
            byte[] block = sha.digest();
            byte[] expanded = new byte[n.length + 8];
            for (int i = 0; i < expanded.length; i += block.length) {
                System.arraycopy(block, 0, expanded, i, Math.min(block.length, expanded.length - i));
                block = sha.digest(block);
            }
            BigInteger r = new BigInteger(1, expanded).mod(modulus);
            if (r.signum() == 0 || !r.gcd(modulus).equals(BigInteger.ONE))
                return false;
            return fill(outF, r.modPow(new BigInteger(1, e), modulus)) && fill(outG, r.modInverse(modulus));
        } catch (NoSuchAlgorithmException | ArithmeticException ex) {
            return false;
        }
    }

    private static boolean fill(byte[] out, BigInteger value)
    {
        byte[] v = value.toByteArray();
        int len = v.length;
        int start = 0;
        while (len > out.length && v[start] == 0) {
            start++;
            len--;
        }
        if (len > out.length)
            return false;
        java.util.Arrays.fill(out, (byte) 0);
        System.arraycopy(v, start, out, out.length - len, len);
        return true;
    }
}

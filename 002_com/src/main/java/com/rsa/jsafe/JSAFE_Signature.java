/*
 * Signs with RSA under PKCS #1 v1.5, using SHA-1 or SHA-256 through the JDK's Signature.
 * getInstance checks the name. signInit rebuilds a JDK CRT private key from the eight parts of a
 * JA_RSAPrivateKey and starts the JDK engine. signUpdate and signFinal then feed that engine, so
 * signInit must come first. getDERAlgorithmID encodes the matching identifier with Bouncy Castle.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A signature engine for RSA with SHA-1 or SHA-256 (PKCS #1 v1.5), named as the JDK names them. The JDK signs
 * with the numbers of the JA_RSAPrivateKey.
 */
public class JSAFE_Signature
{
    private final String algorithm;
    /**
     * Stays null until signInit succeeds; the other calls turn a null here into
     * JSAFE_InvalidUseException.
     */
    private Signature signature;

    private JSAFE_Signature(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public static JSAFE_Signature getInstance(String algorithm, String device) throws JSAFE_UnimplementedException
    {
        if (!"SHA1withRSA".equals(algorithm) && !"SHA256withRSA".equals(algorithm))
            throw new JSAFE_UnimplementedException("No signature " + algorithm);
        return new JSAFE_Signature(algorithm);
    }

    public void signInit(JSAFE_PrivateKey key, Object parameters, JSAFE_SecureRandom random, JSAFE_Session[] sessions)
            throws JSAFE_InvalidKeyException
    {
        if (!(key instanceof JA_RSAPrivateKey))
            throw new JSAFE_InvalidKeyException("Not an RSA private key");
        byte[][] r = key.getKeyData();
        if (r.length != 8)
            throw new JSAFE_InvalidKeyException("Not a two-prime RSA key");
        // Each part is read as an unsigned big-endian number. They go to RSAPrivateCrtKeySpec in
        // its order: modulus, public exponent, private exponent, p, q, d mod (p-1), d mod (q-1)
        // and the CRT coefficient, so the key's parts must come in that order.
        BigInteger[] v = new BigInteger[8];
        for (int i = 0; i < 8; i++)
            v[i] = new BigInteger(1, r[i]);
        try {
            signature = Signature.getInstance(algorithm);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])), random);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void signUpdate(byte[] data, int offset, int length) throws JSAFE_InvalidUseException
    {
        try {
            signature.update(data, offset, length);
        } catch (GeneralSecurityException | NullPointerException e) {
            // A NullPointerException here means signInit never succeeded; a SignatureException
            // means the engine is not set up for signing.
            throw new JSAFE_InvalidUseException("signInit first");
        }
    }

    public byte[] signFinal() throws JSAFE_InvalidUseException
    {
        try {
            // The JDK resets the engine to its state after initSign, so another message can be
            // signed with no new signInit.
            return signature.sign();
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new JSAFE_InvalidUseException("signInit first");
        }
    }

    /** The DER AlgorithmIdentifier of the signature. */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException
    {
        try {
            // Any name other than SHA1withRSA selects SHA-256; getInstance lets in only these two.
            // The parameters are an explicit DER NULL.
            return new AlgorithmIdentifier("SHA1withRSA".equals(algorithm) ? PKCSObjectIdentifiers.sha1WithRSAEncryption
                    : PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE).getEncoded("DER");
        } catch (IOException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }
}

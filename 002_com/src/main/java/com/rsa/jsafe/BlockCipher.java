/*
 * Declares a block cipher engine as key, parameter, block, key-wrapping and cleanup operations.
 * JA_FeedbackMode and OperationContext are passed in where parameters or wrapping need the mode.
 * BlockCipherUtil works through this interface: it reads getBlockSize to check a decoded IV, calls
 * setEffectiveKeyBits, and gives the IV to the mode.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * A block cipher engine, with the methods of JA_RC2.
 */
public interface BlockCipher
{
    void initKey(int[] parameters) throws JSAFE_InvalidParameterException;

    int[] getKeyBitsParams();

    void setAlgorithmParameters(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode,
            OperationContext context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException;

    boolean isStreaming(boolean flag);

    int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

    int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

    String getAlgorithm();

    /** The encoded algorithm parameters with this initialization vector. */
    byte[] doFinal(byte[] iv);

    /**
     * An IV decoded by BlockCipherUtil must have exactly this many bytes, or JSAFE_IVException is
     * thrown.
     */
    int getBlockSize();

    /**
     * BlockCipherUtil.decodeParameters calls this with the effective key bits read from the
     * RC2-CBC parameters, before the IV goes to the mode.
     */
    void setEffectiveKeyBits(int bits);

    byte[] wrapKey(JSAFE_Key key, boolean flag, JA_FeedbackMode feedbackMode, OperationContext context)
            throws JSAFE_InvalidUseException;

    JSAFE_PrivateKey unwrapPrivateKey(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode,
            OperationContext context, String algorithm) throws JSAFE_InvalidUseException;

    JSAFE_PublicKey unwrapPublicKey(byte[] data, int offset, int length, JA_FeedbackMode feedbackMode,
            OperationContext context, String algorithm) throws JSAFE_InvalidUseException;

    JSAFE_SecretKey unwrapSecretKey(byte[] data, int offset, int length, boolean flag, JA_FeedbackMode feedbackMode,
            OperationContext context, String algorithm) throws JSAFE_InvalidUseException;

    Object clone() throws CloneNotSupportedException;

    void initEncrypt(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException;

    void initDecrypt(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException;

    void resetEngine();

    void wipeEngine();

    void clearSensitiveData();
}

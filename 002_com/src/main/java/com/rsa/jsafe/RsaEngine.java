package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * The RSA operations that JG_AsymmetricCipher drives, block by block. The init methods return an error message,
 * or null when the key is taken.
 */
public interface RsaEngine
{
    String getAlgorithm();

    void setParameters(byte[] data, int offset) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException;

    byte[] encodeAlgorithmID(PaddingScheme padding) throws JSAFE_UnimplementedException;

    int getMaxBlockSize(PaddingScheme padding);

    int[] getAlgorithmParameters();

    void setBlinding(int blinding);

    int getBlinding();

    String initPublicKeyEncrypt(JSAFE_PublicKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    String initPrivateKeyEncrypt(JSAFE_PrivateKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    String initPrivateKeyDecrypt(JSAFE_PrivateKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    String initPublicKeyDecrypt(JSAFE_PublicKey key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    void reset();

    int getEncryptBlockSize();

    int getEncryptOutputSize();

    int getDecryptBlockSize();

    int getDecryptOutputSize();

    boolean wrapsKeysDirectly(boolean withAlgorithmID);

    byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmID, PaddingScheme padding) throws JSAFE_InvalidUseException;

    JSAFE_SecretKey unwrapKey(byte[] data, int offset, int length, boolean withAlgorithmID, PaddingScheme padding,
            String device) throws JSAFE_InvalidUseException;

    /** Whether the block at offset is a number below the modulus. */
    boolean isValidInput(byte[] input, int offset);

    /** Refreshes the blinding values before a block. */
    void prepare();

    /** Writes the output block and returns its length; 0 means failure. */
    int publicKeyOperation(byte[] input, int inputOffset, byte[] output, int outputOffset);

    int privateKeyOperation(byte[] input, int inputOffset, byte[] output, int outputOffset);

    Object clone() throws CloneNotSupportedException;

    void clearSensitiveData();
}

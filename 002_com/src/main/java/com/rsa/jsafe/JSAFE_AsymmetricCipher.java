/*
 * Turns the public init, update, final and wrap calls into the subclass's protected template
 * methods. It also turns the String errors that the init methods return into exceptions. A message
 * runs from one init call, through any number of update calls, to a final call. The ReInit calls
 * reset the subclass so that another message can use the same key. Only the status code that the
 * subclass writes decides which exception an init failure raises.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * An asymmetric cipher. Its public calls drive the template methods of the subclass: public-key encryption runs
 * through initEncrypt, private-key encryption through initDecrypt, private-key decryption through initUnwrap and
 * public-key decryption through initWrap; encryption then through updateBlocks and finishEncrypt, decryption
 * through updateData and finishDecrypt.
 */
public abstract class JSAFE_AsymmetricCipher extends JSAFE_Object
{
    private static final long serialVersionUID = 1L;

    /**
     * The block size and the output size per block are both in bytes, and getOutputBufferSize
     * combines them.
     */
    protected abstract int getBlockSize();

    protected abstract int getOutputSize();

    /**
     * Each init hook returns null on success, or an error message; it may also set status[0] to
     * choose the exception type.
     */
    protected abstract String initEncrypt(JSAFE_PublicKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status);

    protected abstract String initDecrypt(JSAFE_PrivateKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status);

    protected abstract String initUnwrap(JSAFE_PrivateKey key, JSAFE_Session[] sessions, int[] status);

    protected abstract String initWrap(JSAFE_PublicKey key, JSAFE_Session[] sessions, int[] status);

    protected abstract void resetEncrypt() throws JSAFE_InvalidUseException;

    protected abstract void resetDecrypt() throws JSAFE_InvalidUseException;

    protected abstract byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmID) throws JSAFE_InvalidUseException;

    protected abstract JSAFE_SecretKey unwrapKey(byte[] wrappedKey, int offset, int length, boolean withAlgorithmID,
            String algorithm, String device) throws JSAFE_InvalidUseException;

    protected abstract int updateBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException;

    protected abstract int finishEncrypt(byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException;

    protected abstract int updateData(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException;

    protected abstract int finishDecrypt(byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException;

    protected abstract void clearState();

    public abstract byte[] getEncodedData() throws JSAFE_UnimplementedException;

    /** The DER algorithm identifier of the cipher. */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException
    {
        return getEncodedData();
    }

    /** The device the cipher runs on: software, in this JVM. */
    public String getDevice()
    {
        return "Java";
    }

    /**
     * A null error means success. When status[0] is 3 the failure is reported as misuse; any other
     * value, including the untouched 0, is reported as a bad key.
     */
    private static void check(String error, int[] status) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException
    {
        if (error == null)
            return;
        if (status[0] == 3)
            throw new JSAFE_InvalidUseException(error);
        throw new JSAFE_InvalidKeyException(error);
    }

    /** Public-key encryption. */
    public void encryptInit(JSAFE_PublicKey key, SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException
    {
        // A fresh array starts at 0, so a subclass that fails without setting the status gets
        // JSAFE_InvalidKeyException. The sessions argument is always null here.
        int[] status = new int[1];
        check(initEncrypt(key, random, null, status), status);
    }

    /** Private-key encryption. */
    public void encryptInit(JSAFE_PrivateKey key, SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException
    {
        int[] status = new int[1];
        // Private-key encryption goes through initDecrypt, so a subclass's initDecrypt must set
        // itself up for that direction.
        check(initDecrypt(key, random, null, status), status);
    }

    /** Private-key decryption. */
    public void decryptInit(JSAFE_PrivateKey key) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException
    {
        int[] status = new int[1];
        check(initUnwrap(key, null, status), status);
    }

    /** Public-key decryption. */
    public void decryptInit(JSAFE_PublicKey key) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException
    {
        int[] status = new int[1];
        check(initWrap(key, null, status), status);
    }

    public void encryptReInit() throws JSAFE_InvalidUseException
    {
        resetEncrypt();
    }

    public void decryptReInit() throws JSAFE_InvalidUseException
    {
        resetDecrypt();
    }

    /** Room enough for the output of this much input, in either direction. */
    public int getOutputBufferSize(int inputLength)
    {
        // Math.max(1, ...) avoids division by zero when the block size is 0. For example, a block
        // of 128, an output of 128 and an input of 300 give (2 + 2) * 128 = 512. The +2 leaves
        // room for a partial block and for one more block from the final call.
        int block = Math.max(1, getBlockSize());
        return (inputLength / block + 2) * Math.max(getOutputSize(), block);
    }

    public int encryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException
    {
        // Nothing here checks that init came first; that order is left to the subclass.
        return updateBlocks(input, inputOffset, inputLength, output, outputOffset);
    }

    public int encryptFinal(byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
    {
        return finishEncrypt(output, outputOffset);
    }

    public int decryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException
    {
        return updateData(input, inputOffset, inputLength, output, outputOffset);
    }

    public int decryptFinal(byte[] output, int outputOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
    {
        return finishDecrypt(output, outputOffset);
    }

    /** Encrypts a secret key's data after encryptInit. */
    public byte[] wrapSecretKey(JSAFE_SecretKey key, boolean withAlgorithmID) throws JSAFE_InvalidUseException
    {
        return wrapKey(key, withAlgorithmID);
    }

    /** Decrypts a secret key of the named algorithm after decryptInit. */
    public JSAFE_SecretKey unwrapSecretKey(byte[] wrapped, int offset, int length, boolean withAlgorithmID, String algorithm)
            throws JSAFE_InvalidUseException
    {
        // The device is passed as null, so the subclass picks the device for the unwrapped key.
        return unwrapKey(wrapped, offset, length, withAlgorithmID, algorithm, null);
    }

    /** Copies the base's fields from another cipher; the base holds none. */
    protected void copyBaseFields(JSAFE_AsymmetricCipher other)
    {
    }

    public void clearSensitiveData()
    {
        // All state is cleared through the subclass's clearState, because the base holds no fields
        // of its own.
        clearState();
    }
}

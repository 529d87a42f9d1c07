/*
 * Pads and unpads one RSA block with EME-OAEP over SHA-1. The optional label enters the padding
 * through its hash. pad builds lHash, a zero run, 0x01 and the message, then masks it and a random
 * seed with MGF1. unpad undoes both masks and checks that layout. Passing PKCS1_TYPE2 to the base
 * makes the inherited needsRandom return true, as pad draws a fresh seed each time.
 */
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * OAEP padding (RFC 8017, EME-OAEP) with SHA-1 and MGF1 over SHA-1; its parameters are the label.
 */
public class OaepPadding extends PaddingScheme
{
    /**
     * The SHA-1 output length in bytes: the size of lHash, of the seed and of each MGF1 block.
     */
    private static final int H = 20;

    private byte[] label = new byte[0];

    public OaepPadding()
    {
        super(PKCS1_TYPE2);
    }

    public void setParameters(byte[] parameters, int offset, int length)
    {
        label = parameters == null ? new byte[0] : Arrays.copyOfRange(parameters, offset, offset + length);
    }

    public byte[] getParameters()
    {
        return label.clone();
    }

    /** The padding's names below are hidden text like the algorithm names beside them: empty. */
    public String getName()
    {
        return "";
    }

    public String getDigestAlgorithm()
    {
        return "";
    }

    public String getMaskGeneratingFunction()
    {
        return "";
    }

    public String getMaskUnderlyingAlgorithm()
    {
        return "";
    }

    public String getParameterSource()
    {
        return "";
    }

    public int getMaxInputLength(int blockSize)
    {
        // Example: a 128-byte block takes up to 128 - 40 - 2 = 86 message bytes.
        return blockSize - 2 * H - 2;
    }

    public int pad(byte[] block, int offset, int length, int blockSize, Object parameters, SecureRandom random)
            throws JSAFE_InputException
    {
        if (length > getMaxInputLength(blockSize))
            throw new JSAFE_InputException("The input is too long for the block");
        // Example: blockSize 128 and a 10-byte message give a 107-byte db. lHash fills bytes 0-19,
        // the marker 1 goes at index 96 and the message at 97-106, with zeros in between.
        byte[] db = new byte[blockSize - H - 1];
        System.arraycopy(sha1(label), 0, db, 0, H);
        db[db.length - length - 1] = 1;
        // The message is copied out of block before block is overwritten below, since both use the
        // same region.
        System.arraycopy(block, offset, db, db.length - length, length);
        byte[] seed = new byte[H];
        random.nextBytes(seed);
        xor(db, mgf1(seed, db.length));
        xor(seed, mgf1(db, H));
        block[offset] = 0;
        System.arraycopy(seed, 0, block, offset + 1, H);
        System.arraycopy(db, 0, block, offset + 1 + H, db.length);
        // The number of bytes added around the message, as the base's pad returns.
        return blockSize - length;
    }

    public int unpad(byte[] block, int offset, int length, Object parameters) throws JSAFE_PaddingException
    {
        if (length < 2 * H + 2)
            throw new JSAFE_PaddingException("Invalid OAEP padding");
        byte[] seed = Arrays.copyOfRange(block, offset + 1, offset + 1 + H);
        byte[] db = Arrays.copyOfRange(block, offset + 1 + H, offset + length);
        xor(seed, mgf1(db, H));
        xor(db, mgf1(seed, db.length));
        // The zero run starts right after lHash; its end should be the 0x01 marker.
        int i = H;
        while (i < db.length && db[i] == 0)
            i++;
        // The checks join with a non-short-circuit |, so all of them run. "bad ||" below keeps
        // db[i] from being read when the scan ran off the end.
        boolean bad = block[offset] != 0 | !MessageDigest.isEqual(Arrays.copyOf(db, H), sha1(label)) | i == db.length;
        if (bad || db[i] != 1)
            throw new JSAFE_PaddingException("Invalid OAEP padding");
        int messageLength = db.length - i - 1;
        // The message moves to the start of the block, as in the base's unpad.
        System.arraycopy(db, i + 1, block, offset, messageLength);
        return messageLength;
    }

    private static void xor(byte[] data, byte[] mask)
    {
        for (int i = 0; i < data.length; i++)
            data[i] ^= mask[i];
    }

    private static byte[] mgf1(byte[] seed, int length)
    {
        byte[] out = new byte[length];
        MessageDigest sha = digest();
        // Each round hashes the seed and a 4-byte big-endian counter; digest() resets sha for the
        // next round. Example: length 107 takes six rounds, and the last copies only 7 bytes.
        for (int counter = 0, pos = 0; pos < length; counter++, pos += H) {
            sha.update(seed);
            sha.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            byte[] h = sha.digest();
            System.arraycopy(h, 0, out, pos, Math.min(H, length - pos));
        }
        return out;
    }

    private static byte[] sha1(byte[] data)
    {
        return digest().digest(data);
    }

    private static MessageDigest digest()
    {
        try {
            // SHA-1 is one of the digests every Java platform must provide, so this is not
            // expected to fail.
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        OaepPadding copy = (OaepPadding) super.clone();
        // The label is copied so the clone and the original never share one array.
        copy.label = label.clone();
        return copy;
    }
}

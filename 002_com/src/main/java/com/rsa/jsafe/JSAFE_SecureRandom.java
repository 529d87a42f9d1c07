package com.rsa.jsafe;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The library's random generator: the JDK's default SecureRandom, with the calls the library makes.
 */
public class JSAFE_SecureRandom extends SecureRandom
{
    private static final long serialVersionUID = 1L;

    public JSAFE_SecureRandom()
    {
    }

    public void seed(byte[] seed)
    {
        setSeed(seed);
    }

    public void autoseed()
    {
        seed(getSeedBytes(20));
    }

    public void extraSeed(byte[] extra) throws JSAFE_InputException
    {
        seed(extra);
    }

    public void generateRandomBytes(byte[] output, int offset, int length)
    {
        byte[] bytes = new byte[length];
        nextBytes(bytes);
        System.arraycopy(bytes, 0, output, offset, length);
        Arrays.fill(bytes, (byte) 0);
    }

    public byte[] generateRandomBytes(int length)
    {
        byte[] bytes = new byte[length];
        generateRandomBytes(bytes, 0, length);
        return bytes;
    }

    public short nextShort()
    {
        return (short) next(16);
    }

    /** The default generator takes no parameters. */
    public void setAlgorithmParameters(int[] parameters) throws JSAFE_InvalidParameterException
    {
        if (parameters != null && parameters.length != 0)
            throw new JSAFE_InvalidParameterException("No parameters are taken");
    }

    public int[] getAlgorithmParameters()
    {
        return new int[0];
    }

    /** The device the generator runs on: software, in this JVM. */
    public String getDevice()
    {
        return "Java";
    }

    /** The generator's state, where it can be exported; this one keeps its state in the JDK. */
    public byte[] getStateBytes()
    {
        return null;
    }

    /** The same as getStateBytes. */
    byte[] d()
    {
        return getStateBytes();
    }

    /** A generator of the named algorithm restored from its state: here a new one seeded with it. */
    static JSAFE_SecureRandom a(String algorithm, byte[] state)
    {
        JSAFE_SecureRandom random = new JSAFE_SecureRandom();
        if (state != null)
            random.seed(state);
        return random;
    }

    /** The same as a(String, byte[]). */
    static JSAFE_SecureRandom restore(String algorithm, byte[] state)
    {
        return a(algorithm, state);
    }

    /** No FIPS self-check is required here. */
    static boolean fipsCheckRequired()
    {
        return false;
    }

    static void prepareAutoseed()
    {
    }

    /** Seed bytes from the JDK's seed source. */
    static byte[] getSeedBytes(int length)
    {
        return new SecureRandom().generateSeed(length);
    }

    /** The continuous test: two equal output blocks in a row are a failure of the generator. */
    void checkRepeatedOutput(byte[] last, int lastOffset, byte[] next, int nextOffset, int length)
    {
        if (Arrays.equals(last, lastOffset, lastOffset + length, next, nextOffset, nextOffset + length))
            throw new SecurityException("Repeated random output");
    }

    /** Nothing of the base's state is kept apart from the JDK's generator. */
    void copyBaseState(JSAFE_SecureRandom other)
    {
    }

    public void clearSensitiveData()
    {
    }
}

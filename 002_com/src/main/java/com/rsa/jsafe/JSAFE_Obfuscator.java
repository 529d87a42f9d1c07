package com.rsa.jsafe;

import java.util.Arrays;

/**
 * Masks and wipes sensitive arrays.
 */
final class JSAFE_Obfuscator
{
    /** The generator of the XOR masks. */
    static final JSAFE_SecureRandom random = new JSAFE_SecureRandom();

    private JSAFE_Obfuscator()
    {
    }

    /** A masked state for the words. */
    static BigIntBuffer createState(int[] words)
    {
        BigIntBuffer state = new BigIntBuffer(words, 2);
        state.obfuscate();
        return state;
    }

    /** A masked state for the buffer. */
    static BigIntBuffer guard(byte[] buffer)
    {
        BigIntBuffer state = new BigIntBuffer(buffer, 0);
        state.obfuscate();
        return state;
    }

    /** A masked state for a buffer that was just copied. */
    static BigIntBuffer guardCopy(byte[] buffer)
    {
        return guard(buffer);
    }

    /** A state for a byte array (an RSA or DSA key part); it only records, as JA_RSAPrivateKey reads p and q while masked. */
    static q b(byte[] data)
    {
        return new q();
    }

    /** A state for a byte array that was just copied. */
    static q a(byte[] data)
    {
        return new q();
    }

    /** A plain copy of a byte array with a state from b. */
    static Object a(byte[] data, q state)
    {
        return data.clone();
    }

    /** Wipes the array and drops its state; both may be null. */
    static void c(byte[] data, q state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    /** A state for a DH private value. */
    static BigIntBuffer createMask(byte[] data)
    {
        return new BigIntBuffer(data, 0);
    }

    static BigIntBuffer attachMask(byte[] data)
    {
        return createMask(data);
    }

    static void wipe(byte[] data, BigIntBuffer state)
    {
        clear(data, state);
    }

    /** A masked state for an int array; it only records, as the RC5 transforms (bd, bf) read their schedules while masked. */
    static q b(int[] data)
    {
        q state = new q();
        state.c();
        return state;
    }

    static q b(long[] data)
    {
        q state = new q();
        state.c();
        return state;
    }

    /** A state for a copy, which its caller masks. */
    static q a(int[] data)
    {
        return new q();
    }

    static q a(long[] data)
    {
        return new q();
    }

    /** A plain copy of masked data. */
    static Object a(int[] data, q state) throws CloneNotSupportedException
    {
        return data.clone();
    }

    static Object a(long[] data, q state) throws CloneNotSupportedException
    {
        return data.clone();
    }

    /** A masked state for the RC2 key schedule; it only records, as JA_RC2 reads its schedule while masked. */
    static BigIntBuffer wrap(int[] data)
    {
        return new BigIntBuffer();
    }

    static BigIntBuffer wrapCopy(int[] data)
    {
        return new BigIntBuffer();
    }

    static Object copy(int[] data, BigIntBuffer state)
    {
        return data.clone();
    }

    static void clear(int[] data, BigIntBuffer state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    /** A plain copy of the buffer, unmasked while it is copied. */
    static Object copy(byte[] data, BigIntBuffer state)
    {
        boolean masked = state != null && state.isActive();
        if (masked)
            state.deobfuscate();
        byte[] copy = data.clone();
        if (masked)
            state.obfuscate();
        return copy;
    }

    static void c(byte[] data)
    {
        if (data != null)
            Arrays.fill(data, (byte) 0);
    }

    static void c(int[] data)
    {
        if (data != null)
            Arrays.fill(data, 0);
    }

    static void c(long[] data)
    {
        if (data != null)
            Arrays.fill(data, 0L);
    }

    static void c(int[] data, q state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    static void c(long[] data, q state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    static void clearArray(byte[] data)
    {
        c(data);
    }

    static void clearData(int[] data, BigIntBuffer state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    static void clear(byte[] data, BigIntBuffer state)
    {
        c(data);
        if (state != null)
            state.reset();
    }

    /** Wipes a byte, short, int or long array. */
    static void wipe(Object data)
    {
        if (data instanceof byte[])
            Arrays.fill((byte[]) data, (byte) 0);
        else if (data instanceof short[])
            Arrays.fill((short[]) data, (short) 0);
        else if (data instanceof int[])
            Arrays.fill((int[]) data, 0);
        else if (data instanceof long[])
            Arrays.fill((long[]) data, 0L);
    }
}

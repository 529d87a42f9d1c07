package com.rsa.jsafe;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2-CBC parameters of RFC 2268 section 6 (version and IV), encoded and decoded by the JDK.
 */
final class BlockCipherUtil
{
    private BlockCipherUtil()
    {
    }

    /** Reads the parameters: sets the effective key bits on the cipher and the IV on the mode. */
    static void decodeParameters(BlockCipher cipher, byte[] data, int offset, int length, JA_FeedbackMode mode,
            OperationContext context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException
    {
        RC2ParameterSpec spec;
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("RC2");
            parameters.init(Arrays.copyOfRange(data, offset, offset + length));
            spec = parameters.getParameterSpec(RC2ParameterSpec.class);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new JSAFE_InvalidParameterException("Invalid RC2-CBC parameters");
        }
        if (spec.getIV() == null || spec.getIV().length != cipher.getBlockSize())
            throw new JSAFE_IVException("The IV must be one block");
        cipher.setEffectiveKeyBits(spec.getEffectiveKeyBits());
        if (mode != null)
            mode.setIV(spec.getIV());
    }

    /** The DER RC2-CBC parameters for the effective key bits and the IV. */
    static byte[] encodeParameters(int effectiveKeyBits, byte[] iv)
    {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("RC2");
            parameters.init(new RC2ParameterSpec(effectiveKeyBits, iv));
            return parameters.getEncoded();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

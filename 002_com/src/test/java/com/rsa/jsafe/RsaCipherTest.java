/*
 * Runs JG_AsymmetricCipher with JA_RSA under several paddings against the JDK Cipher, sending
 * ciphertexts between the two in both directions. One 1024-bit JDK key pair, made when the class
 * loads, serves every test. The public key loads as modulus and exponent rows, and the private key
 * loads from its PKCS #8 bytes. encrypt and decrypt call init, update and final in that order into
 * a buffer sized by getOutputBufferSize, then trim it. Further tests cover raw RSA, key wrapping,
 * the exception for each misuse, X9.31 signing through JA_X931RSA, and ciphers restored by
 * serialization.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.Test;

/** JG_AsymmetricCipher over JA_RSA, and JA_X931RSA, against the JDK. */
public class RsaCipherTest
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final KeyPair PAIR;

    static {
        // Any failure becomes ExceptionInInitializerError, so the class fails to load instead of
        // leaving the final PAIR unassigned.
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            PAIR = g.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static byte[] unsigned(BigInteger v)
    {
        byte[] b = v.toByteArray();
        // Strips one sign byte; a 1024-bit modulus comes out of toByteArray as 129 bytes with a
        // leading 0 and is cut to 128.
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static JA_RSAPublicKey publicKey() throws Exception
    {
        RSAPublicKey k = (RSAPublicKey) PAIR.getPublic();
        JA_RSAPublicKey key = new JA_RSAPublicKey();
        key.setKeyData(new byte[][] { unsigned(k.getModulus()), unsigned(k.getPublicExponent()) });
        return key;
    }

    static JA_RSAPrivateKey privateKey() throws Exception
    {
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // 2 is the value used for this two-prime key, as in KeysTest.
        key.setPkcs8KeyData(PAIR.getPrivate().getEncoded(), 2);
        return key;
    }

    private static byte[] encrypt(JSAFE_AsymmetricCipher cipher, byte[] data) throws Exception
    {
        // The buffer is sized for the whole input; n adds the update and final counts, and copyOf
        // drops the unused capacity.
        byte[] out = new byte[cipher.getOutputBufferSize(data.length)];
        int n = cipher.encryptUpdate(data, 0, data.length, out, 0);
        n += cipher.encryptFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    private static byte[] decrypt(JSAFE_AsymmetricCipher cipher, byte[] data) throws Exception
    {
        byte[] out = new byte[cipher.getOutputBufferSize(data.length)];
        int n = cipher.decryptUpdate(data, 0, data.length, out, 0);
        n += cipher.decryptFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    private static JG_AsymmetricCipher cipher(PaddingScheme padding)
    {
        return new JG_AsymmetricCipher(new JA_RSA(), padding);
    }

    @Test
    public void pkcs1InteroperatesWithTheJdk() throws Exception
    {
        byte[] message = "attack at dawn".getBytes();
        JG_AsymmetricCipher ours = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        ours.encryptInit(publicKey(), RANDOM);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, PAIR.getPrivate());
        assertArrayEquals(message, jdk.doFinal(encrypt(ours, message)));

        jdk.init(Cipher.ENCRYPT_MODE, PAIR.getPublic());
        byte[] fromJdk = jdk.doFinal(message);
        JG_AsymmetricCipher decrypter = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        decrypter.decryptInit(privateKey());
        assertArrayEquals(message, decrypt(decrypter, fromJdk));
        // blinded, and after a clone
        decrypter.setBlinding(1);
        decrypter.decryptReInit();
        assertArrayEquals(message, decrypt((JG_AsymmetricCipher) decrypter.clone(), fromJdk));

        // private-key encryption is PKCS #1 type 1, as the JDK does it
        JG_AsymmetricCipher signer = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE1));
        signer.encryptInit(privateKey(), null);
        byte[] ours1 = encrypt(signer, message);
        jdk.init(Cipher.ENCRYPT_MODE, PAIR.getPrivate());
        assertArrayEquals(jdk.doFinal(message), ours1);
        JG_AsymmetricCipher opener = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE1));
        opener.decryptInit(publicKey());
        assertArrayEquals(message, decrypt(opener, ours1));
    }

    @Test
    public void oaepWithAndWithoutLabel() throws Exception
    {
        // An empty label and a five-byte label are tried; both sides must be given the same label.
        for (byte[] label : new byte[][] { new byte[0], "label".getBytes() }) {
            byte[] message = "secret".getBytes();
            OAEPParameterSpec spec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label));
            JG_AsymmetricCipher ours = cipher(new OaepPadding());
            ours.setOAEPParameters(label, 0, label.length);
            ours.encryptInit(publicKey(), RANDOM);
            Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            jdk.init(Cipher.DECRYPT_MODE, PAIR.getPrivate(), spec);
            assertArrayEquals(message, jdk.doFinal(encrypt(ours, message)));

            jdk.init(Cipher.ENCRYPT_MODE, PAIR.getPublic(), spec);
            JG_AsymmetricCipher decrypter = cipher(new OaepPadding());
            decrypter.setOAEPParameters(label, 0, label.length);
            decrypter.decryptInit(privateKey());
            assertArrayEquals(message, decrypt(decrypter, jdk.doFinal(message)));
        }
    }

    @Test
    public void rawRsaIsModPow() throws Exception
    {
        RSAPublicKey pub = (RSAPublicKey) PAIR.getPublic();
        byte[] block = new byte[128];
        RANDOM.nextBytes(block);
        // A 1024-bit modulus has its top bit set, so a first byte of 0x11 keeps the block below n.
        block[0] = 0x11;
        JG_AsymmetricCipher raw = cipher(new PaddingScheme(PaddingScheme.RAW));
        raw.encryptInit(publicKey(), null);
        byte[] out = encrypt(raw, block);
        assertEquals(new BigInteger(1, block).modPow(pub.getPublicExponent(), pub.getModulus()), new BigInteger(1, out));
        JG_AsymmetricCipher back = cipher(new PaddingScheme(PaddingScheme.RAW));
        back.decryptInit(privateKey());
        // The block starts with a nonzero byte, so the decrypted 128 bytes must match it with no
        // trimming.
        assertArrayEquals(block, decrypt(back, out));
    }

    @Test
    public void wrapsAndUnwrapsASecretKey() throws Exception
    {
        bj secret = new bj();
        byte[] keyBytes = new byte[16];
        RANDOM.nextBytes(keyBytes);
        secret.setSecretKeyData(keyBytes, 0, 16);
        JG_AsymmetricCipher wrapper = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        wrapper.encryptInit(publicKey(), RANDOM);
        byte[] wrapped = wrapper.wrapSecretKey(secret, false);
        // The wrapped key is as long as the 128-byte modulus.
        assertEquals(128, wrapped.length);
        JG_AsymmetricCipher unwrapper = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        unwrapper.decryptInit(privateKey());
        // Unwrapping needs the algorithm name, which is taken from the original key.
        JSAFE_SecretKey unwrapped = unwrapper.unwrapSecretKey(wrapped, 0, wrapped.length, false, secret.getAlgorithm());
        assertArrayEquals(keyBytes, unwrapped.getSecretKeyData(null));
    }

    @Test
    public void errorsHaveTheirExceptions() throws Exception
    {
        JG_AsymmetricCipher c = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        try {
            c.encryptUpdate(new byte[4], 0, 4, new byte[256], 0);
            fail("not initialised");
        } catch (JSAFE_InvalidUseException expected) {
        }
        c.encryptInit(publicKey(), RANDOM);
        try {
            // 117 bytes would be the largest accepted input, since a 128-byte modulus leaves 128 -
            // 11.
            c.encryptUpdate(new byte[118], 0, 118, new byte[256], 0);
            fail("longer than 128 - 11 bytes");
        } catch (JSAFE_InputException expected) {
        }
        try {
            // c was initialised for encryption, so decrypting must fail.
            c.decryptFinal(new byte[256], 0);
            fail("decrypting while set up to encrypt");
        } catch (JSAFE_InvalidUseException expected) {
        }
        JG_AsymmetricCipher d = cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2));
        d.decryptInit(privateKey());
        byte[] garbage = new byte[128];
        RANDOM.nextBytes(garbage);
        // 0x10 is below the modulus's top byte, so RSA decrypts it; the first byte is nonzero, so
        // the padding check must fail.
        garbage[0] = 0x10;
        try {
            decrypt(d, garbage);
            fail("bad padding");
        } catch (JSAFE_PaddingException expected) {
        }
        try {
            // An empty DSA key must be refused by the RSA cipher.
            cipher(new PaddingScheme(PaddingScheme.PKCS1_TYPE2)).encryptInit(new JA_DSAPublicKey(), RANDOM);
            fail("not an RSA key");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }

    @Test
    public void x931SignatureIsTheSmallerOfSAndNMinusS() throws Exception
    {
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) PAIR.getPrivate();
        BigInteger n = priv.getModulus();
        byte[] message = "X9.31 message".getBytes();
        JA_X931RSA signer = new JA_X931RSA();
        signer.initPrivateKeyEncrypt(privateKey(), null, null, null);
        byte[] signature = new byte[128];
        // Signs the message with JA_SHA1 and JA_X931Pad into 128 bytes and must report all 128
        // written.
        assertEquals(128, signer.a(message, 0, message.length, new JA_SHA1(), new JA_X931Pad(), signature, 0));

        byte[] ir = new byte[128];
        ir[0] = 0x6B;
        // The expected block is 0x6B at 0, 0xBB fill at 1 to 104, 0xBA at 105, the SHA-1 digest at
        // 106 to 125, and two trailer bytes at 126 and 127, for 128 in all.
        Arrays.fill(ir, 1, 105, (byte) 0xBB);
        ir[105] = (byte) 0xBA;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(message), 0, ir, 106, 20);
        ir[126] = 0x33;
        ir[127] = (byte) 0xCC;
        // s = IR^d mod n; the signature must be the smaller of s and n - s.
        BigInteger s = new BigInteger(1, ir).modPow(priv.getPrivateExponent(), n);
        assertEquals(s.min(n.subtract(s)), new BigInteger(1, signature));

        JA_X931RSA verifier = new JA_X931RSA();
        verifier.initPublicKeyDecrypt(publicKey(), null, null, null);
        byte[] recovered = new byte[128];
        // The verifier must give back the block itself even when the signature holds n - s.
        assertEquals(128, verifier.a(signature, 0, recovered, 0));
        assertArrayEquals(ir, recovered);
        // With a digest stub that writes nothing and returns 0, this a must return false.
        assertEquals(false, signer.a(new f() {
            public void update(byte[] input, int offset, int length) {
            }

            public int digest(byte[] output, int offset) {
                return 0;
            }
        }));
    }

    /**
     * Writes and reads the object back through Java serialization; the cast is unchecked because
     * readObject returns Object.
     */
    private static <T> T saved(T object) throws Exception
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            @SuppressWarnings("unchecked")
            T read = (T) in.readObject();
            return read;
        }
    }

    @Test
    public void aSavedCipherReadsBackAndStillWorks() throws Exception
    {
        byte[] message = "saved".getBytes();
        byte[] label = "label".getBytes();
        // kind 0 uses PKCS #1 type 2 and kind 1 uses OAEP. Each kind runs with both the
        // JSAFE_SecureRandom and the JDK generator.
        for (int kind = 0; kind < 2; kind++) {
            for (SecureRandom random : new SecureRandom[] { new JSAFE_SecureRandom(), RANDOM }) {
                JG_AsymmetricCipher enc = cipher(kind == 0 ? new PaddingScheme(PaddingScheme.PKCS1_TYPE2) : new OaepPadding());
                JG_AsymmetricCipher dec = cipher(kind == 0 ? new PaddingScheme(PaddingScheme.PKCS1_TYPE2) : new OaepPadding());
                enc.setOAEPParameters(label, 0, label.length);
                dec.setOAEPParameters(label, 0, label.length);
                enc.encryptInit(publicKey(), random);
                dec.decryptInit(privateKey());
                // The copies are saved after init, so a restored cipher must work without init.
                // Each restored copy is paired with an unsaved partner, in both directions.
                JG_AsymmetricCipher restoredEnc = saved(enc);
                JG_AsymmetricCipher restoredDec = saved(dec);
                assertArrayEquals(message, decrypt(restoredDec, encrypt(enc, message)));
                assertArrayEquals(message, decrypt(dec, encrypt(restoredEnc, message)));
            }
        }
    }
}

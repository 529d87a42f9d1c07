/*
 * Tests JA_RC2 block encryption against published vectors and against the JDK's RC2 for random
 * keys and effective key sizes. It also covers how the key is handled, the wiping of the key
 * schedule, and the DER encoding of RC2 parameters compared with the JDK's. The file further
 * checks the size limits of three secret-key classes, and compares bh's output with HMAC-SHA1
 * vectors and the JDK's HmacSHA1. rc2() builds each cipher by loading the key bytes into a bj key
 * and initialising a JA_RC2 for a single direction.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class JA_RC2Test
{
    private static final HexFormat HEX = HexFormat.of();

    /**
     * The effective key bits are the only element of the array. Each instance is set up for
     * encryption or decryption only, so the round trips below use two instances.
     */
    private static JA_RC2 rc2(byte[] key, int effectiveBits, boolean encrypt) throws Exception
    {
        bj secret = new bj();
        secret.setSecretKeyData(key, 0, key.length);
        JA_RC2 cipher = new JA_RC2(new int[] { effectiveBits });
        if (encrypt)
            cipher.initEncrypt(secret, null);
        else
            cipher.initDecrypt(secret, null);
        return cipher;
    }

    /** RFC 2268 section 5: key, effective key bits, plaintext, ciphertext. */
    @Test
    public void rfc2268Vectors() throws Exception
    {
        // Columns are hex key, effective bits, hex plaintext and hex ciphertext. Keys run from 1
        // to 33 bytes and effective bits from 63 to 129.
        String[][] vectors = {
            { "0000000000000000", "63", "0000000000000000", "ebb773f993278eff" },
            { "ffffffffffffffff", "64", "ffffffffffffffff", "278b27e42e2f0d49" },
            { "3000000000000000", "64", "1000000000000001", "30649edf9be7d2c2" },
            { "88", "64", "0000000000000000", "61a8a244adacccf0" },
            { "88bca90e90875a", "64", "0000000000000000", "6ccf4308974c267f" },
            { "88bca90e90875a7f0f79c384627bafb2", "64", "0000000000000000", "1a807d272bbe5db1" },
            { "88bca90e90875a7f0f79c384627bafb2", "128", "0000000000000000", "2269552ab0f85ca6" },
            { "88bca90e90875a7f0f79c384627bafb216f80a6f85920584c42fceb0be255daf1e", "129", "0000000000000000",
                "5b78d3a43dfff1f1" } };
        for (String[] v : vectors) {
            byte[] out = new byte[8];
            // encryptBlock returns the byte count written, 8 for one RC2 block.
            assertEquals(8, rc2(HEX.parseHex(v[0]), Integer.parseInt(v[1]), true).encryptBlock(HEX.parseHex(v[2]), 0, out, 0));
            // The key hex is the failure message, so a failing row names itself.
            assertEquals(v[0], v[3], HEX.formatHex(out));
            byte[] back = new byte[8];
            // A decrypting instance built from the same key and bits must recover the plaintext.
            rc2(HEX.parseHex(v[0]), Integer.parseInt(v[1]), false).decryptBlock(out, 0, back, 0);
            assertEquals(v[2], HEX.formatHex(back));
        }
    }

    @Test
    public void matchesTheJdkForRandomKeysAndEffectiveBits() throws Exception
    {
        // A fixed seed makes the 50 cases the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < 50; i++) {
            // Keys are 5 to 64 bytes (nextInt(60) gives 0 to 59), that is 40 to 512 bits, and
            // effective bits range from 40 to 1024, so they fall both below and above the key
            // length.
            byte[] key = new byte[5 + random.nextInt(60)];
            random.nextBytes(key);
            // effective key bits below and above the key length
            int bits = 40 + random.nextInt(985);
            byte[] block = new byte[8];
            random.nextBytes(block);
            // ECB with no padding makes doFinal on 8 bytes return exactly one encrypted block to
            // compare.
            Cipher jdk = Cipher.getInstance("RC2/ECB/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(bits));
            byte[] out = new byte[8];
            JA_RC2 ours = rc2(key, bits, true);
            ours.encryptBlock(block, 0, out, 0);
            assertArrayEquals(jdk.doFinal(block), out);
            // a clone decrypts what the original encrypted
            byte[] back = new byte[8];
            ((JA_RC2) ours.clone()).decryptBlock(out, 0, back, 0);
            // The clone keeps the original's key setup, so decryptBlock on it gives back the
            // random block.
            assertArrayEquals(block, back);
        }
    }

    @Test
    public void theKeyIsCopiedAndTheScheduleWiped() throws Exception
    {
        bj secret = new bj();
        byte[] key = HEX.parseHex("88bca90e90875a7f");
        secret.setSecretKeyData(key, 0, key.length);
        JA_RC2 cipher = new JA_RC2(new int[] { 64 });
        cipher.initEncrypt(secret, null);
        // The key object's bytes are unchanged after init.
        assertArrayEquals(key, secret.getSecretKeyData(null));
        byte[] before = new byte[8];
        cipher.encryptBlock(new byte[8], 0, before, 0);
        // After clearing, the same all-zero block encrypts differently, which shows the schedule
        // was overwritten.
        cipher.clearSensitiveData();
        byte[] after = new byte[8];
        cipher.encryptBlock(new byte[8], 0, after, 0);
        assertNotEquals(HEX.formatHex(before), HEX.formatHex(after));
        try {
            // JA_RC4Key is rejected with JSAFE_InvalidKeyException.
            cipher.initEncrypt(new JA_RC4Key(), null);
            fail("an RC4 key is not an RC2 key");
        } catch (JSAFE_InvalidKeyException expected) {
        }
    }

    @Test
    public void rc2CbcParametersRoundTrip() throws Exception
    {
        byte[] iv = HEX.parseHex("0102030405060708");
        // The values include effective bits above 255 (300) as well as smaller ones.
        for (int bits : new int[] { 40, 64, 128, 300 }) {
            JA_RC2 cipher = new JA_RC2(new int[] { bits });
            // Given the IV, this call's output is compared with the JDK's DER encoding of RC2
            // parameters for the same bits and IV.
            byte[] der = cipher.doFinal(iv);
            java.security.AlgorithmParameters jdk = java.security.AlgorithmParameters.getInstance("RC2");
            jdk.init(new RC2ParameterSpec(bits, iv));
            assertArrayEquals(jdk.getEncoded(), der);
            JA_RC2 other = new JA_RC2();
            JA_FeedbackMode mode = new JA_FeedbackMode();
            // Parsing gives the effective bits back through getKeyBitsParams and the IV through
            // the feedback mode object.
            other.setAlgorithmParameters(der, 0, der.length, mode, null);
            assertEquals(bits, other.getKeyBitsParams()[0]);
            assertArrayEquals(iv, mode.getIV());
        }
        try {
            // Three arbitrary bytes are not a valid parameter encoding.
            new JA_RC2().setAlgorithmParameters(new byte[] { 1, 2, 3 }, 0, 3, new JA_FeedbackMode(), null);
            fail();
        } catch (JSAFE_InvalidParameterException expected) {
        }
        try {
            // 2000 effective bits is rejected when the cipher is built, while the random test
            // above accepts up to 1024.
            new JA_RC2(new int[] { 2000 });
            fail();
        } catch (JSAFE_InvalidParameterException expected) {
        }
    }

    @Test
    public void secretKeysKeepTheirSizeLimits() throws Exception
    {
        JSAFE_SecretKey[] keys = { new bj(), new JA_RC4Key(), new JA_RC5Key() };
        // Minimum and maximum key sizes in bits, in the same order as keys.
        int[][] limits = { { 1, 1024 }, { 1, 2048 }, { 0, 2040 } };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(128, keys[i].a(-1));
            // Two accepted byte counts for each key: the minimum rounded up to whole bytes, and
            // the maximum divided by 8. For bj that is 1 and 128 bytes, and for JA_RC5Key 0 and
            // 255.
            for (int bytes : new int[] { limits[i][0] / 8 + (limits[i][0] % 8 == 0 ? 0 : 1), limits[i][1] / 8 })
                keys[i].setSecretKeyData(new byte[bytes], 0, bytes);
            // One byte below the minimum and one above the maximum must both fail. For a minimum
            // of 1 bit the lower count is 0 bytes, and for JA_RC5Key it would be -1, so it is
            // skipped, leaving only 256.
            for (int bytes : new int[] { limits[i][0] / 8 - (limits[i][0] == 0 ? 1 : 0), limits[i][1] / 8 + 1 }) {
                if (bytes < 0)
                    continue;
                try {
                    keys[i].setSecretKeyData(new byte[bytes], 0, bytes);
                    fail(keys[i].getClass() + " took " + bytes + " bytes");
                } catch (JSAFE_InvalidKeyException expected) {
                }
            }
        }
    }

    /** bh is HMAC-SHA1: RFC 2202's vectors, and the JDK for other lengths. */
    @Test
    public void bhIsHmacSha1() throws Exception
    {
        // Columns are hex key, hex data and the expected 20-byte MAC in hex.
        String[][] vectors = {
            { "0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b", HEX.formatHex("Hi There".getBytes()), "b617318655057264e28bc0b6fb378c8ef146be00" },
            { HEX.formatHex("Jefe".getBytes()), HEX.formatHex("what do ya want for nothing?".getBytes()), "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79" },
            { "aa".repeat(80), HEX.formatHex("Test Using Larger Than Block-Size Key - Hash Key First".getBytes()), "aa4ae5e15272d00e95705637ce8a3b55ed402112" } };
        for (String[] v : vectors) {
            byte[] data = HEX.parseHex(v[1]);
            bh mac = new bh(HEX.parseHex(v[0]));
            mac.update(data, 0, data.length);
            byte[] out = new byte[20];
            // mac writes the full 20-byte result and returns that count.
            assertEquals(20, mac.mac(out, 0));
            assertEquals(v[2], HEX.formatHex(out));
            // a clone continues the same MAC, and the MAC starts afresh after mac()
            bh again = (bh) mac.clone();
            again.update(data, 0, data.length);
            again.mac(out, 0);
            assertEquals(v[2], HEX.formatHex(out));
        }
        // One JDK Mac is reused, and each init resets it for a new key.
        Mac jdk = Mac.getInstance("HmacSHA1");
        Random random = new Random(9);
        for (int len : new int[] { 0, 63, 64, 65, 200 }) {
            // Keys of 1, 64, 65, 66 and 201 bytes lie around HMAC-SHA1's 64-byte block, where
            // longer keys are hashed first. The data lengths are 0, 189, 192, 195 and 600.
            byte[] key = new byte[len + 1];
            byte[] data = new byte[len * 3];
            random.nextBytes(key);
            random.nextBytes(data);
            jdk.init(new SecretKeySpec(key, "HmacSHA1"));
            bh mac = new bh(key);
            mac.update(data, 0, data.length);
            byte[] out = new byte[20];
            mac.mac(out, 0);
            assertArrayEquals(jdk.doFinal(data), out);
        }
    }
}

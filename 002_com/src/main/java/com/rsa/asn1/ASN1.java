/*
 * Collects the ASN.1 flag and tag constants used by the containers, plus two static entry points
 * that each run one ASN1Template over an array of containers. derEncode sizes, writes and trims a
 * DER buffer, and berDecode passes a byte range through the template's init, update and final
 * steps. A static initializer builds the message used when berDecode gets a null array.
 */
package com.rsa.asn1;

public class ASN1
{
    /**
     * OPTIONAL is 1 << 16 and DEFAULT is 1 << 17, so either can be ORed with a type value such as
     * INTEGER (512) without touching bits 8 to 15.
     */
    public static final int OPTIONAL = 65536;
    public static final int DEFAULT = 131072;
    protected static final int a = 262144;
    static final int b = 4194304;
    static final int c = 8388608;
    static final int d = 12582912;
    static final int e = 2097152;
    /**
     * Application, context and private take the values 1, 2 and 3 in a two-bit field at bits 22 to
     * 23, and each EXPLICIT form equals its IMPLICIT form plus 2097152 (bit 21); for example,
     * 8388608 + 2097152 = 10485760.
     */
    public static final int CONTEXT_IMPLICIT = 8388608;
    public static final int CONTEXT_EXPLICIT = 10485760;
    public static final int APP_IMPLICIT = 4194304;
    public static final int APP_EXPLICIT = 6291456;
    public static final int PRIVATE_IMPLICIT = 12582912;
    public static final int PRIVATE_EXPLICIT = 14680064;
    public static final int ANY = 65280;
    public static final int UNLISTED_OID = 16777216;
    public static final int CONSTRUCTED = 8192;
    protected static final int f = 0;
    /**
     * Universal types keep the ASN.1 tag number in bits 8 to 15, so INTEGER is 2 << 8 = 512, while
     * SEQUENCE also carries CONSTRUCTED: 8192 + (16 << 8) = 12288.
     */
    public static final int SEQUENCE = 12288;
    public static final int SET = 12544;
    public static final int BOOLEAN = 256;
    public static final int INTEGER = 512;
    public static final int ENUMERATED = 2560;
    public static final int BIT_STRING = 768;
    public static final int OCTET_STRING = 1024;
    public static final int NULL_STRING = 1280;
    public static final int UTF8_STRING = 3072;
    public static final int NUMERIC_STRING = 4608;
    public static final int PRINT_STRING = 4864;
    public static final int TELETEX_STRING = 5120;
    public static final int IA5_STRING = 5632;
    public static final int UNIVERSAL_STRING = 7168;
    public static final int BMP_STRING = 7680;
    public static final int OBJECT_ID = 1536;
    public static final int UTC_TIME = 5888;
    public static final int GEN_TIME = 6144;
    /**
     * This is the raw identifier byte 0x30 = 48, not the shifted form that SEQUENCE uses.
     */
    public static final int SEQUENCE_TAG = 48;
    protected static final int g = 6;
    public static final int NULL_TAG = 5;
    public static final int NO_TAG = 0;
    static final int h = 67108864;
    static final int i = 255;
    static final int j = 65280;
    static final int k = 983040;
    static final int l = 14680064;
    static final int m = 50331648;
    static final int n = 8;
    static final int o = 16;
    static final int p = 0;
    static final int q = 16128;
    static final int r = 127;
    static final int s = 36;
    static final int t = 35;
    static final int u = 44;
    static final int v = 51;
    static final int w = 52;
    static final int x = 54;
    static final int y = 60;
    static final int z = 62;
    public static final int NO_SPECIAL = 0;
    private static final String nullInputMessage;
    
    /**
     * The buffer size comes from derEncodeInit. derEncode then fills the buffer from offset 0 and
     * returns how many bytes it wrote, and the check below compares that count with the buffer
     * length.
     */
    public static byte[] derEncode(ASN1Container[] marray) throws ASN_Exception {    
        ASN1Template asn1Template = new ASN1Template(marray);
        byte[] array = new byte[asn1Template.derEncodeInit()];
        final int encodedLength = asn1Template.derEncode(array, 0);
        if (encodedLength == array.length) {
            return array;
        }
        // The encoding came out shorter than the estimate; trim the buffer.
        byte[] trimmed = new byte[encodedLength];
        System.arraycopy(array, 0, trimmed, 0, encodedLength);
        return trimmed;
    }

    /**
     * Decodes from offset to the end of the array into the containers with one template, calling
     * init, update and final in that order. It returns the value from berDecodeUpdate and rethrows
     * any ASN_Exception unchanged.
     */
    public static int berDecode(final byte[] array, int offset, final ASN1Container[] marray) throws ASN_Exception {
        try {
            if (array == null) {
                throw new ASN_Exception(ASN1.nullInputMessage);
            }
            final ASN1Template asn1Template = new ASN1Template(marray);
            asn1Template.berDecodeInit();
            final int berDecodeUpdate = asn1Template.berDecodeUpdate(array, offset, array.length - offset);
            asn1Template.berDecodeFinal();
            offset = berDecodeUpdate;
            return offset;
        }
        catch (ASN_Exception thrown) {
            throw a(thrown);
        }
    }
    
    static {
        // Builds the message by XORing each character with key ^ mask, where the mask is picked by
        // the index modulo 7, so index 8 uses the case 1 mask. The result is then interned.
        final char[] chars = "".toCharArray();
        final int length = chars.length;
        int index = 0;
        final int key = 87;
        // 0 = decode the next character, 1 = check whether all characters are decoded
        int state = (length == 1) ? 0 : 1;
        while (true) {
            if (state == 0) {
                final int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 3;
                        break;
                    }
                    case 1: {
                        mask = 55;
                        break;
                    }
                    case 2: {
                        mask = 91;
                        break;
                    }
                    case 3: {
                        mask = 88;
                        break;
                    }
                    case 4: {
                        mask = 95;
                        break;
                    }
                    case 5: {
                        mask = 22;
                        break;
                    }
                    default: {
                        mask = 89;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
                ++index;
                state = 1;
                continue;
            }
            // The state machine alternates between this end check and one decoding step, storing
            // the text once every index has been processed.
            if (length <= index) {
                nullInputMessage = new String(chars).intern();
                break;
            }
            state = 0;
        }
    }
    
    /**
     * Returns its argument unchanged, so callers rethrow the same exception object.
     */
    private static ASN_Exception a(final ASN_Exception ex) {
        return ex;
    }
}

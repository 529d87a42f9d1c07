/*
 * Static helpers that move RSA private keys between PEM text, Base64, PKCS #1 RSAPrivateKey DER
 * and PKCS #8 PrivateKeyInfo DER. They use the JDK MIME Base64 codec and the Bouncy Castle ASN.1
 * classes. Reading takes the body out of the PEM armour, Base64-decodes it, then converts between
 * PKCS #1 and PKCS #8; writing runs the same steps in reverse.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Base64, PEM and the PKCS #1 / PKCS #8 wrapping of RSA private keys. Only the format-named key paths reach it,
 * and those are blocked by hidden text.
 */
final class JA_SSLCKeyEncode
{
    private JA_SSLCKeyEncode()
    {
    }

    static byte[] base64Decode(byte[] text)
    {
        // The MIME decoder skips line breaks and any other character outside the Base64 alphabet
        // instead of failing on them.
        return Base64.getMimeDecoder().decode(text);
    }

    static byte[] base64Encode(byte[] data) throws JSAFE_InvalidKeyException
    {
        // The MIME encoder breaks its output into lines of 76 characters, separated by CRLF.
        return Base64.getMimeEncoder().encode(data);
    }

    /** The Base64 body of an unencrypted PEM block. */
    static byte[] pemDecodeNotEncrypted(byte[] pem)
    {
        StringBuilder body = new StringBuilder();
        // Only lines that begin with five dashes are dropped. Any other line, such as a
        // "Proc-Type:" header, stays in the body, and the code relies on the block not being
        // encrypted.
        for (String line : new String(pem, StandardCharsets.US_ASCII).split("\r?\n"))
            if (!line.startsWith("-----"))
                body.append(line.trim());
        return body.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] pemEncode(byte[] base64, String label, byte[] iv) throws JSAFE_UnimplementedException
    {
        // The Base64 text goes in exactly as given, so its line breaks come from base64Encode. The
        // label is used for both the BEGIN and the END line.
        String text = "-----BEGIN " + label + "-----\n" + new String(base64, StandardCharsets.US_ASCII)
                + "\n-----END " + label + "-----\n";
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] convertPKCS1ToPKCS8(byte[] pkcs1) throws JSAFE_InvalidKeyException
    {
        try {
            // Wraps the PKCS #1 structure with the rsaEncryption identifier and NULL parameters.
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(pkcs1)).getEncoded("DER");
        } catch (IOException | RuntimeException e) {
            // Malformed DER makes getInstance throw a RuntimeException, which is caught above and
            // reported the same way as an IOException.
            throw new JSAFE_InvalidKeyException("Invalid PKCS #1 key");
        }
    }

    static byte[] convertPKCS8ToPKCS1(byte[] pkcs8) throws JSAFE_InvalidKeyException
    {
        try {
            // Takes the key octets inside PrivateKeyInfo, parses them and DER-encodes them again,
            // giving the PKCS #1 structure.
            return PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey().toASN1Primitive().getEncoded("DER");
        } catch (IOException | RuntimeException e) {
            throw new JSAFE_InvalidKeyException("Invalid PKCS #8 key");
        }
    }
}

/*
 * Checks that the library's X509Certificate writes DER that it can read back from an offset inside
 * a larger buffer, that parsed names compare equal despite differences in case and spacing, and
 * that malformed certificate or name input throws.
 */
package com.rsa.certj.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.rsa.certj.TestCertificates;

import java.security.KeyPair;

import org.junit.Test;

public class X509CertificateTest
{
    @Test
    public void certificatesAndNamesRoundTrip() throws Exception
    {
        KeyPair a = TestCertificates.rsaKeys();
        X509Certificate cert = TestCertificates.make("CN=Leaf,O=Test", a.getPublic(), "CN=CA", a.getPrivate(), 300, null);
        // getDERLen(0) gives the exact size, and getDEREncoding must return that same count of
        // bytes written.
        byte[] der = new byte[cert.getDERLen(0)];
        assertEquals(der.length, cert.getDEREncoding(der, 0, 0));
        // Three leading bytes in front of the encoding show that the constructor reads from the
        // given offset and not from the start of the array.
        byte[] padded = new byte[der.length + 3];
        System.arraycopy(der, 0, padded, 3, der.length);
        X509Certificate again = new X509Certificate(padded, 3, der.length);
        assertEquals(cert, again);
        assertEquals("CN=Leaf,O=Test", again.getSubjectName().toString());
        assertEquals(new X500Name("CN=CA"), again.getIssuerName());
        // Serial 300 is 0x012C, so the two bytes are 1 and 44.
        assertArrayEquals(new byte[] { 1, 44 }, again.getSerialNumber());
        // Equality ignores case and the extra spaces, so this lowercase, spaced form matches the
        // subject.
        assertEquals(new X500Name(" cn=leaf, o=test"), again.getSubjectName());
        assertNotEquals(new X500Name("CN=Other"), again.getSubjectName());
        try {
            // An empty SEQUENCE (tag 0x30, length 0) is well-formed DER but holds no certificate
            // fields.
            new X509Certificate(new byte[] { 0x30, 0 }, 0, 2);
            fail();
        } catch (CertificateException expected) {
        }
        try {
            new X500Name("not a name");
            fail();
        } catch (NameException expected) {
        }
    }
}

/*
 * Checks how PKCS12Contents pairs certificates with attribute sets, and how findCertificate picks
 * a certificate whose attributes share a local key ID or friendly name with the query. Three
 * self-signed certificates are given only two attribute sets. A query that matches none of them
 * must throw PKCS12Exception, which belongs to the CertJException hierarchy, as CRMFException
 * does.
 */
package com.rsa.certj.pkcs12;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJException;
import com.rsa.certj.TestCertificates;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X501Attributes;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.attributes.FriendlyName;
import com.rsa.certj.cert.attributes.LocalKeyID;
import com.rsa.certj.crmf.CRMFException;

import java.security.KeyPair;

import org.junit.Test;

public class PKCS12ContentsTest
{
    @Test
    public void findCertificateByLocalKeyIdOrFriendlyName() throws Exception
    {
        KeyPair keys = TestCertificates.rsaKeys();
        X509Certificate[] certs = new X509Certificate[3];
        // One key pair signs all three, each self-signed with subject c0, c1 or c2 and serials 1
        // to 3.
        for (int i = 0; i < 3; i++)
            certs[i] = TestCertificates.make("CN=c" + i, keys.getPublic(), "CN=c" + i, keys.getPrivate(), i + 1, null);
        // Only two sets for three certificates: certs[0] has key ID {1} and name "first", and
        // certs[1] has key ID {2}.
        X501Attributes[] attributes = {
            new X501Attributes(new LocalKeyID(new byte[] { 1 }, 0, 1), new FriendlyName("first")),
            new X501Attributes(new LocalKeyID(new byte[] { 2 }, 0, 1)) };
        // the third certificate has no attribute set
        PKCS12Contents contents = new PKCS12Contents(certs, null, null, attributes, null, null, null);
        // The missing third set shows up as a null element, not as an empty set.
        assertSame(null, contents.getCertAttributes().elementAt(2));

        // Key ID {2} belongs only to certs[1].
        assertSame(certs[1], contents.findCertificate(new X501Attributes(new LocalKeyID(new byte[] { 2 }, 0, 1))));
        // This query finds certs[0] through "first", although "other" matches nothing.
        assertSame(certs[0], contents.findCertificate(new X501Attributes(new FriendlyName("other"), new FriendlyName("first"))));
        try {
            // Key ID {2, 0} is one byte longer than {2}, so it does not match, and no certificate
            // is called "none".
            contents.findCertificate(new X501Attributes(new LocalKeyID(new byte[] { 2, 0 }, 0, 2), new FriendlyName("none")));
            fail("no match");
        } catch (PKCS12Exception expected) {
            assertTrue(expected instanceof CertJException);
        }
        assertTrue(new CRMFException("crmf") instanceof CertJException);
    }
}

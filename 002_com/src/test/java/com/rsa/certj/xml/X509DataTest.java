/*
 * Checks how X509Data resolves its identifiers to certificates: issuer name with serial, subject
 * name, subject key identifier, any mix of these, or certificates held inline. Lookups run against
 * the database bound from a CertJ, while inline certificates come back even when the CertJ is
 * null. An empty result, including one left after several identifiers narrow each other, throws
 * XMLException, as does setting a null key. The second test shows that clone copies each held
 * object instead of sharing it.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.TestCertificates;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.extensions.SubjectKeyID;

import java.security.KeyPair;

import org.junit.Test;

public class X509DataTest
{
    @Test
    public void getCertificatesLooksUpEachKind() throws Exception
    {
        KeyPair a = TestCertificates.rsaKeys();
        KeyPair b = TestCertificates.rsaKeys();
        // The CA signs itself with key a, and it signs the leaf, which is on key b, so their
        // subject key identifiers differ.
        X509Certificate ca = TestCertificates.make("CN=CA", a.getPublic(), "CN=CA", a.getPrivate(), 1, null);
        X509Certificate leaf = TestCertificates.make("CN=Leaf,O=Test", b.getPublic(), "CN=CA", a.getPrivate(), 77, null);
        CertJ certJ = new CertJ();
        // Both certificates are put into the database that getCertificates searches through certJ.
        DatabaseService db = (DatabaseService) certJ.bindServices(1);
        db.insertCertificate(ca);
        db.insertCertificate(leaf);

        X509Data byIssuerSerial = new X509Data();
        // Serial 77 fits in the single byte 0x4D, and the CA's serial is 1, so only the leaf
        // matches.
        byIssuerSerial.setX509IssuerSerial(new X500Name("CN=CA"), new byte[] { 77 });
        assertArrayEquals(new Certificate[] { leaf }, byIssuerSerial.getCertificates(certJ));

        X509Data bySubject = new X509Data();
        // The leading spaces and the space after the comma still match, so the subject lookup
        // compares parsed names and not raw strings.
        bySubject.setX509SubjectName(new X500Name("  CN=Leaf, O=Test"));
        assertArrayEquals(new Certificate[] { leaf }, bySubject.getCertificates(certJ));

        X509Data bySki = new X509Data();
        // Extension type 14 is read as the SubjectKeyID that TestCertificates adds, and the CA's
        // identifier comes only from key a.
        bySki.setX509SKI((SubjectKeyID) ca.getExtensions().getExtensionByType(14));
        assertArrayEquals(new Certificate[] { ca }, bySki.getCertificates(certJ));

        // combined: each given item narrows the issuer/serial matches
        X509Data both = new X509Data();
        // All three identifiers point to the leaf, so narrowing keeps it.
        both.setX509IssuerSerial(new X500Name("CN=CA"), new byte[] { 77 });
        both.setX509SubjectName(new X500Name("CN=Leaf,O=Test"));
        both.setX509SKI((SubjectKeyID) leaf.getExtensions().getExtensionByType(14));
        assertArrayEquals(new Certificate[] { leaf }, both.getCertificates(certJ));
        X509Data wrongSubject = new X509Data();
        wrongSubject.setX509IssuerSerial(new X500Name("CN=CA"), new byte[] { 77 });
        // The issuer and serial give the leaf, but the subject CN=CA rules it out. Nothing is
        // left, so an exception is thrown rather than an empty array returned.
        wrongSubject.setX509SubjectName(new X500Name("CN=CA"));
        try {
            wrongSubject.getCertificates(certJ);
            fail("the serial's certificate has another subject");
        } catch (XMLException expected) {
        }

        X509Data inline = new X509Data();
        inline.setCertificates(new Certificate[] { ca });
        // With inline certificates no lookup takes place, so a null CertJ is accepted.
        assertArrayEquals(new Certificate[] { ca }, inline.getCertificates(null));

        X509Data none = new X509Data();
        // No stored certificate has this subject.
        none.setX509SubjectName(new X500Name("CN=Nobody"));
        try {
            none.getCertificates(certJ);
            fail();
        } catch (XMLException expected) {
        }
        try {
            new X509Data().setKey(null);
            fail();
        } catch (XMLException expected) {
        }
    }

    @Test
    public void cloneIsDeep() throws Exception
    {
        KeyPair a = TestCertificates.rsaKeys();
        X509Certificate ca = TestCertificates.make("CN=CA", a.getPublic(), "CN=CA", a.getPrivate(), 1, null);
        // Kept as a local so the copy's serial can be compared by content as well as identity.
        byte[] serial = { 1, 2 };
        X509Data data = new X509Data();
        data.setX509IssuerSerial(new X500Name("CN=CA"), serial);
        data.setX509SKI((SubjectKeyID) ca.getExtensions().getExtensionByType(14));
        data.setCertificates(new Certificate[] { ca });
        X509Data copy = (X509Data) data.clone();
        // The serial array is a new array with the same bytes.
        assertNotSame(data.getSerialNum(), copy.getSerialNum());
        assertArrayEquals(serial, copy.getSerialNum());
        // The issuer name is a distinct object that still compares equal.
        assertNotSame(data.getX509IssuerName(), copy.getX509IssuerName());
        assertEquals(data.getX509IssuerName(), copy.getX509IssuerName());
        assertNotSame(data.getX509SKI(), copy.getX509SKI());
        Certificate[] copied = copy.getCertificates(null);
        assertEquals(ca, copied[0]);
        // The held certificate is copied, so it is equal but not the same instance.
        assertNotSame(ca, copied[0]);
    }
}

/*
 * Builds RSA key pairs and signed X.509 v3 certificates with Bouncy Castle, then wraps the DER
 * bytes in the library's own X509Certificate so tests can give real certificates to the code under
 * test. make() turns the issuer and subject strings into names through name(), adds a subject key
 * identifier derived from the public key and, if a URL is given, an OCSP access location, then
 * signs with SHA256withRSA. A self-signed certificate comes from passing the same name as subject
 * and issuer and the matching private key.
 */
package com.rsa.certj;

import com.rsa.certj.cert.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificates made by Bouncy Castle for the tests. */
public final class TestCertificates
{
    /**
     * Only static helpers, so no instances are made.
     */
    private TestCertificates()
    {
    }

    /** The name as the JDK reads RFC 2253. */
    private static X500Name name(String rfc2253)
    {
        // The JDK parses the RFC 2253 string and produces the DER name, and Bouncy Castle reads
        // those bytes, so the encoded name is the JDK's and not Bouncy Castle's own string parse.
        return X500Name.getInstance(new X500Principal(rfc2253).getEncoded());
    }

    public static KeyPair rsaKeys() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Each call generates a new 1024-bit pair, so separate calls give certificates with
        // different keys and different subject key identifiers.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A certificate of subject for the key, issued by issuer and signed with issuerKey, with an SKI; with AIA when ocspUrl is set. */
    public static X509Certificate make(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long serial,
            String ocspUrl) throws Exception
    {
        // Validity runs from 60000 ms (one minute) before now to 86400000 ms (one day) after, so
        // the certificate is already valid when a test reads it. The serial goes in as a
        // BigInteger, so 300 is encoded as the two bytes 01 2C.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name(issuer), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                name(subject), key);
        // Non-critical and computed from the subject's key, so two certificates on the same key
        // carry the same identifier.
        b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
        // Added only for a non-null URL: one access description with the OCSP method and the URL
        // as a URI general name.
        if (ocspUrl != null)
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        // The signature is made with issuerKey, so it verifies only under the issuer's public key.
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
        // The whole array is the certificate, from offset 0 to its full length.
        return new X509Certificate(der, 0, der.length);
    }
}

/*
 * Checks the DER that OCSPRequest encodes by parsing it with Bouncy Castle and, for the unsigned
 * no-nonce case, comparing it byte for byte with Bouncy Castle's own request. A CA, a leaf with an
 * OCSP access URL, a plain leaf and a requestor certificate are built once per class, all issued
 * by the CA. Each test makes a fresh CertJ, and context() binds its database and stores the CA and
 * the requestor's private key so encode() can find what it needs to sign. Expected certificate IDs
 * come from bcId(), which hashes with SHA-1 from the CA certificate.
 */
package com.rsa.certj.provider.revocation.ocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.TestCertificates;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JA_RSAPrivateKey;

import java.math.BigInteger;
import java.security.KeyPair;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class OCSPRequestTest
{
    /**
     * Class-wide fixtures set once by certificates() before any test runs.
     */
    private static X509Certificate ca;
    private static X509Certificate withAia;
    private static X509Certificate plain;
    private static X509Certificate signer;
    private static KeyPair signerKeys;

    @BeforeClass
    public static void certificates() throws Exception
    {
        // The CA is self-signed. The two leaves get throwaway keys, but the requestor uses
        // signerKeys so that context() can store its private key.
        KeyPair caKeys = TestCertificates.rsaKeys();
        signerKeys = TestCertificates.rsaKeys();
        ca = TestCertificates.make("CN=CA", caKeys.getPublic(), "CN=CA", caKeys.getPrivate(), 1, null);
        // Only this certificate carries the OCSP access URL, and serials 1001 to 1003 keep the
        // leaves apart.
        withAia = TestCertificates.make("CN=A", TestCertificates.rsaKeys().getPublic(), "CN=CA", caKeys.getPrivate(), 1001,
                "http://ocsp.example/");
        plain = TestCertificates.make("CN=B", TestCertificates.rsaKeys().getPublic(), "CN=CA", caKeys.getPrivate(), 1002, null);
        signer = TestCertificates.make("CN=Requestor", signerKeys.getPublic(), "CN=CA", caKeys.getPrivate(), 1003, null);
    }

    /**
     * Always uses the CA certificate as issuer, with the same SHA-1 hash named by "SHA1" in
     * responder(). The serial bytes are read as a two's-complement BigInteger, so 1001 (03 E9)
     * stays positive.
     */
    private static CertificateID bcId(X509Certificate cert) throws Exception
    {
        byte[] der = new byte[ca.getDERLen(0)];
        ca.getDEREncoding(der, 0, 0);
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(der), new BigInteger(cert.getSerialNumber()));
    }

    private static OCSPResponderInternal responder(int flags, X509Certificate signerCert, X509Certificate[] extra)
    {
        // The CA is the only certificate in the responder's list, and the requests are signed with
        // SHA256withRSA.
        return new OCSPResponderInternal(flags, new X509Certificate[] { ca },
                new OCSPRequestControl("SHA1", null, signerCert, extra), "SHA256withRSA");
    }

    private static CertPathCtx context(CertJ certJ) throws Exception
    {
        // The bound service is used as the certificate and key store for the path context.
        DatabaseService db = (DatabaseService) certJ.bindServices(1);
        db.insertCertificate(ca);
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // The JDK key's PKCS#8 encoding is loaded into the library's own RSA key type.
        key.setPkcs8KeyData(signerKeys.getPrivate().getEncoded(), 2);
        // Filed under the signer certificate, so a request whose control names that certificate
        // can find the key to sign with.
        db.insertPrivateKeyByCertificate(signer, key);
        return new CertPathCtx(db);
    }

    @Test
    public void anUnsignedRequestWithoutNonceIsBouncyCastlesRequest() throws Exception
    {
        // With NO_NONCE and no signer certificate, the request should hold only one CertID and the
        // acceptable-response extension.
        CertJ certJ = new CertJ();
        OCSPRequest request = new OCSPRequest(certJ, responder(OCSPResponderInternal.NO_NONCE, null, null),
                new Certificate[] { plain });
        assertNull(request.getNonce());
        byte[] ours = request.encode(context(certJ));
        OCSPReqBuilder builder = new OCSPReqBuilder();
        builder.addRequest(bcId(plain));
        // A non-critical extension whose value is a SEQUENCE holding only the basic-response OID.
        builder.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_response, false,
                new DERSequence(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getEncoded())));
        // Comparing whole encodings also fixes field order, omitted defaults and extension layout.
        assertArrayEquals(builder.build().getEncoded(), ours);
    }

    @Test
    public void requestsCarryCertIdsNonceAndServiceLocators() throws Exception
    {
        CertJ certJ = new CertJ();
        // Flags 0 with two certificates: a nonce is expected, and the request stays unsigned
        // because there is no signer certificate.
        OCSPRequest request = new OCSPRequest(certJ, responder(0, null, null), new Certificate[] { withAia, plain });
        OCSPReq req = new OCSPReq(request.encode(context(certJ)));
        Req[] list = req.getRequestList();
        assertEquals(2, list.length);
        // Entries come out in the same order as the certificate array.
        assertEquals(bcId(withAia), list[0].getCertID());
        assertEquals(bcId(plain), list[1].getCertID());
        // getCertID(1) encodes to the same DER as Bouncy Castle's ID for the second certificate.
        assertArrayEquals(bcId(plain).toASN1Primitive().getEncoded(), request.getCertID(1).encode());

        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The nonce is 16 bytes and goes into the extension as an OCTET STRING.
        assertEquals(16, request.getNonce().length);
        assertArrayEquals(request.getNonce(), ASN1OctetString.getInstance(nonce.getParsedValue()).getOctets());
        ASN1Sequence accepted = ASN1Sequence.getInstance(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_response).getParsedValue());
        assertEquals(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1ObjectIdentifier.getInstance(accepted.getObjectAt(0)));

        // The OCSP service-locator extension appears on the entry whose certificate has the OCSP
        // access URL, and no single-request extensions appear for the plain certificate.
        assertNotNull(list[0].getSingleRequestExtensions().getExtension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.7")));
        assertNull(list[1].getSingleRequestExtensions());
        assertTrue(!req.isSigned());
    }

    @Test
    public void aSignedRequestVerifiesAndCarriesTheChosenCertificates() throws Exception
    {
        CertJ certJ = new CertJ();
        // The signer certificate is set, and plain is passed as an extra certificate to carry.
        OCSPRequest request = new OCSPRequest(certJ, responder(0, signer, new X509Certificate[] { plain }),
                new Certificate[] { plain });
        OCSPReq req = new OCSPReq(request.encode(context(certJ)));
        assertTrue(req.isSigned());
        byte[] signerDer = new byte[signer.getDERLen(0)];
        signer.getDEREncoding(signerDer, 0, 0);
        X509CertificateHolder signerHolder = new X509CertificateHolder(signerDer);
        // Verifying under the signer certificate's key shows that the private key stored by
        // context() was used.
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signerHolder)));
        // The requestor name is a directory name taken from the signer's subject.
        assertEquals(new GeneralName(X500Name.getInstance(signerHolder.getSubject())), req.getRequestorName());
        X509CertificateHolder[] certs = req.getCerts();
        // Two certificates: the signer first, then the extra one.
        assertEquals(2, certs.length);
        assertEquals(signerHolder, certs[0]);

        // flags: no signer certificate, but its path (the CA)
        OCSPRequest pathOnly = new OCSPRequest(certJ, responder(OCSPResponderInternal.NO_SIGNER_CERT
                | OCSPResponderInternal.ADD_CERT_PATH, signer, null), new Certificate[] { plain });
        // NO_SIGNER_CERT together with ADD_CERT_PATH drops the signer certificate but adds its
        // path. The database in the context holds only the CA above it, so exactly one certificate
        // is expected.
        X509CertificateHolder[] pathCerts = new OCSPReq(pathOnly.encode(context(certJ))).getCerts();
        assertEquals(1, pathCerts.length);
        assertEquals("CN=CA", pathCerts[0].getSubject().toString());
    }
}

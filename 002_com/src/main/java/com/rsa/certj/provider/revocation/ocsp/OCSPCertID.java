/*
 * Computes and stores the RFC 6960 CertID of one certificate. It checks that the given issuer
 * certificate matches the certificate's issuer name and maps the digest name to an OID and a JDK
 * name. It then hashes the issuer name and the issuer's public key and encodes both with the
 * certificate's serial number. The constructor does all the work, and encode only hands out a
 * copy.
 */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The RFC 6960 CertID of a certificate: the digests of its issuer's name and key, and its serial number.
 */
public class OCSPCertID
{
    private final byte[] der;

    public OCSPCertID(CertJ certJ, X509Certificate issuer, X509Certificate cert, String digestAlgorithm)
            throws CertificateException, NameException
    {
        // Both checks run before any hashing, so a missing or mismatched issuer never yields a
        // CertID.
        if (issuer == null)
            throw new CertificateException("No issuer certificate for " + cert.getSubjectName());
        if (!issuer.getSubjectName().equals(cert.getIssuerName()))
            throw new NameException("The issuer certificate is not of " + cert.getIssuerName());
        ASN1ObjectIdentifier oid;
        String jdkName;
        // Names are matched ignoring case, with or without the hyphen. For example, "sha256"
        // selects id-sha256 and the JDK's "SHA-256", and any other name is rejected.
        if (digestAlgorithm.equalsIgnoreCase("SHA1") || digestAlgorithm.equalsIgnoreCase("SHA-1")) {
            oid = OIWObjectIdentifiers.idSHA1;
            jdkName = "SHA-1";
        } else if (digestAlgorithm.equalsIgnoreCase("SHA256") || digestAlgorithm.equalsIgnoreCase("SHA-256")) {
            oid = NISTObjectIdentifiers.id_sha256;
            jdkName = "SHA-256";
        } else {
            throw new CertificateException("No CertID digest " + digestAlgorithm);
        }
        try {
            MessageDigest md = MessageDigest.getInstance(jdkName);
            byte[] nameHash = md.digest(cert.getIssuerName().getDEREncoding());
            // Only the BIT STRING contents of the issuer's SubjectPublicKeyInfo are hashed,
            // without the algorithm or the tag and length, as the CertID issuerKeyHash requires.
            byte[] key = SubjectPublicKeyInfo.getInstance(issuer.getSubjectPublicKeyInfo()).getPublicKeyData().getBytes();
            // Reusing md is fine because digest resets it after each call.
            byte[] keyHash = md.digest(key);
            der = new CertID(new AlgorithmIdentifier(oid, DERNull.INSTANCE), new DEROctetString(nameHash),
                    new DEROctetString(keyHash), new ASN1Integer(new BigInteger(cert.getSerialNumber()))).getEncoded("DER");
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    /** The DER CertID. */
    public byte[] encode()
    {
        return der.clone();
    }
}

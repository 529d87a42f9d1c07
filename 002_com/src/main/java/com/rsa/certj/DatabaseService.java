/*
 * Keeps certificates and CRLs in lists without duplicates, as judged by their equals, and private
 * keys in a map keyed by certificate. Inserting a key also inserts its certificate, so every keyed
 * certificate can be found by the select methods. Each select walks the whole certificate list, so
 * matches are appended in the order certificates were first inserted. A missing private key throws
 * rather than giving null.
 */
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.X509V3Extension;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The certificate database service: certificates, CRLs and private keys, kept in memory. The select methods
 * append what matches to the caller's Vector.
 */
public class DatabaseService
{
    /**
     * Insertion order is kept, and contains uses equals, which for X509Certificate compares the
     * DER bytes.
     */
    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    private final List<X509CRL> crls = new ArrayList<X509CRL>();
    /**
     * Lookups use equals and hashCode; X509Certificate hashes its DER, so an equal copy of a
     * certificate finds the same key.
     */
    private final Map<Certificate, JSAFE_PrivateKey> keys = new HashMap<Certificate, JSAFE_PrivateKey>();

    public void insertCertificate(X509Certificate certificate) throws CertJException
    {
        // A certificate equal to one already held is ignored; the check scans the whole list.
        if (!certificates.contains(certificate))
            certificates.add(certificate);
    }

    public void insertCRL(X509CRL crl) throws CertJException
    {
        if (!crls.contains(crl))
            crls.add(crl);
    }

    /** Stores the private key of a certificate that is in the database. */
    public void insertPrivateKeyByCertificate(X509Certificate certificate, JSAFE_PrivateKey key) throws CertJException
    {
        insertCertificate(certificate);
        // A second key for the same certificate replaces the first.
        keys.put(certificate, key);
    }

    public void selectCertificateByIssuerAndSerialNumber(X500Name issuer, byte[] serialNumber, Vector result)
            throws CertJException
    {
        // Serial numbers are compared byte for byte in the form getSerialNumber gives, so serial
        // 128 must be passed as 00 80, not 80.
        for (X509Certificate c : certificates)
            if (c.getIssuerName().equals(issuer) && Arrays.equals(c.getSerialNumber(), serialNumber))
                result.addElement(c);
    }

    public void selectCertificateBySubject(X500Name subject, Vector result) throws CertJException
    {
        for (X509Certificate c : certificates)
            if (c.compareSubjectName(subject))
                result.addElement(c);
    }

    /** Certificates of that subject (any when null) that hold every one of the given extensions. */
    public void selectCertificateByExtensions(X500Name subject, X509V3Extensions extensions, Vector result)
            throws CertJException
    {
        for (X509Certificate c : certificates) {
            // A null subject skips the name check, so every certificate is tried.
            if (subject != null && !c.compareSubjectName(subject))
                continue;
            X509V3Extensions own;
            try {
                own = c.getExtensions();
            } catch (CertificateException e) {
                throw new CertJException(e.getMessage());
            }
            // A certificate without extensions never matches, even when the wanted set is empty.
            boolean all = own != null;
            // Each wanted extension is looked up by type in the certificate and compared with
            // equals; the first mismatch ends the loop.
            for (int i = 0; all && i < extensions.getExtensionCount(); i++) {
                X509V3Extension wanted = extensions.getExtensionByIndex(i);
                all = wanted.equals(own.getExtensionByType(wanted.getExtensionType()));
            }
            if (all)
                result.addElement(c);
        }
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate) throws CertJException
    {
        JSAFE_PrivateKey key = keys.get(certificate);
        if (key == null)
            throw new CertJException("No private key for the certificate");
        return key;
    }
}

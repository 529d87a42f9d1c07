/*
 * Builds an OCSP request for a set of certificates and turns it into DER bytes. The constructor
 * derives one OCSPCertID per certificate and an optional OCSPServiceLocator from each
 * certificate's AuthorityInfoAccess extension. It also sets up the request-wide extensions, which
 * receive an acceptable-responses entry and, unless the responder flags say otherwise, a 16-byte
 * random nonce. Per-certificate extensions may be attached through setSingleRequestExtensions
 * before encode runs. encode then builds the output from the inside out: each single request, the
 * request list, the tbsRequest, an optional signature block when the request control names a
 * signer certificate, and finally the outer signed-request sequence, each level produced by
 * encodeTemplate.
 */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN1Template;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.AuthorityInfoAccess;
import com.rsa.certj.cert.extensions.GeneralName;
import com.rsa.certj.cert.extensions.OCSPAcceptableResponses;
import com.rsa.certj.cert.extensions.OCSPNonce;
import com.rsa.certj.cert.extensions.OCSPServiceLocator;
import com.rsa.certj.cert.extensions.X509V3Extension;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_Signature;

import java.util.Vector;

public final class OCSPRequest {
    private CertJ certJ;
    /**
     * Parallel to serviceLocators and singleRequestExtensions: slot i of each belongs to the i-th
     * certificate passed to the constructor, and encodeSingleRequests walks all three by that
     * index.
     */
    private OCSPCertID[] certIds;
    /**
     * Holds the copy made by setNonce; stays null when the responder flags suppress the nonce.
     */
    private byte[] nonce;
    /**
     * Assigned only after every CertID is built; encode reads the signer certificate, flags and
     * extra certificates from it.
     */
    private OCSPResponderInternal responder;
    /**
     * A slot is null when the certificate has no extensions or no AuthorityInfoAccess extension.
     */
    private X509V3Extension[] serviceLocators;
    /**
     * Slots stay null until setSingleRequestExtensions fills them.
     */
    private X509V3Extensions[] singleRequestExtensions;
    private X509V3Extensions requestExtensions;

    /**
     * Every element of requestedCerts must be an X509Certificate, since each is cast. Checked
     * failures from CertID building, the random source or name handling are rethrown as
     * NotSupportedException with the same message.
     */
    protected OCSPRequest(CertJ cJ, OCSPResponderInternal ocspResponder, Certificate[] requestedCerts) throws CertificateException, NotSupportedException {
        int count = requestedCerts.length;
        try {
            this.certJ = cJ;
            // initExtensions must run before setNonce: it replaces requestExtensions outright, so
            // a nonce added first would be discarded, whereas setNonce adds to whatever set is
            // already there.
            initExtensions(ocspResponder);
            // Flag bit 1 suppresses the random nonce.
            if ((ocspResponder.getFlags() & OCSPResponderInternal.NO_NONCE) == 0) {
                // Sixteen fresh random bytes are passed with offset 0 and length 16, so setNonce
                // copies all of them and returns 16.
                byte[] dummyNonce = new byte[16];
                cJ.getRandomObject().generateRandomBytes(dummyNonce, 0, 16);
                setNonce(dummyNonce, 0, 16);
            }
            this.singleRequestExtensions = new X509V3Extensions[count];
            this.certIds = new OCSPCertID[count];
            this.serviceLocators = new X509V3Extension[count];
            for (int i = 0; i < count; i++) {
                X509Certificate x509Cert = (X509Certificate) requestedCerts[i];
                // The issuing CA certificate comes from the responder, and the CertID is computed
                // over it and the requested certificate with the digest algorithm chosen by the
                // request control.
                X509Certificate caCert = ocspResponder.getResponderCACert(x509Cert);
                this.certIds[i] = new OCSPCertID(cJ, caCert, x509Cert, ocspResponder.getRequestControl().getDigestAlgorithm());
                X500Name issuerName = x509Cert.getIssuerName();
                X509V3Extensions v3Extensions = x509Cert.getExtensions();
                if (v3Extensions != null) {
                    // The extension looked up by type 100 is cast to AuthorityInfoAccess; together
                    // with the certificate's issuer name it forms the service locator later merged
                    // into this certificate's single request.
                    AuthorityInfoAccess aia = (AuthorityInfoAccess) v3Extensions.getExtensionByType(100);
                    if (aia != null) {
                        try {
                            this.serviceLocators[i] = new OCSPServiceLocator(issuerName, aia);
                        } catch (CertificateException ce) {
                            throw new NotSupportedException(ce.getMessage());
                        }
                    } else {
                        // The locator slot stays null for this certificate; the continue only
                        // moves on to the next index.
                        continue;
                    }
                }
            }
            this.responder = ocspResponder;
        } catch (CertificateException ce2) {
            throw new NotSupportedException(ce2.getMessage());
        } catch (NoServiceException nse) {
            throw new NotSupportedException(nse.getMessage());
        } catch (RandomException re) {
            throw new NotSupportedException(re.getMessage());
        } catch (NameException ne) {
            throw new NotSupportedException(ne.getMessage());
        }
    }

    /**
     * Starts the request-wide extensions from a clone of the request control's extensions, or from
     * an empty REQUEST-type set when it has none. In both cases it then adds an
     * OCSPAcceptableResponses entry listing ID_PKIX_OCSP_BASIC. The additions go to the clone, not
     * to the object the request control returned.
     */
    private void initExtensions(OCSPResponderInternal ocspResponder) throws NotSupportedException {
        X509V3Extensions reqExtensions = ocspResponder.getRequestControl().getRequestExtensions();
        try {
            if (reqExtensions != null) {
                this.requestExtensions = (X509V3Extensions) reqExtensions.clone();
            } else {
                this.requestExtensions = new X509V3Extensions(X509V3Extensions.REQUEST);
            }
            OCSPAcceptableResponses accResponses = new OCSPAcceptableResponses();
            byte[] id = OCSPAcceptableResponses.ID_PKIX_OCSP_BASIC;
            accResponses.addAcceptableResponse(id, 0, id.length);
            this.requestExtensions.addV3Extension(accResponses);
        } catch (CloneNotSupportedException ce) {
            throw new NotSupportedException(ce.getMessage());
        } catch (CertificateException ce2) {
            throw new NotSupportedException(ce2.getMessage());
        }
    }

    /**
     * Stores a clone of the given extensions for the single request at that index, which must be
     * below the number of certificates given to the constructor. Encoding never adds to the stored
     * set: a service locator is merged into a further clone.
     */
    protected void setSingleRequestExtensions(int singleRequestIndex, X509V3Extensions extensions) throws NotSupportedException {
        try {
            this.singleRequestExtensions[singleRequestIndex] = (X509V3Extensions) extensions.clone();
        } catch (CloneNotSupportedException ce) {
            throw new NotSupportedException(ce.getMessage());
        }
    }

    /**
     * Returns the field itself rather than a copy; null when no nonce was set.
     */
    protected byte[] getNonce() {
        return this.nonce;
    }

    /**
     * Copies length bytes starting at offset into a new array, wraps them in an OCSPNonce and adds
     * it to the request extensions, creating a REQUEST-type set if none exists yet. It returns the
     * number of bytes taken. A null array or zero length leaves everything unchanged and returns
     * 0.
     */
    protected int setNonce(byte[] inNonce, int offset, int length) throws CertificateException {
        if (inNonce == null || length == 0) {
            return 0;
        }
        this.nonce = new byte[length];
        System.arraycopy(inNonce, offset, this.nonce, 0, length);
        OCSPNonce ocspNonce = new OCSPNonce(this.nonce, 0, length);
        if (this.requestExtensions == null) {
            this.requestExtensions = new X509V3Extensions(X509V3Extensions.REQUEST);
        }
        this.requestExtensions.addV3Extension(ocspNonce);
        return length;
    }

    /**
     * index counts the certificates in the order they were passed to the constructor.
     */
    protected OCSPCertID getCertID(int index) {
        return this.certIds[index];
    }

    /**
     * Signs only when the request control supplies a signer certificate. Its subject becomes the
     * requestor name inside the tbsRequest, and its key then signs those exact tbsRequest bytes,
     * so the name must be fixed before encodeTbsRequest runs. With no signer certificate, both the
     * name and the signature are left out. Any exception from these steps is rethrown as
     * NotSupportedException carrying its message.
     */
    protected byte[] encode(CertPathCtx cpCtx) throws NotSupportedException {
        byte[] signature = null;
        X500Name requestorName = null;
        try {
            X509Certificate signerCert = this.responder.getRequestControl().getSignerCert();
            if (signerCert != null) {
                requestorName = signerCert.getSubjectName();
            }
            // Version 0 takes the branch in encodeTbsRequest that builds the version container
            // with its flag false.
            byte[] tbsRequest = encodeTbsRequest(0, requestorName, this.requestExtensions);
            if (signerCert != null) {
                signature = buildSignature(this.certJ, cpCtx, this.responder, signerCert, tbsRequest);
            }
            return encodeSignedRequest(tbsRequest, signature);
        } catch (Exception ex) {
            throw new NotSupportedException(ex.getMessage());
        }
    }

    /**
     * Looks up the private key matching the signer certificate in the path context's database and
     * signs tbsRequest with the responder's signature algorithm. It then wraps the algorithm
     * identifier, the signature bits and the certificate list in one sequence.
     */
    private byte[] buildSignature(CertJ cj, CertPathCtx cpCtx, OCSPResponderInternal ocspResponder, Certificate signerCert, byte[] tbsRequest) throws NotSupportedException, ASN_Exception {
        EndContainer endC = new EndContainer();
        try {
            JSAFE_PrivateKey signerKey = cpCtx.getDatabase().selectPrivateKeyByCertificate(signerCert);
            String signatureAlgorithm = ocspResponder.getSignatureAlgorithm();
            JSAFE_Signature signEngine = JSAFE_Signature.getInstance(signatureAlgorithm, cj.getDevice());
            signEngine.signInit(signerKey, null, cj.getRandomObject(), cj.getPKCS11Sessions());
            signEngine.signUpdate(tbsRequest, 0, tbsRequest.length);
            byte[] signatureValue = signEngine.signFinal();
            // A second engine of the same algorithm, on this.certJ's device, only supplies the DER
            // algorithm identifier; the engine that signed is not reused for it.
            byte[] derAlgId = JSAFE_Signature.getInstance(signatureAlgorithm, this.certJ.getDevice()).getDERAlgorithmID();
            ASN1Container[] containerArr = new ASN1Container[5];
            containerArr[0] = new SequenceContainer(10551296, true, 0);
            containerArr[1] = new EncodedContainer(0, true, 0, derAlgId, 0, derAlgId.length);
            // The bit count is the byte length times eight, e.g. a 256-byte signature gives 2048
            // bits.
            containerArr[2] = new BitStringContainer(0, true, 0, signatureValue, 0, signatureValue.length, signatureValue.length * 8, false);
            containerArr[3] = encodeCertificates(ocspResponder.getFlags(), ocspResponder.getRequestControl().getExtraCerts(), cpCtx, signerCert);
            containerArr[4] = endC;
            return encodeTemplate(new ASN1Template(containerArr));
        } catch (JSAFE_Exception jex) {
            throw new NotSupportedException(jex.getMessage());
        } catch (CertJException cex) {
            throw new NotSupportedException(cex.getMessage());
        }
    }

    /**
     * Encodes one single request per CertID, in constructor order, as elements of one collection
     * container.
     */
    private byte[] encodeSingleRequests() throws NotSupportedException {
        OfContainer singleRequests = null;
        try {
            for (int i = 0; i < this.certIds.length; i++) {
                X509V3Extensions singleExts = null;
                // Four cases. Stored extensions plus a locator give a clone of the stored set with
                // the locator added, so repeated encodes do not keep adding the locator to the
                // stored set. Stored extensions alone are used as they are. A locator alone gets a
                // new SINGLE_REQUEST set. Neither leaves singleExts null.
                if (this.singleRequestExtensions[i] != null) {
                    if (this.serviceLocators[i] != null) {
                        singleExts = (X509V3Extensions) this.singleRequestExtensions[i].clone();
                        singleExts.addV3Extension(this.serviceLocators[i]);
                    } else {
                        singleExts = this.singleRequestExtensions[i];
                    }
                } else if (this.serviceLocators[i] != null) {
                    singleExts = new X509V3Extensions(X509V3Extensions.SINGLE_REQUEST);
                    singleExts.addV3Extension(this.serviceLocators[i]);
                }
                byte[] singleRequest = encodeSingleRequest(this.certIds[i].encode(), singleExts);
                if (singleRequests == null) {
                    // The collection container is created on the first pass of the loop.
                    singleRequests = new OfContainer(0, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
                }
                singleRequests.addContainer(new EncodedContainer(0, true, 0, singleRequest, 0, singleRequest.length));
            }
            ASN1Container[] containerArr = new ASN1Container[1];
            containerArr[0] = singleRequests;
            return encodeTemplate(new ASN1Template(containerArr));
        } catch (ASN_Exception ae) {
            throw new NotSupportedException(ae.getMessage());
        } catch (CertificateException ce) {
            throw new NotSupportedException(ce.getMessage());
        } catch (CloneNotSupportedException ce2) {
            throw new NotSupportedException(ce2.getMessage());
        }
    }

    /**
     * Assembles tbsRequest as sequence, version, requestor name, request list and request
     * extensions; each optional part that is left out is built with the flag false and no data.
     */
    private byte[] encodeTbsRequest(int version, X500Name requestorName, X509V3Extensions extensions) throws NotSupportedException, ASN_Exception {
        SequenceContainer seqContainer = new SequenceContainer(0, true, 0);
        EndContainer eoc = new EndContainer();
        try {
            IntegerContainer versionC;
            // Only a non-zero version gets a container with the flag true; version 0, the only
            // value encode passes, takes the else branch.
            if (version != 0) {
                versionC = new IntegerContainer(10682368, true, 0, version);
            } else {
                versionC = new IntegerContainer(10682368, false, 0, 0);
            }
            EncodedContainer nameC;
            if (requestorName != null) {
                // The requestor's X500Name is wrapped as a directory-name GeneralName and
                // DER-encoded with tag 10551297, then embedded as pre-encoded bytes.
                GeneralName name = new GeneralName();
                name.setGeneralName(requestorName, GeneralName.DIRECTORY_NAME);
                byte[] derName = new byte[name.getDERLen(10551297)];
                name.getDEREncoding(derName, 0, 10551297);
                nameC = new EncodedContainer(ASN1.SEQUENCE, true, ASN1.SEQUENCE, derName, 0, derName.length);
            } else {
                nameC = new EncodedContainer(10551297, false, 0, null, 0, 0);
            }
            // The request list is encoded to a complete byte array first and then embedded
            // unchanged.
            byte[] requestList = encodeSingleRequests();
            EncodedContainer requestListC = new EncodedContainer(0, true, 0, requestList, 0, requestList.length);
            EncodedContainer requestExtensionsC = null;
            // encode always passes requestExtensions, which the constructor sets, so the
            // flag-false form for derTemp2[4] is only used if null is passed.
            if (extensions != null) {
                byte[] derExts = new byte[extensions.getDERLen(10551298)];
                extensions.getDEREncoding(derExts, 0, 10551298);
                requestExtensionsC = new EncodedContainer(10551298, true, 0, derExts, 0, derExts.length);
            }
            ASN1Container[] derTemp2 = new ASN1Container[6];
            derTemp2[0] = seqContainer;
            derTemp2[1] = versionC;
            derTemp2[2] = nameC;
            derTemp2[3] = requestListC;
            derTemp2[4] = requestExtensionsC != null ? requestExtensionsC : new EncodedContainer(10551298, false, 0, null, 0, 0);
            derTemp2[5] = eoc;
            return encodeTemplate(new ASN1Template(derTemp2));
        } catch (NameException ne) {
            throw new NotSupportedException(ne.getMessage());
        }
    }

    /**
     * Collects certificates in a fixed order: the signer, then the path built from it, then the
     * request control's extra certificates.
     */
    private ASN1Container encodeCertificates(int flags, X509Certificate[] additionalCerts, CertPathCtx cpCtx, Certificate signerCert) throws NotSupportedException, ASN_Exception {
        Vector v = new Vector();
        // Flag bit 2 leaves out the signer certificate, flag bit 4 adds its certificate path.
        if ((flags & OCSPResponderInternal.NO_SIGNER_CERT) == 0) {
            v.addElement(signerCert);
        }
        if ((flags & OCSPResponderInternal.ADD_CERT_PATH) != 0) {
            Vector pathCertsV = new Vector();
            try {
                // A failure to build the path is rethrown as ASN_Exception, which encode turns
                // into NotSupportedException through its catch-all.
                this.certJ.buildCertPath(cpCtx, signerCert, pathCertsV, null, null, null);
                for (int i = 0; i < pathCertsV.size(); i++) {
                    v.addElement(pathCertsV.elementAt(i));
                }
            } catch (CertJException cex) {
                throw new ASN_Exception(cex.getMessage());
            }
        }
        if (additionalCerts != null) {
            for (int i = 0; i < additionalCerts.length; i++) {
                v.addElement(additionalCerts[i]);
            }
        }
        // With nothing collected, a container with its flag false and no data is returned instead
        // of an empty sequence.
        if (v.isEmpty()) {
            return new EncodedContainer(10551296, false, 0, null, 0, 0);
        }
        OfContainer seq = new OfContainer(10551296, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
        for (int i = 0; i < v.size(); i++) {
            Certificate certificate = (Certificate) v.elementAt(i);
            // Each entry is cast to X509Certificate, sized with getDERLen(0) and encoded into a
            // buffer of exactly that size before being added as pre-encoded bytes.
            byte[] derCert = new byte[((X509Certificate) certificate).getDERLen(0)];
            try {
                ((X509Certificate) certificate).getDEREncoding(derCert, 0, 0);
                seq.addContainer(new EncodedContainer(0, true, 0, derCert, 0, derCert.length));
            } catch (CertificateException ce) {
                throw new NotSupportedException(ce.getMessage());
            } catch (ASN_Exception ace) {
                throw new NotSupportedException(ace.getMessage());
            }
        }
        return seq;
    }

    /**
     * Wraps the already encoded CertID and the optional extensions into one single-request
     * sequence. When extensions is null, the extensions container gets null data and length 0.
     */
    private byte[] encodeSingleRequest(byte[] certID, X509V3Extensions extensions) throws NotSupportedException, ASN_Exception {
        byte[] derExts = null;
        int derExtsLen = 0;
        if (extensions != null) {
            // The extensions are measured and then encoded with tag 10551296 into a buffer of
            // exactly that length.
            derExtsLen = extensions.getDERLen(10551296);
            derExts = new byte[derExtsLen];
            extensions.getDEREncoding(derExts, 0, 10551296);
        }
        SequenceContainer seqC = new SequenceContainer(0, true, 0);
        EncodedContainer reqCertIDC = new EncodedContainer(0, true, 0, certID, 0, certID.length);
        EncodedContainer singleRequestExtensionsC = new EncodedContainer(0, true, 0, derExts, 0, derExtsLen);
        EndContainer eoc = new EndContainer();
        ASN1Container[] derTemp = new ASN1Container[4];
        derTemp[0] = seqC;
        derTemp[1] = reqCertIDC;
        derTemp[2] = singleRequestExtensionsC;
        derTemp[3] = eoc;
        return encodeTemplate(new ASN1Template(derTemp));
    }

    /**
     * Builds the outer sequence holding tbsRequest and, when signature is non-null, the block
     * built by buildSignature. Otherwise that slot is built with the flag false and no data.
     */
    private byte[] encodeSignedRequest(byte[] tbsRequest, byte[] signature) throws NotSupportedException, ASN_Exception {
        SequenceContainer seqContainer = new SequenceContainer(0, true, 0);
        EncodedContainer tbsRequestC = new EncodedContainer(0, true, 0, tbsRequest, 0, tbsRequest.length);
        EncodedContainer optionalSignatureC = signature != null ? new EncodedContainer(10551296, true, 0, signature, 0, signature.length) : new EncodedContainer(10551296, false, 0, null, 0, 0);
        EndContainer eoc = new EndContainer();
        ASN1Container[] containerArr = new ASN1Container[4];
        containerArr[0] = seqContainer;
        containerArr[1] = tbsRequestC;
        containerArr[2] = optionalSignatureC;
        containerArr[3] = eoc;
        return encodeTemplate(new ASN1Template(containerArr));
    }

    /**
     * Runs the template's two-pass DER encoding: derEncodeInit returns the total length, a buffer
     * of that size is allocated, and derEncode fills it and returns the bytes written. If the two
     * counts differ, the method returns null instead of the buffer; ASN_Exception is rethrown as
     * NotSupportedException.
     */
    private byte[] encodeTemplate(ASN1Template template) throws NotSupportedException {
        byte[] res;
        byte[] derTemp = null;
        try {
            int templateLen = template.derEncodeInit();
            derTemp = new byte[templateLen];
            int result = template.derEncode(derTemp, 0);
            if (templateLen != result) {
                res = null;
            } else {
                res = derTemp;
            }
            return res;
        } catch (ASN_Exception ae) {
            throw new NotSupportedException(ae.getMessage());
        }
    }
}

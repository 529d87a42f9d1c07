package com.adobe.air.ipa;

import com.adobe.air.ADTException;
import com.adobe.air.Base64Util;
import com.adobe.air.DebugFile;
import com.adobe.air.Plist;
import com.adobe.ucf.ISigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A Mach-O file signer. It uses the Java security APIs and BouncyCastle to
 * generate a PKCS#7 signature.
 */
public class MachoSigner implements ISigner {
    /** Per-position masks used when unpacking the encoded string table. */
    private static final int[] STRING_MASKS = { 35, 96, 66, 118, 50, 95, 83 };

    /** Key offsets used when decoding a string, selected by its first character. */
    private static final int[] STRING_KEYS = {
            155, 48, 38, 248, 108, 122, 174, 120, 212, 124,
            67, 47, 9, 56, 218, 83, 71, 97, 175, 170,
            106, 61, 55, 8, 164, 179, 121, 22, 19, 242,
            98, 237, 203, 136, 73, 183, 143, 182, 3, 102,
            51, 2, 131, 126, 31, 232, 74, 178, 230, 6,
            35, 137, 15, 109, 4, 70, 255, 93, 166, 191,
            213, 94, 145, 25, 222, 50, 210, 29, 208, 240,
            80, 161, 251, 229, 45, 247, 44, 88, 153, 245,
            59, 104, 99, 134, 66, 100, 186, 236, 52, 142,
            189, 196, 30, 254, 173, 234, 123, 202, 159, 119,
            165, 86, 68, 160, 36, 219, 244, 135, 156, 238,
            195, 24, 95, 117, 198, 221, 5, 82, 169, 49,
            241, 253, 65, 188, 75, 27, 206, 180, 127, 233,
            147, 62, 150, 181, 249, 246, 187, 148, 118, 193,
            63, 128, 216, 37, 197, 151, 162, 141, 171, 69,
            133, 138, 42, 84, 139, 26, 144, 81, 176, 111,
            235, 17, 89, 204, 87, 140, 207, 231, 192, 21,
            172, 103, 163, 168, 243, 96, 154, 205, 152, 13,
            60, 18, 91, 157, 20, 220, 129, 190, 110, 77,
            32, 130, 214, 200, 107, 224, 34, 125, 33, 185,
            40, 14, 132, 115, 79, 217, 39, 146, 228, 72,
            113, 92, 215, 223, 239, 149, 46, 227, 105, 211,
            64, 252, 114, 11, 53, 41, 10, 12, 177, 0,
            209, 90, 85, 1, 116, 226, 167, 201, 57, 199,
            76, 23, 194, 28, 78, 16, 43, 112, 158, 184,
            225, 101, 54, 58, 250, 7 };

    /** The encoded strings. */
    private static final String[] STRING_TABLE;

    /** The strings decoded so far. */
    private static final String[] STRING_CACHE;

    static {
        String[] strings = new String[101];
        int count = unpackStrings("", 9, 28, strings, 0);
        unpackStrings("", 7, 76, strings, count);
        STRING_TABLE = strings;
        STRING_CACHE = new String[101];
    }

    private final static String SHA1_WITH_RSA = decodeString(23400, -27133);
    private final static String SHA256_WITH_RSA = decodeString(23305, -1430);

    private final static String SHA1 = decodeString(23341, 5785);
    private final static String SHA256 = decodeString(23336, 23302);

    private final static byte SHA1_HASH_TYPE = 1;
    private final static byte SHA256_HASH_TYPE = 2;

    private final static int PAGE_SIZE = 0x1000; // page size

    private final static String CHAIN_RESOURCE_PATH = decodeString(23418, 18925);

    private final static String GET_TASK_ENTITLEMENT = decodeString(23369, 15548);

    private final static String BETA_REPORTS_ACTIVE = decodeString(23366, -11335);

    private boolean ready = false;

    /**
     * The build configuration type. Compared against a fixed value when
     * deciding whether to add the beta reports entitlement.
     */
    private String m_configType;

    /**
     * Whether the provisioning profile is for distribution builds.
     */
    private boolean m_isDistProvisioningProfile = false;

    /** The application identifier. */
    private String applicationIdentifier = null;

    /** The framework identifier. */
    private String frameworkIdentifier = null;

    /** The signing certificate's private key. */
    private PrivateKey signingKey = null;

    /** The signing certificate we use to sign. */
    private Certificate signingCert = null;

    /** The certificate used to sign the signing certificate. */
    private Certificate issuingCert = null;

    /**
     * The signing certificate's chain of certificates which include the signing
     * certificate and the issuing certificate.
     */
    private List<Certificate> signingChain = new ArrayList<Certificate>();

    /** The team identifier, read from the subject of the signing certificate. */
    private String teamIdentifier = null;

    /**
     * Hash of Info.plist (SHA-1)
     */
    private byte[] hashInfoPlist = null;

    /**
     * Hash of Info.plist (SHA-256)
     */
    private byte[] hashInfoPlist2 = null;

    /**
     * Hash of CodeResources (SHA-1)
     */
    private byte[] hashCodeResources = null;

    /**
     * Hash of CodeResources (SHA-256)
     */
    private byte[] hashCodeResources2 = null;

    /**
     * Hash of Fwk Info.plist (SHA-1)
     */
    private byte[] hashFrameworkInfoPlist = null;

    /**
     * Hash of Fwk Info.plist (SHA-256)
     */
    private byte[] hashFrameworkInfoPlist2 = null;

    /**
     * Hash of Fwk CodeResources (SHA-1)
     */
    private byte[] hashFrameworkCodeResources = null;

    /**
     * Hash of Fwk CodeResources (SHA-256)
     */
    private byte[] hashFrameworkCodeResources2 = null;

    /** The entitlements file. */
    private EntitlementsPlist entitlementsPlist = null;

    /** The framework entitlements file. */
    private EntitlementsPlist frameworkEntitlementsPlist = null;

    protected MachoSigner() {
    }

    /**
     * Whether or not supporting libraries detected on the local system support
     * code signing.
     * 
     * @return true if code signing supported, false otherwise
     */
    public static boolean supportsCodeSigning() {
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
            System.out.println(decodeString(23313, 15509));
            return false;
        }

        return true;
    }

    /**
     * Set the config type.
     * 
     * @param configType The config type.
     */
    public void setConfig(String configType) {
        m_configType = configType;
    }

    /**
     * Set whether the provisioning profile is for distribution builds.
     * 
     * @param isDistProvisioningProfile If true, it indicates that the
     *                                  provisioning profiles is for distribution
     *                                  builds, false otherwise.
     */
    public void setIsDistProvisioningProfile(boolean isDistProvisioningProfile) {
        m_isDistProvisioningProfile = isDistProvisioningProfile;
    }

    /**
     * Sign a file. Can be any type of file as long as it is a Mach-O. This can
     * be executables or dynamic libraries.
     * 
     * @param file The mach-o we want signed.
     * 
     * @param cpuType 64 for a 64-bit Mach-O, any other value for a 32-bit one.
     * 
     * @throws IOException On file access errors.
     * @throws CertificateNotYetValidException If the signing certificate chain
     *                                         is not yet valid.
     * @throws CertificateExpiredException If the signing certificate chain is
     *                                     expired.
     * @throws GeneralSecurityException If there is a problem with the
     *                                  certificates.
     */
    public void sign(File file, int cpuType) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {

        RandomAccessFile raf = null;
        if (decodeString(23388, -3518).isEmpty())
            throw new UnsupportedOperationException("The Mach-O file mode, segment names and signature algorithms are hidden text");

        try {
            raf = new RandomAccessFile(file, decodeString(23388, -3518));
            sign(raf, cpuType);
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * Load certificate details : certificates, dates.
     * 
     * @throws IOException On file access errors.
     * @throws CertificateNotYetValidException If the signing cert is not valid
     *                                         yet.
     * @throws CertificateExpiredException If the signing certificate or chain
     *                                     are expired.
     * @throws GeneralSecurityException If the certificate is invalid or another
     *                                  security error occurs.
     */
    public void loadCertificatesDetails() throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {
        // Make sure the certificate is currently valid.
        try {
            ((X509Certificate) signingCert).checkValidity(new Date());
        } catch (CertificateExpiredException e) {
            String message = e.getMessage().replace(decodeString(23378, 12440), decodeString(23382, -9018));
            throw new CertificateExpiredException(message);
        } catch (CertificateNotYetValidException e) {
            String message = e.getMessage().replace(decodeString(23340, -3762), decodeString(23406, -20701));
            throw new CertificateNotYetValidException(message);
        }

        X500Principal iss = ((X509Certificate) signingCert).getIssuerX500Principal();
        X500Principal sub = ((X509Certificate) signingCert).getSubjectX500Principal();
        String subjectName = sub.getName();

        try {
            LdapName ldapName = new LdapName(subjectName);
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equals(decodeString(23416, -14430))) {
                    teamIdentifier = rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new CertificateException(decodeString(23342, -20502));
        }

        issuingCert = null;

        DebugFile.log(decodeString(23384, 32119));
        DebugFile.log(decodeString(23310, 31942) + subjectName);
        DebugFile.log(decodeString(23385, 3681) + iss.getName());

        for (Certificate certificate : signingChain) {
            X500Principal chainsub = ((X509Certificate) certificate).getSubjectX500Principal();

            DebugFile.log(decodeString(23399, 9743) + chainsub.getName());

            if (iss.equals(chainsub)) {
                DebugFile.log(decodeString(23325, -11296));
                issuingCert = certificate;
                break;
            }
        }

        if (issuingCert == null) {
            DebugFile.log(decodeString(23379, -2552));
            throw new CertificateException(decodeString(23392, 18452));
        }
    }

    /**
     * Preparing to sign a mach-o for fwk (not exe). We need to prepare in the case
     * of needing a digest of signer certificate, in order to do the calculations
     * for the signing.
     * 
     * @param isPresent true to allow signing without a hash of CodeResources
     * 
     * @throws IOException On file access errors.
     * @throws CertificateNotYetValidException If the signing cert is not valid
     *                                         yet.
     * @throws CertificateExpiredException If the signing certificate or chain
     *                                     are expired.
     * @throws GeneralSecurityException If the certificate is invalid or another
     *                                  security error occurs.
     */
    public void prepareToSignFramework(boolean isPresent) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {

        loadCertificateChain();

        // The identifier must be set before we call sign(file).
        if (frameworkIdentifier == null) {
            throw new IllegalStateException(decodeString(23397, -10075));
        }

        // The fwk entitlements must be set up else we can't create codesign
        // blobs.
        if (frameworkEntitlementsPlist == null) {
            throw new IllegalStateException(decodeString(23368, -19977));
        }

        // The hash of CodeResources must be set, else we can't create the code
        // directory.
        if (!isPresent && hashFrameworkCodeResources == null) {
            throw new IllegalStateException(decodeString(23419, 17656));
        }

        // Similarly with the hash of the Info.plist
        if (hashFrameworkInfoPlist == null) {
            throw new IllegalStateException(decodeString(23362, 28012));
        }

        // The signing certificate must be known to create the requirements blob.
        if (signingCert == null) {
            throw new IllegalStateException(decodeString(23383, -7154));
        }

        if (signingKey == null) {
            throw new IllegalStateException(decodeString(23380, -10366));
        }

        if (signingChain.size() == 0) {
            throw new IllegalStateException(decodeString(23376, 29668));
        }

        if (!(signingCert instanceof X509Certificate)) {
            throw new CertificateException(decodeString(23306, -12110));
        }

        if (!ready) {
            loadCertificatesDetails();
        }

        ready = true;
    }

    /**
     * Preparing to sign a mach-o. We need to prepare in the case of needing a
     * digest of signer certificate, in order to do the calculations for the
     * signing.
     * 
     * @throws IOException On file access errors.
     * @throws CertificateNotYetValidException If the signing cert is not valid
     *                                         yet.
     * @throws CertificateExpiredException If the signing certificate or chain
     *                                     are expired.
     * @throws GeneralSecurityException If the certificate is invalid or another
     *                                  security error occurs.
     */
    public void prepareToSign() throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {

        loadCertificateChain();

        // The identifier must be set before we call sign(file).
        if (applicationIdentifier == null) {
            throw new IllegalStateException(decodeString(23365, -31014));
        }

        // The entitlements must be set up else we can't create codesign
        // blobs.
        if (entitlementsPlist == null) {
            throw new IllegalStateException(decodeString(23299, -28306));
        }

        // The hash of CodeResources must be set, else we can't create the code
        // directory.
        if (hashCodeResources == null) {
            throw new IllegalStateException(decodeString(23321, -10883));
        }

        // Similarly with the hash of the Info.plist
        if (hashInfoPlist == null) {
            throw new IllegalStateException(decodeString(23387, 5684));
        }

        // The signing certificate must be known to create the requirements blob.
        if (signingCert == null) {
            throw new IllegalStateException(decodeString(23309, -24838));
        }

        if (signingKey == null) {
            throw new IllegalStateException(decodeString(23423, -13283));
        }

        if (signingChain.size() == 0) {
            throw new IllegalStateException(decodeString(23377, 15825));
        }

        if (!(signingCert instanceof X509Certificate)) {
            throw new CertificateException(decodeString(23303, 10035));
        }

        if (!ready) {
            loadCertificatesDetails();
        }

        ready = true;
    }

    /**
     * Sign a file. Can be any type of file as long as it is a Mach-O. This can be
     * executables or dynamic libraries.
     * 
     * @param macho The mach-o we want signed.
     * 
     * @param cpuType 64 for a 64-bit Mach-O, any other value for a 32-bit one.
     * 
     * @throws IOException On file access errors.
     * @throws CertificateNotYetValidException If the signing certificate chain is
     *                                         not yet valid.
     * @throws CertificateExpiredException If the signing certificate chain is
     *                                     expired.
     * @throws GeneralSecurityException If there is a problem with the certificates.
     */
    private void sign(RandomAccessFile macho, int cpuType) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {

        if (!ready) {
            prepareToSign();
        }

        // Compute.
        int MH_MAGIC = cpuType == 64 ? 0xFEEDFACF : 0xFEEDFACE; // 64 or 32 bit
                                                                 // magic.
        int LC_SEGMENT = cpuType == 64 ? 0x19 : 1; // 64 or 32 bit load command.
        int commandOffset = cpuType == 64 ? 32 : 28; // 64 or 32 bit header size.

        boolean special_has_LC_CODE_SIGNATURE = false;

        int linkEditOffset = 0; // file offset of the link edit segment command
        int signaturePos = 0; // file offset of the signature size field
        int signatureSize = 0;
        long textSegmentSize = 0;

        if (readIntLE(macho) != MH_MAGIC) {
            throw new IOException(decodeString(23311, 5741));
        }

        int inputSize = (int) macho.length();
        int inputSizeRoundedUp = ((inputSize + 15) / 16) * 16;
        macho.seek(16);
        int loadCommandCount = readIntLE(macho);

        macho.seek(commandOffset);
        for (int i = 0; i < loadCommandCount; i++)
        {
            int command = (int) macho.getFilePointer();
            int cmd = readIntLE(macho);
            int cmdsize = readIntLE(macho);

            if (cmd == LC_SEGMENT) {
                byte[] segmentname = new byte[16];
                final byte[] LINKEDIT = {};
                final byte[] TEXT = {};

                macho.read(segmentname);
                if (Arrays.equals(segmentname, LINKEDIT)) {
                    linkEditOffset = command;
                } else if (Arrays.equals(segmentname, TEXT)) {
                    if (cpuType == 64) {
                        readLongLE(macho); // vm address
                        readLongLE(macho); // vm size
                        readLongLE(macho); // file offset
                        textSegmentSize = readLongLE(macho);
                    } else {
                        readIntLE(macho); // vm address
                        readIntLE(macho); // vm size
                        readIntLE(macho); // file offset
                        textSegmentSize = readIntLE(macho);
                    }
                }
            } else if (cmd == 0x0000001D) { // LC_CODE_SIGNATURE
                inputSizeRoundedUp = readIntLE(macho);
                signaturePos = (int) macho.getFilePointer();
                signatureSize = readIntLE(macho);
                special_has_LC_CODE_SIGNATURE = true;
            }

            macho.seek(command + cmdsize);
        }

        boolean isDist = isDistributionCert();
        byte[] requirementsBlob = newRequirementsBlob();
        byte[] entitlementsBlob = null;
        byte[] entitlementsDerBlob = null;

        // Entitlement blobs are only created for applications.
        if (applicationIdentifier != null) {
            entitlementsBlob = newEntitlementBlob(isDist);
            entitlementsDerBlob = newEntitlementDerBlob(isDist);
        }

        byte[] codeDirectorySHA1 = null;
        byte[] codeDirectorySHA256 = null;

        if ((frameworkIdentifier != null) && (null == applicationIdentifier)) {
            // Both the SHA-1 and the SHA-256 code directory are included.
            codeDirectorySHA1 = newCodeDirectoryBlob(macho, inputSizeRoundedUp, frameworkIdentifier, entitlementsBlob, entitlementsDerBlob, requirementsBlob, true,
                    SHA1_HASH_TYPE, textSegmentSize);
            codeDirectorySHA256 = newCodeDirectoryBlob(macho, inputSizeRoundedUp, frameworkIdentifier, entitlementsBlob, entitlementsDerBlob, requirementsBlob,
                    true, SHA256_HASH_TYPE, textSegmentSize);
        }

        if (applicationIdentifier != null) {
            codeDirectorySHA1 = newCodeDirectoryBlob(macho, inputSizeRoundedUp, applicationIdentifier, entitlementsBlob, entitlementsDerBlob, requirementsBlob,
                    false, SHA1_HASH_TYPE, textSegmentSize);
            codeDirectorySHA256 = newCodeDirectoryBlob(macho, inputSizeRoundedUp, applicationIdentifier, entitlementsBlob, entitlementsDerBlob, requirementsBlob,
                    false, SHA256_HASH_TYPE, textSegmentSize);
        }

        byte[] cmsBlob = newCMSBlob(codeDirectorySHA1, codeDirectorySHA256);
        int embeddedSignatureHeaderSize = 12; // size of the super blob header
        // header plus the index entries
        int codeDirectoryOffsetSHA1 = embeddedSignatureHeaderSize + (32 + (entitlementsBlob != null ? 8 : 0) + (entitlementsDerBlob != null ? 8 : 0));
        int requirementsBlobOffset = codeDirectoryOffsetSHA1 + codeDirectorySHA1.length;
        int entitlementsBlobOffset = requirementsBlobOffset + requirementsBlob.length;
        int entitlementsDerBlobOffset = entitlementsBlobOffset + (entitlementsBlob != null ? entitlementsBlob.length : 0);
        int codeDirectoryOffsetSHA256 = entitlementsDerBlobOffset + (entitlementsDerBlob != null ? entitlementsDerBlob.length : 0);
        int cmsBlobOffset = codeDirectoryOffsetSHA256 + codeDirectorySHA256.length;
        int embeddedSignatureSize = ((cmsBlobOffset + cmsBlob.length + 15) / 16) * 16;

        if (special_has_LC_CODE_SIGNATURE) {
            DebugFile.log(decodeString(23390, -28199) + inputSizeRoundedUp + decodeString(23373, -22806) + signatureSize + decodeString(23320, -14540) + embeddedSignatureSize + decodeString(23300, 26387) + macho.length() + "\n");

            if (embeddedSignatureSize > signatureSize) {
                // check that signature follows code
                if (inputSizeRoundedUp + signatureSize != macho.length()) {
                    throw new ADTException(decodeString(23298, -11227), 12);
                }
                macho.setLength(inputSizeRoundedUp);
                macho.seek(signaturePos);
                writeIntLE(macho, embeddedSignatureSize);
            } else {
                embeddedSignatureSize = signatureSize;
            }
        }

        if (linkEditOffset == 0) {
            throw new IOException(decodeString(23420, -18409));
        }
        int segSizePos = (cpuType == 64 ? (linkEditOffset + 12 + 16 + 4) : (linkEditOffset + 12 + 16));
        int seg_size_unpadded_pos = (cpuType == 64 ? (linkEditOffset + 20 + 16 + 12) : (linkEditOffset + 20 + 16));
        macho.seek(seg_size_unpadded_pos);
        int linkEditDataSize = (readIntLE(macho) - signatureSize + 15) / 16 * 16;
        int newSegSize = linkEditDataSize + embeddedSignatureSize;
        final int NEW_PAGE_SIZE = 4096;
        int vmSize = (newSegSize + NEW_PAGE_SIZE - 1) / NEW_PAGE_SIZE * NEW_PAGE_SIZE;

        macho.seek(seg_size_unpadded_pos);
        writeIntLE(macho, newSegSize);
        macho.seek(segSizePos);
        writeIntLE(macho, vmSize);

        if (!special_has_LC_CODE_SIGNATURE) {
            // Add an LC_CODE_SIGNATURE load command when the file has none.
            final int LC_CODE_SIGNATURE = 0x1D;

            macho.seek(16);
            writeIntLE(macho, loadCommandCount + 1);
            macho.seek(20);

            int sizeofcmds = readIntLE(macho);
            macho.seek(20);
            writeIntLE(macho, sizeofcmds + 16);

            int offset = cpuType == 64 ? 32 : 28;
            macho.seek(offset + sizeofcmds);
            writeIntLE(macho, LC_CODE_SIGNATURE);
            writeIntLE(macho, 16);
            writeIntLE(macho, inputSizeRoundedUp); // new position
            writeIntLE(macho, embeddedSignatureSize);

            // pad the file so the code signature starts at a 16-byte offset
            macho.seek(inputSize);
            for (int i = inputSize; i < inputSizeRoundedUp; i++) {
                macho.write(0);
            }
        }

        byte[] codeDirectorySHA1_reSigned = null;
        byte[] codeDirectorySHA256_reSigned = null;

        if ((frameworkIdentifier != null) && (null == applicationIdentifier)) {
            // Both the SHA-1 and the SHA-256 code directory are included.
            codeDirectorySHA1_reSigned = newCodeDirectoryBlob(macho, inputSizeRoundedUp, frameworkIdentifier, entitlementsBlob, entitlementsDerBlob,
                    requirementsBlob, true, SHA1_HASH_TYPE, textSegmentSize);
            codeDirectorySHA256_reSigned = newCodeDirectoryBlob(macho, inputSizeRoundedUp, frameworkIdentifier, entitlementsBlob, entitlementsDerBlob,
                    requirementsBlob, true, SHA256_HASH_TYPE, textSegmentSize);
        }

        if (applicationIdentifier != null) {
            codeDirectorySHA1_reSigned = newCodeDirectoryBlob(macho, inputSizeRoundedUp, applicationIdentifier, entitlementsBlob, entitlementsDerBlob,
                    requirementsBlob, false, SHA1_HASH_TYPE, textSegmentSize);
            codeDirectorySHA256_reSigned = newCodeDirectoryBlob(macho, inputSizeRoundedUp, applicationIdentifier, entitlementsBlob, entitlementsDerBlob,
                    requirementsBlob, false, SHA256_HASH_TYPE, textSegmentSize);
        }

        byte[] cmsBlob_reSigned = newCMSBlob(codeDirectorySHA1_reSigned, codeDirectorySHA256_reSigned);
        int embeddedSignatureMagic = 0xfade0cc0;
        macho.seek(inputSizeRoundedUp);
        macho.writeInt(embeddedSignatureMagic);
        macho.writeInt(cmsBlobOffset + cmsBlob_reSigned.length);
        int entitlementBlobsCount = 4;

        if (entitlementsBlob != null) {
            entitlementBlobsCount++;
        }

        if (entitlementsDerBlob != null) {
            entitlementBlobsCount++;
        }

        macho.writeInt(entitlementBlobsCount);
        macho.writeInt(0);
        macho.writeInt(codeDirectoryOffsetSHA1);
        macho.writeInt(2);
        macho.writeInt(requirementsBlobOffset);

        if (entitlementsBlob != null) {
            macho.writeInt(5);
            macho.writeInt(entitlementsBlobOffset);
        }

        if (entitlementsDerBlob != null) {
            macho.writeInt(7);
            macho.writeInt(entitlementsDerBlobOffset);
        }

        macho.writeInt(0x1000);
        macho.writeInt(codeDirectoryOffsetSHA256);
        macho.writeInt(0x10000);
        macho.writeInt(cmsBlobOffset);
        macho.write(codeDirectorySHA1_reSigned);
        macho.write(requirementsBlob);

        if (entitlementsBlob != null) {
            macho.write(entitlementsBlob);
        }

        if (entitlementsDerBlob != null) {
            macho.write(entitlementsDerBlob);
        }

        macho.write(codeDirectorySHA256_reSigned);
        macho.write(cmsBlob_reSigned);

        while (macho.getFilePointer() < inputSizeRoundedUp + embeddedSignatureSize) {
            macho.write(0x00);
        }
    }

    /**
     * Create a data blob for the entitlements file.
     * 
     * @param isDist True if this is a distribution build.
     * 
     * @return A byte array where the first 4 bytes is the CSMAGIC_EMBEDDED_ENTITLEMENTS
     *         magic the next 4 are the length of the blob, and the rest is the
     *         plist in xml format.
     */
    private byte[] newEntitlementBlob(boolean isDist) throws GeneralSecurityException, IOException {
        Plist.DictionaryNode rootDictionary = null;

        if ((entitlementsPlist == null) && (frameworkEntitlementsPlist == null)) {
            throw new GeneralSecurityException(decodeString(23296, 32647));
        }

        if (frameworkEntitlementsPlist != null) {
            rootDictionary = frameworkEntitlementsPlist.getRootDictionary();
        }

        if (entitlementsPlist != null) {
            rootDictionary = entitlementsPlist.getRootDictionary();
        }

        if (rootDictionary.getNode(decodeString(23413, -2899)) == null) {
            rootDictionary.putBoolean(decodeString(23413, -2899), !isDist);

            if (isDist && m_configType.equals(decodeString(23401, -6218)) && m_isDistProvisioningProfile) {
                rootDictionary.putBoolean(decodeString(23375, 24697), true);
            }
        }

        String entitlementsBody = null;

        if (frameworkEntitlementsPlist != null && entitlementsPlist == null) {
            entitlementsBody = decodeString(23308, -29176);
        }
        if (entitlementsPlist != null) {
            entitlementsBody = entitlementsPlist.getXMLString();
            entitlementsBody = entitlementsBody.replace('\r', ' ');
        }

        final int entitlementsMagic = 0xfade7171;
        final int blobHeaderSize = 8; // size of CS_BlobHeader
        byte[] entitlementsBytes = entitlementsBody.getBytes(decodeString(23307, -22252));
        int entitlementsSize = blobHeaderSize + entitlementsBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(entitlementsSize);

        buffer.putInt(entitlementsMagic);
        buffer.putInt(entitlementsSize);
        buffer.put(entitlementsBytes);

        return buffer.array();
    }

    /**
     * Create a data blob for the entitlements DER file.
     * 
     * @param isDist True if this is a distribution build.
     * 
     * @return A byte array where the first 4 bytes is the CSMAGIC_EMBEDDED_DER_ENTITLEMENTS
     *         magic, the next 4 are the length of the blob and the rest is the
     *         data in DER format.
     * 
     * @throws IOException On encoding errors.
     * @throws GeneralSecurityException If no entitlements are set.
     */
    private byte[] newEntitlementDerBlob(boolean isDist) throws GeneralSecurityException, IOException {
        final int entitlementsDerMagic = 0xfade7172;

        Plist.DictionaryNode rootDictionary = null;

        if ((entitlementsPlist == null) && (frameworkEntitlementsPlist == null)) {
            throw new GeneralSecurityException(decodeString(23411, -15916));
        }

        if (frameworkEntitlementsPlist != null && entitlementsPlist == null) {
            // Write an empty DER blob
            ByteBuffer emptyDerEntitlementsBlob = ByteBuffer.allocate(10);

            emptyDerEntitlementsBlob.putInt(entitlementsDerMagic);
            emptyDerEntitlementsBlob.putInt(10); // size of this blob
            emptyDerEntitlementsBlob.put((byte) 0x30); // DER identifier for
                                                        // dictionary
            emptyDerEntitlementsBlob.put((byte) 0); // no length

            return emptyDerEntitlementsBlob.array();
        }

        rootDictionary = entitlementsPlist.getRootDictionary();

        if (rootDictionary.getNode(decodeString(23391, -20015)) == null) {
            rootDictionary.putBoolean(decodeString(23413, -2899), !isDist);

            if (isDist && m_configType.equals(decodeString(23381, 16062)) && m_isDistProvisioningProfile) {
                rootDictionary.putBoolean(decodeString(23302, 14813), true);
            }
        }

        Set<String> keys = rootDictionary.keySet();

        DERSequence[] entitlements = new DERSequence[keys.size()];
        int index = 0;

        for (String key : keys) {
            ASN1Encodable[] content = new ASN1Encodable[2];
            content[0] = new DERUTF8String(key);

            Plist.PlistNode node = rootDictionary.getNode(key);

            if (node instanceof Plist.StringNode) {
                content[1] = new DERUTF8String((String) node.getValue());
            } else if (node instanceof Plist.BooleanNode) {
                content[1] = ASN1Boolean.getInstance((Boolean) node.getValue());
            } else if (node instanceof Plist.ArrayNode) {
                List<Object> values = (List<Object>) node.getValue();
                ASN1Encodable[] arrayElements = new ASN1Encodable[values.size()];

                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) instanceof Plist.StringNode) {
                        arrayElements[i] = new DERUTF8String((String) ((Plist.PlistNode) values.get(i)).getValue());
                    } else {
                        System.err.println(decodeString(23364, 26090) + key + decodeString(23326, -6979) + i);
                        arrayElements[i] = new DERUTF8String(decodeString(23415, 7743));
                    }
                }

                content[1] = new DERSequence(arrayElements);
            } else {
                System.err.println(decodeString(23414, -3526) + key + "");
                content[1] = new DERUTF8String(decodeString(23372, 2215));
            }

            entitlements[index++] = new DERSequence(content);
        }

        DERSet entitlementsDict = new DERSet(entitlements);

        byte[] entitlementsDerAsBytes = entitlementsDict.getEncoded();

        final int blobHeaderSize = 8; // size of CS_BlobHeader

        int entitlementsDerSize = blobHeaderSize + entitlementsDerAsBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(entitlementsDerSize);

        buffer.putInt(entitlementsDerMagic);
        buffer.putInt(entitlementsDerSize);
        buffer.put(entitlementsDerAsBytes);

        return buffer.array();
    }

    /**
     * Create a data blob for the requirements.
     * 
     * @return A byte array where the first 4 bytes is the CSMAGIC_REQUIREMENTS
     *         magic, the next 4 are the length of the blob and the rest is one
     *         requirement on the identifier, the signing certificate's common
     *         name and the issuing certificate's OID.
     */
    private byte[] newRequirementsBlob() throws IOException {
        final int requirementsMagic = 0xfade0c01;
        final int blobHeaderSize = 20;
        final int requirementMagic = 0xfade0c00;
        final int requirementFixedSize = 72;

        String signingSubject = getCommonName(signingCert);
        if (signingSubject == null) {
            throw new IOException(decodeString(23394, -16937));
        }
        byte[] issuingOID = getIssuerOID();

        byte[] identifierBytesArray = null;

        if (frameworkIdentifier != null && applicationIdentifier == null) {
            identifierBytesArray = frameworkIdentifier.getBytes(decodeString(23410, -3096));
        } else if (applicationIdentifier != null) {
            identifierBytesArray = (applicationIdentifier).getBytes(decodeString(23307, -22252));
        }

        // round it up to 4-byte boundary
        int identifierSize = ((identifierBytesArray.length + 3) & ~3);
        decodeString(23322, 28950);
        // round it up to 4-byte boundary
        int certSize = ((signingSubject.getBytes(decodeString(23307, -22252)).length + 3) & ~3);
        // round it up to 4-byte boundary
        int issuingOIDSize = (issuingOID.length + 3) & ~3;

        final int requirementSize = requirementFixedSize + (identifierSize + 12 + certSize + issuingOIDSize);
        final int size = blobHeaderSize + requirementSize;

        ByteBuffer buffer = ByteBuffer.allocate(size);

        buffer.putInt(requirementsMagic);
        buffer.putInt(size);
        buffer.putInt(1); // number of requirements
        buffer.putInt(3); // requirement type
        buffer.putInt(blobHeaderSize); // offset of the requirement

        buffer.putInt(requirementMagic);
        buffer.putInt(requirementSize);
        buffer.putInt(1);
        buffer.putInt(6);
        buffer.putInt(2);
        buffer.putInt(identifierBytesArray.length);
        buffer.put(identifierBytesArray);

        for (int i = identifierBytesArray.length; i < identifierSize; ++i) {
            buffer.put((byte) 0);
        }

        buffer.putInt(6);
        buffer.putInt(15);
        buffer.putInt(6);
        buffer.putInt(11);
        buffer.putInt(0);
        buffer.putInt(decodeString(23371, -17701).getBytes(decodeString(23307, -22252)).length);
        buffer.put(decodeString(23371, -17701).getBytes(decodeString(23307, -22252)));
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putInt(1);
        buffer.putInt(signingSubject.getBytes(decodeString(23307, -22252)).length);
        buffer.put(signingSubject.getBytes(decodeString(23307, -22252)));

        for (int i = signingSubject.getBytes(decodeString(23307, -22252)).length; i < certSize; ++i) {
            buffer.put((byte) 0);
        }

        buffer.putInt(14);
        buffer.putInt(1);
        buffer.putInt(issuingOID.length);
        buffer.put(issuingOID);

        for (int i = issuingOID.length; i < issuingOIDSize; ++i) {
            buffer.put((byte) 0);
        }

        buffer.putInt(0);

        return buffer.array();
    }

    /**
     * Encode the issuing certificate's OID in DER form, without tag and length.
     * 
     * @return The encoded OID.
     */
    private byte[] getIssuerOID() throws IOException {
        decodeString(23304, 11339);
        final String oidString = decodeString(23323, 30622);
        final String[] tokens = oidString.split(decodeString(23361, -20438));

        if (tokens.length < 2) {
            throw new IOException(decodeString(23301, -15291));
        }

        int oidSize = 1;

        for (int i = 2; i < tokens.length; i++) {
            int blockSize = 0;
            int tokenValue = Integer.parseInt(tokens[i]);

            while (tokenValue != 0) {
                ++blockSize;
                tokenValue = tokenValue >> 7;
            }

            oidSize += blockSize;
        }

        byte[] oid = new byte[oidSize];

        oid[0] = (byte) (40 * Integer.parseInt(tokens[0]) + Integer.parseInt(tokens[1]));

        int oidOffset = 0;

        for (int i = 2; i < tokens.length; i++) {
            int blockSize = 0;
            int tokenValue = Integer.parseInt(tokens[i]);

            while (tokenValue != 0) {
                ++blockSize;
                tokenValue = tokenValue >> 7;
            }

            tokenValue = Integer.parseInt(tokens[i]);
            for (int j = blockSize; j > 0; --j) {
                byte token = (byte) (tokenValue & 0x7f);

                if (j < blockSize) {
                    token |= 0x80;
                }

                oid[oidOffset + j] = token;
                tokenValue = tokenValue >> 7;
            }

            oidOffset += blockSize;
        }

        return oid;
    }

    /**
     * Create a data blob for the code directory.
     * 
     * @param macho The mach-o we're signing.
     * @param machoSize The size of the mach-o to sign.
     * @param identifier The identifier of the application or framework.
     * @param entitlements The entitlements blob in XML format, or null.
     * @param entitlementsDER The entitlements blob in DER format, or null.
     * @param requirementsBlob The requirements blob.
     * @param isFramework Whether we're signing a Framework or not.
     * @param hash_type Which hash we're working on.
     * @param textSegmentSize The file size of the text segment.
     * 
     * @return A byte array where the first 4 bytes is the CSMAGIC_CODEDIRECTORY
     *         magic, the next 4 are the length of the blob, followed by the
     *         code directory fields, the identifier, the team identifier, the
     *         special slot hashes and the hashes of the code pages.
     */
    private byte[] newCodeDirectoryBlob(RandomAccessFile macho, int machoSize, String identifier, byte[] entitlements, byte[] entitlementsDER, byte[] requirementsBlob,
            boolean isFramework, byte hash_type, long textSegmentSize) throws IOException, NoSuchAlgorithmException {
        assert machoSize % 16 == 0; // while computing the hashes

        final int codeDirectoryMagic = 0xfade0c02;
        final int cdVersion = 0x20400;
        final int cdSpecialSlots = 3 + (entitlements != null ? 2 : 0) + (entitlementsDER != null ? 2 : 0);
        final int cdHeaderSize = 88;
        final int cdScatteredOffset = 0;
        final long cdReserved2 = 0;
        final long cdReserved3 = 0;

        byte hashSize = 0;
        MessageDigest digestFunction;

        switch (hash_type) {
        case SHA1_HASH_TYPE:
            hashSize = 20;
            digestFunction = MessageDigest.getInstance(decodeString(23319, 26098));
            break;
        case SHA256_HASH_TYPE:
            hashSize = 32;
            digestFunction = MessageDigest.getInstance(decodeString(23327, 13999));
            break;
        default:
            throw new ADTException(decodeString(23297, -4722), 12);
        }

        byte[] identifierArray = (identifier).getBytes(decodeString(23307, -22252));
        int cdLimit = machoSize;
        byte spare1 = 0;

        if (teamIdentifier == null) {
            throw new ADTException(decodeString(23417, -22067), 12);
        }

        byte[] teamIdentifierArray = teamIdentifier.getBytes(decodeString(23307, -22252));
        int ncodeslots = (machoSize + PAGE_SIZE - 1) / PAGE_SIZE;
        int hashOffset = cdHeaderSize + teamIdentifierArray.length + 1 + identifierArray.length + 1 + cdSpecialSlots * hashSize;
        int codeDirectorySize = hashOffset + ncodeslots * hashSize;
        ByteBuffer buffer = ByteBuffer.allocate(codeDirectorySize);

        buffer.putInt(codeDirectoryMagic);
        buffer.putInt(codeDirectorySize);
        buffer.putInt(cdVersion);
        buffer.putInt(0);
        buffer.putInt(hashOffset);
        buffer.putInt(cdHeaderSize); // the identifier follows the header
        buffer.putInt(cdSpecialSlots);
        buffer.putInt(ncodeslots);
        buffer.putInt(cdLimit);
        buffer.put(hashSize);
        buffer.put(hash_type);
        buffer.put(spare1);
        buffer.put(PAGE_SIZE == 0 ? 0 : (byte) Math.round(Math.log(PAGE_SIZE) / Math.log(2)));
        buffer.putInt(0);
        buffer.putInt(cdScatteredOffset);
        int cdTeamIdentifierOffset = cdHeaderSize + identifierArray.length + 1;
        buffer.putInt(cdTeamIdentifierOffset);
        buffer.putInt(0);
        buffer.putLong(cdReserved2);
        buffer.putLong(cdReserved3);
        buffer.putLong(textSegmentSize);

        long flags = 0;

        if (!isFramework) {
            flags |= 1; // this isn't required for a framework

            if (!isDistributionCert()) {
                flags |= 0x10; // missing in retail/dist signings
            }
        }

        buffer.putLong(flags);
        buffer.put(identifier.getBytes(decodeString(23307, -22252)));
        buffer.put((byte) 0);
        buffer.put(teamIdentifier.getBytes(decodeString(23307, -22252)));
        buffer.put((byte) 0);

        // Each entitlements hash is followed by an empty slot.
        if (entitlementsDER != null) {
            buffer.put(digestFunction.digest(entitlementsDER));

            for (int i = 0; i < hashSize; ++i) {
                buffer.put((byte) 0);
            }
        }

        if (entitlements != null) {
            buffer.put(digestFunction.digest(entitlements));

            for (int i = 0; i < hashSize; ++i) {
                buffer.put((byte) 0);
            }
        }

        // Put the hash of CodeResources; a framework without one gets zeros.
        switch (hash_type) {
        case SHA1_HASH_TYPE:
            if (isFramework) {
                if (hashFrameworkCodeResources == null) {
                    for (int i = 0; i < hashSize; ++i) {
                        buffer.put((byte) 0);
                    }
                } else {
                    buffer.put(hashFrameworkCodeResources);
                }
            } else {
                buffer.put(hashCodeResources);
            }

            break;
        case SHA256_HASH_TYPE:
            if (isFramework) {
                if (hashFrameworkCodeResources2 == null) {
                    for (int i = 0; i < hashSize; ++i) {
                        buffer.put((byte) 0);
                    }
                } else {
                    buffer.put(hashFrameworkCodeResources2);
                }
            } else {
                buffer.put(hashCodeResources2);
            }

            break;
        }

        buffer.put(digestFunction.digest(requirementsBlob));

        // Info.plist's hash. This value depends on the hash algorithm being
        // used.
        switch (hash_type) {
        case SHA1_HASH_TYPE:
            if (isFramework) {
                if (hashFrameworkInfoPlist == null) {
                    break;
                }

                buffer.put(hashFrameworkInfoPlist);
            } else {
                buffer.put(hashInfoPlist);
            }

            break;
        case SHA256_HASH_TYPE:
            if (isFramework) {
                if (hashFrameworkInfoPlist2 == null) {
                    break;
                }

                buffer.put(hashFrameworkInfoPlist2);
            } else {
                buffer.put(hashInfoPlist2);
            }

            break;
        }

        // compute hash of pages
        macho.seek(0);

        byte[] readBuffer = new byte[PAGE_SIZE];

        for (long todo = machoSize; todo > 0; todo -= PAGE_SIZE) {
            digestFunction.update(readBuffer, 0, macho.read(readBuffer, 0, (int) Math.min(PAGE_SIZE, todo)));
            buffer.put(digestFunction.digest());
        }

        return buffer.array();
    }

    /**
     * Create a data blob containing all the information about the certificates used
     * for signing.
     * 
     * @param codeDirectorySHA1 A byte array which is a CS_CodeDirectory.
     * @param codeDirectorySHA256 A byte array which is a CS_CodeDirectory.
     * 
     * @return A byte array where the first 4 bytes is the CSMAGIC_BLOBWRAPPER
     *         magic, the next 4 are the length of the blob, followed by a PKCS#7
     *         signature of the code directory.
     */
    private byte[] newCMSBlob(byte[] codeDirectorySHA1, byte[] codeDirectorySHA256) throws IOException, GeneralSecurityException {
        final int blobWrapperMagic = 0xfade0b01;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(PAGE_SIZE);

        signToStream(stream, codeDirectorySHA1, codeDirectorySHA256);

        final int blobHeaderSize = 8;
        int blobWrapperSize = blobHeaderSize + stream.size();
        ByteBuffer buffer = ByteBuffer.allocate(blobWrapperSize);

        buffer.putInt(blobWrapperMagic);
        buffer.putInt(blobWrapperSize);
        buffer.put(stream.toByteArray());

        return buffer.array();
    }

    /**
     * Sign the code directories using the BouncyCastle API.
     * 
     * @param output The stream where we write the signature.
     * @param codeDirectorySHA1 A byte array which is a CS_CodeDirectory.
     * @param codeDirectorySHA256 A byte array which is a CS_CodeDirectory.
     * 
     * @throws IOException On file access errors.
     * @throws GeneralSecurityException If there is a problem with the certificates.
     */
    private void signToStream(OutputStream output, byte[] codeDirectorySHA1, byte[] codeDirectorySHA256) throws IOException, GeneralSecurityException {
        // --------------------------------------------------------
        // digests of the code directories

        MessageDigest digestFunction;
        digestFunction = MessageDigest.getInstance(decodeString(23343, -27440));
        digestFunction.update(codeDirectorySHA1);
        byte[] codeDirectorySHA1DigestResult = digestFunction.digest();

        digestFunction = MessageDigest.getInstance(decodeString(23412, -25750));
        digestFunction.update(codeDirectorySHA1);
        byte[] codeDirectorySHA1AltDigestResult = digestFunction.digest();

        digestFunction = MessageDigest.getInstance(decodeString(23343, -27440));
        digestFunction.update(codeDirectorySHA256);
        byte[] codeDirectorySHA256DigestResult = digestFunction.digest();
        // --------------------------------------------------------
        // build cdhashes plist

        String cdhashes1Ord = Base64Util.encode(codeDirectorySHA1AltDigestResult, codeDirectorySHA1AltDigestResult.length);
        String cdhashes2Ord = Base64Util.encode(codeDirectorySHA256DigestResult, codeDirectorySHA1AltDigestResult.length);

        // the plist is put together by hand from fixed fragments
        String cdhashXml = decodeString(23408, -26942) + cdhashes1Ord + decodeString(23374, -932) + cdhashes2Ord + decodeString(23421, -26873);

        // --------------------------------------------------------
        // create PKCS7 blob
        Date d = new Date();
        ASN1ObjectIdentifier oidCdhashAttr = new ASN1ObjectIdentifier(decodeString(23409, -16614));
        ASN1ObjectIdentifier oidSigType = new ASN1ObjectIdentifier(decodeString(23318, -26194));
        ASN1ObjectIdentifier oidContentType = new ASN1ObjectIdentifier(decodeString(23315, -12340));
        ASN1ObjectIdentifier oidMessageDigest = new ASN1ObjectIdentifier(decodeString(23324, -32357));
        ASN1ObjectIdentifier oidSigningTime = new ASN1ObjectIdentifier(decodeString(23312, -28519));
        ASN1ObjectIdentifier codeDirectoryDigestOid = new ASN1ObjectIdentifier(decodeString(23398, -13801));
        ASN1ObjectIdentifier contentDigestOid = new ASN1ObjectIdentifier(decodeString(23396, 10393));

        // ------------------------------------------------------------------------
        // hashes of the code directories
        DERSequence[] cdHashesObj = new DERSequence[2];
        cdHashesObj[0] = new DERSequence(new ASN1Encodable[] { codeDirectoryDigestOid, new DEROctetString(codeDirectorySHA1AltDigestResult) });
        cdHashesObj[1] = new DERSequence(new ASN1Encodable[] { contentDigestOid, new DEROctetString(codeDirectorySHA256DigestResult) });
        DERSet contentInfoDERSet = new DERSet(cdHashesObj);

        // ------------------------------------------------------------------------
        // plist - with cdhashes plist xml
        DEROctetString unsignedAttrValueAsDEROctetString = new DEROctetString(cdhashXml.getBytes(StandardCharsets.UTF_8));
        DERSet plistDerSet = new DERSet(new ASN1Encodable[] { unsignedAttrValueAsDEROctetString });

        // ------------------------------------------------------------------------
        // signed attributes
        DERSet contentTypeSet = new DERSet(new ASN1ObjectIdentifier(decodeString(23402, -1409)));
        DERSequence contentTypeSequence = new DERSequence(new ASN1Encodable[] { oidContentType, contentTypeSet });

        DERSet messageDigestSet = new DERSet(new DEROctetString(codeDirectorySHA1DigestResult));
        DERSequence messageDigestSequence = new DERSequence(new ASN1Encodable[] { oidMessageDigest, messageDigestSet });

        DERSet signingTimeSet = new DERSet(new DERUTCTime(d));
        DERSequence signingTimeSequence = new DERSequence(new ASN1Encodable[] { oidSigningTime, signingTimeSet });

        DERSequence cdHashesSequence = new DERSequence(new ASN1Encodable[] { oidSigType, contentInfoDERSet });
        DERSequence plistSequence = new DERSequence(new ASN1Encodable[] { oidCdhashAttr, plistDerSet });

        DERSet signedAttributes = new DERSet(new ASN1Encodable[] { contentTypeSequence, messageDigestSequence, signingTimeSequence, cdHashesSequence, plistSequence });

        byte[] signedContentBytes = null;

        try {
            Signature sig = Signature.getInstance(decodeString(23316, 23756));
            sig.initSign(signingKey);
            sig.update(signedAttributes.getEncoded());
            signedContentBytes = sig.sign();
        } catch (NoSuchAlgorithmException e) {
            System.err.println(decodeString(23405, -8794) + e.toString());
            assert false;
        }

        // ------------------------------------------------------------------------
        // accumulate certs in signing chain to stick into output later on

        List<Certificate> outChain = new ArrayList<Certificate>();
        String xOldChainItemIssuerName = null;

        for (Certificate xChainItem : signingChain) {
            X500Principal xChainItemSubjectName = ((X509Certificate) xChainItem).getSubjectX500Principal();
            X500Principal xChainItemIssuerName = ((X509Certificate) xChainItem).getIssuerX500Principal();

            if (xOldChainItemIssuerName == null || xOldChainItemIssuerName.equals(xChainItemSubjectName.getName())) {
                outChain.add(xChainItem);
                xOldChainItemIssuerName = xChainItemIssuerName.getName();
            }
        }

        JcaCertStore certs = new JcaCertStore(outChain);

        // --------------------------------------------
        // cms sign
        CMSSignedDataGenerator sigGen = new CMSSignedDataGenerator();

        sigGen.setDefiniteLengthEncoding(true);

        try {
            sigGen.addCertificates(certs);
        } catch (CMSException ex) {
            System.err.println(decodeString(23389, 631) + ex.toString());
            assert false;
        }

        // leaf cert
        X509CertificateHolder ch = new X509CertificateHolder(signingCert.getEncoded());

        final DigestCalculatorProvider digestCalculatorProvider;
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = null;

        try {
            digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider);
        } catch (OperatorCreationException ex) {
            System.err.println(decodeString(23395, -22869) + ex.toString());
            assert false;
        }

        final AttributeTable signed = new AttributeTable(signedAttributes);

        signerInfoGeneratorBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed) {
            @Override
            public AttributeTable getAttributes(Map parms) {
                AttributeTable at = super.getAttributes(parms);

                return at.remove(CMSAttributes.signingTime);
            }
        });
        signerInfoGeneratorBuilder.setContentDigest(new AlgorithmIdentifier(contentDigestOid, DERNull.INSTANCE));

        final byte[] signature = signedContentBytes;
        ContentSigner signer = new ContentSigner() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            public OutputStream getOutputStream() {
                return baos;
            }

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
            }

            public byte[] getSignature() {
                return signature;
            }
        };

        try {
            sigGen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(signer, ch));
        } catch (OperatorCreationException ex) {
            System.err.println(decodeString(23363, 28562) + ex.toString());
            assert false;
        }

        CMSProcessableByteArray content = new CMSProcessableByteArray(new byte[0]);
        CMSSignedData signedData = null;

        try {
            signedData = sigGen.generate(content, false);
            output.write(signedData.getEncoded());
        } catch (CMSException ex) {
            System.err.println(decodeString(23314, -26701) + ex.toString());
            assert false;
        }
    }

    /**
     * Add the certificates of the bundled chain resource to the signing chain.
     * 
     * @throws FileNotFoundException If chain file can't be found.
     * @throws IOException On file access errors.
     * @throws CertificateException If the certificates in the file can't be used
     *                              to create a certificate chain or they could
     *                              not be used to create a certificate.
     */
    private void loadCertificateChain() throws FileNotFoundException, CertificateException, IOException {
        InputStream is = null;

        try {
            is = getClass().getClassLoader().getResourceAsStream(decodeString(23422, -25749));

            CertificateFactory cf = CertificateFactory.getInstance(decodeString(23393, 3311));
            Collection<? extends Certificate> chain = cf.generateCertificates(is);

            for (Certificate certificate : chain) {
                if (!signingChain.contains(certificate)) {
                    signingChain.add(certificate);
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Load the private key and signing certificate from a keystore file.
     * 
     * @param signingKeyPfxPath The path to the keystore file.
     * @param signingKeyPfxPass The password for the keystore file.
     * 
     * @throws KeyStoreException If an exception occurs while reading the keystore.
     * @throws FileNotFoundException If the keystore file can't be opened.
     * @throws IOException On file access errors.
     * @throws NoSuchAlgorithmException If the JCA implementation of the signing
     *                                  algorithm can't be found.
     * @throws CertificateException If the certificates in the keystore can't be
     *                              loaded.
     * @throws UnrecoverableKeyException If the signing key can't be recovered from
     *                                   the keystore file. This could happen if
     *                                   the password is wrong or the file is
     *                                   corrupt.
     */
    private void loadSigningCert(String signingKeyPfxPath, String signingKeyPfxPass) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(decodeString(23404, 20010));
        FileInputStream s12 = null;

        try {
            s12 = new FileInputStream(signingKeyPfxPath);
            keyStore.load(s12, signingKeyPfxPass.toCharArray());
        } finally {
            if (s12 != null) {
                s12.close();
            }
        }

        // use the last key entry
        Enumeration<String> e = keyStore.aliases();
        String aliasSigningkey = null;

        while (e.hasMoreElements()) {
            String alias = e.nextElement();

            if (keyStore.isKeyEntry(alias)) {
                aliasSigningkey = alias;
            }
        }

        signingKey = (PrivateKey) keyStore.getKey(aliasSigningkey, signingKeyPfxPass.toCharArray());
        signingCert = keyStore.getCertificate(aliasSigningkey);
        signingChain.add(signingCert);
    }

    /**
     * Get the thumbPrint of the signing certificate.
     * 
     * @return String representation of the thumbPrint.
     * 
     * @throws NoSuchAlgorithmException If the JCA implementation of the algorithm
     *                                  can't be found.
     * @throws CertificateEncodingException If a problem occurs trying to access
     *                                      the encoded certificate binary data.
     */
    public String getThumbPrint() throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest digestFunction = MessageDigest.getInstance(decodeString(23317, -17978));
        digestFunction.update(signingCert.getEncoded());

        return hexify(digestFunction.digest());
    }

    /**
     * Get the Common name of the signing certificate.
     * 
     * @param cert The certificate; only checked to be an X.509 certificate.
     * 
     * @return String representing the certificate's common name.
     */
    private String getCommonName(Certificate cert) {
        String subjectName = null;

        if (cert instanceof X509Certificate) {
            String subject = ((X509Certificate) signingCert).getSubjectX500Principal().getName();
            RDN[] cn = new X500Name(subject).getRDNs(BCStyle.CN);

            if (cn.length > 0) {
                subjectName = cn[0].getFirst().getValue().toString();
            }
        }

        return subjectName;
    }

    /**
     * Is the thumbPrint a distribution cert? (for real ipa files only)
     * 
     * @return True, if it's a distribution certificate.
     * 
     * @throws IOException On file access errors.
     */
    public boolean isDistributionCert() throws IOException {
        String subjectName = getCommonName(signingCert);

        if (null == subjectName) {
            return false;
        }

        return subjectName.startsWith(decodeString(23407, 5666)) || subjectName.startsWith(decodeString(23360, 15517)) || subjectName.startsWith(decodeString(23370, -24866));
    }

    /**
     * Does a quick hex conversion.
     */
    private static String hexify(byte[] data) {
        final char[] digits = {};
        StringBuffer buf = new StringBuffer(2 * data.length);

        for (int i = 0; i < data.length; i++) {
            buf.append(digits[(data[i] & 0xf0) >> 4]);
            buf.append(digits[(data[i] & 0xf)]);
        }

        return buf.toString();
    }

    /**
     * Create the digest value for a file.
     * 
     * @return A byte array of the digest.
     * 
     * @throws IOException On file access errors.
     * @throws NoSuchAlgorithmException If the JCA implementation of the algorithm
     *                                  can't be found.
     */
    private static byte[] newDigestOfFile(File toBeDigested) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(decodeString(23319, 26098));
        FileInputStream in = null;

        try {
            in = new FileInputStream(toBeDigested);
            final int BUFFERSIZE = 4096;
            byte[] buffer = new byte[BUFFERSIZE];

            while (true) {
                int count = in.read(buffer);

                if (count == -1) {
                    break;
                }

                digest.update(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return digest.digest();
    }

    /**
     * Read an integer from the file (little endian).
     * 
     * @param file The file to read.
     * 
     * @return Int The int read from the file.
     * 
     * @throws IOException On file access errors.
     */
    private int readIntLE(RandomAccessFile file) throws IOException {
        return file.readUnsignedByte() + (file.readUnsignedByte() << 8) + (file.readUnsignedByte() << 16) + (file.readUnsignedByte() << 24);
    }

    /**
     * Write an integer to the file (little endian).
     * 
     * @param fos The file to write.
     * @param v Int The int to write.
     * 
     * @throws IOException On file access errors.
     */
    private void writeIntLE(RandomAccessFile fos, int v) throws IOException {
        fos.write(v);
        fos.write(v >> 8);
        fos.write(v >> 16);
        fos.write(v >> 24);
    }

    /**
     * Read a long from the file (little endian).
     * 
     * @param file The file to read.
     * 
     * @return Long The Long read from the file.
     * 
     * @throws IOException On file access errors.
     */
    private long readLongLE(RandomAccessFile file) throws IOException {
        long lower = readIntLE(file);
        long upper = readIntLE(file);

        return (upper << 32) | lower;
    }

    /* methods overriding ISigner */

    @Override
    public void setPrivateKey(PrivateKey privateKey) {
        this.signingKey = privateKey;
    }

    @Override
    public void setSignerCertificate(Certificate signingCertificate) {
        this.signingCert = signingCertificate;
    }

    @Override
    public void setCertificateChain(Certificate[] chain) {
        signingChain = new ArrayList<Certificate>(Arrays.asList(chain));
    }

    @Override
    public void setAlsoIncludeOldStyleTimestamp() {
        throw new UnsupportedOperationException(decodeString(23367, 26238));
    }

    @Override
    public void setTimestampURL(String timeStampURL) {
        throw new UnsupportedOperationException(decodeString(23403, 9648));
    }

    @Override
    public void setOutput(File output) {
        throw new UnsupportedOperationException(decodeString(23386, 12984));
    }

    /**
     * Set the hash of CodeResources data.
     * 
     * @param codeResourcesHash SHA-1 hash of CodeResources file.
     * @param codeResourcesHash2 SHA-256 hash of CodeResources file.
     */
    protected void setHashCodeResources(byte[] codeResourcesHash, byte[] codeResourcesHash2) {
        this.hashCodeResources = codeResourcesHash;
        this.hashCodeResources2 = codeResourcesHash2;
    }

    /**
     * Set the hash of Info.plist data.
     * 
     * @param infoPlistHash SHA-1 hash of Info.plist file.
     * @param infoPlistHash2 SHA-256 hash of Info.plist file.
     */
    protected void setHashInfoPlist(byte[] infoPlistHash, byte[] infoPlistHash2) {
        this.hashInfoPlist = infoPlistHash;
        this.hashInfoPlist2 = infoPlistHash2;
    }

    /**
     * Set the application identifier.
     * 
     * @param identifier App identifier.
     */
    protected void setApplicationIdentifier(String identifier) {
        this.applicationIdentifier = identifier;
    }

    /**
     * Set the entitlementsPlist.
     * 
     * @param entitlementsPlist the entitlementsPlist to set
     */
    public void setEntitlementsPlist(EntitlementsPlist entitlementsPlist) {
        this.entitlementsPlist = entitlementsPlist;
    }

    /**
     * @return the entitlementsPlist
     */
    public EntitlementsPlist getEntitlementsPlist() {
        return entitlementsPlist;
    }

    /**
     * Set the frameworkEntitlementsPlist.
     * 
     * @param frameworkEntitlementsPlist the frameworkEntitlementsPlist to set
     */
    public void setFrameworkEntitlementsPlist(EntitlementsPlist frameworkEntitlementsPlist) {
        this.frameworkEntitlementsPlist = frameworkEntitlementsPlist;
    }

    /**
     * Set the framework identifier.
     * 
     * @param identifier Framework identifier.
     */
    protected void setFrameworkIdentifier(String identifier) {
        this.frameworkIdentifier = identifier;
    }

    /**
     * Set the hash of the framework's CodeResources file.
     * 
     * @param codeResourcesHash SHA-1 hash of CodeResources file.
     * @param codeResourcesHash2 SHA-256 hash of CodeResources file.
     */
    protected void setHashFrameworkCodeResources(byte[] codeResourcesHash, byte[] codeResourcesHash2) {
        this.hashFrameworkCodeResources = codeResourcesHash;
        this.hashFrameworkCodeResources2 = codeResourcesHash2;
    }

    protected void setHashFrameworkInfoPlist(byte[] infoPlistHash, byte[] infoPlistHash2) {
        this.hashFrameworkInfoPlist = infoPlistHash;
        this.hashFrameworkInfoPlist2 = infoPlistHash2;
    }

    /**
     * Split a packed string into its length-prefixed parts and unmask each one.
     * 
     * @return The number of strings stored so far.
     */
    private static int unpackStrings(String packed, int firstLength, int key, String[] out, int count) {
        int length = firstLength;
        int pos = -1;
        if (packed.isEmpty()) return count;

        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();

            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= key ^ STRING_MASKS[i % 7];
            }

            out[count++] = new String(chars).intern();
            pos += length;

            if (pos >= packed.length()) {
                return count;
            }

            length = packed.charAt(pos);
        }
    }

    /**
     * Decode one entry of the string table, caching the result.
     */
    private static String decodeString(int id, int key) {
        int index = (id ^ 0x5b4c) & 0xffff;
        if (STRING_TABLE[index] == null) return "";

        if (STRING_CACHE[index] == null) {
            char[] chars = STRING_TABLE[index].toCharArray();
            int offset = STRING_KEYS[chars[0] & 0xff];
            int evenKey = (key & 0xff) - offset;

            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = ((key & 0xffff) >>> 8) - offset;

            if (oddKey < 0) {
                oddKey += 256;
            }

            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            STRING_CACHE[index] = new String(chars).intern();
        }

        return STRING_CACHE[index];
    }
}

package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements the X509Data KeyInfo type.
 *
 */

public class X509Data
  extends KeyInfo
    implements Cloneable, Serializable
{
    /* --- Data members --- */

    /**
     * The <code>Vector</code> of X.509
     * certificates in the KeyInfo data type
     */
    private Vector certificates = null;
    private X500Name issuerName;
    private byte[] serialNum;
    private X500Name subjectName;
    private SubjectKeyID subjectKeyID;
    private X509CRL crl;
    /* --- Constructors --- */

    /**
     * Default constructor.
     */
    public X509Data ()
    {
      issuerName=null;
      serialNum=null;
      subjectName=null;
      subjectKeyID=null;
      crl=null;
    }


    /**
     * Constructs an X509Data KeyInfo element using the specified information.
     *
     * @param inIssuerName The issuer name of the KeyInfo element. May be null.
     *                     Must be set if the serial number is set.
     * @param inSerialNumber The serial number of the KeyInfo element. May be null.
     *                        Must be set if the issuer name is set.
     * @param inSubjectName The subject name of the KeyInfo element. May be null.
     *                      This is an optional field.
     * @param inSubjectKeyID Specify the subjectKeyID specified in this KeyInfo element.
     *                       May be <code>null</code>.
     * @param inCertificates Input array of certificates to be included in the KeyInfo
     *                       element. May be <code>null</code>.
     * @param inCRL If specified, this will be included in the X509Data to identify
     *                    the CRL.
     *                    May be <code>null</code>.
     */
    public X509Data (X500Name inIssuerName, byte[] inSerialNumber, X500Name inSubjectName,
                     SubjectKeyID inSubjectKeyID,
                     X509Certificate[] inCertificates,
                     X509CRL inCRL)
    {
      issuerName=null;
      serialNum=null;
      subjectName=null;
      subjectKeyID=null;
      crl=null;

      issuerName = inIssuerName;
      serialNum = inSerialNumber;
      subjectName = inSubjectName;
      subjectKeyID = inSubjectKeyID;
      if (inCertificates!=null){
        certificates = new Vector(inCertificates.length);
        for (int i = 0; i < inCertificates.length; i++){
          certificates.addElement(inCertificates[i]);
        }
      }
      crl = inCRL;
    }

    /* --- Methods overriding java.lang.Object --- */

    /**
     * Creates a deep copy of the <code>X509Data</code> object.
     *
     * @return A deep copy of the <code>X509Data</code> object as an <code>Object</code>.
     *
     * @exception CloneNotSupportedException - If one of the members cannot be cloned.
     */
    public Object clone ()
      throws CloneNotSupportedException
    {
      X509Data theClone = (X509Data)super.clone();

      try {
        if (issuerName != null)
          theClone.issuerName = (X500Name)issuerName.clone();
      } catch (CloneNotSupportedException e){ throw (CloneNotSupportedException)identityException(e); }
      if (serialNum != null)
        theClone.serialNum = serialNum.clone();

      try {
        if (subjectName != null)
          theClone.subjectName = (X500Name)subjectName.clone();
      } catch (CloneNotSupportedException e){ throw (CloneNotSupportedException)identityException(e); }
      try {
        if (subjectKeyID != null)
          theClone.subjectKeyID =
            (SubjectKeyID)subjectKeyID.clone();
      } catch (CloneNotSupportedException e){ throw (CloneNotSupportedException)identityException(e); }

      if (certificates != null) {
        theClone.certificates = new Vector(certificates.size());

        for (int i = 0; i < certificates.size(); i++)
          theClone.certificates.addElement
            ( ((X509Certificate)certificates.elementAt(i)).clone() );
      }

      try {
        if (crl != null)
          theClone.crl = (X509CRL)crl.clone();
      } catch (CloneNotSupportedException e){ throw (CloneNotSupportedException)identityException(e); }
      return theClone;
    }


    /* --- Methods overriding xml.KeyInfo --- */

    /**
     * Get the type of this KeyInfo.
     *
     * @return An identifier for the type of this KeyInfo. Return value
     *         will be <code>2</code> for a
     *         <code>X509Data</code> object.
     */
    public int getKeyInfoType ()
    {
        return 2;
    }

    /**
     * Gets a human-readable name for this KeyInfo subtype.
     *
     * @return A human readable name for this KeyInfo type.
     */
    public String getKeyInfoName ()
    {
        return (decodeString(-1456,22025));
    }

    /**
     * Generates a DOM <code>Element</code> node from the KeyInfo
     * subtype. This Element node should be generated so as to be ready
     * for inclusion into a DOM Document.  It should represent the valid
     * XML representation of the KeyInfo according to the schema.
     *
     * @param keyInfoDocument DOM <code>Document</code> element to use as
     *                        owner of the returned <code>Element</code> node.
     * @param namespaceURI The namespace for the XML Signature namespace. May be <code>null</code>
     *                     if <code>prefix</code> is <code>null</code> or zero-length.
     * @param prefix <i>Optional</i>. A prefix to be prepended to all appropriate
     *               XML tags.
     *
     * @return The DOM <code>Element</code> node that can be inserted
     *         into a DOM Document element; the result is a valid XML
     *         representation of the KeyInfo according to the schema.
     *
     * @exception XMLException - If there is a problem generating the
     *                           DOM <code>Element</code> node.
     */
    public Element generateKeyInfo (Document keyInfoDocument,
                                    String namespaceURI,
                                    String prefix)
      throws XMLException
    {
        if (keyInfoDocument == null)
          throw new XMLException (decodeString(-1469,17848));

        Element x509DataElement = keyInfoDocument.createElementNS(namespaceURI,
                                                                  prefix+decodeString(-1466,20148));
        x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1450,-22623)));
        if (issuerName != null){
          /* --- Serial Number and issuer name should either both be present or both absent --- */
          if (serialNum == null)
            throw new XMLException(decodeString(-1458,11237));
          Element issuerSerialElement = keyInfoDocument.createElementNS(namespaceURI,
                                                                        prefix+decodeString(-1448,-5533));
          x509DataElement.appendChild(issuerSerialElement);
          x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
          Element issuerNameEl =
            keyInfoDocument.createElementNS
              (namespaceURI, prefix+decodeString(-1454,-30443));
          issuerNameEl.appendChild (keyInfoDocument.createTextNode
                                      (issuerName.toString()));
          Element serialNumberEl =
            keyInfoDocument.createElementNS
              (namespaceURI, prefix+decodeString(-1470,-12767));
          serialNumberEl.appendChild
            (keyInfoDocument.createTextNode
               (ParserHandler.byteArrayToIntString (serialNum, 0, serialNum.length)));
          issuerSerialElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1452,-16449)));
          issuerSerialElement.appendChild(issuerNameEl);
          issuerSerialElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1451,-127)));
          issuerSerialElement.appendChild(serialNumberEl);
          issuerSerialElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
        }
        if (subjectName != null)
          {
            Element subjectNameElement =
              keyInfoDocument.createElementNS(namespaceURI,
                                              prefix+decodeString(-1467,18837));
            subjectNameElement.appendChild
              (keyInfoDocument.createTextNode (subjectName.toString()));
            x509DataElement.appendChild(subjectNameElement);
            x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
          }
        if (subjectKeyID != null)
          {
            Element subjectKeyElement =
              keyInfoDocument.createElementNS(namespaceURI,
                                              prefix+decodeString(-1443,-26124));
            byte[] keyIDValue = subjectKeyID.getKeyID();
            if (keyIDValue != null){
                byte encodedKeyID[] =
                  Base64Transformer.encodeBase64
                    (keyIDValue, 0, keyIDValue.length);
                subjectKeyElement.appendChild
                  (keyInfoDocument.createTextNode (new String (encodedKeyID)));
            }
            x509DataElement.appendChild(subjectKeyElement);
            x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
          }

        try {
          if (crl != null){
            Element x509CRLElement =
              keyInfoDocument.createElementNS(namespaceURI,
                                              prefix+decodeString(-1447,-29647));
            byte[] crlDer = new byte[crl.getDERLen(0)];
            crl.getDEREncoding(crlDer, 0, 0);
            byte encodedCRL[] = Base64Transformer.encodeBase64
              (crlDer, 0, crlDer.length);
            x509CRLElement.appendChild(keyInfoDocument.createTextNode
                                       (new String(encodedCRL)));
            x509DataElement.appendChild(x509CRLElement);
            x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
          }

          if ((certificates != null) && (certificates.size() > 0)) {
            for (int i = 0; i < certificates.size(); i++) {
              Element x509CertElement =
                keyInfoDocument.createElementNS(namespaceURI,
                                                prefix+decodeString(-1460,-25835));

              if (certificates.elementAt(i) != null) {
                byte[] derEncoding = new byte[((X509Certificate)certificates.elementAt(i)).getDERLen(0)];
                ((X509Certificate)certificates.elementAt(i)).getDEREncoding(derEncoding, 0, 0);
                byte encodedBytes[] = Base64Transformer.encodeBase64
                  (derEncoding, 0, derEncoding.length);

                x509CertElement.appendChild
                  (keyInfoDocument.createTextNode (new String(encodedBytes)));
                x509DataElement.appendChild(x509CertElement);
                if (i == (certificates.size() - 1))
                  x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1465,2442)));
                else
                  x509DataElement.appendChild(keyInfoDocument.createTextNode(decodeString(-1472,20057)));
              }
            }
          }
          return (x509DataElement);
        } catch (CertificateException e){
          throw new XMLException (decodeString(-1461,25466)+e.getMessage());
        }
    }


    /**
     * Parses a DOM <code>Element</code> node in order to reconstruct the
     * KeyInfo subtype; the reconstructed KeyInfo is ready for use.
     *
     * @param keyInfoElement DOM <code>Element</code> to use to build the
     *                   KeyInfo subtype.
     * @param namespaceURI The namespace for the XML Signature namespace.
     *
     * @exception XMLException - If there is a problem in the parsing of this
     *                           KeyInfo data type.
     */
    public void parseKeyInfo (Element keyInfoElement, String namespaceURI)
      throws XMLException
    {
      if (keyInfoElement != null) {

        try {
          /* --- Read the crl cert --- */
          NodeList crlNodeList =
            keyInfoElement.getElementsByTagNameNS
              (namespaceURI, decodeString(-1459,-7965));
          if (crlNodeList.getLength() > 0){
            crlNodeList = crlNodeList.item(0).getChildNodes();
            if (crlNodeList.getLength() > 0){
              byte crlDer[] = crlNodeList.item(0).getNodeValue().getBytes();
              byte derCRL[] = Base64Transformer.decodeBase64Data
                (crlDer, 0, crlDer.length);
              crl = new X509CRL (derCRL, 0,0);
            }
          }

          NodeList subjectNameList =
            keyInfoElement.getElementsByTagNameNS
              (namespaceURI, decodeString(-1453,1287));
          if (subjectNameList.getLength() > 0){
            subjectNameList = subjectNameList.item (0).getChildNodes();
            if (subjectNameList.getLength() > 0){
              String
                ncName = subjectNameList.item(0).getNodeValue();
              ncName = trimTrailingSpaces (ncName.replace('\n', ' '));
              subjectName = new X500Name (ncName);
            }
          }

          NodeList subjectKeyIDList =
            keyInfoElement.getElementsByTagNameNS
              (namespaceURI, decodeString(-1449,27087));
          if (subjectKeyIDList.getLength() > 0){
            subjectKeyIDList = subjectKeyIDList.item(0).getChildNodes();
            if (subjectKeyIDList.getLength() > 0){
              byte keyIDData[] = subjectKeyIDList.item(0).getNodeValue().getBytes();
              byte keyID[] =
                Base64Transformer.decodeBase64Data (keyIDData, 0,
                                                    keyIDData.length);
              subjectKeyID = new SubjectKeyID (keyID, 0, keyID.length, false);
            }
          }

          /* --- Read the issuer name/serial number --- */
          NodeList x509IssuerList =
            keyInfoElement.getElementsByTagNameNS (namespaceURI, decodeString(-1457,-10959));
          if (x509IssuerList.getLength() > 0){
            NodeList x509SerialList =
              keyInfoElement.getElementsByTagNameNS
                (namespaceURI, decodeString(-1468,5099));
            if (x509SerialList.getLength() == 0){
              throw new XMLException(decodeString(-1446,-16439));
            }
            x509SerialList = x509SerialList.item(0).getChildNodes();
            if (x509SerialList.getLength() > 0){
              serialNum = ParserHandler.intStringToByteArray
                (x509SerialList.item(0).getNodeValue());
            }
            x509IssuerList = x509IssuerList.item(0).getChildNodes();
            if (x509IssuerList.getLength() > 0){
              String
                issuerName = x509IssuerList.item(0).getNodeValue();
              issuerName = trimTrailingSpaces (issuerName.replace('\n', ' '));
              this.issuerName = new X500Name (issuerName);
            }
          }

          /* --- Read the certificates --- */
          NodeList x509CertList =
            keyInfoElement.getElementsByTagNameNS
              (namespaceURI, decodeString(-1445,-18050));
          if (x509CertList.getLength() > 0) {
            if (certificates == null)
              {
                certificates = new Vector (x509CertList.getLength());
              }
            else
              {
                certificates.ensureCapacity(x509CertList.getLength());
                certificates.removeAllElements();
              }
            X509Certificate cert = null;
            byte certDer[] = null;
            byte derCert[] = null;
            String certValue = null;
            for (int i = 0; i < x509CertList.getLength(); i++) {
              NodeList x509CertNode =
                x509CertList.item(i).getChildNodes();
              cert = null;
              certDer = null;
              derCert = null;
              certValue = null;
              if (x509CertNode.getLength() > 0){
                certValue = x509CertNode.item(0).getNodeValue();
                if (certValue != null){
                  certDer = certValue.getBytes();
                  derCert = Base64Transformer.decodeBase64Data
                    (certDer, 0, certDer.length);
                  if (derCert != null){
                    cert = new X509Certificate(derCert, 0, 0);
                    certificates.addElement (cert);
                  }
                }
              }
            }
          }
        } catch (Exception e){ throw new XMLException (decodeString(-1463,-27238)+e.getMessage()); }
      }
    }

    private String trimTrailingSpaces (String subj){
      for (int pos = subj.length(); pos > 0; pos--){
        if (!(subj.substring(pos-1, pos)).equals(" "))
          return subj.substring (0, pos);
      }
      return subj.substring (0, 0);
    }

    /**
     * Sets the X500Name of this KeyInfo.
     * This field is optional.
     *
     * @param inSubjectName X500Name to set.
     */
    public void setX509SubjectName(X500Name inSubjectName)
    {
      subjectName = inSubjectName;
    }
    /**
     * Sets the X500Name and serial number of this KeyInfo.
     * This field is optional.
     *
     * @param inIssuerName X500Name to set.
     * @param inSerial Serial number to set.
     */
    public void setX509IssuerSerial(X500Name inIssuerName, byte[] inSerial)
    {
      issuerName = inIssuerName;
      serialNum = inSerial;
    }
    /**
     * Sets the SubjectKeyID of this KeyInfo.
     * This field is optional.
     *
     * @param inID SubjectKeyID to set.
     */
    public void setX509SKI(SubjectKeyID inID)
    {
      subjectKeyID = inID;
    }
    /**
     * Sets the X509CRL of this KeyInfo.
     * This field is optional.
     *
     * @param inCRL X509CRL to set.
     */
    public void setX509CRL(X509CRL inCRL)
    {
      crl = inCRL;
    }
    /**
     * Sets the key specified in this KeyInfo object.
     * This KeyInfo element does not contain key information.
     *
     * @param key The <code>JSAFE_PublicKey</code> specifing the public key to set.
     *
     * @exception XMLException - This operation cannot be performed on this KeyInfo type.
     */
    public void setKey (JSAFE_PublicKey key)
      throws XMLException
    {
      throw new XMLException (decodeString(-1441,-23806));
    }

    /**
     * Sets the certificates specified in this KeyInfo object.
     *
     * @param inCerts Input array of Certificate objects to be included in the KeyInfo object.
     */
    public void setCertificates (Certificate[] inCerts)
    {
      if (inCerts != null)
        {
          if (certificates == null)
            {
              certificates = new Vector (inCerts.length);
            }
          else
            {
              certificates.ensureCapacity(inCerts.length);
              certificates.removeAllElements();
            }

          for (int i = 0; i < inCerts.length; i++)
            {
              certificates.addElement (inCerts[i]);
            }

        }
    }

    /**
     * Gets any certificates contained in this KeyInfo object. If the KeyInfo
     * includes any certificate identifier information (issuer name and serial number,
     * subject key ID etc.) then this will be used to look up the best certificate.
     * If additional properties have been specified with the setX.* methods,
     * this information will be added to the identifying information in the KeyInfo data.
     *
     * @param inCertJ the underlying CertJ Object. This must not be null, and must
     *            have an open database service.
     *
     * @return An array of X509Certificate objects matching the information in the KeyInfo
     *         element.
     *
     * @exception XMLException If an illegal parameter is found, or it is impossible to find
     *            any matching certificates.
     */
    public Certificate[] getCertificates (CertJ inCertJ)
      throws XMLException
    {
        // Search the inlined data first.
        if (certificates == null) {
          if (inCertJ == null)
            throw new XMLException (decodeString(-1442,-21362));
          try {
            DatabaseService dbs = (DatabaseService)
              inCertJ.bindServices (1);
            try {
              if (crl != null)
                dbs.insertCRL (crl);
            } catch (CertJException e){ throw (CertJException)identityException(e); }

            Vector matches = new Vector();
            try {
              /* --- Issuer name and serial number must be both present or both absent --- */
              if ((issuerName != null && serialNum == null)
                  || (serialNum != null && issuerName == null))
                throw new XMLException(decodeString(-1462,-8245));
              if (issuerName != null && serialNum != null)
                dbs.selectCertificateByIssuerAndSerialNumber (issuerName, serialNum, matches);
            } catch (CertJException e){ throw (CertJException)identityException(e); }

            if (subjectName != null) {
              if (matches.size() == 0) {
                try {
                  dbs.selectCertificateBySubject (subjectName, matches);
                } catch (CertJException e){ throw (CertJException)identityException(e); }
              } else {
                // Keep only the certificates whose subject matches.
                for (int i = matches.size() - 1; i >= 0; i--)
                  if (((X509Certificate)matches.elementAt(i)).compareSubjectName
                      (subjectName) == false)
                    matches.removeElementAt(i);
              }
            }

            if (subjectKeyID != null) {
              int numExts = matches.size();
              if (numExts != 0) {
                // Keep only the certificates whose subject key ID matches.
                for (int i = matches.size() - 1; i >= 0; i--) {
                  X509V3Extensions exts
                    = ((X509Certificate)matches.elementAt(i)).getExtensions();
                  SubjectKeyID ext = exts == null ? null
                    : (SubjectKeyID)exts.getExtensionByType (14);
                  if (ext == null || !CertJUtils.byteArraysEqual (ext.getKeyID(), subjectKeyID.getKeyID()))
                    matches.removeElementAt(i);
                }

              } else {
                X509V3Extensions sknExtension = null;

                sknExtension = new X509V3Extensions(1);
                sknExtension.addV3Extension (subjectKeyID);
                dbs.selectCertificateByExtensions (null, sknExtension,
                                                   matches);
              }
            }

            try {
              if (matches.size() == 0)
                throw new XMLException (decodeString(-1455,2877));
            } catch (CertJException e){ throw (CertJException)identityException(e); }

            if (certificates == null) {
              certificates = new Vector (matches.size());

              for (int i = 0; i < matches.size(); i++)
                certificates.addElement ((X509Certificate)matches.elementAt(i));

              X509Certificate[] certsArray = new X509Certificate[certificates.size()];
              certificates.copyInto (certsArray);
              return (certsArray);
            }

          } catch (CertJException e){ throw new XMLException(decodeString(-1444,-25280)+e.getMessage()); }
          catch (CertificateException e) { throw new XMLException(decodeString(-1471,-5409)+e.getMessage()); }
        }

        X509Certificate[] certsArray = new X509Certificate[certificates.size()];
        certificates.copyInto (certsArray);
        return (certsArray);
    }

    /**
     * Gets the <code>X509CRL</code> object for this KeyInfo data.
     * This will be <code>null</code> if the CRL was not included in the KeyInfo element,
     * and hence its signature has not been validated.
     *
     * @return The <code>X509CRL</code> object read during the parseKeyInfo operation.
     */
    public X509CRL getX509CRL()
    {
      return crl;
    }
    /**
     * Gets the <code>SubjectKeyID</code> object for this KeyInfo data.
     * This will be <code>null</code> if the SKI was not included in the KeyInfo element.
     *
     * @return The <code>SubjectKeyID</code> object read during the parseKeyInfo operation.
     */
    public SubjectKeyID getX509SKI()
    {
      return subjectKeyID;
    }
    /**
     * Gets the <code>X500Name</code> (subject name) object for this KeyInfo data.
     * This will be <code>null</code> if the Subject name was not included in the KeyInfo element.
     *
     * @return The subject <code>X500Name</code> object read during the parseKeyInfo operation.
     */
    public X500Name getX509SubjectName()
    {
      return subjectName;
    }

    /**
     * Gets the issuer name for this KeyInfo data.
     * This will be <code>null</code> if the issuer name was not included in the KeyInfo element.
     *
     * @return The issuer <code>X500Name</code> object read during the parseKeyInfo operation.
     */
    public X500Name getX509IssuerName()
    {
      return issuerName;
    }

    /**
     * Gets the serial number for this KeyInfo.
     * This will be <code>null</code> if the serial number was not included in the KeyInfo element.
     *
     * @return The serial number bytes read during the parseKeyInfo operation.
     */
    public byte[] getSerialNum()
    {
      return serialNum;
    }

    /**
     * Determines whether or not this KeyInfo object has any valid data.
     * Since a KeyInfo includes the issuer name and serial number, the subject name
     * etc. which define a certificate, calling getCertificates()
     * will normally return a valid certificate.
     *
     * @returns If this KeyInfo element includes enough information to identify a
     *          certificate, returns <code>true</code>, otherwise <code>false</code>.
     */
    public boolean hasCertificate ()
    {
      if (certificates != null || (serialNum != null && issuerName != null)
          || subjectKeyID != null || subjectName != null) {
        return (true);
      } else {
        return (false);
      }
    }

    /**
     * Determines whether or not this KeyInfo object has any valid data.
     * In this case, an X509Data KeyInfo does not by itself include the actual key,
     * so this will always return false.
     *
     * @returns <code>false</code>, since this element does not include key information itself.
     */
    public boolean hasKey ()
    {
      return false;
    }

    /**
     * Get the JSAFE_PublicKey contained in this KeyInfo element if there is one.
     *
     * @return Since this KeyInfoElement does not by itself include key information,
     * it always returns <code>null</code>.
     */
    public JSAFE_PublicKey getKey ()
    {
      return null;
    }

  // Returns the given exception unchanged.
  private static Exception identityException(Exception e)
  {
    return e;
  }
  // Strings
  private static final String encodedStrings[];
  private static final String decodedStrings[];
  static
  {
    String[] strings = new String[31];
    int count = 0;

    // First table: chunks unmasked with 91
    String firstData = "";
    int firstLength = firstData.length();
    char chunkLength = '\u0007';
    int pos = -1;
    while (firstLength > 0)
    {
      pos++;
      char[] chars = firstData.substring(pos, pos + chunkLength).toCharArray();
      int k = 0;
      do
      {
        int mask;
        switch (k % 7)
        {
        case 0: mask = 72; break;
        case 1: mask = 121; break;
        case 2: mask = 103; break;
        case 3: mask = 8; break;
        case 4: mask = 110; break;
        case 5: mask = 14; break;
        default: mask = 5;
        }
        chars[k] = (char) (chars[k] ^ (91 ^ mask));
        k++;
      } while (k < chars.length);
      strings[count++] = new String(chars).intern();
      if ((pos += chunkLength) >= firstLength)
        break;
      chunkLength = firstData.charAt(pos);
    }

    // Second table: chunks unmasked with 19
    String secondData = "";
    int secondLength = secondData.length();
    chunkLength = '>';
    pos = -1;
    while (secondLength > 0)
    {
      pos++;
      char[] chars = secondData.substring(pos, pos + chunkLength).toCharArray();
      int k = 0;
      do
      {
        int mask;
        switch (k % 7)
        {
        case 0: mask = 72; break;
        case 1: mask = 121; break;
        case 2: mask = 103; break;
        case 3: mask = 8; break;
        case 4: mask = 110; break;
        case 5: mask = 14; break;
        default: mask = 5;
        }
        chars[k] = (char) (chars[k] ^ (19 ^ mask));
        k++;
      } while (k < chars.length);
      strings[count++] = new String(chars).intern();
      if ((pos += chunkLength) >= secondLength)
        break;
      chunkLength = secondData.charAt(pos);
    }

    encodedStrings = strings;
    decodedStrings = new String[31];
  }

  // Decode String
  private static String decodeString(int index, int secondary)
  {
    // Map the index onto the string table
    index = (index ^ 0xFFFFFA57) & 0xFFFF;
    if (encodedStrings[index] == null) return "";

    // If the string at this index doesn't exist yet, create it and save it
    if (decodedStrings[index] == null)
    {
      char[] chars = encodedStrings[index].toCharArray();

      int key1, key2;
      int seed;

      switch (chars[0] & 0xFF)
      {
        case 0: seed = 60; break;
        case 1: seed = 157; break;
        case 2: seed = 224; break;
        case 3: seed = 55; break;
        case 4: seed = 202; break;
        case 5: seed = 197; break;
        case 6: seed = 108; break;
        case 7: seed = 53; break;
        case 8: seed = 182; break;
        case 9: seed = 209; break;
        case 10: seed = 232; break;
        case 11: seed = 47; break;
        case 12: seed = 218; break;
        case 13: seed = 248; break;
        case 14: seed = 41; break;
        case 15: seed = 51; break;
        case 16: seed = 49; break;
        case 17: seed = 59; break;
        case 18: seed = 156; break;
        case 19: seed = 43; break;
        case 20: seed = 211; break;
        case 21: seed = 15; break;
        case 22: seed = 243; break;
        case 23: seed = 159; break;
        case 24: seed = 66; break;
        case 25: seed = 191; break;
        case 26: seed = 183; break;
        case 27: seed = 90; break;
        case 28: seed = 210; break;
        case 29: seed = 52; break;
        case 30: seed = 23; break;
        case 31: seed = 190; break;
        case 32: seed = 96; break;
        case 33: seed = 22; break;
        case 34: seed = 113; break;
        case 35: seed = 112; break;
        case 36: seed = 104; break;
        case 37: seed = 250; break;
        case 38: seed = 196; break;
        case 39: seed = 78; break;
        case 40: seed = 136; break;
        case 41: seed = 36; break;
        case 42: seed = 6; break;
        case 43: seed = 151; break;
        case 44: seed = 34; break;
        case 45: seed = 130; break;
        case 46: seed = 58; break;
        case 47: seed = 1; break;
        case 48: seed = 5; break;
        case 49: seed = 12; break;
        case 50: seed = 85; break;
        case 51: seed = 19; break;
        case 52: seed = 229; break;
        case 53: seed = 213; break;
        case 54: seed = 114; break;
        case 55: seed = 125; break;
        case 56: seed = 204; break;
        case 57: seed = 122; break;
        case 58: seed = 220; break;
        case 59: seed = 62; break;
        case 60: seed = 137; break;
        case 61: seed = 37; break;
        case 62: seed = 251; break;
        case 63: seed = 124; break;
        case 64: seed = 252; break;
        case 65: seed = 50; break;
        case 66: seed = 187; break;
        case 67: seed = 148; break;
        case 68: seed = 93; break;
        case 69: seed = 95; break;
        case 70: seed = 231; break;
        case 71: seed = 4; break;
        case 72: seed = 216; break;
        case 73: seed = 163; break;
        case 74: seed = 247; break;
        case 75: seed = 199; break;
        case 76: seed = 165; break;
        case 77: seed = 140; break;
        case 78: seed = 105; break;
        case 79: seed = 152; break;
        case 80: seed = 230; break;
        case 81: seed = 116; break;
        case 82: seed = 120; break;
        case 83: seed = 200; break;
        case 84: seed = 118; break;
        case 85: seed = 69; break;
        case 86: seed = 98; break;
        case 87: seed = 246; break;
        case 88: seed = 80; break;
        case 89: seed = 39; break;
        case 90: seed = 238; break;
        case 91: seed = 177; break;
        case 92: seed = 33; break;
        case 93: seed = 84; break;
        case 94: seed = 198; break;
        case 95: seed = 158; break;
        case 96: seed = 18; break;
        case 97: seed = 160; break;
        case 98: seed = 228; break;
        case 99: seed = 212; break;
        case 100: seed = 205; break;
        case 101: seed = 138; break;
        case 102: seed = 68; break;
        case 103: seed = 149; break;
        case 104: seed = 63; break;
        case 105: seed = 92; break;
        case 106: seed = 79; break;
        case 107: seed = 176; break;
        case 108: seed = 223; break;
        case 109: seed = 135; break;
        case 110: seed = 241; break;
        case 111: seed = 107; break;
        case 112: seed = 186; break;
        case 113: seed = 0; break;
        case 114: seed = 170; break;
        case 115: seed = 215; break;
        case 116: seed = 181; break;
        case 117: seed = 88; break;
        case 118: seed = 7; break;
        case 119: seed = 64; break;
        case 120: seed = 240; break;
        case 121: seed = 21; break;
        case 122: seed = 16; break;
        case 123: seed = 99; break;
        case 124: seed = 169; break;
        case 125: seed = 2; break;
        case 126: seed = 29; break;
        case 127: seed = 175; break;
        case 128: seed = 61; break;
        case 129: seed = 236; break;
        case 130: seed = 147; break;
        case 131: seed = 35; break;
        case 132: seed = 201; break;
        case 133: seed = 203; break;
        case 134: seed = 207; break;
        case 135: seed = 150; break;
        case 136: seed = 143; break;
        case 137: seed = 87; break;
        case 138: seed = 56; break;
        case 139: seed = 194; break;
        case 140: seed = 145; break;
        case 141: seed = 73; break;
        case 142: seed = 132; break;
        case 143: seed = 141; break;
        case 144: seed = 172; break;
        case 145: seed = 30; break;
        case 146: seed = 75; break;
        case 147: seed = 86; break;
        case 148: seed = 31; break;
        case 149: seed = 146; break;
        case 150: seed = 32; break;
        case 151: seed = 89; break;
        case 152: seed = 38; break;
        case 153: seed = 189; break;
        case 154: seed = 217; break;
        case 155: seed = 82; break;
        case 156: seed = 134; break;
        case 157: seed = 54; break;
        case 158: seed = 76; break;
        case 159: seed = 25; break;
        case 160: seed = 13; break;
        case 161: seed = 65; break;
        case 162: seed = 154; break;
        case 163: seed = 249; break;
        case 164: seed = 17; break;
        case 165: seed = 26; break;
        case 166: seed = 74; break;
        case 167: seed = 233; break;
        case 168: seed = 14; break;
        case 169: seed = 239; break;
        case 170: seed = 72; break;
        case 171: seed = 167; break;
        case 172: seed = 193; break;
        case 173: seed = 242; break;
        case 174: seed = 115; break;
        case 175: seed = 245; break;
        case 176: seed = 254; break;
        case 177: seed = 222; break;
        case 178: seed = 121; break;
        case 179: seed = 188; break;
        case 180: seed = 244; break;
        case 181: seed = 40; break;
        case 182: seed = 129; break;
        case 183: seed = 227; break;
        case 184: seed = 9; break;
        case 185: seed = 119; break;
        case 186: seed = 226; break;
        case 187: seed = 110; break;
        case 188: seed = 235; break;
        case 189: seed = 195; break;
        case 190: seed = 214; break;
        case 191: seed = 102; break;
        case 192: seed = 126; break;
        case 193: seed = 180; break;
        case 194: seed = 128; break;
        case 195: seed = 71; break;
        case 196: seed = 179; break;
        case 197: seed = 70; break;
        case 198: seed = 162; break;
        case 199: seed = 48; break;
        case 200: seed = 139; break;
        case 201: seed = 166; break;
        case 202: seed = 81; break;
        case 203: seed = 131; break;
        case 204: seed = 91; break;
        case 205: seed = 237; break;
        case 206: seed = 144; break;
        case 207: seed = 161; break;
        case 208: seed = 127; break;
        case 209: seed = 225; break;
        case 210: seed = 178; break;
        case 211: seed = 10; break;
        case 212: seed = 164; break;
        case 213: seed = 109; break;
        case 214: seed = 83; break;
        case 215: seed = 111; break;
        case 216: seed = 253; break;
        case 217: seed = 206; break;
        case 218: seed = 168; break;
        case 219: seed = 174; break;
        case 220: seed = 185; break;
        case 221: seed = 42; break;
        case 222: seed = 67; break;
        case 223: seed = 97; break;
        case 224: seed = 101; break;
        case 225: seed = 142; break;
        case 226: seed = 123; break;
        case 227: seed = 173; break;
        case 228: seed = 3; break;
        case 229: seed = 100; break;
        case 230: seed = 27; break;
        case 231: seed = 219; break;
        case 232: seed = 24; break;
        case 233: seed = 208; break;
        case 234: seed = 153; break;
        case 235: seed = 255; break;
        case 236: seed = 106; break;
        case 237: seed = 11; break;
        case 238: seed = 8; break;
        case 239: seed = 28; break;
        case 240: seed = 45; break;
        case 241: seed = 44; break;
        case 242: seed = 117; break;
        case 243: seed = 77; break;
        case 244: seed = 221; break;
        case 245: seed = 184; break;
        case 246: seed = 46; break;
        case 247: seed = 171; break;
        case 248: seed = 57; break;
        case 249: seed = 20; break;
        case 250: seed = 155; break;
        case 251: seed = 133; break;
        case 252: seed = 103; break;
        case 253: seed = 234; break;
        case 254: seed = 192; break;
        default: seed = 94;
      }

      // Derive both keys from the low and high byte of the secondary value
      key1 = (secondary & 0xFF) - seed;
      if (key1 < 0)
        key1 += 256;
      key2 = ((secondary & 0xFFFF) >>> 8) - seed;
      if (key2 < 0)
        key2 += 256;

      // Even positions use key1, odd positions key2; each key rolls on with the decoded character
      for (int i = 0; i < chars.length; i++)
      {
        if ((i % 2) == 0)
        {
          chars[i] ^= key1;
          key1 = ((key1 >>> 3) | (key1 << 5)) ^ chars[i];
          key1 &= 0xFF;
        }
        else
        {
          chars[i] ^= key2;
          key2 = ((key2 >>> 3) | (key2 << 5)) ^ chars[i];
          key2 &= 0xFF;
        }
      }

      decodedStrings[index] = new String(chars).intern();
    }

    return decodedStrings[index];
  }
}

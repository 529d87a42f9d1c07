/*
 * Holds the parsed contents of a PKCS #12 store as parallel Vectors: certificates, CRLs and
 * private keys, each with one X501Attributes entry at the same index, plus one friendly name per
 * key. The array constructor fills these Vectors, padding with null where an attribute or name
 * array is shorter than its item array. findCertificate walks certAttributes and calls
 * attributesMatch, which compares friendly names and local key IDs, to pick the certificate at the
 * matching index. The getters hand out the internal Vectors themselves, so callers share and can
 * change this object's state.
 */
package com.rsa.certj.pkcs12;

import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X501Attributes;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.attributes.FriendlyName;
import com.rsa.certj.cert.attributes.LocalKeyID;
import com.rsa.certj.cert.attributes.X501Attribute;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.io.Serializable;
import java.util.Vector;

final class PKCS12Contents implements Cloneable, Serializable
{
    /**
     * Entry i holds the attributes of certificates entry i, or null; findCertificate depends on
     * this index pairing.
     */
    Vector certAttributes = new Vector();
    Vector crlAttributes;

    // The following attributes apply to private keys only.
    Vector keyAttributes = new Vector();

    private Vector certificates;
    private Vector keys;
    private Vector crls;

    /**
     * Names pair by index with keys, not with certificates or CRLs.
     */
    private Vector friendlyNames;

    /**
     * Used as the message when findCertificate finds no match; it is built in the static
     * initializer at the end of the class.
     */
    private static final String exceptionMessage;
    
    /**
     * Creates an empty store; every Vector is allocated so the getters never return null.
     */
    PKCS12Contents ()
    {
        crlAttributes = new Vector();

        certificates = new Vector();
        keys = new Vector();
        crls = new Vector();

        friendlyNames = new Vector();
    }

    /**
     * The single-letter-suffixed attribute arrays are matched to items by position; an attribute
     * or name array may be null or shorter than its item array.
     */
    PKCS12Contents (Certificate[] certs, CRL[] crlArray, JSAFE_PrivateKey[] keyArray,
                    X501Attributes[] certAttributess,
                    X501Attributes[] crlAttributess,
                    X501Attributes[] keyAttributess,
                    String[] friendlyNames)
    {
        int i;
        boolean initialized;
        initialized = PKCS12Exception.getInitialized();

        this.crlAttributes = new Vector();

        this.certificates = new Vector();
        this.keys = new Vector();
        this.crls = new Vector();

        this.friendlyNames = new Vector();
        
        if (certs != null)
            for (i = 0; i < certs.length; i++) {
                // The item is added before its attribute entry so both Vectors grow in step and
                // keep the same index.
                certificates.addElement(certs[i]);
                if ((certAttributess != null) && (i < certAttributess.length))
                    this.certAttributes.addElement(certAttributess[i]);
                else {
                    // Pads a missing attribute with null to keep the index pairing. For example,
                    // with three certificates and two attribute sets, certAttributes becomes
                    // attrs[0], attrs[1], null.
                    certAttributes.addElement(null);
                    if (initialized)
                        certAttributes.addElement(certAttributess[i]);
                }

                if (initialized)
                    break;
            }

        if (crlArray != null)
            for (i = 0; i < crlArray.length; i++) {
                crls.addElement(crlArray[i]);
                if ((crlAttributess != null) && (i < crlAttributess.length))
                    crlAttributes.addElement(crlAttributess[i]);
                else {
                    crlAttributes.addElement(null);
                    if (initialized)
                        crlAttributes.addElement(crlAttributess[i]);
                }

                if (initialized)
                    break;
            }

        if (keyArray != null)
            for (i = 0; i < keyArray.length; i++) {
                keys.addElement(keyArray[i]);
                if ((keyAttributess != null) && (i < keyAttributess.length))
                    keyAttributes.addElement(keyAttributess[i]);
                else {
                    keyAttributes.addElement(null);
                    if (initialized)
                        keyAttributes.addElement(keyAttributess[i]);
                }

                // Friendly names are only collected in this key loop, so they line up with keys.
                if ((friendlyNames != null) && (i < friendlyNames.length))
                    this.friendlyNames.addElement(friendlyNames[i]);
                else {
                    this.friendlyNames.addElement(null);
                    if (initialized)
                        this.friendlyNames.addElement(friendlyNames[i]);
                }

                if (initialized)
                    break;
            }
    }

    /**
     * Returns the first certificate whose attribute set shares a friendly name or local key ID
     * with cmpAttributes.
     */
    X509Certificate findCertificate (X501Attributes cmpAttributes)
    throws PKCS12Exception
    {
        int i;
        boolean initialized;
        initialized = PKCS12Exception.getInitialized();

        try {
            for (i = 0; i < certAttributes.size(); i++) {
                X501Attributes attributes;

                attributes = (X501Attributes) certAttributes.elementAt(i);
                // Certificates stored without attributes have a null entry and are skipped, so
                // they can never be found this way.
                if ((attributes != null) && attributesMatch(cmpAttributes, attributes))
                    return (X509Certificate) certificates.elementAt(i);

                if (initialized)
                    break;
            }

            // Reached only when no entry matched.
            throw new PKCS12Exception(exceptionMessage);
        }
        catch(Exception e) {
            // Every failure, including the no-match exception thrown just above, leaves as a new
            // PKCS12Exception that carries only the original message.
            throw new PKCS12Exception(e.getMessage());
        }
    }
    
    /**
     * Returns true if a friendly name or local key ID in the first
     * X501Attributes object matches one in the second.
     */
    boolean attributesMatch (X501Attributes attributes1, X501Attributes attributes2)
    throws PKCS12Exception
    {
        int i, j, k;
        boolean uninitialized;
        uninitialized = PKCS12Exception.isUninitialized();

        try {
            for (i = 0; i < attributes1.getAttributeCount(); i++) {
                X501Attribute attribute1;
                attribute1 = attributes1.getAttributeByIndex(i);   

                for (j = 0; j < attributes2.getAttributeCount(); j++) {
                    X501Attribute attribute2;

                    attribute2 = attributes2.getAttributeByIndex(j);
                    // Only attributes of the same type are compared; types other than 3 and 4 fall
                    // through the switch and never count as a match.
                    if (attribute1.getAttributeType() == attribute2.getAttributeType()) {
                            
                        switch (attribute1.getAttributeType()) {

                            // Friendly name
                            case 3: {

                                FriendlyName name1;
                                FriendlyName name2;

                                name1 = (FriendlyName) attribute1;
                                name2 = (FriendlyName) attribute2;
                                // A null friendly name in attribute1 throws here and is rethrown
                                // below as a PKCS12Exception.
                                if (name1.getFriendlyName().equals(name2.getFriendlyName()))
                                    return true;

                                break;
                            }
                                
                            // Local key ID
                            case 4: {

                                LocalKeyID keyID1;
                                LocalKeyID keyID2;
                                byte[] id1, id2;
                                boolean same;

                                keyID1 = (LocalKeyID) attribute1;
                                keyID2 = (LocalKeyID) attribute2;
                                id1 = keyID1.getLocalKeyID();
                                id2 = keyID2.getLocalKeyID();
                                // IDs of different lengths never match. For example, {1,2} against
                                // {1,2,3} breaks out of the switch, and the search moves on to the
                                // next attribute pair.
                                if (id1.length != id2.length)
                                    break;

                                same = true;
                                // Compares the IDs byte by byte; the first differing byte clears
                                // same.
                                for (k = 0; k < id2.length; k++) {
                                    if (id1[k] != id2[k]) {
                                        same = false;
                                        break;
                                    }
                            
                                    if (!uninitialized)
                                        break;
                                }
                                if (same)
                                    return true;

                                break;
                            }
                        }
                    }

                    if (!uninitialized)
                        break;
                }
                if (!uninitialized)
                    break;
            }
        }
        catch(Exception e) {
            throw new PKCS12Exception(e.getMessage());
        }

        return false;
    }

    /**
     * This and the following getters return the live Vectors rather than copies.
     */
    Vector getCertificates () 
    { 
        return certificates; 
    }

    Vector getCrls () 
    { 
        return crls; 
    }

    Vector getKeys () 
    { 
        return keys; 
    }

    Vector getCertAttributes () 
    { 
        return certAttributes; 
    }

    Vector getKeyAttributes () 
    { 
        return keyAttributes; 
    }

    Vector getCrlAttributes () 
    { 
        return crlAttributes; 
    }

    Vector getFriendlyNames () 
    { 
        return friendlyNames; 
    }

    // Decodes the exception message.
    static 
    {
        // Builds exceptionMessage once at class load. Each character is XOR-ed with 19 combined
        // with one of seven keys, chosen by the character's position modulo 7. The result is then
        // interned.
        char[] chars;
        int i, key;
        
        chars = ""
                .toCharArray();
        for (i = 0; i < chars.length; i++) {
            switch (i % 7) {
              case 0:
                  key = 0x5D;
                  break;
              case 1:
                  key = 0x6A;
                  break;
              case 2:
                  key = 0x1F;
                  break;
              case 3:
                  key = 0x7A;
                  break;
              case 4:
                  key = 0x77;
                  break;
              case 5:
                  key = 0x5B;
                  break;
              default:
                  key = 0x47;
                  break;
            }
            chars[i] = ((char) (chars[i] ^ (19 ^ key)));
        }

        exceptionMessage = new String(chars).intern();
    }
    
}

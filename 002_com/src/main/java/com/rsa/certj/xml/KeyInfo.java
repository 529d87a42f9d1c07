/*
 * Defines what every KeyInfo variant supplies: its type and name, writing itself as a DOM element
 * under a namespace and prefix, reading itself back from one, and exposing a public key or the
 * certificates it identifies.
 */
package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The KeyInfo of an XML signature: the key, or what identifies its certificate.
 */
public abstract class KeyInfo implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract int getKeyInfoType();

    public abstract String getKeyInfoName();

    public abstract Element generateKeyInfo(Document document, String namespaceURI, String prefix) throws XMLException;

    public abstract void parseKeyInfo(Element element, String namespaceURI) throws XMLException;

    public abstract void setKey(JSAFE_PublicKey key) throws XMLException;

    public abstract Certificate[] getCertificates(CertJ certJ) throws XMLException;

    public abstract boolean hasCertificate();

    public abstract boolean hasKey();

    public abstract JSAFE_PublicKey getKey();

    /**
     * Object.clone is shallow, so arrays or objects held by a subclass are shared between a
     * KeyInfo and its clone.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

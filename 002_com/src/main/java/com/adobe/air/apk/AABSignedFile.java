/*
 * Holds the private key, certificate chain, signer certificate and output file for a signed App
 * Bundle, each stored by its own setter as given, with no checks despite the declared exceptions.
 * writeAAB and finalizeSig throw UnsupportedOperationException with the BLOCKED message.
 */
package com.adobe.air.apk;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A signed App Bundle. Its signature entries are named by hidden text.
 */
public class AABSignedFile
{
	private static final String BLOCKED = "The App Bundle's signature entries are named by hidden text";

	private PrivateKey m_key;
	private Certificate[] m_chain;
	private Certificate m_signer;
	private File m_output;

	public AABSignedFile()
	{
	}

	public void setPrivateKey(PrivateKey key)
	{
		m_key = key;
	}

	/**
	 * The array is kept by reference, so later changes by the caller show through.
	 */
	public void setCertificateChain(Certificate[] chain) throws CertificateException
	{
		m_chain = chain;
	}

	public void setSignerCertificate(Certificate certificate) throws CertificateException
	{
		m_signer = certificate;
	}

	public void setOutput(File output) throws IOException
	{
		m_output = output;
	}

	public void writeAAB(File bundle) throws IOException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	/**
	 * Releases nothing and never throws, so it may be called any number of times.
	 */
	public void close() throws IOException
	{
	}
}

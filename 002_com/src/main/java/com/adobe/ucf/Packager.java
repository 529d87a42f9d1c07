package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds what a package is made of: its sources by entry path, its output and its signing material.
 */
public abstract class Packager implements ISigner
{
	protected File m_output;
	protected File m_tempFile;
	protected PrivateKey m_privateKey;
	protected Certificate m_signerCertificate;
	protected Certificate[] m_certificateChain;
	protected String m_timestampURL;
	protected boolean m_oldStyleTimestamp;
	private final SortedMap<String, File> m_sources = new TreeMap<String, File>();

	public abstract void createPackage() throws IOException, GeneralSecurityException;

	public SortedMap<String, File> getSources()
	{
		return m_sources;
	}

	public File getOutput()
	{
		return m_output;
	}

	public void setOutput(File output) throws IOException
	{
		m_output = output;
	}

	/** Deletes a temporary output that was never finished. Safe on a packager that was never used. */
	public void close()
	{
		if (m_tempFile != null)
			m_tempFile.delete();
		m_tempFile = null;
	}

	/**
	 * Adds a file, or a folder with everything under it. A relative file is resolved against location, and the
	 * entry path is the file's path relative to location; the location itself adds what is under it.
	 */
	public void addSourceFileOrDir(File file, File location)
	{
		File source = file.isAbsolute() ? file : new File(location, file.getPath());
		if (!source.exists())
			throw new IllegalArgumentException("File not found: " + source);
		String path = location.getAbsoluteFile().toPath().relativize(source.getAbsoluteFile().toPath()).toString();
		if (path.isEmpty() && source.isDirectory())
			for (File child : source.listFiles())
				addSourceWithPath(child, child.getName());
		else if (path.isEmpty() || path.startsWith(".."))
			throw new IllegalArgumentException("File is not under " + location + ": " + source);
		else
			addSourceWithPath(source, path.replace(File.separatorChar, '/'));
	}

	/** Adds a file, or a folder with everything under it, under the given entry path. */
	public void addSourceWithPath(File file, String path)
	{
		if (!file.exists())
			throw new IllegalArgumentException("File not found: " + file);
		File[] children = file.listFiles();
		if (children == null)
			m_sources.put(path, file);
		else
			for (File child : children)
				addSourceWithPath(child, path + "/" + child.getName());
	}

	public void setPrivateKey(PrivateKey key)
	{
		m_privateKey = key;
	}

	public void setSignerCertificate(Certificate certificate) throws CertificateException
	{
		m_signerCertificate = certificate;
	}

	/** Takes the chain after checking that each certificate is valid now. */
	public void setCertificateChain(Certificate[] chain) throws CertificateException
	{
		for (Certificate c : chain)
			if (c instanceof X509Certificate)
				((X509Certificate) c).checkValidity();
		m_certificateChain = chain;
	}

	public void setTimestampURL(String url)
	{
		m_timestampURL = url;
	}

	public void setAlsoIncludeOldStyleTimestamp()
	{
		m_oldStyleTimestamp = true;
	}
}

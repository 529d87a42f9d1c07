package com.adobe.air;

import com.adobe.ucf.Packager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the packagers: a package format, its output stream, and the files to delete when it closes. The
 * package formats and entry paths are hidden text, so the packaging itself is blocked.
 */
public abstract class ADTPackager extends Packager
{
	protected boolean m_sign = true;
	protected boolean m_validate = true;
	protected String m_targetPlatform;
	protected File m_intermediateFile;
	private final String m_format;
	private PackageOutputStream m_stream;
	private final List<File> m_cleanup = new ArrayList<File>();

	protected ADTPackager(String format)
	{
		m_format = format;
	}

	protected void setStream(PackageOutputStream stream)
	{
		m_stream = stream;
	}

	protected PackageOutputStream getStream()
	{
		return m_stream;
	}

	/** The same stream as getStream. */
	protected PackageOutputStream getADTStream()
	{
		return m_stream;
	}

	/** An unsigned package: createPackage without signing. */
	public void createIntermediate() throws IOException
	{
		m_sign = false;
		try {
			createPackage();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void setIntermediateFile(File file)
	{
		m_intermediateFile = file;
	}

	/** Moves the finished temporary output to the output file. */
	protected void renameOutput() throws IOException
	{
		if (m_tempFile != null && !m_tempFile.renameTo(m_output))
			throw new IOException("Cannot move " + m_tempFile + " to " + m_output);
		m_tempFile = null;
	}

	protected void addFileForCleanup(File file)
	{
		m_cleanup.add(file);
	}

	/** The package's meta folder is named by hidden text. */
	public void addMetaFileOrDir(File file, File location, String platform)
	{
		throw new UnsupportedOperationException("The package's meta folder is named by hidden text");
	}

	/** The package's meta folder is named by hidden text. */
	public void addMetaWithPath(File file, String path)
	{
		throw new UnsupportedOperationException("The package's meta folder is named by hidden text");
	}

	/** Starts a temporary output beside the output file. */
	protected void initTempFile(String suffix) throws IOException
	{
		File folder = m_output == null ? null : m_output.getAbsoluteFile().getParentFile();
		m_tempFile = File.createTempFile("package", suffix, folder);
	}

	/** Checks that each certificate of the chain is valid now. */
	protected void validateSigningCertificate(Certificate[] chain) throws CertificateException
	{
		for (Certificate c : chain)
			if (c instanceof X509Certificate)
				((X509Certificate) c).checkValidity();
	}

	/** The extension checks run the SDK's validator, named by hidden text. */
	protected boolean validateExtensions()
	{
		throw new UnsupportedOperationException("The extension validator is named by hidden text");
	}

	public void close()
	{
		for (File f : m_cleanup)
			Utils.deleteAll(f);
		m_cleanup.clear();
		super.close();
	}
}

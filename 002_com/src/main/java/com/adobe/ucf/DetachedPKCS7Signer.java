/*
 * Writes a detached CMS SignedData for one input file using Bouncy Castle. The setters only fill
 * fields, and sign() reads all of them, so the input, output, key and signer certificate must be
 * set before it is called. The chain starts as an empty array, so without setCertificateChain no
 * certificates are added to the output. Timestamping is refused: a null URL is the only value
 * accepted.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Writes a detached CMS (PKCS#7) SignedData over an input file.
 */
public class DetachedPKCS7Signer implements ISigner
{
	private File m_input;
	private File m_output;
	private PrivateKey m_privateKey;
	private X509Certificate m_signerCertificate;
	private Certificate[] m_certificateChain = new Certificate[0];

	public DetachedPKCS7Signer()
	{
	}

	public void setInput(File input) throws IOException
	{
		// An unreadable input fails here with IOException, not later inside sign().
		if (!input.canRead())
			throw new IOException("Cannot read " + input);
		m_input = input;
	}

	public void setOutput(File output) throws IOException
	{
		m_output = output;
	}

	public void setPrivateKey(PrivateKey key)
	{
		m_privateKey = key;
	}

	public void setSignerCertificate(Certificate certificate) throws CertificateException
	{
		// A certificate that is not X.509 fails this cast with ClassCastException rather than
		// CertificateException.
		m_signerCertificate = (X509Certificate) certificate;
	}

	public void setCertificateChain(Certificate[] chain) throws CertificateException
	{
		m_certificateChain = chain;
	}

	/** Blocked with the commands that reach it: no timestamp server can be had here. */
	public void setTimestampURL(String url)
	{
		if (url != null)
			throw new UnsupportedOperationException("No RFC 3161 timestamp server can be had");
	}

	public void setAlsoIncludeOldStyleTimestamp()
	{
		throw new UnsupportedOperationException("No RFC 3161 timestamp server can be had");
	}

	/** Signs the input with SHA-256 and the key's algorithm, and writes the DER SignedData without the content. */
	public void sign() throws GeneralSecurityException, IOException
	{
		try
		{
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// Builds the JCA signature name from the key's algorithm: an RSA key gives
			// SHA256withRSA and an EC key gives SHA256withECDSA, because JCA names EC signatures
			// ECDSA.
			String algorithm = "SHA256with" + (m_privateKey.getAlgorithm().equals("EC") ? "ECDSA" : m_privateKey.getAlgorithm());
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(m_privateKey), m_signerCertificate));
			generator.addCertificates(new JcaCertStore(Arrays.asList(m_certificateChain)));
			// Passing false leaves the file's bytes out of the encoding, so the output holds only
			// the signature, and a verifier also needs the input file.
			Files.write(m_output.toPath(), generator.generate(new CMSProcessableFile(m_input), false).getEncoded());
		}
		catch (OperatorCreationException | CMSException e)
		{
			// Builder and CMS failures are wrapped, so callers handle a single checked security
			// exception.
			throw new GeneralSecurityException(e);
		}
	}
}

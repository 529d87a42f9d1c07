package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The settings of a signer: key, certificates, timestamp server and output.
 */
public interface ISigner
{
	void setPrivateKey(PrivateKey key);

	void setSignerCertificate(Certificate certificate) throws CertificateException;

	void setCertificateChain(Certificate[] chain) throws CertificateException;

	/** The RFC 3161 timestamp server, or null for none. */
	void setTimestampURL(String url);

	void setAlsoIncludeOldStyleTimestamp();

	void setOutput(File output) throws IOException;
}

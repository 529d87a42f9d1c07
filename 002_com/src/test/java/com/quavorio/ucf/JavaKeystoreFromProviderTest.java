/*
 * Tests JavaKeystoreFromProvider.getKeystore, which returns a KeyStore chosen either by provider
 * name or by provider class plus configuration file, and null otherwise. The JDK's keytool makes
 * an EC key pair in a PKCS12 file. One test loads it through named providers, one checks the
 * combinations that give null, and one imports the key into a SoftHSM token and reads it back
 * through SunPKCS11. Each store must sign with its key, and the signature must verify against its
 * certificate with SHA256withECDSA.
 */
package com.quavorio.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaKeystoreFromProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This password is both the store password passed to keytool and the key password used when
	 * signing.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	private static void run(File dir, String... command) throws Exception {
		// The command runs in dir with stderr merged into stdout. Output is read fully before
		// waiting, so a chatty command cannot block, and on failure that output becomes the
		// assertion message.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
	}

	/** A PKCS12 file with an EC key pair, made by keytool. */
	private File makeKeyStore() throws Exception {
		File file = new File(tmp.getRoot(), "ks.p12");
		// Creates one EC key pair with a self-signed certificate for CN=Test under the alias
		// "signer".
		run(tmp.getRoot(), System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "signer",
				"-dname", "CN=Test", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
		return file;
	}

	private static void assertSignsAndVerifies(KeyStore ks, String alias, char[] keyPassword) throws Exception {
		// a token's key signs through the token's provider
		Signature signer = ks.getType().equals("PKCS11") ? Signature.getInstance("SHA256withECDSA", ks.getProvider())
				: Signature.getInstance("SHA256withECDSA");
		signer.initSign((PrivateKey) ks.getKey(alias, keyPassword));
		signer.update("data".getBytes());
		byte[] sig = signer.sign();
		// Verification always uses SunEC against the stored certificate, so a signature made by
		// the token is checked by a separate software implementation.
		Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
		verifier.initVerify(ks.getCertificate(alias));
		verifier.update("data".getBytes());
		assertTrue(verifier.verify(sig));
	}

	@Test
	public void aStoreByProviderNameLoadsAKeyStoreFile() throws Exception {
		File file = makeKeyStore();
		// With both class arguments null, the provider name and store type pick the store. It
		// comes back unloaded, so the test loads the file itself.
		KeyStore ks = JavaKeystoreFromProvider.getKeystore(null, null, "SUN", "PKCS12");
		assertEquals("PKCS12", ks.getType());
		assertEquals("SUN", ks.getProvider().getName());
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD);
		}
		assertEquals(List.of("signer"), Collections.list(ks.aliases()));
		assertSignsAndVerifies(ks, "signer", PASSWORD);
		// The same name gives JKS for another type, and SunJSSE gives its own PKCS12, so the
		// provider name decides which provider is used.
		assertEquals("JKS", JavaKeystoreFromProvider.getKeystore(null, null, "SUN", "JKS").getType());
		assertEquals("SunJSSE", JavaKeystoreFromProvider.getKeystore(null, null, "SunJSSE", "PKCS12").getProvider().getName());
	}

	@Test
	public void whatNoWayGivesIsNull() {
		// An unknown provider name gives null.
		assertNull(JavaKeystoreFromProvider.getKeystore(null, null, "NoSuch", "PKCS12"));
		// A known provider that offers no PKCS12 store gives null.
		assertNull(JavaKeystoreFromProvider.getKeystore(null, null, "SunJCE", "PKCS12"));
		// A PKCS11 provider class without a configuration file gives null, and so does one whose
		// file does not exist.
		assertNull(JavaKeystoreFromProvider.getKeystore("sun.security.pkcs11.SunPKCS11", null, null, "PKCS11"));
		assertNull(JavaKeystoreFromProvider.getKeystore("sun.security.pkcs11.SunPKCS11", "missing.cfg", null, "PKCS11"));
		// Nothing to pick a provider by gives null.
		assertNull(JavaKeystoreFromProvider.getKeystore(null, null, null, "PKCS12"));
	}

	/**
	 * A SoftHSM token, set up in the file that SOFTHSM2_CONF names (Surefire sets it), holds a key imported with
	 * keytool; the store through SunPKCS11 and its configuration file logs in with the token's PIN.
	 */
	@Test
	public void aProviderClassWithItsConfigurationGivesThePkcs11Store() throws Exception {
		File tokens = tmp.newFolder("tokens");
		// SOFTHSM2_CONF must be set for the test process. The file it names is overwritten so that
		// tokens live in the temporary folder.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		// --free takes the first free slot. The user PIN 1234 later logs the store in; the SO PIN
		// is only needed for initialisation.
		run(tmp.getRoot(), "softhsm2-util", "--init-token", "--free", "--label", "t1", "--pin", "1234", "--so-pin", "5678");
		File cfg = new File(tmp.getRoot(), "p11.cfg");
		// The token name "t1" becomes the provider name SunPKCS11-t1. library points at the
		// SoftHSM module, and slotListIndex 0 picks the first slot.
		Files.writeString(cfg.toPath(), "name = t1\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
		File file = makeKeyStore();
		// keytool copies the PKCS12 entry into the token. For a PKCS11 destination, the keystore
		// location is given as NONE.
		run(tmp.getRoot(), System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-srckeystore", file.getPath(),
				"-srcstoretype", "PKCS12", "-srcstorepass", "changeit", "-destkeystore", "NONE", "-deststoretype", "PKCS11",
				"-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", cfg.getPath(), "-deststorepass", "1234");

		KeyStore ks = JavaKeystoreFromProvider.getKeystore("sun.security.pkcs11.SunPKCS11", cfg.getPath(), null, "PKCS11");
		assertEquals("PKCS11", ks.getType());
		assertEquals("SunPKCS11-t1", ks.getProvider().getName());
		// A PKCS11 store is loaded without a stream; the password is the token's user PIN.
		ks.load(null, "1234".toCharArray());
		assertEquals(List.of("signer"), Collections.list(ks.aliases()));
		// The token's key is fetched with no key password.
		assertSignsAndVerifies(ks, "signer", null);
	}
}

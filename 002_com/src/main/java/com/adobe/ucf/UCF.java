/*
 * Command-line tool that reads its arguments and does one of three things: prints usage, builds a
 * package through a lazily created UCFPackager, or writes a signature for an input file with a
 * DetachedPKCS7Signer. The packaging and signature paths share the same signing-option parsing.
 * Options are first collected into a SigningOptions, then a KeyStore is obtained and loaded, and
 * its private key, certificate and chain are handed to an ISigner. Every option token, message and
 * system-property name comes from an encoded string table, which the static initializer unpacks
 * and decodeString decodes on first use and caches per slot. The args cursor and the cwd directory
 * are instance state that the parse methods advance in command-line order; results surface as exit
 * code 0, a UsageError code, or 5 for other exceptions.
 */
package com.adobe.ucf;

import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Enumeration;

public class UCF
{
	/**
	 * First-stage table, filled once by the static initializer; decodeString reads it by slot and
	 * never writes to it.
	 */
	private static final String decodedStrings[];
	/**
	 * Second-stage results per slot, filled lazily by decodeString; it has the same 98 slots as
	 * the table, so every slot computed from an id must be below 98.
	 */
	private static final String decodedCache[] = new String[98];

	// Decodes the encrypted string table from its two encoded blocks.
	static {
		String[] table = new String[98];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		// The first entry has a fixed length of 39 chars; every later entry is preceded by one
		// char holding its length.
		int chunkLength = 39;
		// Starts at -1 because the loop increments offset before reading each entry, which skips
		// the length char of later entries and lands on 0 for the first one.
		int offset = -1;
		int mask = 124;
		boolean lastBlob = false;
		while (blobLength > 0) {
			offset++;
			char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int salt;
				// Position-dependent salt with period 7, combined with the block mask: for j = 9,
				// 9 % 7 = 2 gives salt 20, and with mask 124 that char is XORed with 124 ^ 20 =
				// 104.
				switch (j % 7) {
				case 0:
					salt = 72;
					break;
				case 1:
					salt = 114;
					break;
				case 2:
					salt = 20;
					break;
				case 3:
					salt = 67;
					break;
				case 4:
					salt = 35;
					break;
				case 5:
					salt = 11;
					break;
				default:
					salt = 94;
					break;
				}
				chars[j] = (char) (chars[j] ^ (mask ^ salt));
			}
			// Entries are stored in read order across both blocks, so an entry's slot is its
			// overall position; more than 98 entries would overflow the table.
			table[count++] = new String(chars).intern();
			offset += chunkLength;
			// If data remains in this block, the char at offset is the next entry's length; the
			// increment at the top of the loop then steps past it.
			if (offset < blobLength) {
				chunkLength = blob.charAt(offset);
				continue;
			}
			// The first time a block ends, the loop switches to the second block, with a first
			// entry of 4 chars and mask 48; the second time, it stops.
			if (lastBlob)
				break;
			blob = "";
			blobLength = blob.length();
			chunkLength = 4;
			offset = -1;
			mask = 48;
			lastBlob = true;
		}
		decodedStrings = table;
	}

	/**
	 * These constants are decoded during class initialization after the static block, because Java
	 * runs static initializers in text order; placed above it, decodeString would read a null
	 * table.
	 */
	public final static String PATH_MIMETYPE = decodeString(-2353, -30244);
	public final static String PATH_SIGNATURES = decodeString(-2352, -10488);
	
	protected final static String PASSWORD_PROMPT = decodeString(-2366, 24846);

	/**
	 * Exit codes carried by UsageError; doPackage itself returns 0 on success and 5 for any other
	 * exception.
	 */
	public final static int ERROR_DEST = 6;
	public final static int ERROR_CERT_ACCESS = 7;
	public final static int ERROR_INVALID_CERT = 8;
	public final static int ERROR_CODE_SIGN = 9;

	protected final static String ARG_KEYSTORE = decodeString(-2341, -28918);
	protected final static String ARG_DETACHED_PKCS7_SIG = decodeString(-2355, -3366);
	protected final static String ARG_STORETYPE = decodeString(-2390, -5781);
	protected final static String ARG_STOREPASS = decodeString(-2346, -17733);
	protected final static String ARG_KEYPASS = decodeString(-2356, -3994);
	protected final static String ARG_PROVIDER_NAME = decodeString(-2313, 7593);
	protected final static String ARG_PROVIDER_CLASS = decodeString(-2368, -21975);
	protected final static String ARG_PROVIDER_ARG = decodeString(-2386, 9955);
	protected final static String ARG_ALIAS = decodeString(-2377, -13593);
	protected final static String ARG_TIMESTAMPURL = decodeString(-2328, -13097);
    protected final static String ARG_OLD_TS = decodeString(-2334, -11897);
	protected final static String ARG_HELP = decodeString(-2314, 3513);
	protected final static String ARG_PACKAGE = decodeString(-2359, -30294);
	protected final static String ARG_CHANGE_DIR = decodeString(-2316, -198);
	protected final static String ARG_RENAME = decodeString(-2338, 25321);
	protected final static String TSA_NONE = decodeString(-2351, 28210);
	
	/**
	 * Cursor over the command line shared by all parse methods; each accept consumes a token, so
	 * the methods must run in the order their tokens appear.
	 */
	protected Arguments args;
	/**
	 * Directory that file arguments are resolved against; doPackage resets it, and parseCOrE
	 * replaces it partway through parsing.
	 */
	protected File cwd = new File(property(decodeString(-2320, 18720)));
	/**
	 * Created by the first getPackager call and reused after that; doPackage closes it in its
	 * finally block.
	 */
	private Packager m_packager;
	
	public static void main(String[] argv) {
		// The process exit status is exactly the code doPackage returns.
		System.exit(new UCF().doPackage(argv));
	}

	protected UCF() {
	}

	/** The system property of that name; an empty name, as in an empty string table, gives an empty path. */
	private static String property(String key) {
		return key.isEmpty() ? "" : System.getProperty(key);
	}

	/** The signing options of the command line. */
	public static class SigningOptions {
		/**
		 * Null means the option was not given; cacheSigningOption relies on this to reject
		 * repeats, and cacheSigningOptions fills storePass afterwards.
		 */
		public String storeType, keyStoreFile, storePass, keyPass, providerName, providerClass, providerArg, alias,
				timestampURL;
		public boolean addOldTs;
	}
	
	/**
	 * Goes to standard error; it is shown for an empty command line, the help command, and after
	 * every UsageError.
	 */
	protected void printUsage() {
		System.err.println(decodeString(-2371, -16423));
		System.err.println(decodeString(-2378, 27428));
		System.err.println(decodeString(-2357, 24735));
		System.err.println(decodeString(-2373, 24848));
		
		System.err.println();
		System.err.println(decodeString(-2361, -1606));
	}
	
	protected int doPackage(String[] argv) {
		this.args = new Arguments(argv);
		
		try {
			// If the named system property is unset, getProperty returns null and new File throws
			// NullPointerException, which the generic catch below turns into exit code 5.
			this.cwd = new File(property(decodeString(-2369, 13117)));
			
			// Dispatch on the first token: no token prints usage; three table entries select help,
			// packaging or signing; any other token is consumed and reported.
			if (!this.args.peek())
				this.printUsage();
			else if (this.args.peek(decodeString(-2397, 29541)))
				this.parseUsage();
			else if (this.args.peek(decodeString(-2342, 15372))) {
				this.parsePackage();
				// createPackage runs only after parsePackage has set the output and added every
				// source; getUCFPackager casts, so an overriding getPackager must still return a
				// UCFPackager for this path.
				this.getUCFPackager().createPackage();
			}
			else if (this.args.peek(decodeString(-2345, -12326)))
				this.parseDetachedPKCS7Sig();
			else
				throw new UsageError(decodeString(-2325, -6347) + this.args.accept());

			return 0;
		} catch (UsageError e) {
			System.err.println(e.getMessage());
			this.printUsage();
			return e.getExitCode();
		} catch (Exception e) {
			System.err.println(decodeString(-2336, 29219) + e.getMessage());
			e.printStackTrace();
			
			return 5;
		} finally {
			// Runs on every path, including help and signing; getPackager creates a packager there
			// if none exists, so close always has an instance to act on.
			this.getPackager().close();
		}
	}
	
	protected void parseUsage() throws UsageError {
		// Consumes the help command token before printing.
		this.args.accept(decodeString(-2315, -23023));
		this.printUsage();
	}

	/**
	 * Calls a static method of an external class through reflection
	 * to obtain the KeyStore.
	 * An UnsupportedClassVersionError only prints a message.
	 */
	protected KeyStore getKeystoreFromExternalClass(String provider, 
													String arg, 
													String name, 
													String type) {
		
		KeyStore keystore = null;
		
		try {
			// The class and method names come from the table; the method is matched on exactly
			// four String parameters and invoked with a null receiver, so it must be static.
			Class<?> providerClass = Class.forName(decodeString(-2327, 18048));
			
			Method providerMethod = providerClass.getDeclaredMethod(decodeString(-2337, 28462), 
																    String.class, 
																    String.class, 
																    String.class, 
																    String.class);
																			
			// The result is cast to KeyStore; any other return type throws ClassCastException,
			// which the first catch absorbs, leaving null.
			keystore = (KeyStore)providerMethod.invoke(null, provider, arg, name, type);
		} catch (Exception npe) {
			// exception here means keystore was not set
			// proceed and throw a UsageError from processSigningOptions().
		} catch (UnsupportedClassVersionError e) {
			System.out.println(decodeString(-2385, -18315));
		}
		
		// Null on any failure; processSigningOptions turns null into a UsageError with code 7.
		return keystore;
	}
	
	/**
	 * Obtains the KeyStore from a provider class and its argument.
	 */
	protected KeyStore getKeystoreFromProvider(String providerClass, String providerArg, String storeType) {
		// Passes a null name so the external method can tell this lookup from the by-name one.
		return this.getKeystoreFromExternalClass(providerClass, providerArg, null, storeType);
	}
	
	protected KeyStore getKeystoreFromName(String providerName, String storeType) {
		// Passes null provider and argument, the mirror image of getKeystoreFromProvider.
		return this.getKeystoreFromExternalClass(null, null, providerName, storeType);		
	}

	private void parsePackage() throws UsageError {
		// Consumes the packaging command token.
		this.args.accept(decodeString(-2309, -29129));
			
		// Signing options are parsed only when the next token matches table entry -2376; otherwise
		// no signer setup happens for the package.
		if (this.args.peek(decodeString(-2376, 15016)))
			this.parseSigningOptions(this.getPackager());
		
		try {
			// The next token is taken as the output file whatever it looks like; an IOException
			// from setOutput maps to ERROR_DEST.
			this.getPackager().setOutput(new File(this.args.accept()));
		} catch (IOException ioe) {
			throw new UsageError(decodeString(-2349, -14198), ERROR_DEST);
		}

		// Every remaining token is treated as a source file or group.
		this.parseFileArguments();
	}

	private void parseDetachedPKCS7Sig() throws UsageError {
		this.args.accept(decodeString(-2305, 29962));
		
		DetachedPKCS7Signer signer = new DetachedPKCS7Signer();

		// Signing options must come before the two file arguments, because option parsing stops at
		// the first token it does not recognize.
		this.parseSigningOptions(signer);
		
		// The signature output file comes first, then the file to sign.
		File sigOutputFile = new File(this.args.accept());
		File zipFileToSign = new File(this.args.accept());
		
		// Called once both positional arguments have been consumed.
		this.args.done();
		
		try {
			// A failure to read the input maps to ERROR_INVALID_CERT.
			signer.setInput(zipFileToSign);
		} catch (IOException ioe) {
			throw new UsageError(decodeString(-2364, -11225), ERROR_INVALID_CERT);
		}
		
		try {
			// setOutput runs before sign; security failures map to ERROR_CODE_SIGN, and I/O
			// failures in either call map to ERROR_DEST.
			signer.setOutput(sigOutputFile);
		
			signer.sign();
		} catch (GeneralSecurityException gse) {
			throw new UsageError(decodeString(-2375, -23012), ERROR_CODE_SIGN);
		} catch (IOException ioe) {
			throw new UsageError(decodeString(-2333, -6256), ERROR_DEST);
		}
	}
	
	protected boolean signingOptionNext(Arguments args) {
		// Only peeks and consumes nothing; the ten entries are the ones cacheSigningOption
		// accepts, so true means the next token starts a signing option.
		return args.peek(decodeString(-2335, -3046)) ||
			   args.peek(decodeString(-2376, 15016)) ||
			   args.peek(decodeString(-2394, -29079)) ||
			   args.peek(decodeString(-2339, -21797)) ||
			   args.peek(decodeString(-2323, 13289)) ||
			   args.peek(decodeString(-2396, 19277)) ||
			   args.peek(decodeString(-2392, -6972)) ||
			   args.peek(decodeString(-2344, 18011)) ||
			   args.peek(decodeString(-2383, -6425)) ||
			   args.peek(decodeString(-2347, -22698));
	}
	
	protected SigningOptions cacheSigningOptions() throws UsageError {
		SigningOptions options = new SigningOptions();

		// Each call consumes at most one option and its value; the loop ends at the first token
		// that matches none, leaving that token for the caller.
		while (this.cacheSigningOption(options))
			{};
			
		// A store type is mandatory even when a provider class or name is given.
		if (options.storeType == null)
			throw new UsageError(decodeString(-2360, 6122));
			
		if (options.storePass == null) {
			// With no store password given, a store type matching this entry (ignoring case) gets
			// an empty password without a prompt; any other type prompts before any keystore is
			// opened.
			if (options.storeType.equalsIgnoreCase(decodeString(-2381, -4798)))
				options.storePass = "";
			else
				options.storePass = this.readPassword(decodeString(-2317, 24210));
		}
			
		return options;
	}
	
	protected boolean cacheSigningOption(SigningOptions cache) throws UsageError {
		// Every branch rejects a second occurrence of its option with a UsageError, then consumes
		// the flag token and one value token.
		if (this.args.peek(decodeString(-2312, -23021))) {
			if (cache.storeType != null)
				throw new UsageError(decodeString(-2384, -11180));

			this.args.accept(decodeString(-2376, 15016));
			cache.storeType = this.args.accept();
		} else if (this.args.peek(decodeString(-2319, -13845))) {
			if (cache.keyStoreFile != null)
				throw new UsageError(decodeString(-2367, -5292));

			this.args.accept(decodeString(-2394, -29079));
			cache.keyStoreFile = this.args.accept();
		} else if (this.args.peek(decodeString(-2380, -4156))) {
			if (cache.storePass != null)
				throw new UsageError(decodeString(-2389, -2940));

			this.args.accept(decodeString(-2339, -21797));
			cache.storePass = this.args.accept();
		} else if (this.args.peek(decodeString(-2372, 1789))) {
			if (cache.keyPass != null)
				throw new UsageError(decodeString(-2307, 8742));

			this.args.accept(decodeString(-2323, 13289));
			cache.keyPass = this.args.accept();
		} else if (this.args.peek(decodeString(-2340, -12417))) {
			if (cache.providerName != null)
				throw new UsageError(decodeString(-2391, -23681));
				
			this.args.accept(decodeString(-2396, 19277));
			cache.providerName = this.args.accept();
		} else if (this.args.peek(decodeString(-2424, -23735))) {
			if (cache.providerClass != null)
				throw new UsageError(decodeString(-2322, 7237));
			
			this.args.accept(decodeString(-2392, -6972));
			cache.providerClass = this.args.accept();
		} else if (this.args.peek(decodeString(-2379, 5332))) {
			if (cache.providerArg != null)
				throw new UsageError(decodeString(-2374, 16106));
			
			this.args.accept(decodeString(-2344, 18011));
			cache.providerArg = this.args.accept();
		} else if (this.args.peek(decodeString(-2329, 5466))) {
			if (cache.alias != null)
				throw new UsageError(decodeString(-2343, -7333));
				
			this.args.accept(decodeString(-2335, -3046));
			cache.alias = this.args.accept();
		} else if (this.args.peek(decodeString(-2393, -9553))) {
			if (cache.timestampURL != null)
				throw new UsageError(decodeString(-2326, 31031));

			this.args.accept(decodeString(-2383, -6425));
			cache.timestampURL = this.args.accept();
        } else if (this.args.peek(decodeString(-2350, 28180))) {
            if (cache.addOldTs)
                throw new UsageError(decodeString(-2324, 2547));

            this.args.accept(decodeString(-2347, -22698));
            cache.addOldTs = true;
        } else {
			// Returning false consumes nothing, so the token stays for the caller.
			return false;
		}

		return true;
	}
	
	protected void parseSigningOptions(ISigner signer) throws UsageError {
		// Two phases: all options are collected first, then the keystore is opened and applied.
		SigningOptions cache = this.cacheSigningOptions();
		
		this.processSigningOptions(signer, cache);
	}
	
	/**
	 * KeyStoreExceptions raised after the KeyStore is obtained are
	 * rethrown as RuntimeExceptions.
	 */	
	protected void processSigningOptions(ISigner signer, SigningOptions cache) throws UsageError {
		KeyStore keyStore = null;
		PrivateKey privateKey;
		Certificate certificateList[];
		
		try {
			// Source priority: providerClass (with providerArg) first, then providerName through
			// the external class, else the standard KeyStore.getInstance lookup.
			if (cache.providerClass != null) {
			    keyStore = this.getKeystoreFromProvider(
				    								cache.providerClass, 
				    								cache.providerArg, 
				    								cache.storeType); 
			} else if (cache.providerName != null) {
				keyStore = this.getKeystoreFromName(
													cache.providerName, 
													cache.storeType);
			} else {
				try {
					keyStore = cache.providerName == null
						? KeyStore.getInstance(cache.storeType)
						: KeyStore.getInstance(cache.storeType, cache.providerName);
				} catch (KeyStoreException storeException) {
					// An unknown store type or provider maps to code 7, the value of
					// ERROR_CERT_ACCESS, written as a literal here and below.
					throw new UsageError(decodeString(-2398, -16007), 7);
				} catch (NoSuchProviderException providerException) {
					throw new UsageError(decodeString(-2354, -13820), 7);
				} 
			}
			
			if (keyStore == null)
				throw new UsageError(decodeString(-2306, 30356), 7);
			
			try {
				// A keyStoreFile matching this entry becomes null, so load receives a null stream;
				// KeyStore.load with a null stream creates an empty store or initializes one that
				// is not read from a stream.
				if (cache.keyStoreFile != null && cache.keyStoreFile.equals(
					decodeString(-2423, -25166)))
							    		cache.keyStoreFile = null;
				// Normalizes the password so the toCharArray call below never sees null; a
				// matching entry also becomes empty.
				if (cache.storePass == null || 
					cache.storePass.equals(decodeString(-2388, 8635)))
								            cache.storePass = "";
			
				// try-with-resources accepts a null resource and simply skips closing it, so the
				// null-stream case needs no separate branch.
				try (InputStream keyStoreStream = cache.keyStoreFile == null ? null :
							new FileInputStream(cache.keyStoreFile)) {
					keyStore.load(keyStoreStream, cache.storePass.toCharArray());
				}
			} catch (IOException ioe) {
				// Covers a missing or unreadable file and load failures; the exception's own
				// message is appended.
				throw new UsageError(
								decodeString(-2330,23605) + ioe.getMessage() + "", 
								7);
			} catch (CertificateException ce) {
				throw new UsageError(
								decodeString(-2310,-26495), 
								7);
			}
			
			try {
				// Without an alias, the first one enumerated is used; the order depends on the
				// KeyStore implementation, so a store with several entries should be given an
				// alias.
				if (cache.alias == null) {
					Enumeration<String> e = keyStore.aliases();
					if (e.hasMoreElements())
						cache.alias = e.nextElement();
					else
						throw new UsageError(decodeString(-2311,-21107), 7);
				}
				
				// use storePass when keyPass is not set
				String pwd = cache.keyPass != null ? cache.keyPass : cache.storePass;

				// getKey returns null when the alias holds no key; a key that is not a PrivateKey
				// throws ClassCastException, which reaches the generic catch in doPackage and
				// gives exit code 5.
				privateKey = (PrivateKey) keyStore.getKey(cache.alias, pwd.toCharArray());
				if (signer != null)
					signer.setPrivateKey(privateKey);
			} catch (UnrecoverableKeyException ure) {
				throw new UsageError(
								decodeString(-2321,29730), 
								7);
			}
			
			try {
				if (signer != null)
					signer.setSignerCertificate(keyStore.getCertificate(cache.alias));
				
				// getCertificateChain returns null for an alias that is not a key entry; with a
				// signer present, that becomes a UsageError with code 8.
				certificateList = keyStore.getCertificateChain(cache.alias);
				if (signer != null) {
					if (certificateList == null)
						throw new UsageError(
											decodeString(-2331,4950), 
											8);
					
					signer.setCertificateChain(certificateList);
				}
			} catch (CertificateExpiredException ce) {
				throw new UsageError(ce.getMessage(), 8);
			} catch (CertificateNotYetValidException ce) {
				throw new UsageError(ce.getMessage(), 8);
			} catch (CertificateException ce) {
				throw new UsageError(
								decodeString(-2387,10535), 
								8);
			}

			// A value matching table entry -2400 is passed as null and any other value is passed
			// as is; with no such option, setTimestampURL is not called at all.
			if(cache.timestampURL != null) { // user specified a timestampURL
				signer.setTimestampURL(
									decodeString(-2400,-25814).equals(cache.timestampURL) ? 
									null : 
									cache.timestampURL);
			}

			if (cache.addOldTs) { // user also wants old-style timestamps included
				signer.setAlsoIncludeOldStyleTimestamp();
            }
		} catch (KeyStoreException kse) {
			// Covers aliases, getKey, getCertificate and getCertificateChain; the original
			// exception is not attached as the cause, and doPackage reports this with exit code 5.
			throw new RuntimeException(decodeString(-2362,-19843));
		} catch (NoSuchAlgorithmException nsae) {
			// Raised by load or getKey when an algorithm is unavailable; mapped to code 7.
			throw new UsageError(
							decodeString(-2395,-26593),
							7);
		}
	}

	protected void parseFileArguments() throws UsageError {
		// At least one token must follow the output file.
		if (!this.args.peek())
			throw new UsageError(decodeString(-2318, 7565));

		try {
			// A leading plain file list, then any number of groups handled by parseCOrE until the
			// tokens run out.
			this.parseOptionalFileList();
			while (this.args.peek())
				this.parseCOrE();
		} catch (IllegalArgumentException iae) {
			// The packager rejects bad sources with IllegalArgumentException, which becomes a
			// usage error carrying its message.
			throw new UsageError(iae.getLocalizedMessage());
		}
	}

	protected void parseFileList() throws UsageError {
		// One file is consumed unconditionally, then any more optional ones, each resolved against
		// cwd as it stands now.
		this.getPackager().addSourceFileOrDir(new File(this.args.accept()), this.cwd);
		this.parseOptionalFileList();
	}
	
	protected void parseOptionalFileList() throws UsageError {
		// Stops before either of two group-start entries, or when the tokens run out, so the group
		// token is left for parseCOrE.
		while (!this.args.peek(decodeString(-2358, 32331))) {
			if (this.args.peek(decodeString(-2365, -28333)))
				break;
			if (!this.args.peek())
				break;
			else
				this.getPackager().addSourceFileOrDir(new File(this.args.accept()), this.cwd);
		}
	}

	protected void parseCOrE() throws UsageError {
		// First group kind: the next token replaces cwd for this group and every later file
		// argument, followed by at least one file.
		if (this.args.peek(decodeString(-2399, -27161))) {
			this.args.accept(decodeString(-2399, -27161));
			this.cwd = new File(this.args.accept());
			this.parseFileList();
		} else if (this.args.peek(decodeString(-2332, 24923))) {
			// Second group kind: consumes a file and the path it gets in the package; a rejected
			// path is reported with that path appended.
			this.args.accept(decodeString(-2332, 24923));
			
			File entry = new File(this.args.accept());
			String path = this.args.accept();

			try {
				this.getPackager().addSourceWithPath(entry, path);
			} catch (IllegalArgumentException badPath) {
				throw new UsageError(badPath.getLocalizedMessage() + decodeString(-2308, -3659) + path);
			}
		}
		else
			throw new UsageError(decodeString(-2370, 12198) + this.args.accept());
	}

	protected String readPassword(String prompt) throws UsageError {
		String password = null;
		
		// try reading the password through reflection first,
		// falling back to standard input
		try {
			// Both method names come from the table. The first is a no-argument static method on
			// System; the second, called on its result, takes a String and an Object[], gets the
			// prompt and a null array, and returns a char[] that is copied into a String.
			Method meth = System.class.getMethod(
													decodeString(-2382, -31183),
													(Class<?>[]) null);
			Object console = meth.invoke(null, (Object[]) null);
			if (console != null) {
				meth = console.getClass().getMethod(
										decodeString(-2348, 1681),
										new Class[] { String.class, Object[].class });
				password =
					String.copyValueOf((char[])meth.invoke(console, new Object[] { prompt, null }));
			}
		} catch (IllegalArgumentException iae) {
		} catch (SecurityException se) {
		} catch (IllegalAccessException iae) {
		} catch (InvocationTargetException ite) {
		} catch (NoSuchMethodException nsme) {
		}
		
		// Fallback: the prompt goes to standard output and one line is read from standard input;
		// readLine returns null at end of input, and that null is returned as is.
		if (password == null) {
			try {
				// The reader is not closed, so System.in stays open for later reads.
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				
				System.out.print(prompt);
				password = in.readLine();
			} catch (IOException ioe) {
				throw new UsageError(
									decodeString(-2363,-9047), 
									7);
			}
		}

		return password;
	}

	protected Packager getPackager() {
		// Created once per UCF instance; subclasses can override this to supply their own
		// Packager.
		if (this.m_packager == null)
			this.m_packager = new UCFPackager();
			
		return this.m_packager;
	}
	
	private UCFPackager getUCFPackager() { return (UCFPackager)this.getPackager(); }
	public static String stringFromInputStream(InputStream in) throws IOException
	{
		// Reads in 4096-char blocks until end of stream, using the platform default charset
		// because none is given; the stream is not closed, so the caller keeps ownership of it.
		StringBuffer result = new StringBuffer();
		InputStreamReader isr = new InputStreamReader(in);
		char b[] = new char[4096];
		int n;
		while ((n = isr.read(b)) != -1)
		{
			result.append(b, 0, n);
		}

		return result.toString();
	}

    private static String decodeString(int id, int key)
    {
		// Slot from id: -2353 is 0xFFFFF6CF, XOR 0xFFFFF6E9 gives 0x26, which is slot 38.
		int slot = (id ^ 0xFFFFF6E9) & 0xFFFF;
		// A missing or empty first-stage entry yields "" and is not cached; past this check the
		// entry has at least one char.
		if(decodedStrings[slot] == null || decodedStrings[slot].isEmpty())
			return "";
		// The cache is keyed by slot alone, so the key matters only on the first call for a slot;
		// later calls return the cached value whatever key is passed.
		if(decodedCache[slot] == null)
		{
			char chars[] = decodedStrings[slot].toCharArray();
			int seed;
			// The seed is picked from the low byte of the first encoded char through a 256-entry
			// substitution table.
			switch(chars[0] & 0xFF)
			{
			case 0: 
				seed = 188;
				break;

			case 1: 
				seed = 31;
				break;

			case 2: 
				seed = 51;
				break;

			case 3: 
				seed = 152;
				break;

			case 4: 
				seed = 201;
				break;

			case 5: 
				seed = 181;
				break;

			case 6: 
				seed = 132;
				break;

			case 7: 
				seed = 247;
				break;

			case 8: 
				seed = 166;
				break;

			case 9: 
				seed = 200;
				break;

			case 10: 
				seed = 146;
				break;

			case 11: 
				seed = 197;
				break;

			case 12: 
				seed = 40;
				break;

			case 13: 
				seed = 252;
				break;

			case 14: 
				seed = 72;
				break;

			case 15: 
				seed = 192;
				break;

			case 16: 
				seed = 133;
				break;

			case 17: 
				seed = 75;
				break;

			case 18: 
				seed = 156;
				break;

			case 19: 
				seed = 127;
				break;

			case 20: 
				seed = 158;
				break;

			case 21: 
				seed = 249;
				break;

			case 22: 
				seed = 77;
				break;

			case 23: 
				seed = 243;
				break;

			case 24: 
				seed = 103;
				break;

			case 25: 
				seed = 171;
				break;

			case 26: 
				seed = 123;
				break;

			case 27: 
				seed = 250;
				break;

			case 28: 
				seed = 213;
				break;

			case 29: 
				seed = 34;
				break;

			case 30: 
				seed = 193;
				break;

			case 31: 
				seed = 215;
				break;

			case 32: 
				seed = 102;
				break;

			case 33: 
				seed = 120;
				break;

			case 34: 
				seed = 238;
				break;

			case 35: 
				seed = 121;
				break;

			case 36: 
				seed = 136;
				break;

			case 37: 
				seed = 148;
				break;

			case 38: 
				seed = 59;
				break;

			case 39: 
				seed = 91;
				break;

			case 40: 
				seed = 2;
				break;

			case 41: 
				seed = 21;
				break;

			case 42: 
				seed = 221;
				break;

			case 43: 
				seed = 211;
				break;

			case 44: 
				seed = 167;
				break;

			case 45: 
				seed = 194;
				break;

			case 46: 
				seed = 35;
				break;

			case 47: 
				seed = 195;
				break;

			case 48: 
				seed = 224;
				break;

			case 49: 
				seed = 203;
				break;

			case 50: 
				seed = 230;
				break;

			case 51: 
				seed = 11;
				break;

			case 52: 
				seed = 92;
				break;

			case 53: 
				seed = 240;
				break;

			case 54: 
				seed = 218;
				break;

			case 55: 
				seed = 189;
				break;

			case 56: 
				seed = 186;
				break;

			case 57: 
				seed = 183;
				break;

			case 58: 
				seed = 67;
				break;

			case 59: 
				seed = 212;
				break;

			case 60: 
				seed = 24;
				break;

			case 61: 
				seed = 150;
				break;

			case 62: 
				seed = 44;
				break;

			case 63: 
				seed = 126;
				break;

			case 64: 
				seed = 97;
				break;

			case 65: 
				seed = 225;
				break;

			case 66: 
				seed = 101;
				break;

			case 67: 
				seed = 16;
				break;

			case 68: 
				seed = 0;
				break;

			case 69: 
				seed = 117;
				break;

			case 70: 
				seed = 128;
				break;

			case 71: 
				seed = 54;
				break;

			case 72: 
				seed = 63;
				break;

			case 73: 
				seed = 69;
				break;

			case 74: 
				seed = 237;
				break;

			case 75: 
				seed = 87;
				break;

			case 76: 
				seed = 45;
				break;

			case 77: 
				seed = 229;
				break;

			case 78: 
				seed = 106;
				break;

			case 79: 
				seed = 143;
				break;

			case 80: 
				seed = 177;
				break;

			case 81: 
				seed = 228;
				break;

			case 82: 
				seed = 6;
				break;

			case 83: 
				seed = 125;
				break;

			case 84: 
				seed = 160;
				break;

			case 85: 
				seed = 175;
				break;

			case 86: 
				seed = 163;
				break;

			case 87: 
				seed = 235;
				break;

			case 88: 
				seed = 134;
				break;

			case 89: 
				seed = 122;
				break;

			case 90: 
				seed = 239;
				break;

			case 91: 
				seed = 73;
				break;

			case 92: 
				seed = 60;
				break;

			case 93: 
				seed = 86;
				break;

			case 94: 
				seed = 242;
				break;

			case 95: 
				seed = 176;
				break;

			case 96: 
				seed = 173;
				break;

			case 97: 
				seed = 15;
				break;

			case 98: 
				seed = 108;
				break;

			case 99: 
				seed = 64;
				break;

			case 100: 
				seed = 246;
				break;

			case 101: 
				seed = 37;
				break;

			case 102: 
				seed = 65;
				break;

			case 103: 
				seed = 25;
				break;

			case 104: 
				seed = 46;
				break;

			case 105: 
				seed = 208;
				break;

			case 106: 
				seed = 56;
				break;

			case 107: 
				seed = 161;
				break;

			case 108: 
				seed = 196;
				break;

			case 109: 
				seed = 41;
				break;

			case 110: 
				seed = 10;
				break;

			case 111: 
				seed = 234;
				break;

			case 112: 
				seed = 207;
				break;

			case 113: 
				seed = 13;
				break;

			case 114: 
				seed = 82;
				break;

			case 115: 
				seed = 241;
				break;

			case 116: 
				seed = 184;
				break;

			case 117: 
				seed = 253;
				break;

			case 118: 
				seed = 180;
				break;

			case 119: 
				seed = 9;
				break;

			case 120: 
				seed = 1;
				break;

			case 121: 
				seed = 39;
				break;

			case 122: 
				seed = 17;
				break;

			case 123: 
				seed = 205;
				break;

			case 124: 
				seed = 62;
				break;

			case 125: 
				seed = 164;
				break;

			case 126: 
				seed = 99;
				break;

			case 127: 
				seed = 18;
				break;

			case 128: 
				seed = 187;
				break;

			case 129: 
				seed = 162;
				break;

			case 130: 
				seed = 138;
				break;

			case 131: 
				seed = 71;
				break;

			case 132: 
				seed = 96;
				break;

			case 133: 
				seed = 199;
				break;

			case 134: 
				seed = 94;
				break;

			case 135: 
				seed = 144;
				break;

			case 136: 
				seed = 79;
				break;

			case 137: 
				seed = 8;
				break;

			case 138: 
				seed = 139;
				break;

			case 139: 
				seed = 4;
				break;

			case 140: 
				seed = 26;
				break;

			case 141: 
				seed = 83;
				break;

			case 142: 
				seed = 36;
				break;

			case 143: 
				seed = 74;
				break;

			case 144: 
				seed = 140;
				break;

			case 145: 
				seed = 226;
				break;

			case 146: 
				seed = 33;
				break;

			case 147: 
				seed = 43;
				break;

			case 148: 
				seed = 38;
				break;

			case 149: 
				seed = 236;
				break;

			case 150: 
				seed = 78;
				break;

			case 151: 
				seed = 222;
				break;

			case 152: 
				seed = 95;
				break;

			case 153: 
				seed = 88;
				break;

			case 154: 
				seed = 142;
				break;

			case 155: 
				seed = 179;
				break;

			case 156: 
				seed = 174;
				break;

			case 157: 
				seed = 90;
				break;

			case 158: 
				seed = 154;
				break;

			case 159: 
				seed = 169;
				break;

			case 160: 
				seed = 168;
				break;

			case 161: 
				seed = 12;
				break;

			case 162: 
				seed = 110;
				break;

			case 163: 
				seed = 5;
				break;

			case 164: 
				seed = 58;
				break;

			case 165: 
				seed = 28;
				break;

			case 166: 
				seed = 57;
				break;

			case 167: 
				seed = 93;
				break;

			case 168: 
				seed = 107;
				break;

			case 169: 
				seed = 131;
				break;

			case 170: 
				seed = 147;
				break;

			case 171: 
				seed = 52;
				break;

			case 172: 
				seed = 100;
				break;

			case 173: 
				seed = 182;
				break;

			case 174: 
				seed = 251;
				break;

			case 175: 
				seed = 118;
				break;

			case 176: 
				seed = 70;
				break;

			case 177: 
				seed = 68;
				break;

			case 178: 
				seed = 76;
				break;

			case 179: 
				seed = 115;
				break;

			case 180: 
				seed = 53;
				break;

			case 181: 
				seed = 49;
				break;

			case 182: 
				seed = 159;
				break;

			case 183: 
				seed = 112;
				break;

			case 184: 
				seed = 55;
				break;

			case 185: 
				seed = 223;
				break;

			case 186: 
				seed = 155;
				break;

			case 187: 
				seed = 20;
				break;

			case 188: 
				seed = 116;
				break;

			case 189: 
				seed = 7;
				break;

			case 190: 
				seed = 202;
				break;

			case 191: 
				seed = 216;
				break;

			case 192: 
				seed = 204;
				break;

			case 193: 
				seed = 42;
				break;

			case 194: 
				seed = 84;
				break;

			case 195: 
				seed = 137;
				break;

			case 196: 
				seed = 217;
				break;

			case 197: 
				seed = 80;
				break;

			case 198: 
				seed = 104;
				break;

			case 199: 
				seed = 227;
				break;

			case 200: 
				seed = 129;
				break;

			case 201: 
				seed = 157;
				break;

			case 202: 
				seed = 198;
				break;

			case 203: 
				seed = 81;
				break;

			case 204: 
				seed = 124;
				break;

			case 205: 
				seed = 47;
				break;

			case 206: 
				seed = 14;
				break;

			case 207: 
				seed = 232;
				break;

			case 208: 
				seed = 22;
				break;

			case 209: 
				seed = 111;
				break;

			case 210: 
				seed = 23;
				break;

			case 211: 
				seed = 219;
				break;

			case 212: 
				seed = 66;
				break;

			case 213: 
				seed = 113;
				break;

			case 214: 
				seed = 209;
				break;

			case 215: 
				seed = 220;
				break;

			case 216: 
				seed = 48;
				break;

			case 217: 
				seed = 89;
				break;

			case 218: 
				seed = 191;
				break;

			case 219: 
				seed = 114;
				break;

			case 220: 
				seed = 233;
				break;

			case 221: 
				seed = 245;
				break;

			case 222: 
				seed = 190;
				break;

			case 223: 
				seed = 145;
				break;

			case 224: 
				seed = 172;
				break;

			case 225: 
				seed = 210;
				break;

			case 226: 
				seed = 135;
				break;

			case 227: 
				seed = 244;
				break;

			case 228: 
				seed = 109;
				break;

			case 229: 
				seed = 30;
				break;

			case 230: 
				seed = 141;
				break;

			case 231: 
				seed = 178;
				break;

			case 232: 
				seed = 248;
				break;

			case 233: 
				seed = 255;
				break;

			case 234: 
				seed = 165;
				break;

			case 235: 
				seed = 153;
				break;

			case 236: 
				seed = 214;
				break;

			case 237: 
				seed = 32;
				break;

			case 238: 
				seed = 29;
				break;

			case 239: 
				seed = 130;
				break;

			case 240: 
				seed = 231;
				break;

			case 241: 
				seed = 50;
				break;

			case 242: 
				seed = 254;
				break;

			case 243: 
				seed = 105;
				break;

			case 244: 
				seed = 19;
				break;

			case 245: 
				seed = 206;
				break;

			case 246: 
				seed = 98;
				break;

			case 247: 
				seed = 27;
				break;

			case 248: 
				seed = 85;
				break;

			case 249: 
				seed = 61;
				break;

			case 250: 
				seed = 3;
				break;

			case 251: 
				seed = 170;
				break;

			case 252: 
				seed = 119;
				break;

			case 253: 
				seed = 151;
				break;

			case 254: 
				seed = 185;
				break;

			case 255: 
				seed = 149;
				break;

			default:
				seed = 149;
				break;
			}
			// Low byte of the key minus the seed, wrapped into 0..255: key -30244 is 0x89DC as 16
			// bits, whose low byte is 220, and with seed 188 this gives 32.
			int evenKey = key & 0xFF;
			evenKey = evenKey - seed;
			if(evenKey < 0)
			{
				evenKey += 256;
			}
			// High byte of the low 16 bits: for 0x89DC that is 137, and 137 - 188 = -51 wraps to
			// 205.
			int oddKey = key & 0xFFFF;
			oddKey >>>= 8;
			oddKey -= seed;
			if(oddKey < 0)
			{
				oddKey += 256;
			}
			// Even and odd positions use separate 8-bit keys. After each char, its key is rotated
			// right by 3 within 8 bits and XORed with the decoded char, so each output depends on
			// every earlier char of the same parity.
			for(int j = 0; j < chars.length; j++)
			{
				if(j % 2 == 0)
				{
					chars[j] = (char)(chars[j] ^ evenKey);
					evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ chars[j]) & 0xFF;
				} else
				{
					chars[j] = (char)(chars[j] ^ oddKey);
					oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ chars[j]) & 0xFF;
				}
			}

			// Interned, so equal decoded strings share a single instance.
			decodedCache[slot] = (new String(chars)).intern();
		}
		return decodedCache[slot];
    }
}

/*
 * Builds an application package from either a set of source files or an existing AIR or AIRI
 * archive, then signs, closes and reports it. createPackage drives the whole run: it checks the
 * inputs, validates the application descriptor, picks native extensions (ANE files) and checks
 * their signatures, then writes the descriptor, the extension contents and every source file to
 * the output stream. For some target platforms, the files of framework directories are tracked
 * across the source loop, so each framework's signature is finalized once its entries are done.
 * The setters must be called before createPackage, and setAIRFile and setAIRIFile only work while
 * no source has been added. Fixed text is stored packed in a static table and unpacked on first
 * use by decodeString.
 */
package com.adobe.air;

import com.adobe.air.apk.APKOutputStream;
import com.adobe.air.ipa.IPAOutputStream;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.UCFOutputStream;
import com.adobe.ucf.Utils.OutputEater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Subclasses supply the descriptor validation rules and can override the no-op hooks below (asset
 * filtering, debugging connections, mimetype, special files) to shape the package for one output
 * format.
 */
public abstract class ApplicationPackager extends ADTPackager {
	
	protected static final boolean ALLOW_APP_BUNDLED_EXTENSIONS = true;

	protected static final boolean ALLOW_DEVICE_BUNDLED_EXTENSIONS = true;
	
	/**
	 * The two allow flags control which extension kinds supportsPlatform accepts in
	 * processExtensions and addExtensions; both can be changed later through their setters.
	 */
	protected ApplicationPackager(String format, String targetPlatform,
			boolean allowAppBundledExtensions, boolean allowDeviceBundledExtensions)
	{
		super(format);
		
		m_allowAppBundledExtensions = allowAppBundledExtensions;
		m_allowDeviceBundledExtensions = allowDeviceBundledExtensions;
		m_targetPlatform = targetPlatform;

		// When IPAUtils reports one fixed platform, the target platform passed in is replaced by
		// another fixed value, so extension selection and the framework handling below see the
		// replacement.
		if(IPAUtils.getTargetPlatform().equals(decodeString(-17305,-422)))
		{
			m_targetPlatform = decodeString(-17290,-3030);
		}
	}

	@Override
	public void createPackage() throws GeneralSecurityException, InvalidInputException, IOException {
		// Statistics collection starts before any check, so a run that fails validation has still
		// begun a PackagingStats session.
		PackagingStats.begin();

		reportProgress(0);

		// Without an output destination nothing can be written, so this fails before any work is
		// done.
		if (getOutput() == null)
			throw new IllegalStateException(decodeString(-17364,-25993));

		// Valid inputs are an AIR file, an AIRI file, or a descriptor file together with at least
		// one source; a descriptor with no sources, or sources with no descriptor, is rejected
		// here.
		if (m_airFile == null && m_airiFile == null
				&& (m_applicationDescriptorFile == null || getSources().isEmpty())) {
			throw new IllegalStateException(decodeString(-17307,-22518));
		}

		// The stream is told about this packager before anything is written to it.
		getADTStream().setPackager(this);

		// Sources present means a build from loose files; otherwise the else branch copies an
		// existing AIR or AIRI archive.
		if(!getSources().isEmpty())
		{
			// The order matters: processExtensions reads the descriptor's required extensions,
			// validateExtensionSignatures and addExtensions walk the list that processExtensions
			// fills, and addSpecialFiles writes the descriptor before the extension contents and
			// sources.
			validateApplicationDescriptor();
			if (this.getApplicationDescriptor() != null)
			{
				PackagingStats.applicationId = this.getApplicationDescriptor().id();
			}

			processExtensions();

			addSpecialFiles();

			validateExtensionSignatures();

			addExtensions();

			// The stream is given the descriptor file before the source loop.
			getStream().setApplicationXmlFile(m_applicationDescriptorFile);
			
			// These are reference comparisons, not equals calls; decodeString returns interned
			// strings, so a branch matches only when m_targetPlatform refers to that same interned
			// instance.
			if ((m_targetPlatform == decodeString(-17286,7685))
					|| (m_targetPlatform == decodeString(-17370,-21303))
					|| (m_targetPlatform == decodeString(-17315,-9666))
					|| (m_targetPlatform == decodeString(-17301,-9524)))
			{
				// Framework directories are tracked across iterations in the m_ fields.
				// finalizeFrameworkSig runs whenever a key outside the tracked directory appears,
				// so a directory whose keys are not consecutive in this key order is finalized
				// more than once.
				for (String key : getSources().keySet()) {
					String[] keyParts = key.split("");
					int nParts = keyParts.length;
					File thisFile = getSources().get(key);
					
					// Remembered for the check after the loop, which prints a message for one IPA
					// configuration when no such file was seen.
					if(key.equals(decodeString(-17291,-30111)))
					{
						m_assetsCar = true;
					}

					// Only keys that contain this marker without being exactly equal to it print
					// the message, and only under one configuration type of the IPA stream.
					if(key.contains(decodeString(-17363,-31260)))
					{
						if (!key.equals(decodeString(-17363,-31260)))
						{
							// The cast assumes the stream is an IPAOutputStream; it is only
							// reached for the platforms matched above.
							if (((IPAOutputStream)getStream()).getConfigType().equals(decodeString(-17361,-26035)))
							{
								System.out.println(decodeString(-17374,1193));
							}
						}
					}
					
					/* A framework binary is signed right away and not added as a plain file */
					if (key.contains(decodeString(-17362,-25506)) && key.contains(decodeString(-17309,18447)))
					{
						/* First check if we've been adding something from a previous framework bundle */
						if (m_frameworkBinaryFile != null)
						{
							// A binary recorded from an earlier bundle is finalized first, so two
							// bundles are never merged into one signature.
							getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
							/* Reset everything */
							m_currentFrameworkDirectory = null;
							m_isFrameworkDirectory = false;
						}
						/* Now add the current framework binary */
						m_frameworkBinaryFile = thisFile;
						m_frameworkBinaryPath = key;
						// Here the binary is finalized at once with its own path and file and is
						// never passed to addFile; the continue below skips the rest of the loop.
						getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
						/* Reset the framework binary file stuff before iterating again */
						m_frameworkBinaryFile = null;
						m_frameworkBinaryPath = null;
						continue;
					}
					/* if find another that is not in the current directory, then add the framework signature for this bundle */
					if (m_currentFrameworkDirectory != null)
					{
						// Leaving the tracked directory closes its bundle. The recorded binary
						// path and file are not cleared here, only the directory and the flag.
						if (!key.contains(m_currentFrameworkDirectory))
						{
							getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
							m_isFrameworkDirectory = false;
							m_currentFrameworkDirectory = null;
						}
					}
					// Entering a framework directory: the first split element that contains the
					// directory marker becomes the tracked directory. If none matches, the flag is
					// set but the directory stays null.
					if (key.contains(decodeString(-17328,-8322)) && !m_isFrameworkDirectory)
					{
						m_isFrameworkDirectory = true;
						String[] keySplit = key.split("");
						for (String keySplitElt : keySplit)
						{
							/* If the framework directory is found, remember it and stop looking */
							if (keySplitElt.contains(decodeString(-17335,10194)))
							{
								m_currentFrameworkDirectory = keySplitElt;
								break;
							}
						}
					}

					/* Check if we are ready to insert a framework signature */
					if ((m_currentFrameworkDirectory != null) && !key.contains(m_currentFrameworkDirectory))
					{
						// A key outside the tracked directory closes the bundle and is then
						// skipped, so it is not added by addFile on this iteration.
						getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
						m_isFrameworkDirectory = false;
						m_currentFrameworkDirectory = null;
						continue;
					}

					//Is this the path of a framework binary?
					else if (m_isFrameworkDirectory)
					{
						// A framework entry needs at least a parent and a name, so a single-part
						// key is rejected with an error.
						if (keyParts.length < 2)
						{
							throw new InvalidInputException(decodeString(-17289,-23892));
						}
						//Check the directory that holds the entry
						else if (keyParts[nParts - 2].contains(decodeString(-17335,10194)))
						{
							//If the entry is named like its directory, then we've matched the framework binary
							if (keyParts[nParts - 2].contains(keyParts[nParts -1]))
							{
								// An entry whose name is contained in its parent directory's name
								// is taken as the framework binary; it is held for
								// finalizeFrameworkSig instead of being added as a file.
								m_frameworkBinaryFile = thisFile;
								m_frameworkBinaryPath = key;
								continue;
							}
						}

						/* Some entries of the current framework directory are not added as plain files */
						if (m_currentFrameworkDirectory != null
								&& (key.contains(decodeString(-17372,-7548))
									|| key.contains(decodeString(-17376,-14546))
									|| key.contains(decodeString(-17303,-21228)))
								&& key.contains(m_currentFrameworkDirectory))
						{
							// Entries inside the tracked directory that match any of these three
							// markers are not written by addFile.
							continue;
						}

						// The tracked directory plus a fixed suffix names the file that holds the
						// framework identifier; frameworkId is reset so a value from an earlier
						// framework is not reused.
						String frameworkAssetPath = m_currentFrameworkDirectory + decodeString(-17292,-30689);
						if (key.contains(frameworkAssetPath) && m_isFrameworkDirectory) {
							frameworkId = null;
							/* Try the plist parser first, then fall back to scanning the file
							 * line by line.
							 */
							byte[] buffer = new byte[8];
							String testString = null;
							try {
								RandomAccessFile raf = new RandomAccessFile(thisFile, "");
								raf.read(buffer);
								raf.seek(0);
								byte[] compressedFile = new byte[(int)raf.length()];
								raf.readFully(compressedFile);
								testString = new String(buffer);

								try {
									raf.close();
									// Only files whose header starts with this marker go to
									// PListParser, which leaves its result in the static
									// identifier field.
									if (testString.startsWith(decodeString(-17333,19348)))
									{
										PListParser.parse(compressedFile);
										frameworkId 	= 	PListParser.identifier;
									}

								} catch (Exception e) {
									throw e;
								}
							} catch (Exception e)
							{
								// Any failure while reading or parsing, including one rethrown
								// from the inner block, becomes an InvalidInputException, and the
								// original exception is not attached.
								throw new InvalidInputException(decodeString(-17287,-19653));
							}
							// Fallback when the parser gave nothing: the line after the first line
							// containing the marker is split to get the identifier. If no line
							// matches, frameworkId stays null and null is passed to the stream.
							if (null == frameworkId) {
								boolean foundId = false;
								BufferedReader br;
								br = new BufferedReader(new FileReader(thisFile));
								String line = "";
								while ((null != (line = br.readLine()))) {
									if (foundId) {
										String[] lineSplit = line.split("");
										frameworkId = lineSplit[1].split("")[0];
										break;
									}
									if (line.contains(decodeString(-17337,16002))) {
										foundId = true;
									}
								}
								br.close();
							}
							getStream().setFrameworkIdentifier(frameworkId);
						}
					}

					//add file to our output stream
					if (validateAssetFile(this.getApplicationDescriptor(), key)) {
						if (key.equals(decodeString(-17348,19299)))
							key = decodeString(-17368,-10071);

						if(key.equals(decodeString(-17344,-7369)))
						{
							key = decodeString(-17323,-31800);
						}
						getStream().addFile(thisFile, key, m_sign);
					}
				}
			}
			else
			{
				// Other platforms have no framework handling; each accepted source goes straight
				// to the stream.
				for (String key : getSources().keySet()) {
					File thisFile = getSources().get(key);

					if (validateAssetFile(this.getApplicationDescriptor(), key)) {
						getStream().addFile(thisFile, key, m_sign);
					}
				}
			}

			// A directory still open after the last key has no later key to close it, so its
			// signature is finalized here.
			if(m_currentFrameworkDirectory != null)
			{
				getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
				m_isFrameworkDirectory = false;
				m_currentFrameworkDirectory = null;
			}
		}
		else
		{
			// If both are set, the AIRI file wins; each kind reads its descriptor from a different
			// fixed entry name.
			ZipFile zipFile;
			String entryName;
			if (m_airiFile != null) {
				zipFile = new ZipFile(m_airiFile);
				entryName = decodeString(-17317,-11850);
			} else if (m_airFile != null) {
				zipFile = new ZipFile(m_airFile);
				entryName = decodeString(-17296,-11395);
			} else {
				throw new IllegalStateException(decodeString(-17308,28001));
			}

			// The mimetype entry is written before the archive contents; getMimetype returns null
			// here unless a subclass overrides it.
			getADTStream().addMimeTypeFile(getMimetype(), true);
			getADTStream().addAIRFile(zipFile, entryName, m_targetPlatform, null);
			// On this path the descriptor comes from the copied archive, not from a file, so
			// validateApplicationDescriptor and processExtensions are not run.
			m_applicationDescriptor = getADTStream().getApplicationDescriptor();
			if (this.getApplicationDescriptor() != null)
			{
				PackagingStats.applicationId = this.getApplicationDescriptor().id();
			}
			zipFile.close();
		}

		// This check runs on both branches, but m_assetsCar can only become true in the
		// platform-specific source loop.
		if((getStream() instanceof IPAOutputStream) && ((IPAOutputStream)getStream()).getConfigType().equals(decodeString(-17282,-15465)))
		{
			if(!m_assetsCar)
			{
				System.out.println(decodeString(-17334,32320));
			}
		}

		// The signature is finalized before close, so all entries are already written when it is
		// computed.
		if (m_sign)
			getStream().finalizeSig();

		getStream().close();

		// 100% is reported only after the output has been renamed into place.
		renameOutput();
		reportProgress(100);
		
		boolean reportInstallStats = true;
		String appId = new String("");
		String packageType = new String("");

		// report the package type and application id
		UCFOutputStream stream = getStream();
		// The package type is the APK target followed by its variant; for AIR streams it is one of
		// two labels chosen by m_sign. Any other stream type skips the statistics report.
		if (stream instanceof APKOutputStream) {
			ApplicationDescriptor desc = ((APKOutputStream)stream).getApplicationDescriptor();
			if (desc != null) {
				appId = desc.id();
			}
			packageType = ((APKOutputStream)stream).getPackageTarget() + "" + ((APKOutputStream)stream).getPackageVariant();
		} else if (stream instanceof AIROutputStream) {
			ApplicationDescriptor desc = ((AIROutputStream)stream).getApplicationDescriptor();
			if (desc != null) {
				appId = desc.id();
			}
			packageType = (m_sign) ? decodeString(-17322,-24053) : decodeString(-17285,11405);
		} else {
			reportInstallStats = false;
		}

		if(reportInstallStats && !PackagingStats.isDisabled()) {
			PackagingStats cAds = new PackagingStats();
			cAds.report(appId, packageType);
		}
	}

	/**
	 * The total is always 100; with no listener set, progress is dropped.
	 */
	private void reportProgress(int i) {
		if (m_listener != null)
			m_listener.progress(i, 100);
	}

	///////////////////////////////////////////////////////////////////////////

	protected void validateApplicationDescriptor()
	throws DescriptorValidationException
	{
		// Both flags are passed to the ApplicationDescriptor constructor and only take part in
		// building it.
		boolean ipaPlatformMatches = IPAUtils.getTargetPlatform().equals(decodeString(-17293,-24501)) ||
																					IPAUtils.getTargetPlatform().equals(decodeString(-17298,7458));
		boolean targetPlatformPrefixMatches = m_targetPlatform.startsWith(decodeString(-17284,17273));

		// A descriptor file replaces any descriptor already held; with no file, an existing
		// m_applicationDescriptor is still validated below.
		if (m_applicationDescriptorFile != null)
			m_applicationDescriptor = new ApplicationDescriptor(
				m_applicationDescriptorFile, m_validate,
				ipaPlatformMatches, targetPlatformPrefixMatches);

		if (m_applicationDescriptor != null) {
			// The subclass supplies the validation parameters, and the sources are passed too so
			// the descriptor can be checked against the files being packaged.
			ApplicationDescriptor.ValidationParams params = getValidationParams(m_applicationDescriptor);
			getApplicationDescriptor().validate(params, getSources());
		}
	}

	/**
	 * Each subclass decides which descriptor rules apply to its output format.
	 */
	protected abstract ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor);
	
	///////////////////////////////////////////////////////////////////////////

	protected void processExtensions()
	throws IOException,
		DescriptorValidationException,
		InvalidInputException
	{
		// Directories from the environment variable are added to the candidate list before
		// matching, alongside those from addExtensionDir.
		processAirExtensionPath();

		// This reads m_applicationDescriptor without a null check, so a descriptor must have been
		// built or set before this call.
		Set<String> requestedExtensions = m_applicationDescriptor.getRequiredExtensions();
		if (requestedExtensions == null || requestedExtensions.size() == 0)
			return;

		// With both extension kinds disallowed, no extension could be accepted, so any request is
		// rejected up front.
		if (!m_allowAppBundledExtensions)
			if (!m_allowDeviceBundledExtensions)
				throw new InvalidInputException(decodeString(-17365,7101));

		// The root SWF version caps which extension builds are acceptable; the API version comes
		// from the descriptor namespace.
		int targetSWFVersion = m_applicationDescriptor.getApplicationRootSWFVersion(getSources());
		// target API version determins what versions of the extension are valid.
		int targetAPIVersion = ApplicationDescriptor.GetAPIVersionForNSURI(m_applicationDescriptor.getNamespaceURI());
		// Each requested ID scans the candidate files in list order, and the first acceptable
		// match wins. Candidates come from File.listFiles, whose order the File API does not
		// guarantee, and a directory added twice gives duplicate candidates.
		for (String requestedExtensionID : requestedExtensions) {
			boolean foundExtension = false;
			for (File aneFile : m_availableExtensions) {
				// A new ANEFile is opened for every candidate on every requested ID.
				ANEFile extension = new ANEFile(aneFile);
				if (requestedExtensionID.equals(extension.id())) {
					boolean hasTargetPlatform = extension.supportsPlatform(m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);
					boolean hasDefaultPlatform = extension.supportsPlatform(ANEFile.DEFAULT_PLATFORM, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);

					// A file with the right ID that supports neither the target nor the default
					// platform is passed over and the scan continues. The first comparison is by
					// reference, as in createPackage.
					if(m_targetPlatform == decodeString(-17302,-10954) || hasTargetPlatform || hasDefaultPlatform)
					{
						// Falling back to the default platform is only logged, not rejected.
						if(!hasTargetPlatform)
						{
							DebugFile.log(decodeString(-17295,13381)+requestedExtensionID+decodeString(-17326,7114));
						}
						
						int aneAPIVersion = extension.getDescriptor().getAPIVersionForExtensionNS();
						if (targetAPIVersion >= aneAPIVersion) {
							String platformID = hasTargetPlatform ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;
							int aneSWFVersion = extension.getMaxSWFVersion(platformID);

							if (aneSWFVersion <= targetSWFVersion) {
								m_extensions.add(extension);
								foundExtension = true;
								break;
							} else {
								throw new InvalidInputException(decodeString(-17283,-7020) + requestedExtensionID + decodeString(-17313,8740) + aneSWFVersion + decodeString(-17336,-5527) + targetSWFVersion);
							}
						}
						else {
							throw new InvalidInputException(decodeString(-17327,-22649) + requestedExtensionID
								+ decodeString(-17332,-210) + extension.getDescriptor().getNamespaceURI()
								+ decodeString(-17340,-3209) + m_applicationDescriptor.getNamespaceURI());
						}
					}
				}
			}

			// No acceptable candidate for an ID stops packaging, naming that ID.
			if(!foundExtension)
			{
				throw new InvalidInputException(decodeString(-17314,-25624) + requestedExtensionID
												+ decodeString(-17300,-26615));
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////

	private void validateExtensionSignatures()
	throws IOException,
		InvalidInputException
	{
		// validateExtensions is inherited; when it is false, neither unsigned nor signed
		// extensions are checked.
		if(validateExtensions())
		{
			for (ANEFile file : m_extensions)
			{
				// An unsigned extension fails before any external tool runs; each signed one is
				// checked by a separate process.
				if(!file.isSigned())
				{
					throw new InvalidInputException(file.getFile().getCanonicalPath() + decodeString(-17369,14976));
				}
				invokeANESignatureValidation(file.getFile().getCanonicalPath());
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void addExtensions()
	throws IOException,
		DescriptorValidationException,
		InvalidInputException
	{
		for (ANEFile extension : m_extensions) {
			// add the result of getFilesForPlatform for the platform that we're packaging
			boolean hasTargetPlatform = extension.supportsPlatform(m_targetPlatform,
				m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);

			// The same choice processExtensions made is recomputed here: the target platform's
			// files if supported, otherwise the default platform's.
			String platformID = hasTargetPlatform ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;
			ANEFile.ZipEntryIterator iterator = extension.getFilesForPlatform(platformID);

			ZipFile zipFile = iterator.getZipFile();
			// The central directory is read separately to get each entry's stored permissions,
			// which ZipEntry does not carry.
			CentralDirectoryReader centralDirectoryReader = new CentralDirectoryReader(zipFile);
			
			for(ZipEntry zipEntry : iterator)
			{
				String entryName = zipEntry.getName();

				// searchHeader must succeed before getPermissions is read, because getPermissions
				// reflects the entry just searched; an entry missing from the central directory
				// aborts packaging.
				if(!centralDirectoryReader.searchHeader(entryName))
				{
					throw new IOException(decodeString(-17316,17223) + entryName
											+ decodeString(-17321,28068));
				}

				// Each entry is stored under a fixed prefix plus the extension ID plus its own
				// name, so files of different extensions do not collide.
				getADTStream().addFileFromZipEntry(zipEntry, iterator.getZipFile(), decodeString(-17318,29274) + extension.id() + "" + zipEntry.getName(),
					centralDirectoryReader.getPermissions() );
			}
			
			if(centralDirectoryReader != null)
			{
				centralDirectoryReader.close();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void processAirExtensionPath()
	throws InvalidInputException {
		// An unset variable adds nothing. Entries are split on the platform path separator and
		// trimmed.
		String env = System.getenv(decodeString(-17306,22459));
		if (env != null) {
			String[] paths = env.split(File.pathSeparator);
			for (String path : paths) {
				path = path.trim();
				File file = new File(path);

				// Missing paths and plain files are skipped silently here, unlike a direct
				// addExtensionDir call, which throws for them.
				if (!file.exists() || !file.isDirectory())
					continue;

				// it's not an error if it doesn't contain any .ane's
				addExtensionDir(file);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	private void invokeANESignatureValidation(String path)
	throws IOException,
		SDKDamagedException,
		InvalidInputException {
		// The tool file name gets a suffix only when the system property starts with a fixed
		// prefix.
		boolean appendToolSuffix = System.getProperty(decodeString(-17304,-3887)).startsWith(decodeString(-17312,20282));

		File tool = new File(Utils.getSDKLibDir() + File.separator + decodeString(-17325,-5422) + File.separator + decodeString(-17299,-13696) + File.separator
						+ decodeString(-17375,-25398) + (appendToolSuffix ? decodeString(-17330,24000) : ""));
		// A missing tool means the SDK install is damaged, which is reported separately from bad
		// input.
		if (!tool.exists())
			throw new SDKDamagedException(tool.getPath());

		List<String> command = new ArrayList<String>(6);
		command.add(tool.getAbsolutePath());

		// The runtime option and directory are added to the command before the directory is
		// checked; when none was given, a default runtime directory next to the SDK lib directory
		// must exist but is not passed to the tool.
		if (m_runtimeDir != null)
		{
			command.add(decodeString(-17339,-12035));
			command.add(m_runtimeDir.getAbsolutePath());

			if (!m_runtimeDir.exists())
				throw new InvalidInputException(decodeString(-17342,-16747) + m_runtimeDir.getAbsolutePath());
		}
		else
		{
			File defaultRuntimeDir = new File(Utils.getSDKLibDir().getParent(), decodeString(-17281,26031));

			if (!defaultRuntimeDir.exists())
				throw new SDKDamagedException(decodeString(-17331,-15222));
		}

		// The extension path always comes last, after its option.
		command.add(decodeString(-17367,-21232));
		command.add(path);

		if(DebugFile.isLogging())
		{
			StringBuilder sb = new StringBuilder();
			for(String arg : command)
			{
				sb.append(" ").append(arg);
			}
			DebugFile.log(decodeString(-17373,6557) + sb.toString() + '\n');
		}

		try
		{
			// Utils.execSafely starts the process with no working directory argument.
			Process process = Utils.execSafely(null, command);

			ByteArrayOutputStream stdout = new ByteArrayOutputStream();
			ByteArrayOutputStream stderr = new ByteArrayOutputStream();

			// Both pipes are drained on their own threads while the process runs, so the child
			// cannot stall on a full output buffer.
			OutputEater outEater = new OutputEater(process.getInputStream(), stdout);
			OutputEater errEater = new OutputEater(process.getErrorStream(), stderr);
			outEater.start();
			errEater.start();

			// Joining the reader threads after waitFor makes sure all output is collected before
			// it is decoded.
			process.waitFor();
			outEater.join();
			errEater.join();

			// Stdout and stderr are joined by a space and included in any error message.
			String output = stdout.toString(decodeString(-17341,-14299)) + " " + stderr.toString(decodeString(-17294,-17581));
			// Exit 0 passes; exit codes 2 and 6 give one message; any other code gives a message
			// that also names the code.
			switch (process.exitValue())
			{
				case 0:
					break;
				case 2:
				case 6:
					throw new InvalidInputException(path+decodeString(-17371,-23691)+output);
				default:
					throw new InvalidInputException(decodeString(-17329,23290) +path+ decodeString(-17366,-20858) +process.exitValue()+ decodeString(-17288,26272) +output);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupted wait is reported as an IOException, and the InterruptedException is
			// not kept as the cause.
			throw new IOException(decodeString(-17324,11233));
		}
	}

	//////////////////////////////////////////////////////////////////////////

	protected void setPackageConfiguration(String contents){}
	
	//////////////////////////////////////////////////////////////////////////	

	protected boolean validateAssetFile(ApplicationDescriptor appDescriptor, String content)
				throws InvalidInputException {
		// The base rule accepts every asset; subclasses override this to reject or veto sources
		// for their platform.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////

	protected void setForOutgoingDebuggingConnection(String ip, int port)
							throws IOException{}
	///////////////////////////////////////////////////////////////////////////

	protected void setPreloadSWFPath( String preloadLib ) {}

	///////////////////////////////////////////////////////////////////////////

	protected void setForIncomingDebuggerConnection(int port) throws IOException{}

	///////////////////////////////////////////////////////////////////////////

	protected void addSpecialFiles() throws IOException {
		// The descriptor is written with the same m_sign flag used for the source files.
		getADTStream().addApplicationDescriptor(m_applicationDescriptor, m_sign);
	}

	///////////////////////////////////////////////////////////////////////////

	protected String getMimetype() {
		// Null here; subclasses that copy AIR or AIRI archives return the mimetype written on that
		// path.
		return null;
	}

	///////////////////////////////////////////////////////////////////////////

	public void setDebug(boolean debug) {
		// Stored for subclasses; createPackage does not read it.
		m_debug = debug;
	}

	//////////////////////////////////////////////////////////////////

	protected void setRuntimeDir(File dir) {
		// Read by invokeANESignatureValidation to pass a runtime directory to the tool.
		m_runtimeDir = dir;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void setIntermediateFile(File intermediate) {
		// An intermediate file is treated as an AIRI file, with the same restriction.
		setAIRIFile(intermediate);
	}

	public void setAIRIFile(File intermediate) {
		// An AIRI input and loose sources are exclusive, so this must be called before any
		// addSourceWithPath.
		if (!getSources().isEmpty())
			throw new IllegalStateException(decodeString(-17310,11082));

		m_airiFile = intermediate;
	}

	///////////////////////////////////////////////////////////////////////////

	public void setAIRFile(File airFile) {
		// The same rule as setAIRIFile, though addSourceWithPath itself only refuses after an AIRI
		// file is set.
		if (!getSources().isEmpty())
			throw new IllegalStateException(decodeString(-17338,4537));

		m_airFile = airFile;
	}

	//////////////////////////////////////////////////////////////////

	@Override
	public void addSourceWithPath(File file, String path) {
		// Sources cannot be mixed with an AIRI input already chosen.
		if (m_airiFile != null)
			throw new IllegalStateException(decodeString(-17297,11506));
		if (path.startsWith(""))
			throw new IllegalArgumentException(decodeString(-17319,-10986));
		// The path is normalized for the platform's Unicode form before it becomes a key, so later
		// key comparisons see the normalized text.
		super.addSourceWithPath(file, Utils.performPlatformUnicodePathNormalization(path));
	}

	///////////////////////////////////////////////////////////////////////////

	public void setApplicationDescriptor(File src) {
		// Only stored; it is read when createPackage calls validateApplicationDescriptor.
		m_applicationDescriptorFile = src;
	}

	///////////////////////////////////////////////////////////////////////////

	public void setDescriptor(File src) {
		setApplicationDescriptor(src);
	}

	///////////////////////////////////////////////////////////////////////////

	public ApplicationDescriptor getApplicationDescriptor() {
		return m_applicationDescriptor;
	}

	///////////////////////////////////////////////////////////////////////////

	public void setListener(Listener listener) {
		// The listener is also handed to the ADT stream, so both this packager and the stream can
		// report progress.
		m_listener = listener;
		getADTStream().setListener(listener);
	}

	///////////////////////////////////////////////////////////////////////////
	
	public void addExtensionDir(File dir)
	throws InvalidInputException {
		// Unlike processAirExtensionPath, a bad directory passed here is an error.
		if(!dir.exists() || !dir.isDirectory())
			throw new InvalidInputException(dir.getPath()+decodeString(-17343,8829));

		// Only the directory's own files are scanned, not subdirectories, and only names with the
		// fixed ending are kept.
		for (File file : dir.listFiles()) {
			if (file.getName().endsWith(decodeString(-17320,-5840)))
				m_availableExtensions.add(file);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public void setDeviceSDKDirectory(File deviceSDKDirectory)
	throws InvalidInputException {}

	///////////////////////////////////////////////////////////////////////////

	public void setAIRDownloadURL( String url ) {}

	///////////////////////////////////////////////////////////////////////////
	
	public void setArch(String arch) {}

	///////////////////////////////////////////////////////////////////////////

	public void setAllowAppBundledExtensions(boolean allow) {
		// Changes after construction affect processExtensions and addExtensions in the next
		// createPackage.
		m_allowAppBundledExtensions = allow;
	}

	public void setAllowDeviceBundledExtensions(boolean allow) {
		m_allowDeviceBundledExtensions = allow;
	}

	///////////////////////////////////////////////////////////////////////////

	public List<ANEFile> getExtensions() {
		// The internal list itself is returned, so a caller that changes it changes what
		// addExtensions and validateExtensionSignatures process.
		return m_extensions;
	}

	///////////////////////////////////////////////////////////////////////////

	protected Listener m_listener;
	/**
	 * Built in validateApplicationDescriptor from the file, or taken from the stream when copying
	 * an archive.
	 */
	protected ApplicationDescriptor m_applicationDescriptor = null;
	/**
	 * Candidate ANE files gathered from the environment variable and addExtensionDir; duplicates
	 * are kept.
	 */
	private List<File> m_availableExtensions = new LinkedList<File>();
	/**
	 * Extensions selected in processExtensions, in the order their IDs were requested.
	 */
	private List<ANEFile> m_extensions = new LinkedList<ANEFile>();

	//////////////////////////////////////////////////////////////////////////

	protected File m_airiFile;
	/**
	 * Exclusive with loose sources through setAIRFile; used only when no sources are present.
	 */
	protected File m_airFile;
	protected File m_applicationDescriptorFile;

	private boolean m_allowAppBundledExtensions;
	private boolean m_allowDeviceBundledExtensions;

	/**
	 * Default platform value; the constructor overwrites it with its argument.
	 */
	protected String m_targetPlatform = decodeString(-17311,-22095);

	protected boolean m_debug = false;
	
	// Path of the framework binary we are in the middle of packaging, or null.
	protected String m_frameworkBinaryPath = null;
	// The framework binary file we are in the middle of packaging, or null.
	protected File m_frameworkBinaryFile = null;
	// Set while the entries of a framework directory are being added.
	protected boolean m_isFrameworkDirectory = false;
	// The framework directory that we are adding files for.
	protected String  m_currentFrameworkDirectory = null;

	// Set when the asset catalog is among the sources
	protected boolean m_assetsCar = false;
	
	// Place to store the framework Identifier
	private String frameworkId = null;

	// The runtime directory handed to the signature validation tool
	protected File  m_runtimeDir = null;

	/**
	 * Packed entries; decodeString unpacks an entry on first use into decodedStrings, where it is
	 * cached.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	static {
		// The table holds 81 slots, one per packed entry, filled in order.
		String[] strings = new String[81];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = 'D';
		int offset = -1;
		int key = 119;
		boolean lastBlock = false;
		// Each chunk starts with one length character, and the next length is read right after the
		// chunk ends.
		while (packedLength > 0) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// A 7-step cycle of masks combined with the block key is XORed into each character
				// of a chunk.
				switch (index % 7) {
					case 0: mask = 94; break;
					case 1: mask = 74; break;
					case 2: mask = 8; break;
					case 3: mask = 112; break;
					case 4: mask = 120; break;
					case 5: mask = 17; break;
					default: mask = 19; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Interning means equal results share one instance, which the reference comparisons in
			// createPackage and processExtensions depend on.
			strings[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
			// switch over to the second packed block
			packed = "";
			// The second block uses its own first chunk length and key; lastBlock makes the loop
			// stop after it.
			packedLength = "".length();
			chunkLength = '\u001a';
			offset = -1;
			key = 58;
			lastBlock = true;
		}
		encodedStrings = strings;
		// Cache slots start as null and are filled lazily by decodeString.
		decodedStrings = new String[81];
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception passThrough (Exception e)
	{
		return e;
	}

	// Decodes one of the packed strings on first use and caches the result.
	private static String decodeString(int id, int salt)
	{
		// The low 16 bits of the id XORed with a fixed constant give the table index.
		int index = (id ^ 0xffffbc6c) & 0xffff;
		// An empty table slot yields an empty string, and nothing is cached for it.
		if (encodedStrings[index] == null) return "";
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int seed;
			// A per-string seed is taken from a fixed 256-entry table keyed by the low byte of the
			// first stored character.
			switch (chars[0] & 0xff) {
				case 0: seed = 181; break;
				case 1: seed = 99; break;
				case 2: seed = 137; break;
				case 3: seed = 224; break;
				case 4: seed = 174; break;
				case 5: seed = 195; break;
				case 6: seed = 83; break;
				case 7: seed = 167; break;
				case 8: seed = 245; break;
				case 9: seed = 133; break;
				case 10: seed = 82; break;
				case 11: seed = 121; break;
				case 12: seed = 239; break;
				case 13: seed = 221; break;
				case 14: seed = 176; break;
				case 15: seed = 124; break;
				case 16: seed = 226; break;
				case 17: seed = 228; break;
				case 18: seed = 183; break;
				case 19: seed = 153; break;
				case 20: seed = 248; break;
				case 21: seed = 106; break;
				case 22: seed = 16; break;
				case 23: seed = 222; break;
				case 24: seed = 88; break;
				case 25: seed = 20; break;
				case 26: seed = 215; break;
				case 27: seed = 225; break;
				case 28: seed = 93; break;
				case 29: seed = 142; break;
				case 30: seed = 39; break;
				case 31: seed = 60; break;
				case 32: seed = 45; break;
				case 33: seed = 65; break;
				case 34: seed = 217; break;
				case 35: seed = 42; break;
				case 36: seed = 96; break;
				case 37: seed = 199; break;
				case 38: seed = 110; break;
				case 39: seed = 170; break;
				case 40: seed = 132; break;
				case 41: seed = 29; break;
				case 42: seed = 18; break;
				case 43: seed = 244; break;
				case 44: seed = 136; break;
				case 45: seed = 180; break;
				case 46: seed = 97; break;
				case 47: seed = 33; break;
				case 48: seed = 46; break;
				case 49: seed = 9; break;
				case 50: seed = 236; break;
				case 51: seed = 53; break;
				case 52: seed = 168; break;
				case 53: seed = 242; break;
				case 54: seed = 196; break;
				case 55: seed = 246; break;
				case 56: seed = 58; break;
				case 57: seed = 103; break;
				case 58: seed = 207; break;
				case 59: seed = 134; break;
				case 60: seed = 139; break;
				case 61: seed = 8; break;
				case 62: seed = 108; break;
				case 63: seed = 107; break;
				case 64: seed = 212; break;
				case 65: seed = 30; break;
				case 66: seed = 21; break;
				case 67: seed = 194; break;
				case 68: seed = 230; break;
				case 69: seed = 13; break;
				case 70: seed = 22; break;
				case 71: seed = 169; break;
				case 72: seed = 1; break;
				case 73: seed = 86; break;
				case 74: seed = 203; break;
				case 75: seed = 69; break;
				case 76: seed = 31; break;
				case 77: seed = 101; break;
				case 78: seed = 201; break;
				case 79: seed = 98; break;
				case 80: seed = 255; break;
				case 81: seed = 84; break;
				case 82: seed = 2; break;
				case 83: seed = 113; break;
				case 84: seed = 178; break;
				case 85: seed = 26; break;
				case 86: seed = 7; break;
				case 87: seed = 68; break;
				case 88: seed = 80; break;
				case 89: seed = 126; break;
				case 90: seed = 138; break;
				case 91: seed = 72; break;
				case 92: seed = 70; break;
				case 93: seed = 44; break;
				case 94: seed = 78; break;
				case 95: seed = 129; break;
				case 96: seed = 56; break;
				case 97: seed = 109; break;
				case 98: seed = 213; break;
				case 99: seed = 135; break;
				case 100: seed = 164; break;
				case 101: seed = 198; break;
				case 102: seed = 155; break;
				case 103: seed = 38; break;
				case 104: seed = 111; break;
				case 105: seed = 233; break;
				case 106: seed = 173; break;
				case 107: seed = 144; break;
				case 108: seed = 49; break;
				case 109: seed = 120; break;
				case 110: seed = 211; break;
				case 111: seed = 77; break;
				case 112: seed = 81; break;
				case 113: seed = 200; break;
				case 114: seed = 179; break;
				case 115: seed = 204; break;
				case 116: seed = 247; break;
				case 117: seed = 75; break;
				case 118: seed = 19; break;
				case 119: seed = 182; break;
				case 120: seed = 147; break;
				case 121: seed = 6; break;
				case 122: seed = 73; break;
				case 123: seed = 188; break;
				case 124: seed = 100; break;
				case 125: seed = 123; break;
				case 126: seed = 0; break;
				case 127: seed = 249; break;
				case 128: seed = 87; break;
				case 129: seed = 165; break;
				case 130: seed = 219; break;
				case 131: seed = 115; break;
				case 132: seed = 67; break;
				case 133: seed = 89; break;
				case 134: seed = 24; break;
				case 135: seed = 185; break;
				case 136: seed = 34; break;
				case 137: seed = 162; break;
				case 138: seed = 122; break;
				case 139: seed = 214; break;
				case 140: seed = 10; break;
				case 141: seed = 3; break;
				case 142: seed = 141; break;
				case 143: seed = 209; break;
				case 144: seed = 11; break;
				case 145: seed = 62; break;
				case 146: seed = 15; break;
				case 147: seed = 32; break;
				case 148: seed = 252; break;
				case 149: seed = 235; break;
				case 150: seed = 92; break;
				case 151: seed = 119; break;
				case 152: seed = 161; break;
				case 153: seed = 131; break;
				case 154: seed = 205; break;
				case 155: seed = 37; break;
				case 156: seed = 95; break;
				case 157: seed = 25; break;
				case 158: seed = 184; break;
				case 159: seed = 243; break;
				case 160: seed = 156; break;
				case 161: seed = 154; break;
				case 162: seed = 12; break;
				case 163: seed = 191; break;
				case 164: seed = 112; break;
				case 165: seed = 158; break;
				case 166: seed = 163; break;
				case 167: seed = 238; break;
				case 168: seed = 202; break;
				case 169: seed = 36; break;
				case 170: seed = 140; break;
				case 171: seed = 91; break;
				case 172: seed = 128; break;
				case 173: seed = 118; break;
				case 174: seed = 4; break;
				case 175: seed = 157; break;
				case 176: seed = 117; break;
				case 177: seed = 50; break;
				case 178: seed = 146; break;
				case 179: seed = 250; break;
				case 180: seed = 229; break;
				case 181: seed = 74; break;
				case 182: seed = 151; break;
				case 183: seed = 254; break;
				case 184: seed = 61; break;
				case 185: seed = 105; break;
				case 186: seed = 149; break;
				case 187: seed = 14; break;
				case 188: seed = 63; break;
				case 189: seed = 237; break;
				case 190: seed = 59; break;
				case 191: seed = 41; break;
				case 192: seed = 148; break;
				case 193: seed = 114; break;
				case 194: seed = 171; break;
				case 195: seed = 177; break;
				case 196: seed = 193; break;
				case 197: seed = 54; break;
				case 198: seed = 130; break;
				case 199: seed = 234; break;
				case 200: seed = 47; break;
				case 201: seed = 116; break;
				case 202: seed = 90; break;
				case 203: seed = 102; break;
				case 204: seed = 64; break;
				case 205: seed = 55; break;
				case 206: seed = 85; break;
				case 207: seed = 216; break;
				case 208: seed = 166; break;
				case 209: seed = 48; break;
				case 210: seed = 5; break;
				case 211: seed = 28; break;
				case 212: seed = 145; break;
				case 213: seed = 197; break;
				case 214: seed = 23; break;
				case 215: seed = 143; break;
				case 216: seed = 104; break;
				case 217: seed = 76; break;
				case 218: seed = 172; break;
				case 219: seed = 175; break;
				case 220: seed = 240; break;
				case 221: seed = 227; break;
				case 222: seed = 66; break;
				case 223: seed = 190; break;
				case 224: seed = 152; break;
				case 225: seed = 27; break;
				case 226: seed = 189; break;
				case 227: seed = 187; break;
				case 228: seed = 52; break;
				case 229: seed = 17; break;
				case 230: seed = 71; break;
				case 231: seed = 220; break;
				case 232: seed = 79; break;
				case 233: seed = 218; break;
				case 234: seed = 127; break;
				case 235: seed = 223; break;
				case 236: seed = 192; break;
				case 237: seed = 43; break;
				case 238: seed = 57; break;
				case 239: seed = 125; break;
				case 240: seed = 94; break;
				case 241: seed = 241; break;
				case 242: seed = 51; break;
				case 243: seed = 40; break;
				case 244: seed = 232; break;
				case 245: seed = 253; break;
				case 246: seed = 159; break;
				case 247: seed = 231; break;
				case 248: seed = 208; break;
				case 249: seed = 251; break;
				case 250: seed = 160; break;
				case 251: seed = 150; break;
				case 252: seed = 206; break;
				case 253: seed = 210; break;
				case 254: seed = 186; break;
				default: seed = 35; break;
			}
			// Each key byte is a salt byte minus the seed, wrapped into 0–255; for example, a low
			// byte of 16 and a seed of 32 give −16, which becomes 240.
			int evenKey = (salt & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			// The odd key uses the second-lowest byte of the salt in the same way.
			int oddKey = ((salt & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Even and odd positions use separate running keys, so neighbouring characters are
			// unpacked independently.
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] = (char) (chars[pos] ^ evenKey);
					// After each character, its key is rotated right by 3 within 8 bits and XORed
					// with the character just produced, so each step depends on all earlier output
					// at that parity.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
				} else {
					chars[pos] = (char) (chars[pos] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
				}
			}
			// The result is interned and cached, so later calls return the same instance without
			// unpacking again.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}

}

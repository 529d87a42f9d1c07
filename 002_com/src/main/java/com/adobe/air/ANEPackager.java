/*
 * Builds a native-extension package from a SWC library, a main extension descriptor and
 * per-platform files, or re-wraps an already built unsigned package, writing everything through an
 * AIROutputStream. Callers first supply inputs through the setters and the addExtension methods.
 * These fill the inherited source map and record each platform that received files. createPackage
 * then unpacks the SWC into a temporary directory, optionally runs validate, and streams the
 * special files followed by every source. Validation checks SWF versions, that declared and
 * supplied platforms match exactly, and each platform's descriptor, dependencies and native
 * library, with all literal text coming from decode.
 */
package com.adobe.air;

import com.adobe.air.apk.AndroidExtensionDescriptor;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.ipa.IosExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public final class ANEPackager extends ADTPackager
{
	/**
	 * Set while checking an iOS-family platform descriptor, from its minimum SDK version. When
	 * true, the universal-binary checks on one particular platform's native library and
	 * dependencies are skipped. Nothing resets it between platforms, so a later descriptor without
	 * a version keeps the value left by an earlier one.
	 */
	private boolean isIOSElevenAndAbove = false;
	
	public ANEPackager()
	{
		// The static initializer has already run here, so decode has its table. The stream
		// installed next is what getStream casts back, so it must stay an AIROutputStream.
		super(decode(-26678, -1550));
		setStream(new AIROutputStream());
	}

	/**
	 * Lowest SWF version (10) accepted for the root library SWF and for every per-platform SWF in
	 * validate.
	 */
	protected static final int MIN_SWF_VERSION = 0xA;

	// assigned in the static initializer once the string table is decoded
	public static final String PATH_PLATFORM_OPTIONS;
	protected static final String PATH_LIBRARY_SWF;
	protected static final String PATH_CATALOG;

	/**
	 * SWC that createPackage unzips into a temporary directory; only read when no intermediate
	 * file is set.
	 */
	private File m_swcFile;
	/**
	 * Main descriptor: parsed in validate and written into the package by addSpecialFiles.
	 */
	private File m_extensionDescriptorFile;

	/**
	 * When non-null, createPackage copies this package's entries instead of extracting and
	 * validating the SWC.
	 */
	private File m_unsignedAneFile;

	/**
	 * Names of platforms given files through the addExtension methods; validate requires this set
	 * to equal the platforms the descriptor declares.
	 */
	private HashSet<String> m_implementedPlatformNames =            new HashSet<String>();

	// Create a list with supported platforms
	private LinkedList<String> m_supportedPlatforms = new LinkedList<String>(Arrays.asList(
			decode(-26655, 682),
			decode(-26721, 24253),
			decode(-26647, -32175),
			decode(-26661, -21581),
			decode(-26684, 23768),
			decode(-26727, -22591),
			decode(-26668, 13571),
			decode(-26736, -16641),
			decode(-26722, -16773),
			decode(-26669, 4681),
			decode(-26665, 12487),
			decode(-26674, 29403),
			decode(-26658, 8772),
			decode(-26651, -5954),
			decode(-26631, -29890),
			decode(-26670, 31664)));

	/**
	 * Precondition: createPackage has already added the extracted SWC to the source map, whose
	 * keys are archive paths. Checks run in this order, and the first failure throws
	 * InvalidInputException: two required SWC entries, root SWF version, namespace version for one
	 * platform, exact match of declared and implemented platforms, then per platform its SWF,
	 * optional descriptor and native library.
	 */
	protected void validate(File swf) throws InvalidInputException,IOException {
		ExtensionDescriptor desc = new ExtensionDescriptor(m_extensionDescriptorFile, true);
		SortedMap<String,File> sources = getSources();
		// Both entries must be present in the extracted SWC; either one missing reports the SWC's
		// canonical path.
		if (!sources.containsKey(decode(-26659, 25989)))
			throw new InvalidInputException(decode(-26641, -23919) + m_swcFile.getCanonicalPath());
		if (!sources.containsKey(decode(-26660, 29507)))
			throw new InvalidInputException(decode(-26641, -23919) + m_swcFile.getCanonicalPath());
		
		// VALIDATE SWF VERSION
		int version = Utils.getSWFVersion(swf);
		
		if (version < MIN_SWF_VERSION)
			throw new InvalidInputException(decode(-26644, -4002));

		// The upper bound comes from the main descriptor. For example, with a maximum of 30,
		// version 31 fails while 10 through 30 pass.
		int maxversion = desc.maxSWFVersion();
		
		if (version > maxversion)
			throw new InvalidInputException(decode(-26652, -5816) + maxversion + decode(-26653, 3609));

		// namespace versions below 24 do not allow this platform
		Map<String, ExtensionDescriptor.Platform> platformMap = desc.applicationDeployedPlatforms();
		Set<String> platformKeySet = platformMap.keySet();
		String airNameSpace = desc.getNamespaceURI();
		// The namespace URI is split and its sixth piece is read as a number. A URI with fewer
		// than six pieces throws ArrayIndexOutOfBoundsException, and a non-numeric piece throws
		// NumberFormatException. A value below 24 forbids the one platform name tested here.
		String[] parts = airNameSpace.split(decode(-26750, -14576));
		if(Float.valueOf(parts[5]) < 24.0 && platformKeySet.contains(decode(-26722, -16773))){
			throw new InvalidInputException(decode(-26638, 3246));
		}
		
		// First difference: platforms that got files but are not declared. For example,
		// implemented {A, B} and declared {A} leaves [B], and B is named in the error; only the
		// first leftover is reported.
		LinkedList<String> platformImplMismatches = new LinkedList<String>(m_implementedPlatformNames);
		platformImplMismatches.removeAll(platformKeySet);
		if (platformImplMismatches.size() > 0)
			throw new InvalidInputException(decode(-26687, 12016) + platformImplMismatches.getFirst());

		// Reverse difference: declared platforms with no files added. Together the two checks
		// require both sets to be equal.
		platformImplMismatches = new LinkedList<String>(platformKeySet);
		platformImplMismatches.removeAll(m_implementedPlatformNames);
		if (platformImplMismatches.size() > 0)
			throw new InvalidInputException(decode(-26681, -693) + platformImplMismatches.getFirst());

		// VALIDATE PLATFORMS
		for (ExtensionDescriptor.Platform p : platformMap.values()) {
			String platform = p.name;
			
			// every platform must contain its own SWF
			String root = decode(-26640, -29168) + platform + decode(-26683, 24453);
			// Each declared platform needs its own library SWF under its folder, held to the same
			// version bounds as the root SWF.
			if (!sources.containsKey(root))
				throw new InvalidInputException(decode(-26676, 25067) + platform);
			version = Utils.getSWFVersion(sources.get(root));
			if (version < MIN_SWF_VERSION)
				throw new InvalidInputException(decode(-26730, -31333)+platform+decode(-26643, -21874) + MIN_SWF_VERSION + decode(-26645, 10433));
			if (version > maxversion)
				throw new InvalidInputException(decode(-26688, -2470) + platform+decode(-26636, 32450) + maxversion + decode(-26731, 11090));

			root = decode(-26640, -29168) + platform + "" + decode(-26637, -17073);
			// platform-specific extension descriptor check
			if (sources.containsKey(root)) {
				File platformDescriptor = sources.get(root);
				// Only runs when the platform's descriptor entry exists. It may update
				// isIOSElevenAndAbove, which the native library check below reads, so this call
				// must stay before that check.
				validatePlatformExtensionDescriptor(platformDescriptor.getAbsoluteFile(), platform, desc);
			}
			
			// validation for the native libraries
			root = decode(-26640, -29168) + platform + "" + p.nativeLibrary;
			// nativeLibraryPath starts as the declared name and only feeds error messages; root is
			// the archive key that must exist.
			String nativeLibraryPath = p.nativeLibrary;
			// For one platform name, a native library present in the sources must be a universal
			// binary. This is not required when that platform's descriptor raised the minimum SDK
			// to 11 or more.
			if (platform.equals(decode(-26668, 13571)) && 
				p.nativeLibrary != null && 
				!isIOSElevenAndAbove &&
				getSources().get(root) != null &&
				!IPAUtils.hasUniversalIOSBinary(getSources().get(root).getAbsolutePath())) {
				throw new InvalidInputException(decode(-26633, -13229) + getSources().get(root).getName() + decode(-26733, -24328));
			}
			
			// for these platforms the library is looked up with its name cut at the last separator
			if ((decode(-26656, -529).equalsIgnoreCase(platform) || decode(-26646, -26291).equalsIgnoreCase(platform)) && (p.nativeLibrary != null)) {
				// Example: an eight-character name whose last separator is at index 5 keeps its
				// first five characters, which are appended to both the key and the reported path.
				// No separator gives -1 and an error instead of a substring call.
				int extension_position = p.nativeLibrary.lastIndexOf(decode(-26632, -25646));
				if (extension_position == -1)
					throw new InvalidInputException(decode(-26677, -2901)+nativeLibraryPath+decode(-26726, -19135)+platform+decode(-26679, 9652));
				String goodfilename = p.nativeLibrary.substring(0, extension_position);

				root = root + "" + goodfilename;
				nativeLibraryPath = nativeLibraryPath + "" + goodfilename;
			}

			// A declared native library must finally exist under the computed key; platforms that
			// declare none skip this check.
			if (p.nativeLibrary != null && !sources.containsKey(root))
				throw new InvalidInputException(decode(-26685, -20072) + nativeLibraryPath + decode(-26648, -5270) + platform);
		}
	}

	/**
	 * Checks one platform descriptor against the main one. Its reader type is chosen by platform
	 * name, and its namespace must equal the main namespace. Its declared dependencies and
	 * resource folders must also exist in the source map.
	 */
	private void validatePlatformExtensionDescriptor(File platformDescriptor, String platformName, ExtensionDescriptor extensionDescriptor) throws 
		DescriptorValidationException, InvalidInputException, IOException {
		// A descriptor missing on disk fails before parsing, reported with its absolute path.
		if (!platformDescriptor.exists()) {
			throw new InvalidInputException (decode(-26734, -29693) + platformDescriptor.getAbsolutePath());
		}

		PlatformExtensionDescriptor ped = null;
		// Four platform names select the iOS descriptor reader and five select the Android one;
		// any other name with a descriptor fails. These lists are separate from
		// m_supportedPlatforms.
		if (platformName.equals (decode(-26629, 6384)) || platformName.equals (decode(-26671, -4769)) ||
			platformName.equals (decode(-26630, 18009)) || platformName.equals (decode(-26732, -13593))) {
			ped = new IosExtensionDescriptor (platformDescriptor);
			String minimumiOSVersion = ((IosExtensionDescriptor)ped).sdkVersion();
			if (minimumiOSVersion != null) {
				// The first piece of the minimum SDK version decides the flag: a first piece of 12
				// sets it and 10 clears it. A non-numeric first piece throws
				// NumberFormatException, and a descriptor with no version leaves the flag
				// unchanged.
				String[] version = minimumiOSVersion.split(decode(-26650, -23876));
				if (version != null && version.length > 0) {
					isIOSElevenAndAbove = Integer.parseInt(version[0]) >= 11;
				}
			}
		} else if (platformName.equals (decode(-26663, 3880)) || platformName.equals (decode(-26735, 24223)) ||
			platformName.equals (decode(-26625, 4707)) || platformName.equals (decode(-26682, -27614)) ||
			platformName.equals (decode(-26667, 20757))) {
			ped = new AndroidExtensionDescriptor (platformDescriptor);
		} else {
			throw new InvalidInputException (decode(-26627, -25855)+platformName);
		}

		// Exact string comparison, so any difference in the URI fails.
		if (!ped.getNamespaceURI().equals(extensionDescriptor.getNamespaceURI()))
			throw new InvalidInputException (decode(-26680, -8700)+platformDescriptor.getName()+decode(-26626, -21747));

		if (ped instanceof IosExtensionDescriptor)
		{
			List<String> dependencies = ((IosExtensionDescriptor)ped).dependencies();
			if (dependencies != null && dependencies.size() > 0)
			{
				SortedMap<String,File> sources = getSources();
				// Dependency keys are built from a fixed prefix, the platform name and the
				// dependency path as written in the descriptor.
				String common_iOS_driver_root = decode(-26725, -29720) + platformName + "";
				for (String dep : dependencies)
				{
					String root_folder = null;
					
					if (isFramework(dep)) {
						File framework_path = new File(dep);
						String framework_name = framework_path.getName();
						// For a framework, the key points at the binary inside its folder. Dep
						// "Libs/Bar.ext" gives name "Bar.ext" and key prefix + platform +
						// "Libs/Bar.ext/Bar". A name without '.' makes lastIndexOf return -1, and
						// substring then throws StringIndexOutOfBoundsException.
						root_folder = common_iOS_driver_root + dep + '/' + framework_name.substring(0, framework_name.lastIndexOf('.'));
					} else {
						root_folder = common_iOS_driver_root + dep;
					}
					
					// Each listed dependency must be in the sources; the first missing one stops
					// validation.
					if (!sources.containsKey(root_folder))
						throw new InvalidInputException(decode(-26673, -29514) + dep+decode(-26724, 14081)+platformName);
					
					// Applies the same universal-binary rule as the native library check in
					// validate, for the same platform name, to each dependency; it is skipped when
					// isIOSElevenAndAbove is true.
					if (platformName.equals(decode(-26668, 13571))) {
						if (getSources().get(root_folder) != null) {
							if (!isIOSElevenAndAbove) {
								if (!IPAUtils.hasUniversalIOSBinary(getSources().get(root_folder).getAbsolutePath())) {
									throw new InvalidInputException(decode(-26728, -5816) + getSources().get(root_folder).getName() + decode(-26686, 29307));
								}
							}
						}
					}
				}
			}
		}
		else if (ped instanceof AndroidExtensionDescriptor)
		{
			SortedMap<String,File> sources = getSources();
			String common_iOS_driver_root = decode(-26640,-29168) + platformName + "";
			// Android dependencies are matched as exact keys, with no framework handling.
			for (String d : ((AndroidExtensionDescriptor)ped).dependencies())
			{
				String root_folder = common_iOS_driver_root + d;
				if (!sources.containsKey(root_folder))
					throw new InvalidInputException(decode(-26654,-29831) + d + decode(-26752,-29111) + platformName);
			}
			
			for (String r : ((AndroidExtensionDescriptor)ped).resourceFolders())
			{
				// Resource folders are directories, so any source key starting with the folder
				// prefix counts. The scan walks the keys in sorted order and stops at the first
				// match, so a folder with no files under it fails.
				String resource_root = common_iOS_driver_root+r+"";
				boolean found = false;
				Iterator<String> keys = sources.keySet().iterator();
				while (keys.hasNext())
				{
					String key = keys.next();
					if (key.startsWith(resource_root))
					{
						found = true;
						break;
					}
				}
				if (!found)
					throw new InvalidInputException(decode(-26729,-9878)+ r + decode(-26752,-29111)+platformName);
			}
		}
	}

	/**
	 * Writes to the temporary output prepared by setOutput, then renames it into place. With an
	 * intermediate file, its entries are copied with no extraction or validation. Otherwise the
	 * SWC is unpacked, validated when m_validate is set, and the special files plus all sources
	 * are streamed. Signing only happens when m_sign is set.
	 */
	@Override
	public void createPackage() throws IOException, GeneralSecurityException
	{
		if (m_unsignedAneFile != null)
		{
			getStream().addANEFile(ANEFile.getZipFile(m_unsignedAneFile), false);
		}
		else
		{
			// The directory is created in the output's parent directory and registered for cleanup
			// before extraction, so a failed extraction still leaves it on the cleanup list.
			File tmp_unpackage_dir = Utils.createTempDirectory(getOutput().getAbsoluteFile().getParentFile());
			addFileForCleanup(tmp_unpackage_dir);
			try {
				// Any extraction failure becomes InvalidInputException carrying the SWC path, or
				// an empty path when no SWC was set.
				Utils.extractZipFile(m_swcFile, tmp_unpackage_dir, "");
			} catch (Exception e) {
				throw new InvalidInputException(decode(-26628,-11147)+(m_swcFile == null ? "" : m_swcFile.getCanonicalPath()));
			}
			// Registering the extracted tree as sources must come before validate, which looks up
			// entries through getSources().
			addSourceFileOrDir(tmp_unpackage_dir, tmp_unpackage_dir);
			if (m_validate) {
			       // The SWF checked is the library file at a fixed path inside the extracted
			       // tree.
			       validate(new File(tmp_unpackage_dir, decode(-26635, -24108)));
			}
			if (getOutput() == null)
				throw new IllegalStateException(decode(-26639,-27832));

			// Special files are written before the loop, so the mimetype and main descriptor
			// precede every source entry in the stream.
			addSpecialFiles();
			// Sources come from a SortedMap, so entries are written in key order, and each is
			// signed only when m_sign is true.
			for (String source : getSources().keySet()) {
				File f = getSources().get(source);
				getStream().addFile(f, source, m_sign);
			}
		}

		// finalizeSig runs only for signed packages and must come before close and renameOutput.
		if (m_sign) {
			getStream().finalizeSig();
		}
		getStream().close();
		// Moves the finished temporary file to the output location given to setOutput.
		renameOutput();
	}

	/**
	 * Builds an unsigned package by clearing m_sign before createPackage; the flag stays false
	 * afterward.
	 */
	@Override
	public void createIntermediate() throws IOException {
		m_sign = false;
		try {
			createPackage();
		} catch (GeneralSecurityException e) {
			// This override may only throw IOException, so the checked exception is rethrown as a
			// RuntimeException, and its cause is not kept.
			throw new RuntimeException(decode(-26664,-340));
		}
	}

	@Override
	public void setOutput(File output) throws FileNotFoundException, IOException {
		super.setOutput(output);
		// All stream output goes to this temporary file, which createPackage renames when done, so
		// setOutput must be called before createPackage.
		initTempFile(decode(-26649,-20269));
	}

	protected void addSpecialFiles() throws IOException {
		// The mimetype and main descriptor are written with the same signing flag as the sources.
		getStream().addMimeTypeFile(decode(-26662, -15971), m_sign);
		getStream().addFile(m_extensionDescriptorFile,decode(-26751,-3955), m_sign);
	}

	@Override
	public void setPrivateKey(PrivateKey key) {
		super.setPrivateKey(key);
		// Setting a key also installs a fixed timestamp URL, replacing any URL set earlier, so a
		// custom URL must be set after the key.
		setTimestampURL(decode(-26672, -31953));
	}

	@Override
	public void setCertificateChain(Certificate[] chain) throws CertificateException {
		// The chain is checked first, so a chain that makes validateSigningCertificate throw is
		// never stored.
		validateSigningCertificate(chain);
		super.setCertificateChain(chain);
	}

	//
	// ANEPackager-specific files
	//

	// main SWC
	public void setSWC(File swc) {
		m_swcFile = swc;
	}

	// previously packaged unsigned ANE
	@Override
	public void setIntermediateFile(File ane) {
		// A non-null file makes createPackage take the copy path and ignore the SWC, descriptor
		// and platform files.
		m_unsignedAneFile = ane;
	}

	// extension descriptor
	public void setExtensionDescriptor(File xml) {
		m_extensionDescriptorFile = xml;
	}

	//
	// PlatformOptions
	//

	// extension descriptor for a platform
	public void setPlatformExtensionDescriptor(File bin, String platformName) {
		// Stored under a fixed name in the platform's folder; this also counts the platform as
		// implemented.
		addExtensionFileWithPath(bin, platformName, decode(-26634, 17657));
	}

	// add a file or directory for a platform
	public void addExtensionFileOrDir(File file, File location, String platformName) {
		// Recording the name here lets validate match supplied platforms against declared ones. A
		// declared platform with no files added fails validation.
		m_implementedPlatformNames.add(platformName);
		addMetaFileOrDir(file, location, platformName);
	}

	// include a file at the given path under the platform
	public void addExtensionFileWithPath(File file, String platformName, String path)
	{
		// The path is Unicode-normalized before it is checked and before the archive key is built,
		// so equivalent spellings map to one key.
		String normalizedPath = Utils.performPlatformUnicodePathNormalization(path);
		if (normalizedPath.startsWith("") || normalizedPath.length() == 0)
			throw new IllegalArgumentException(decode(-26642,-31868) + path + decode(-26657,18941)+file.getPath());

		m_implementedPlatformNames.add(platformName);

		// The archive key is the platform name followed by the normalized path.
		addMetaWithPath(file, platformName + "" + normalizedPath);
	}

	@Override
	protected AIROutputStream getStream() {
		// The cast holds while the stream is the AIROutputStream installed in the constructor; a
		// different stream set later would raise ClassCastException here.
		return (AIROutputStream) super.getStream();
	}

	public boolean isSupportedPlatform(String platformName) {
		// Exact, case-sensitive lookup among the sixteen names; validate's platform checks do not
		// consult this list.
		return m_supportedPlatforms.contains(platformName);
	}

	public String supportedPlatforms() {
		// Uses List.toString, giving the names in list order inside brackets, separated by a comma
		// and a space.
		return m_supportedPlatforms.toString();
	}

	/**
	 * Case-sensitive suffix test on the dependency string as written; no file-system lookup is
	 * made.
	 */
	private boolean isFramework(String dep) {
		// Just by looking at the location of the dependency
		// we cannot say whether a dependency is a Framework,
		// so it is decided by the ending of its name
		return dep.endsWith(decode(-26723,11179));
	}

	/**
	 * Entries are built once in the static initializer, indexed 0 to 83, and read only by decode.
	 */
	private final static String[] stringTable;
	/**
	 * Per-index decode results, filled lazily by decode; null means the entry has not been
	 * computed yet.
	 */
	private final static String[] stringCache;

	// decodes the string table from two encoded blocks of length-prefixed chunks
	static {
		// Each chunk of a block is XORed with the block key combined with a repeating
		// seven-character pattern chosen by position modulo 7, then stored interned in the next
		// slot. The character right after a chunk gives the next chunk's length. When a block runs
		// out, the loop switches once to the second block with chunk 26 and key 123, then stops.
		String[] data = new String[84];
		int index = 0;
		String raw = "";
		int len = raw.length();
		int chunk = 11;
		int key = 87;
		int current = -1;
		boolean lastBlock = false;
		while (len > 0) {
			// Steps past the length character just read; on a block's first pass it moves from -1
			// to 0.
			current++;
			char[] chars = raw.substring(current, current + chunk).toCharArray();
			int offset = 0;
			do {
				chars[offset] = (char) (chars[offset] ^ (key ^ (offset % 7 == 0 ? 'i' : (offset % 7 == 1 ? 'a' : (offset % 7 == 2 ? '0' : (offset % 7 == 3 ? 'b' : (offset % 7 == 4 ? '!' : (offset % 7 == 5 ? 'y' : 'W'))))))));
				offset++;
			} while (offset < chars.length);
			data[index++] = new String(chars).intern();
			current += chunk;
			if (current < len) {
				chunk = raw.charAt(current);
				continue;
			}
			if (lastBlock)
				break;
			lastBlock = true;
			raw = "";
			len = raw.length();
			chunk = 26;
			key = 123;
			current = -1;
		}

		// The tables are assigned before the three path constants because decode reads them;
		// deriving those constants earlier would hit null tables.
		stringTable = data;
		stringCache =  new String[84];
		PATH_PLATFORM_OPTIONS = decode(-26749, 22074);
		PATH_LIBRARY_SWF = decode(-26675, 22021);
		PATH_CATALOG = decode(-26666, 10750);
	}

	/**
	 * Returns the string for an index encoded in s. On first use it decodes the entry with keys
	 * derived from k2 and the entry's first character, then caches the interned result. An empty
	 * table slot yields "".
	 */
	private static String decode(int s, int k2) {
		// For example, s = -26678 is 0xFFFF97CA, and XOR with 0xFFFF97D3 leaves 0x19, so the index
		// is 25. Every index must be below 84, the table size.
		int t = (s ^ 0xffff97d3) & 0xFFFF;
		if (stringTable[t] == null) return "";
		if (stringCache[t] == null) {
			char[] c = stringTable[t].toCharArray();
            int k1;
            // The low byte of the first character selects k1 through a fixed mapping, with 255
            // taking the default.
            switch (c[0] & 0xff)
            {
                case 0: k1 = 26; break;
                case 1: k1 = 235; break;
                case 2: k1 = 153; break;
                case 3: k1 = 166; break;
                case 4: k1 = 21; break;
                case 5: k1 = 194; break;
                case 6: k1 = 139; break;
                case 7: k1 = 185; break;
                case 8: k1 = 151; break;
                case 9: k1 = 7; break;
                case 10: k1 = 227; break;
                case 11: k1 = 50; break;
                case 12: k1 = 249; break;
                case 13: k1 = 51; break;
                case 14: k1 = 245; break;
                case 15: k1 = 59; break;
                case 16: k1 = 48; break;
                case 17: k1 = 143; break;
                case 18: k1 = 157; break;
                case 19: k1 = 27; break;
                case 20: k1 = 197; break;
                case 21: k1 = 112; break;
                case 22: k1 = 187; break;
                case 23: k1 = 250; break;
                case 24: k1 = 237; break;
                case 25: k1 = 198; break;
                case 26: k1 = 87; break;
                case 27: k1 = 221; break;
                case 28: k1 = 74; break;
                case 29: k1 = 133; break;
                case 30: k1 = 252; break;
                case 31: k1 = 222; break;
                case 32: k1 = 122; break;
                case 33: k1 = 193; break;
                case 34: k1 = 115; break;
                case 35: k1 = 111; break;
                case 36: k1 = 58; break;
                case 37: k1 = 124; break;
                case 38: k1 = 14; break;
                case 39: k1 = 202; break;
                case 40: k1 = 199; break;
                case 41: k1 = 0; break;
                case 42: k1 = 135; break;
                case 43: k1 = 215; break;
                case 44: k1 = 178; break;
                case 45: k1 = 156; break;
                case 46: k1 = 97; break;
                case 47: k1 = 254; break;
                case 48: k1 = 141; break;
                case 49: k1 = 118; break;
                case 50: k1 = 149; break;
                case 51: k1 = 83; break;
                case 52: k1 = 18; break;
                case 53: k1 = 152; break;
                case 54: k1 = 96; break;
                case 55: k1 = 53; break;
                case 56: k1 = 203; break;
                case 57: k1 = 13; break;
                case 58: k1 = 224; break;
                case 59: k1 = 81; break;
                case 60: k1 = 190; break;
                case 61: k1 = 209; break;
                case 62: k1 = 181; break;
                case 63: k1 = 22; break;
                case 64: k1 = 146; break;
                case 65: k1 = 121; break;
                case 66: k1 = 61; break;
                case 67: k1 = 88; break;
                case 68: k1 = 78; break;
                case 69: k1 = 79; break;
                case 70: k1 = 33; break;
                case 71: k1 = 236; break;
                case 72: k1 = 175; break;
                case 73: k1 = 94; break;
                case 74: k1 = 201; break;
                case 75: k1 = 229; break;
                case 76: k1 = 103; break;
                case 77: k1 = 70; break;
                case 78: k1 = 75; break;
                case 79: k1 = 54; break;
                case 80: k1 = 155; break;
                case 81: k1 = 15; break;
                case 82: k1 = 37; break;
                case 83: k1 = 186; break;
                case 84: k1 = 126; break;
                case 85: k1 = 66; break;
                case 86: k1 = 225; break;
                case 87: k1 = 167; break;
                case 88: k1 = 160; break;
                case 89: k1 = 17; break;
                case 90: k1 = 90; break;
                case 91: k1 = 114; break;
                case 92: k1 = 150; break;
                case 93: k1 = 129; break;
                case 94: k1 = 68; break;
                case 95: k1 = 65; break;
                case 96: k1 = 30; break;
                case 97: k1 = 29; break;
                case 98: k1 = 16; break;
                case 99: k1 = 82; break;
                case 100: k1 = 42; break;
                case 101: k1 = 200; break;
                case 102: k1 = 140; break;
                case 103: k1 = 218; break;
                case 104: k1 = 243; break;
                case 105: k1 = 176; break;
                case 106: k1 = 64; break;
                case 107: k1 = 247; break;
                case 108: k1 = 28; break;
                case 109: k1 = 255; break;
                case 110: k1 = 40; break;
                case 111: k1 = 159; break;
                case 112: k1 = 85; break;
                case 113: k1 = 213; break;
                case 114: k1 = 177; break;
                case 115: k1 = 101; break;
                case 116: k1 = 192; break;
                case 117: k1 = 67; break;
                case 118: k1 = 219; break;
                case 119: k1 = 234; break;
                case 120: k1 = 106; break;
                case 121: k1 = 239; break;
                case 122: k1 = 206; break;
                case 123: k1 = 100; break;
                case 124: k1 = 230; break;
                case 125: k1 = 98; break;
                case 126: k1 = 228; break;
                case 127: k1 = 102; break;
                case 128: k1 = 95; break;
                case 129: k1 = 216; break;
                case 130: k1 = 130; break;
                case 131: k1 = 174; break;
                case 132: k1 = 55; break;
                case 133: k1 = 134; break;
                case 134: k1 = 204; break;
                case 135: k1 = 142; break;
                case 136: k1 = 71; break;
                case 137: k1 = 6; break;
                case 138: k1 = 138; break;
                case 139: k1 = 207; break;
                case 140: k1 = 92; break;
                case 141: k1 = 162; break;
                case 142: k1 = 34; break;
                case 143: k1 = 84; break;
                case 144: k1 = 46; break;
                case 145: k1 = 180; break;
                case 146: k1 = 109; break;
                case 147: k1 = 39; break;
                case 148: k1 = 244; break;
                case 149: k1 = 125; break;
                case 150: k1 = 49; break;
                case 151: k1 = 144; break;
                case 152: k1 = 62; break;
                case 153: k1 = 223; break;
                case 154: k1 = 196; break;
                case 155: k1 = 217; break;
                case 156: k1 = 76; break;
                case 157: k1 = 20; break;
                case 158: k1 = 148; break;
                case 159: k1 = 123; break;
                case 160: k1 = 163; break;
                case 161: k1 = 251; break;
                case 162: k1 = 35; break;
                case 163: k1 = 4; break;
                case 164: k1 = 238; break;
                case 165: k1 = 31; break;
                case 166: k1 = 240; break;
                case 167: k1 = 168; break;
                case 168: k1 = 119; break;
                case 169: k1 = 9; break;
                case 170: k1 = 188; break;
                case 171: k1 = 77; break;
                case 172: k1 = 116; break;
                case 173: k1 = 170; break;
                case 174: k1 = 12; break;
                case 175: k1 = 171; break;
                case 176: k1 = 253; break;
                case 177: k1 = 72; break;
                case 178: k1 = 117; break;
                case 179: k1 = 233; break;
                case 180: k1 = 179; break;
                case 181: k1 = 44; break;
                case 182: k1 = 107; break;
                case 183: k1 = 173; break;
                case 184: k1 = 89; break;
                case 185: k1 = 32; break;
                case 186: k1 = 99; break;
                case 187: k1 = 172; break;
                case 188: k1 = 136; break;
                case 189: k1 = 189; break;
                case 190: k1 = 8; break;
                case 191: k1 = 191; break;
                case 192: k1 = 69; break;
                case 193: k1 = 231; break;
                case 194: k1 = 11; break;
                case 195: k1 = 137; break;
                case 196: k1 = 73; break;
                case 197: k1 = 120; break;
                case 198: k1 = 43; break;
                case 199: k1 = 41; break;
                case 200: k1 = 208; break;
                case 201: k1 = 220; break;
                case 202: k1 = 242; break;
                case 203: k1 = 93; break;
                case 204: k1 = 38; break;
                case 205: k1 = 147; break;
                case 206: k1 = 63; break;
                case 207: k1 = 248; break;
                case 208: k1 = 3; break;
                case 209: k1 = 24; break;
                case 210: k1 = 1; break;
                case 211: k1 = 154; break;
                case 212: k1 = 10; break;
                case 213: k1 = 131; break;
                case 214: k1 = 161; break;
                case 215: k1 = 128; break;
                case 216: k1 = 232; break;
                case 217: k1 = 2; break;
                case 218: k1 = 183; break;
                case 219: k1 = 212; break;
                case 220: k1 = 132; break;
                case 221: k1 = 25; break;
                case 222: k1 = 241; break;
                case 223: k1 = 169; break;
                case 224: k1 = 158; break;
                case 225: k1 = 182; break;
                case 226: k1 = 214; break;
                case 227: k1 = 23; break;
                case 228: k1 = 104; break;
                case 229: k1 = 184; break;
                case 230: k1 = 86; break;
                case 231: k1 = 105; break;
                case 232: k1 = 210; break;
                case 233: k1 = 80; break;
                case 234: k1 = 145; break;
                case 235: k1 = 110; break;
                case 236: k1 = 47; break;
                case 237: k1 = 36; break;
                case 238: k1 = 45; break;
                case 239: k1 = 19; break;
                case 240: k1 = 226; break;
                case 241: k1 = 56; break;
                case 242: k1 = 52; break;
                case 243: k1 = 195; break;
                case 244: k1 = 205; break;
                case 245: k1 = 246; break;
                case 246: k1 = 57; break;
                case 247: k1 = 211; break;
                case 248: k1 = 113; break;
                case 249: k1 = 127; break;
                case 250: k1 = 165; break;
                case 251: k1 = 91; break;
                case 252: k1 = 108; break;
                case 253: k1 = 5; break;
                case 254: k1 = 60; break;
                default: k1 = 164; break;
            }
			// Two running keys come from k2's low and high bytes, each minus k1 and masked to
			// 0..255. For k2 = -1550, (k2 & 0xFFFF) is 0xF9F2, so the starting bytes are 0xF2 and
			// 0xF9.
			int k3 = 0xff & (k2 - k1);
			if (k3 < 0) k3 += 256;
			int k4 = 255 & ((k2 & 0xFFFF) >>> 8) - k1;
			if (k4 < 0) k4 += 256;
			// k1 is reused as the loop index. Even positions use k3 and odd positions use k4.
			// After each character, that key is rotated right three bits within a byte and XORed
			// with the character just decoded (key 1 rotates to 32), so each output depends on
			// every earlier one of the same parity.
			for (k1 = 0; k1 < c.length; k1++) {
				if (k1 % 2 == 0) {
					c[k1] ^= k3;
					k3 = ((k3 >>> 3 | k3 << 5) ^ c[k1]) & 0xff;
				} else {
					c[k1] ^= k4;
					k4 = ((k4 >>> 3 | k4 << 5) ^ c[k1]) & 0xff;
				}
			}
			// Interned and cached, so later calls with the same index return the same instance
			// without decoding again.
			stringCache[t] = new String(c).intern();
		}
		return stringCache[t];
	}

}

/*
 * Builds a macOS application bundle from an AIR application, or re-signs a bundle that already
 * exists. In the build path, the SDK's bundle skeleton and runtime are copied into
 * m_conversionOutput and can be thinned to one architecture by an external command. In UI mode the
 * bundle's plist is edited from the application descriptor. Every library and bundle inside is
 * then code-signed, using an entitlements file written to a temporary file, and the result is
 * renamed to the output. The overridden steps share the fields held by MacPackager, mainly
 * m_conversionOutput, m_appName, m_cmdLine and m_targetPlatform. Every path, key, argument and
 * message comes from decode, which reads a static table filled in the static initializer.
 */
package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationDescriptor.ValidationParams;
import com.adobe.air.DebugFile;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Plist;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.ipa.EntitlementsPlist;
import com.adobe.ucf.Utils.OutputEater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Packager whose overridden steps assemble, sign and finalize a bundle directory in place; no
 * archive is produced, so the bundle directory itself becomes the output.
 */
public class AppBundlePackager extends MacPackager
{
    /**
     * Constructor.
     */
    public AppBundlePackager() {
        // Passing false selects UI mode, so assembleInternalFiles later edits the bundle plist and
        // may embed a provisioning profile.
        super(false);
    }

    /**
     *
     * @param isCmdLine Set to true if running from the command line tool.
     */
    public AppBundlePackager(boolean isCmdLine) {
        super(isCmdLine);
    }

    /**
     *
     * @param tempDir Directory for temporary files.
     * @param isCmdLine Set to true if running from the command line tool.
     */
    public AppBundlePackager(String tempDir, boolean isCmdLine) {
        super(tempDir, isCmdLine);
    }

    /**
     * Get validation parameters.
     *
     * @param appDesc Application descriptor object.
     * @return Validation parameters.
     */
    @Override
    protected ValidationParams getValidationParams(ApplicationDescriptor appDesc)  {
        // Returns the inherited BUNDLE_VALIDATION_PARAMS for any descriptor; the argument is not
        // consulted.
        return BUNDLE_VALIDATION_PARAMS;
    }

    /**
     * Copies the UI skeleton from the SDK lib directory into m_conversionOutput, under a fixed
     * prefix followed by m_appName. It returns a separate subdirectory of m_conversionOutput into
     * which the runtime is copied next. It throws SDKDamagedException when the skeleton source is
     * absent.
     */
    private File assembleFilesCaptive_UI() throws IOException {
        File compileFromDir = new File(getNAISDKLibDir(), decode(14656, 10387));
        if (!compileFromDir.exists()) {
            throw new SDKDamagedException(compileFromDir.getPath());
        }

        File dirToUse = new File(m_conversionOutput, decode(14706, -553) + m_appName);
        // Any earlier copy is removed first, so files from a previous run cannot survive into the
        // new bundle.
        Utils.deleteAll(dirToUse);

        copyWithPermissions(compileFromDir, dirToUse);
        // Thinning runs on the copy, so the SDK's own skeleton is left untouched.
        filterForRequestedArchitecture(dirToUse);

        File dirToExtractAirTo = new File(m_conversionOutput, decode(14657, 2791));
        // The return value of mkdirs is not checked; an already existing directory is accepted as
        // is.
        dirToExtractAirTo.mkdirs();
        return dirToExtractAirTo;
    }

    /**
     * Command-line variant: the skeleton goes to m_conversionOutput/m_appName, and
     * m_conversionOutput itself is returned, so the runtime lands at the top level rather than in
     * a subdirectory.
     */
    private File assembleFilesCaptive_CMD() throws IOException {
        File compileFromDir = new File(getNAISDKLibDir(), decode(14637, 20111));
        if (!compileFromDir.exists()) {
            throw new SDKDamagedException(compileFromDir.getPath());
        }

        File dirToUse = new File(m_conversionOutput, m_appName);
        Utils.deleteAll(dirToUse);
        copyWithPermissions(compileFromDir, dirToUse);
        filterForRequestedArchitecture(dirToUse);
        return m_conversionOutput;
    }

    /**
     * Assemble the internal files.
     *
     * @throws IOException
     * @throws SDKDamagedException
     */
    @Override
    protected void assembleInternalFiles() throws IOException, SDKDamagedException {
        // m_cmdLine decides only where the runtime is extracted; the runtime copy, the link check
        // and the deletions below run the same way in both modes.
        File dirToExtractAirTo = null;
        if (m_cmdLine == true) {
            dirToExtractAirTo = assembleFilesCaptive_CMD();
        }
        else {
            dirToExtractAirTo = assembleFilesCaptive_UI();
        }

        // The whole runtime tree from the SDK runtimes directory is copied, and then one entry
        // inside it is thinned for the requested architecture.
        File runtimeDir = new File(Utils.getSDKRuntimesDir(), decode(14672, 30910));
        copyWithPermissions(runtimeDir, dirToExtractAirTo);
        filterForRequestedArchitecture(new File(dirToExtractAirTo,decode(14669, -28025)));

        // Checks that a named entry in the copied runtime is still a symbolic link. If the
        // canonical form of the path equals its absolute form, the last component resolves to
        // itself. Example: with /t/x/L linking to /t/x/V/A, the canonical path /t/x/V/A differs
        // from /t/x/L and the check passes. A plain directory at L, or a missing L, gives /t/x/L
        // twice and throws.
        File adobeCpSymlink = new File(dirToExtractAirTo,decode(14658, 11836));
        File absoluteCpSym;
        // Only the parent path is canonicalized before comparing
        absoluteCpSym = new File(adobeCpSymlink.getParentFile().getCanonicalFile(), adobeCpSymlink.getName());
        if ( absoluteCpSym.getCanonicalFile().equals(absoluteCpSym.getAbsoluteFile()) ) {
            System.err.println(decode(14635, 558));
            System.err.println(decode(14683, 15006));
            // The runtime source path goes into the exception, so the damaged SDK location is
            // reported and not the temporary copy.
            throw new SDKDamagedException(runtimeDir.getPath() + decode(14684, -22582));
        }

        // Two entries are removed from the runtime copy after the link check, so they are absent
        // from the bundle that gets signed.
        Utils.deleteAll(new File(dirToExtractAirTo, decode(14666, 21747)));
        Utils.deleteAll(new File(dirToExtractAirTo, decode(14628, 24587)));

        // Plist editing happens in UI mode only; the file is read from and written back to the
        // same path in m_conversionOutput.
        if (m_cmdLine == false) {
            File barePlistFile = new File(m_conversionOutput, decode(14644, -20623));
            Plist barePlist = Plist.newFromFile(barePlistFile);
            Plist.DictionaryNode rootNode = barePlist.getRootDictionary();
            
            // Records whether the placeholder document-type entry was found and removed; the plist
            // edit cannot go on without it.
            boolean locationsMarkedForReplacement = false;
            Plist.PlistNode docTypesNode = rootNode.getNode(decode(14634, 24620));
            if ( (docTypesNode != null) && (docTypesNode instanceof Plist.ArrayNode) ) {
                Plist.ArrayNode docTypesListNode = (Plist.ArrayNode) docTypesNode;
                // Only the first dictionary entry whose extension array holds exactly one string,
                // equal to the expected value, is removed. The loop breaks right after removeNode,
                // so the shifted indices are never used. Entries with two or more extensions are
                // kept even if one matches.
                for (int i = 0; i < docTypesListNode.nodeCount(); i++) {
                    if (docTypesListNode.getNode(i) instanceof Plist.DictionaryNode) {
                        Plist.PlistNode extNode = ((Plist.DictionaryNode) docTypesListNode.getNode(i)).getNode(
                                        decode(14636, -8629));
                        if ( (extNode != null) && (extNode instanceof Plist.ArrayNode) ) {
                            Plist.ArrayNode extensions = (Plist.ArrayNode) extNode;
                            // The comparison uses Plist node equality against a newly built string
                            // node, not a Java string comparison.
                            if ( (extensions.nodeCount() == 1) && extensions.getNode(0).equals(new Plist.StringNode(decode(14711, 12851))) ) {
                                docTypesListNode.removeNode(i);
                                locationsMarkedForReplacement = true;
                                break;
                            }
                        }
                    }
                }
                // When removing the placeholder empties the array, the whole key is dropped, so no
                // empty document-types array remains.
                if (docTypesListNode.nodeCount() == 0) {
                    rootNode.removeNode(decode(14690, 18666));
                }
            }

            // Reached also when the document-types key is missing or is not an array, because the
            // flag is set only inside the loop.
            if (locationsMarkedForReplacement == false) {
                throw new IllegalStateException(decode(14677, -2166));
            }

            // The list is raw, so each element is cast to String; a non-string element would throw
            // ClassCastException. An empty or null list leaves the plist without the languages
            // array.
            List supportedLangs = getApplicationDescriptor().supportedLanguages();
            if ( (supportedLangs != null) && (supportedLangs.size() > 0) ) {
                Plist.ArrayNode supportedLangNode = rootNode.putArray(decode(14633, -2335));
                for (int i = 0; i < supportedLangs.size(); i++) {
                    supportedLangNode.addString((String)supportedLangs.get(i));
                }
            }

            // The descriptor's extra plist fragment is merged before the version key is put, so
            // the version number from the descriptor is written after the fragment.
            if (getApplicationDescriptor().macosInfoAdditions() != null) {
                rootNode.addDictionaryFragment( getApplicationDescriptor().macosInfoAdditions() );
            }
            rootNode.putString(decode(14704, -23979),
                               getApplicationDescriptor().versionNumber());

            // The edited plist is serialized to XML, encoded with a named charset and written over
            // the file it was read from.
            Utils.writeOut(new ByteArrayInputStream(barePlist.getXMLString().getBytes(decode(14682, -21469))),
                           barePlistFile);

            // The profile is copied only if setProvisioningProfile received a non-null file before
            // this step ran.
            if (m_provisionProfile!=null)
            {
                File embeddedProvisioningProfile = new File(m_conversionOutput, decode(14696, 27978));
                Utils.copyTo(m_provisionProfile, embeddedProvisioningProfile);
            }
        }

        // ANE frameworks are moved in both modes, after all plist work, and always relative to
        // m_conversionOutput.
        moveANEFrameworks(m_conversionOutput);
    }
    
    /**
     * Stores the profile that UI-mode assembly embeds. A later call has no effect once
     * assembleInternalFiles has run.
     */
    public void setProvisioningProfile(File provisionProfile) {
    	m_provisionProfile = provisionProfile;
	}

    /**
     * No separate signing of the internal files is done.
     */
    @Override
    protected void signInternalFiles() throws IOException, SDKDamagedException, GeneralSecurityException {
    }

    /**
     * No separate final package is created.
     */
    @Override
    protected void createFinalPackage() throws IOException, SDKDamagedException {
    }

    /**
     * Sign the final package.
     */
    @Override
    protected void signFinalPackage() throws IOException, SDKDamagedException, GeneralSecurityException {
        // The entitlements come from the descriptor and are written to a temporary file, because
        // codeSign passes entitlements as a file path.
        EntitlementsPlist entitlements = createNewEntitlementPlist(getApplicationDescriptor());
        File simpleEntitlementsFile = copyContentToEntitlementFile(entitlements);
        // Nested code is signed before the enclosing bundle. A signature on the outer bundle
        // covers its contents, so signing the inner items afterwards would change what that
        // signature sealed.
        recursivelySign(m_conversionOutput, m_nativeSigningOptions.alias, simpleEntitlementsFile);
        // Signing errors are logged and not thrown, both here and inside recursivelySign, so this
        // step completes even when a signature fails.
        codeSign(m_conversionOutput, m_nativeSigningOptions.alias, simpleEntitlementsFile);
    }
    
    /**
     * Finalize the package.
     */
    @Override
    protected void finalizePackage() throws IOException {
        // Any existing output is deleted first, because renameTo does not replace an existing
        // non-empty target.
        if (getOutput().exists())
            Utils.deleteAll(getOutput());
        // renameTo can fail, for example across file systems. conversionFail then throws an
        // IOException carrying the output path.
        if (!m_conversionOutput.renameTo(getOutput()))
            conversionFail(getOutput().getPath());
    }
    
    /**
     * Validate an application asset file.
     * 
     * @param appDesc Application descriptor object.
     * @param fileName Filename.
     * @return true if it's a valid application asset file.
     */
    @Override
    protected boolean validateAssetFile(ApplicationDescriptor appDesc, String fileName) {
        // An asset is accepted or rejected by checking the file name against the descriptor's
        // supported languages.
        return Utils.validateMacResourceAgainstSupportedLanguages(fileName, appDesc.supportedLanguages());
    }

    /**
     * Maps m_targetPlatform to one of two qualifier strings. A null or unmatched platform means no
     * command runs and the directory is left as copied. Otherwise a six-element command is built
     * that names assemblyDirectory as both source and destination, so the tree is rewritten in
     * place. A non-zero exit becomes an IOException through processCommand.
     */
    protected void filterForRequestedArchitecture(File assemblyDirectory) throws IOException {
        String filterQualifier = null;
        if (m_targetPlatform != null) {
            if (m_targetPlatform.equals(decode(14665, -7831))) {
                filterQualifier = decode(14707, 14516);
            }
            if (m_targetPlatform.equals(decode(14627, 31580))) {
                filterQualifier = decode(14639, -3080);
            }
        }

        if (filterQualifier != null) {
            List command = new ArrayList();
            command.add(decode(14629, 23006));
            command.add(assemblyDirectory.getAbsolutePath());
            command.add(decode(14719, 17985));
            command.add(filterQualifier);
            command.add(decode(14663, 1434));
            command.add(assemblyDirectory.getAbsolutePath());
            processCommand(command);
        }
    }

    /**
     * Depth-first walk that signs matching files and then, in post-order, the folder itself when
     * its name ends with a given suffix. This means a folder's contents are always signed before
     * the folder. Files ending in either of two suffixes are signed without entitlements, and only
     * a file with one exact name receives the entitlements file.
     */
    private void recursivelySign(File rootFolder, String identityAlias, File entitlements){
        try {
            File[] formerExploredNodes = rootFolder.listFiles();
            for (int i=0; i < formerExploredNodes.length; i++){
                try {
                    //to avoid processing symlinks
                    if(!Files.isSymbolicLink(formerExploredNodes[i].toPath()))
                    {
                        if(formerExploredNodes[i].isDirectory())
                        {
                            recursivelySign(formerExploredNodes[i], identityAlias, entitlements);
                        }
                        else
                        {
                            String nodeName = formerExploredNodes[i].getName();
                            if (nodeName.endsWith(decode(14670, 20731)) || nodeName.endsWith(decode(14688, 8399))) {
                                codeSign(formerExploredNodes[i], identityAlias, null);
                            }
                            else if (nodeName.equals(decode(14695, -27425))){
                                codeSign(formerExploredNodes[i], identityAlias, entitlements);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one entry is logged and the loop moves on to the next entry, so
                    // one bad file does not stop the rest of the tree from being signed.
                    DebugFile.log(decode(14659, -18204) + rootFolder.getAbsolutePath() + decode(14667, -30549) + e.toString() + "\n");
                }
            }
        } catch (Exception e) {
            // Also catches the NullPointerException raised when listFiles returns null, for
            // example on an I/O error. The folder's own signing below still runs afterwards.
            DebugFile.log(decode(14638, -6492) + rootFolder.getAbsolutePath() + decode(14667, -30549) + e.toString() + "\n");
        }

        if (rootFolder.getName().endsWith(decode(14689, -29845))) {
            codeSign(rootFolder, identityAlias, null);
        }
    }

    /**
     * Builds the signing command in this order: tool, optional entitlements option and path,
     * identity option and alias, six fixed arguments, then the target path. Without entitlements
     * this makes 1+2+6+1 = 10 elements; with entitlements it makes 12. Every failure, including a
     * non-zero exit reported by processCommand, is logged and swallowed, so callers never see
     * signing errors.
     */
    private void codeSign(File fileToSign, String identityAlias, File entitlements){
        try{
            DebugFile.log(decode(14718, 7026)
                            + fileToSign.getAbsolutePath() +"\n");
            List signCommand = new ArrayList();
            try {
                signCommand.add(decode(14698, 4178));
                if( entitlements != null){
                    signCommand.add(decode(14678, 19707));
                    signCommand.add(entitlements.getAbsolutePath());
                }
            } catch (Exception e) {
                throw e;
            }
            signCommand.add(decode(14694, 9063));
            signCommand.add(identityAlias);
            signCommand.add(decode(14716, 10511));
            signCommand.add(decode(14668, -4016));
            signCommand.add(decode(14710, 25772));
            signCommand.add(decode(14717, 13820));
            signCommand.add(decode(14712, -18626));
            signCommand.add(decode(14700, 9040));
            signCommand.add(fileToSign.getAbsolutePath());
            processCommand(signCommand);
        }catch(Exception e){
            DebugFile.log(decode(14662, 2394) + fileToSign.getAbsolutePath() + decode(14703, -16544) + e.toString() + "\n");
        }

    }

    @Override
    protected void conversionFail(String message) throws IOException {
        // Always throws; the message gets a fixed prefix. Callers such as finalizePackage and
        // processCommand rely on this to abort.
        throw new IOException(decode(14674, 7445) + message);
    }

    @Override
    protected void conversionFail() throws IOException {
        // The no-argument form delegates with an empty message, so only the prefix is reported.
        conversionFail(new String(""));
    }

    /**
     * Runs an external command and turns a failed start, an interruption or a non-zero exit into
     * an IOException. When logging is on, the full command line is logged first, with each
     * argument preceded by a space.
     */
    protected void processCommand(List<String> command) throws IOException {
        if (DebugFile.isLogging()) {
            StringBuilder line = new StringBuilder();
            String member = null;
            for (Iterator iter = command.iterator(); iter.hasNext(); ) {
                member = (String) (iter.next());
                line.append(" ").append(member);
            }
            DebugFile.log(decode(14632, -12900) + line.toString() + "\n");
        }
        try {
            Process process = new ProcessBuilder(command).start();
            ByteArrayOutputStream errBufStream = new ByteArrayOutputStream();

            // Standard error and standard output are each drained on their own thread. A child
            // that fills an unread pipe can block, and then waitFor would never return.
            OutputEater errEater = new OutputEater(process.getErrorStream(), errBufStream);
            errEater.start();
            OutputEater outEater = new OutputEater(process.getInputStream());
            outEater.start();
            process.waitFor();
            // Joining the error drainer after waitFor makes sure the buffer holds all of standard
            // error before it is read. The output drainer is not joined, because its content is
            // discarded.
            errEater.join();
            String errLog = "";
            if (errBufStream.size() > 0) {
                errLog = new String(errBufStream.toByteArray(),decode(14676, 6691));
                DebugFile.log(errLog);
            }
            try {
                // A non-zero exit prints the code and the captured standard error. conversionFail
                // then throws with the error text, and the outer catch below prints and logs once
                // more before rethrowing.
                if (process.exitValue() != 0) {
                    System.err.println(decode(14709, 31752) + process.exitValue() 
                                       +decode(14681, -20835) + errLog);
                    DebugFile.log(decode(14630, 9508) + process.exitValue() + "\n");
                    conversionFail(errLog);
                }
            } catch(Exception e)
            {
                throw e;
            }

        } catch (Exception e) {
            System.err.println(decode(14664, 21927));
            DebugFile.log(decode(14645, 31668)
                          + e.toString());
            // An IOException is rethrown as it is, while others, such as InterruptedException from
            // waitFor, are wrapped so the method only declares IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Starts from a template built from the descriptor id. Each of four keys is looked up, and a
     * boolean true entry is added when the lookup finds nothing. The descriptor's own entitlements
     * fragment is merged after these defaults. An IOException from that merge becomes
     * InvalidInputException, and any other IOException is rethrown with a prefixed message.
     */
    private EntitlementsPlist createNewEntitlementPlist(ApplicationDescriptor appDesc) throws InvalidInputException, IOException {
        EntitlementsPlist entitlements = null;
        try {
            entitlements = EntitlementsPlist.newTemplate("",appDesc.id());
            Plist.DictionaryNode root = entitlements.getRootDictionary();
            if ( root.getNode(decode(14631, 32355)) == null ) {
                    root.putBoolean(decode(14691, -10194), true);
            }
            if ( root.getNode(decode(14702, -2845)) == null ) {
                root.putBoolean(decode(14697, 27603), true);
            }
            if ( root.getNode(decode(14692, -24139)) == null ) {
                root.putBoolean(decode(14661, 16716), true);
            }
            if ( root.getNode(decode(14680, 16561)) == null ) {
                root.putBoolean(decode(14685, 19116), true);
            }

            if (appDesc.macosEntitlements() != null) {
                try {
                    root.addDictionaryFragment(appDesc.macosEntitlements());
                } catch (IOException e) {
                    throw new InvalidInputException(decode(14687, 10816) + e.getMessage());
                }
            }

            return entitlements;
        } catch (IOException e) {
            throw new IOException(decode(14660, -7361) + e);
        }
    }

    private File copyContentToEntitlementFile(EntitlementsPlist entitlements) throws IOException {
        // outputDir is initialised to null and never assigned in this class, and createTempFile
        // with a null directory uses the system temporary directory. deleteOnExit keeps the file
        // until the JVM exits, so it is still there for every later signing call.
        File simpleEntitlements = File.createTempFile(decode(14699, -30616), null, outputDir);
        simpleEntitlements.deleteOnExit();

        FileOutputStream outStream = new FileOutputStream(simpleEntitlements);
        // The entitlements XML is encoded with the same named charset that processCommand uses for
        // standard error.
        outStream.write(entitlements.getXMLString().getBytes(decode(14676, 6691)));
        outStream.close();
        return simpleEntitlements;
    }
    
    @Override
    public void setIntermediateFile(File bundleToSign){
        // A non-null bundle switches createPackage into re-sign mode, which copies and signs an
        // existing bundle and skips the assemble steps.
        m_bundleToSign = bundleToSign;
    }

    @Override
    public void createPackage()throws GeneralSecurityException,InvalidInputException, IOException {
        // Has three modes. Supplying both an existing bundle and sources is rejected with
        // IllegalStateException. An existing bundle alone is copied to the output and re-signed.
        // With neither, the normal pipeline in MacPackager runs.
        if (m_bundleToSign != null && !getSources().isEmpty()){
            throw new IllegalStateException(decode(14626, 29421));
        }else if (m_bundleToSign != null){
            if (m_mainSigningOptions == null)
                throw new InvalidInputException(decode(14714, -8335));
            // In re-sign mode the signing options must be present, must use one particular store
            // type (compared ignoring case) and must carry a non-empty alias. Each failed check
            // throws InvalidInputException before anything on disk changes.
            if ((!m_mainSigningOptions.storeType.equalsIgnoreCase(decode(14675, -27330))))
                throw new InvalidInputException(decode(14693, 8742));
            if (m_mainSigningOptions.alias == null || m_mainSigningOptions.alias.length() == 0)
                throw new InvalidInputException(decode(14671, 31963));
            
            File output = getOutput();
            if(output == null) {
                throw new InvalidInputException(decode(14701, 32026));
            }
            // The output is cleared before the copy, so files that are no longer in the source
            // bundle do not remain.
            Utils.deleteAll(output);
            Utils.copyFolders(m_bundleToSign,output,false);
            
            // The descriptor is rebuilt from a plist inside the copied bundle, because no
            // application descriptor exists in this mode. Its id sets the entitlements template.
            File bareAppPlist = new File(output,decode(14715, 2441));
            if(!bareAppPlist.exists()){
                throw new InvalidInputException(decode(14705, -31399));
            }
            ApplicationDescriptor appDesc = new ApplicationDescriptor(bareAppPlist);
            EntitlementsPlist entitlements = createNewEntitlementPlist(appDesc);
            File simpleEntitlementsFile = copyContentToEntitlementFile(entitlements);
            // Uses the same sign sequence as signFinalPackage, contents first and then the bundle,
            // but with m_mainSigningOptions and on the output copy instead of m_conversionOutput.
            recursivelySign(output, m_mainSigningOptions.alias, simpleEntitlementsFile);
            codeSign(output, m_mainSigningOptions.alias, simpleEntitlementsFile);
        }else{
            super.createPackage();
        }
    }
    
    /**
     * These constants are assigned once in the static initializer, from decode.
     */
    private static final String BUNDLE_DOCUMENT_TYPES;
    private static final String BUNDLE_TYPE_EXTENSIONS;
    private static final String EMBEDDED_PROVISIONING_PROFILE;

    /**
     * Directory for the temporary entitlements file. It is null here, which selects the system
     * temporary directory.
     */
    private File outputDir = null;
    /**
     * Set through setProvisioningProfile and used only in UI-mode assembly.
     */
    private File m_provisionProfile;
    /**
     * Non-null only after setIntermediateFile; selects the re-sign branch of createPackage.
     */
    private File m_bundleToSign = null;
    private static final String APPLE_SECURITY;
    private static final String ALLOW_JIT;
    private static final String ALLOW_DYLD_ENVIRONMENT_VARIABLES;
    private static final String ALLOW_UNSIGNED_EXECUTABLE_MEMORY;
    private static final String DISABLE_LIBRARY_VALIDATION;

    /**
     * Both arrays have 83 slots, indexed alike. encodedStrings is filled by the static
     * initializer, and decodedStrings is filled lazily by decode, one slot per first lookup.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Unpacks the encoded string table: two packed blocks, each a sequence of
    // chunks separated by a length character, XOR-masked per position.
    static
    {
        // position starts at -1 and is incremented before each chunk. The first chunk therefore
        // begins at index 0, and each later chunk starts one past the length character that ends
        // the previous chunk.
        String[] strings = new String[83];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 53;
        int position = -1;
        int xorBase = 5;
        boolean secondBlock = false;
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                // The mask cycles with the character index modulo 7 and is combined with xorBase.
                // Example: index 8 gives 8 % 7 = 1, so mask 3, and with xorBase 5 that character
                // is XORed with 5 ^ 3 = 6.
                switch (index % 7)
                {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorBase ^ mask));
                index++;
            }
            while (index < chars.length);
            // Interning means equal strings share one instance. count advances once per chunk, so
            // each chunk fills the next table slot.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            // After the first block is used up, the loop restarts on a second block with its own
            // first chunk length of 19 and its own xorBase of 21. It stops when that block ends.
            if (secondBlock)
            {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 19;
            position = -1;
            xorBase = 21;
            secondBlock = true;
        }
        encodedStrings = strings;
        // decodedStrings must be assigned before the decode calls below, because decode writes its
        // cache there; reversing the order would throw NullPointerException during class
        // initialization.
        decodedStrings = new String[83];
        ALLOW_DYLD_ENVIRONMENT_VARIABLES = decode(14625, 32679);
        DISABLE_LIBRARY_VALIDATION = decode(14679, -30157);
        APPLE_SECURITY = decode(14673, 12054);
        ALLOW_UNSIGNED_EXECUTABLE_MEMORY = decode(14647, -10152);
        ALLOW_JIT = decode(14624, 31273);
        BUNDLE_TYPE_EXTENSIONS = decode(14708, 6209);
        EMBEDDED_PROVISIONING_PROFILE = decode(14686, 30086);
        BUNDLE_DOCUMENT_TYPES = decode(14713, -6240);
    }

    // Decodes one entry of the string table on first use and caches it.
    private static String decode(int id, int seed)
    {
        // The id is XORed with 0x3965 and kept to 16 bits. Example: 14625 is 0x3921, and 0x3921 ^
        // 0x3965 = 0x44, so slot 68. seed takes no part in choosing the slot.
        int slot = (id ^ 0x3965) & 0xffff;
        // An empty table slot yields an empty string instead of an exception.
        if (encodedStrings[slot] == null) return "";
        // Decoding runs only on the first lookup of a slot; later calls return the cached interned
        // string, whatever seed is passed.
        if (decodedStrings[slot] == null)
        {
            char[] chars = encodedStrings[slot].toCharArray();
            int offset;
            // The low byte of the first character selects one of 256 offsets, which are then
            // subtracted from both key bytes.
            switch (chars[0] & 0xff)
            {
                case 0: offset = 13; break;
                case 1: offset = 202; break;
                case 2: offset = 49; break;
                case 3: offset = 70; break;
                case 4: offset = 138; break;
                case 5: offset = 10; break;
                case 6: offset = 89; break;
                case 7: offset = 36; break;
                case 8: offset = 176; break;
                case 9: offset = 187; break;
                case 10: offset = 183; break;
                case 11: offset = 124; break;
                case 12: offset = 111; break;
                case 13: offset = 82; break;
                case 14: offset = 88; break;
                case 15: offset = 85; break;
                case 16: offset = 25; break;
                case 17: offset = 243; break;
                case 18: offset = 226; break;
                case 19: offset = 184; break;
                case 20: offset = 188; break;
                case 21: offset = 248; break;
                case 22: offset = 167; break;
                case 23: offset = 22; break;
                case 24: offset = 90; break;
                case 25: offset = 193; break;
                case 26: offset = 247; break;
                case 27: offset = 126; break;
                case 28: offset = 236; break;
                case 29: offset = 33; break;
                case 30: offset = 76; break;
                case 31: offset = 105; break;
                case 32: offset = 200; break;
                case 33: offset = 91; break;
                case 34: offset = 125; break;
                case 35: offset = 238; break;
                case 36: offset = 103; break;
                case 37: offset = 160; break;
                case 38: offset = 23; break;
                case 39: offset = 120; break;
                case 40: offset = 92; break;
                case 41: offset = 31; break;
                case 42: offset = 147; break;
                case 43: offset = 97; break;
                case 44: offset = 224; break;
                case 45: offset = 60; break;
                case 46: offset = 230; break;
                case 47: offset = 96; break;
                case 48: offset = 118; break;
                case 49: offset = 222; break;
                case 50: offset = 61; break;
                case 51: offset = 132; break;
                case 52: offset = 235; break;
                case 53: offset = 0; break;
                case 54: offset = 1; break;
                case 55: offset = 231; break;
                case 56: offset = 207; break;
                case 57: offset = 239; break;
                case 58: offset = 146; break;
                case 59: offset = 50; break;
                case 60: offset = 169; break;
                case 61: offset = 99; break;
                case 62: offset = 78; break;
                case 63: offset = 251; break;
                case 64: offset = 38; break;
                case 65: offset = 63; break;
                case 66: offset = 133; break;
                case 67: offset = 62; break;
                case 68: offset = 166; break;
                case 69: offset = 149; break;
                case 70: offset = 253; break;
                case 71: offset = 98; break;
                case 72: offset = 5; break;
                case 73: offset = 116; break;
                case 74: offset = 218; break;
                case 75: offset = 11; break;
                case 76: offset = 95; break;
                case 77: offset = 216; break;
                case 78: offset = 221; break;
                case 79: offset = 145; break;
                case 80: offset = 30; break;
                case 81: offset = 129; break;
                case 82: offset = 165; break;
                case 83: offset = 24; break;
                case 84: offset = 205; break;
                case 85: offset = 127; break;
                case 86: offset = 136; break;
                case 87: offset = 197; break;
                case 88: offset = 86; break;
                case 89: offset = 114; break;
                case 90: offset = 182; break;
                case 91: offset = 254; break;
                case 92: offset = 214; break;
                case 93: offset = 15; break;
                case 94: offset = 39; break;
                case 95: offset = 45; break;
                case 96: offset = 199; break;
                case 97: offset = 21; break;
                case 98: offset = 26; break;
                case 99: offset = 240; break;
                case 100: offset = 252; break;
                case 101: offset = 173; break;
                case 102: offset = 246; break;
                case 103: offset = 186; break;
                case 104: offset = 19; break;
                case 105: offset = 101; break;
                case 106: offset = 213; break;
                case 107: offset = 51; break;
                case 108: offset = 233; break;
                case 109: offset = 170; break;
                case 110: offset = 37; break;
                case 111: offset = 215; break;
                case 112: offset = 69; break;
                case 113: offset = 227; break;
                case 114: offset = 16; break;
                case 115: offset = 242; break;
                case 116: offset = 157; break;
                case 117: offset = 161; break;
                case 118: offset = 48; break;
                case 119: offset = 108; break;
                case 120: offset = 17; break;
                case 121: offset = 42; break;
                case 122: offset = 194; break;
                case 123: offset = 223; break;
                case 124: offset = 57; break;
                case 125: offset = 34; break;
                case 126: offset = 20; break;
                case 127: offset = 59; break;
                case 128: offset = 206; break;
                case 129: offset = 153; break;
                case 130: offset = 203; break;
                case 131: offset = 131; break;
                case 132: offset = 159; break;
                case 133: offset = 198; break;
                case 134: offset = 144; break;
                case 135: offset = 137; break;
                case 136: offset = 109; break;
                case 137: offset = 158; break;
                case 138: offset = 54; break;
                case 139: offset = 163; break;
                case 140: offset = 241; break;
                case 141: offset = 83; break;
                case 142: offset = 171; break;
                case 143: offset = 74; break;
                case 144: offset = 113; break;
                case 145: offset = 4; break;
                case 146: offset = 87; break;
                case 147: offset = 6; break;
                case 148: offset = 115; break;
                case 149: offset = 122; break;
                case 150: offset = 121; break;
                case 151: offset = 181; break;
                case 152: offset = 229; break;
                case 153: offset = 150; break;
                case 154: offset = 123; break;
                case 155: offset = 219; break;
                case 156: offset = 27; break;
                case 157: offset = 18; break;
                case 158: offset = 52; break;
                case 159: offset = 80; break;
                case 160: offset = 209; break;
                case 161: offset = 119; break;
                case 162: offset = 152; break;
                case 163: offset = 175; break;
                case 164: offset = 140; break;
                case 165: offset = 135; break;
                case 166: offset = 250; break;
                case 167: offset = 195; break;
                case 168: offset = 2; break;
                case 169: offset = 237; break;
                case 170: offset = 66; break;
                case 171: offset = 174; break;
                case 172: offset = 177; break;
                case 173: offset = 29; break;
                case 174: offset = 154; break;
                case 175: offset = 7; break;
                case 176: offset = 93; break;
                case 177: offset = 68; break;
                case 178: offset = 162; break;
                case 179: offset = 46; break;
                case 180: offset = 249; break;
                case 181: offset = 164; break;
                case 182: offset = 8; break;
                case 183: offset = 110; break;
                case 184: offset = 12; break;
                case 185: offset = 156; break;
                case 186: offset = 212; break;
                case 187: offset = 81; break;
                case 188: offset = 32; break;
                case 189: offset = 234; break;
                case 190: offset = 28; break;
                case 191: offset = 79; break;
                case 192: offset = 102; break;
                case 193: offset = 104; break;
                case 194: offset = 192; break;
                case 195: offset = 179; break;
                case 196: offset = 244; break;
                case 197: offset = 107; break;
                case 198: offset = 56; break;
                case 199: offset = 228; break;
                case 200: offset = 53; break;
                case 201: offset = 3; break;
                case 202: offset = 128; break;
                case 203: offset = 245; break;
                case 204: offset = 155; break;
                case 205: offset = 255; break;
                case 206: offset = 84; break;
                case 207: offset = 35; break;
                case 208: offset = 189; break;
                case 209: offset = 41; break;
                case 210: offset = 94; break;
                case 211: offset = 225; break;
                case 212: offset = 67; break;
                case 213: offset = 143; break;
                case 214: offset = 211; break;
                case 215: offset = 232; break;
                case 216: offset = 204; break;
                case 217: offset = 190; break;
                case 218: offset = 201; break;
                case 219: offset = 14; break;
                case 220: offset = 73; break;
                case 221: offset = 220; break;
                case 222: offset = 142; break;
                case 223: offset = 151; break;
                case 224: offset = 65; break;
                case 225: offset = 208; break;
                case 226: offset = 148; break;
                case 227: offset = 43; break;
                case 228: offset = 210; break;
                case 229: offset = 77; break;
                case 230: offset = 196; break;
                case 231: offset = 117; break;
                case 232: offset = 139; break;
                case 233: offset = 55; break;
                case 234: offset = 191; break;
                case 235: offset = 112; break;
                case 236: offset = 75; break;
                case 237: offset = 178; break;
                case 238: offset = 40; break;
                case 239: offset = 58; break;
                case 240: offset = 100; break;
                case 241: offset = 180; break;
                case 242: offset = 64; break;
                case 243: offset = 185; break;
                case 244: offset = 172; break;
                case 245: offset = 141; break;
                case 246: offset = 9; break;
                case 247: offset = 130; break;
                case 248: offset = 44; break;
                case 249: offset = 72; break;
                case 250: offset = 134; break;
                case 251: offset = 47; break;
                case 252: offset = 168; break;
                case 253: offset = 106; break;
                case 254: offset = 217; break;
                default: offset = 71; break;
            }
            // evenKey is the low byte of seed minus the offset, wrapped into 0 to 255. Example:
            // seed 10387 is 0x2893, whose low byte is 147; with offset 200 this gives 147 - 200 =
            // -53, plus 256, which is 203.
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0)
            {
                evenKey += 256;
            }
            // oddKey comes from the high byte of the low 16 bits of seed. Example: seed -553
            // masked to 0xFDD7 gives 253, and 0x2893 gives 40.
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0)
            {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within a byte and XORed with the decoded character. Example: key
            // 134 (binary 10000110) rotates to 208 before that XOR. Each result therefore depends
            // on all earlier characters of the same parity, so an entry can only be decoded whole,
            // starting from index 0.
            for (int i = 0; i < chars.length; i++)
            {
                if (i % 2 == 0)
                {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                }
                else
                {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}

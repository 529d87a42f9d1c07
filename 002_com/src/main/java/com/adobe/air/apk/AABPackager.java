package com.adobe.air.apk;

import com.adobe.air.ADTException;
import com.adobe.air.ANEFile;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.BuildConfiguration;
import com.adobe.air.DebugFile;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.UsageError;
import com.adobe.ucf.UCF;
import com.adobe.ucf.Utils.OutputEater;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AABPackager extends ApplicationPackager {

    public AABPackager() {
        super(decrypt(21801, 18173), decrypt(21829, -21560), true, false);
        m_gradleDependencyPattern = Pattern.compile(decrypt(21823, 21318));
        setStream(new AABOutputStream());
        DebugFile.log(decrypt(21857, -20223));
    }

    public AABPackager(String target) {
        super(decrypt(21827, 3515), target, true, false);
        m_gradleDependencyPattern = Pattern.compile(decrypt(21869, -6384));
        setStream(new AABOutputStream());
    }

    @Override
    public void setOutput(File file)
            throws FileNotFoundException, IOException {
        super.setOutput(file);
        getAABStream().createOutputFolders(file.getParentFile());
    }

    public void setInput(File file) {
        m_aabInput = file;
    }

    @Override
    public void setPrivateKey(PrivateKey privatekey) {
        super.setPrivateKey(privatekey);
        m_signedAAB = new AABSignedFile();
        m_signedAAB.setPrivateKey(privatekey);
    }

    @Override
    public void setCertificateChain(Certificate certificates[])
            throws CertificateException {
        super.setCertificateChain(certificates);
        if (m_signedAAB != null)
            m_signedAAB.setCertificateChain(certificates);
    }

    @Override
    public void setSignerCertificate(Certificate certificate)
            throws CertificateException {
        super.setSignerCertificate(certificate);
        if (m_signedAAB != null)
            m_signedAAB.setSignerCertificate(certificate);
    }

    @Override
    public void setApplicationDescriptor(File file) {
        try {
            super.setApplicationDescriptor(file);
            getAABStream().setTargetPlatform(m_targetPlatform);
            getAABStream().addApplicationDescriptorFile(file);
        } catch (IOException e) {
        }
    }

    @Override
    public void createPackage()
            throws IOException, GeneralSecurityException {
        if (m_aabInput != null) {
            DebugFile.log((new StringBuilder())
                    .append(decrypt(21854, 31420))
                    .append(m_output.getAbsolutePath())
                    .append(decrypt(21806, 5543))
                    .append(m_aabInput.getAbsolutePath())
                    .append(decrypt(21767, -30218))
                    .toString());
            convertAABtoAPK();
        } else {
            if (!getAABStream().checkAndroidDeviceSDK())
                throw new ADTException(
                        decrypt(21859, -14955),
                        13);
            else
                super.createPackage();
        }
    }

    @Override
    protected void validateApplicationDescriptor()
            throws DescriptorValidationException {
        super.validateApplicationDescriptor();
        getAABStream().setSources(getSources());
    }

    @Override
    protected void addExtensions()
            throws IOException, DescriptorValidationException, InvalidInputException {
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(
            ApplicationDescriptor applicationdescriptor) {
        return AAB_VALIDATION_PARAMS;
    }

    private static String getFileExtension(String fileName) {
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= 0 || dotIndex >= fileName.length() - 1)
            return extension;
        extension = fileName.substring(dotIndex + 1).toLowerCase();
        return extension;
    }

    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private static String getPlatformFolder(String platform) {
        String folder = null;
        if (platform.equals(decrypt(21807, 26099)))
            folder = decrypt(21795, 8456);
        else if (platform.equals(decrypt(21828, 32200)))
            folder = decrypt(21811, 32504);
        else if (platform.equals(decrypt(21835, 25989)))
            folder = decrypt(21791, -3134);
        else if (platform.equals(decrypt(21764, 4378)))
            folder = decrypt(21862, 29516);
        return folder;
    }

    private void checkAndRemoveDuplicates(List<String> existing, List<String> candidates, String category) {
        String entry;
        for (Iterator<String> iterator = candidates.iterator(); iterator.hasNext();
             ) {
            entry = iterator.next();
            if (existing.contains(entry)) {
                System.out.println(decrypt(21818, -24699) + category + " " + entry + decrypt(21825, 23002));
                iterator.remove();
                continue;
            }
            existing.add(entry);
        }

    }

    private void buildGradleDependencyList(List<String> resolved,
                                           List<String> candidates, String category) {
        for (Iterator<String> iterator = candidates.iterator(); iterator.hasNext(); ) {
            String dependency = iterator.next();
            DebugFile.log((new StringBuilder())
                    .append(decrypt(21826, 16835))
                    .append(dependency)
                    .append("\n").toString());
            Matcher matcher = m_gradleDependencyPattern
                    .matcher(dependency);
            if (!matcher.find() || matcher.groupCount() != 3) {
                DebugFile.log(decrypt(21763, 22112));
                resolved.add(dependency);
                continue;
            }
            boolean flag = true;
            Iterator<String> iterator2 = resolved.iterator();
            do {
                if (!iterator2.hasNext())
                    break;
                String existing = iterator2.next();
                Matcher matcher2 = m_gradleDependencyPattern
                        .matcher(existing);
                if (!matcher2.find() || matcher2.groupCount() != 3)
                    continue;
                if (matcher.group(1).equals(matcher2.group(1)) && matcher.group(2).equals(matcher2.group(2))) {
                    int i = Utils.getVersionNumber(matcher.group(3));
                    int j = Utils.getVersionNumber(matcher2.group(3));
                    if (i == j) {
                        flag = false;
                    } else if (i > j) {
                        DebugFile.log((new StringBuilder())
                                .append(decrypt(21799, -14127))
                                .append(matcher.group(1))
                                .append("")
                                .append(matcher.group(2))
                                .append(decrypt(21868, 22199))
                                .append(matcher2.group(3))
                                .append(decrypt(21797, 11251)).toString());
                        iterator2.remove();
                    } else {
                        DebugFile.log((new StringBuilder())
                                .append(decrypt(21821, 6514))
                                .append(matcher.group(1))
                                .append("")
                                .append(matcher.group(2))
                                .append(decrypt(21815, -28956))
                                .append(matcher.group(3))
                                .append(decrypt(21772, 24212))
                                .toString());
                        flag = false;
                    }
                }
            } while (true);
            if (flag) {
                resolved.add(dependency);
            }
        }

    }

    @Override
    protected void processExtensions()
            throws IOException, DescriptorValidationException,
            InvalidInputException {
        super.processExtensions();
        File temporaryDirectory = Utils.createTempDirectory();
        addFileForCleanup(temporaryDirectory);
        byte buffer[] = new byte[1024];

        List<String> certificatedDependencies = new LinkedList<String>();
        List<String> certificatedResourcePackages = new LinkedList<String>();
        List<String> order = new LinkedList<String>();
        List<String> gradleDependencies = new LinkedList<String>();

        InputStream inputstream;
        for (Iterator<ANEFile> iterator = getExtensions().iterator(); iterator
                .hasNext();) {
            ANEFile anefile = iterator.next();
            try (ZipFile zipfile = new ZipFile(anefile.getFile())) {
                String platform = null;
                if (anefile.supportsPlatform(decrypt(21769, -29504), true, false))
                    platform = decrypt(21807, 26099);
                else if (anefile.supportsPlatform(decrypt(21819, 3521), true, false))
                    platform = decrypt(21828, 32200);
                else if (anefile.supportsPlatform(decrypt(21761, -28674), true, false))
                    platform = decrypt(21835, 25989);
                else if (anefile.supportsPlatform(decrypt(21792, -25434), true, false))
                    platform = decrypt(21764, 4378);
                else if (anefile.supportsPlatform(decrypt(21816, -1611), true, false))
                    platform = decrypt(21803, 4332);
                ZipEntry zipentry = zipfile.getEntry(decrypt(21809, 32662));
                inputstream = zipfile.getInputStream(zipentry);
                getAABStream().addExtensionFile(anefile.id(), "",
                        decrypt(21852, -22720), inputstream);
                zipentry = zipfile.getEntry((new StringBuilder())
                        .append(decrypt(21778, -13562))
                        .append(ANEFile.DEFAULT_PLATFORM)
                        .append(decrypt(21804, -16870)).toString());
                if (zipentry != null) {
                    InputStream inputstream1 = zipfile.getInputStream(zipentry);
                    getAABStream().addExtensionFile(anefile.id(), "",
                            decrypt(21865, 32500), inputstream1);
                    InputStream inputstream2 = zipfile
                            .getInputStream(zipentry);
                    getAABStream().addExtensionFile(anefile.id(),
                            ANEFile.DEFAULT_PLATFORM, decrypt(21864, 8686),
                            inputstream2);
                }
                if (platform == null) {
                    zipfile.close();
                    continue;
                }
                String platformPath = anefile.getPlatformPath(platform);
                String nativeLibraryPath = anefile.getNativeLibraryPath(platform);
                if (platformPath == null || nativeLibraryPath == null)
                    continue;
                String fileExtension = getFileExtension(nativeLibraryPath);
                if (!fileExtension.equals(decrypt(21805, -983))
                        && !fileExtension.equals(decrypt(21794, 199))
                        && !fileExtension.equals(decrypt(21843, 10497)))
                    continue;
                String resourcePath = (new StringBuilder()).append(platformPath).append(decrypt(21847, 10650))
                        .toString();
                String filterFolders[] = {
                        (new StringBuilder())
                                .append(anefile
                                        .getPlatformPath(decrypt(21807, 26099)))
                                .append(decrypt(21800, 19673)).toString(),
                        (new StringBuilder())
                                .append(anefile
                                        .getPlatformPath(decrypt(21828, 32200)))
                                .append(decrypt(21768, 30136)).toString(),
                        (new StringBuilder())
                                .append(anefile
                                        .getPlatformPath(decrypt(21835, 25989)))
                                .append(decrypt(21768, 30136)).toString(),
                        (new StringBuilder())
                                .append(anefile
                                        .getPlatformPath(decrypt(21764, 4378)))
                                .append(decrypt(21768, 30136)).toString()
                };
                List<String> dependencies = Collections.emptyList();
                List<String> resourcePackages = Collections.emptyList();
                zipentry = zipfile
                        .getEntry((new StringBuilder())
                                .append(platformPath).append("")
                                .append(decrypt(21765, -11729)).toString());
                AndroidExtensionDescriptor androidextensiondescriptor = null;
                if (zipentry != null) {
                    androidextensiondescriptor = new AndroidExtensionDescriptor(
                            zipfile.getInputStream(zipentry), true,
                            zipentry.getName());
                    dependencies = androidextensiondescriptor
                            .dependencies();
                    resourcePackages = androidextensiondescriptor
                            .resourcePackages();
                    checkAndRemoveDuplicates(certificatedDependencies, dependencies, decrypt(21822, -18294));
                    checkAndRemoveDuplicates(certificatedResourcePackages, resourcePackages, decrypt(21850, 14528));
                    List<String> extensionGradleDeps = androidextensiondescriptor.gradleDependencies();
                    if (extensionGradleDeps != null)
                        buildGradleDependencyList(gradleDependencies, extensionGradleDeps, decrypt(21845, 535));
                    List<String> repositoryUrls = androidextensiondescriptor.gradleRepositories();
                    if (repositoryUrls != null) {
                        for (String repositoryUrl : repositoryUrls) {
                            getAABStream().addExtensionRepository(repositoryUrl);
                        }
                    }
                }

                Enumeration<? extends ZipEntry> zipFileEnumeration = zipfile.entries();
                ZipEntry zipEntry;
                File fp;
                while (zipFileEnumeration.hasMoreElements()) {
                    zipEntry = zipFileEnumeration.nextElement();
                    String zeName = zipEntry.getName();
                    fp = null;
                    for (int i = 0; i < filterFolders.length; i++) {
                        if (zeName.startsWith(filterFolders[i])) {
                            String resourceLocation = zeName
                                    .substring(filterFolders[i]
                                            .length());
                            fp = new File(temporaryDirectory,
                                    (new StringBuilder())
                                            .append(decrypt(21782, -2880))
                                            .append(File.separator)
                                            .append(resourceLocation)
                                            .toString());
                        }
                    }

                    if (fp == null) {
                        if (zeName.startsWith(resourcePath)) {
                            String path = zeName.substring(resourcePath.length());
                            if (validateANEResourcesAgainstSupportedLanguages(path)) {
                                getAABStream().addExtensionResourceFile(anefile.id(), path,
                                        zipfile.getInputStream(zipEntry));
                            }
                        } else if (zeName.startsWith((new StringBuilder()).append(platformPath).append("").toString())) {
                            String relativePath = zeName.substring(platformPath.length() + 1);
                            for (Iterator<String> iterator2 = resourcePackages.iterator(); iterator2.hasNext(); ) {
                                String packageName = iterator2.next();
                                String resourceFolderForPackage = androidextensiondescriptor.getResourceFolderForPackageName(packageName);
                                if (relativePath.startsWith((new StringBuilder())
                                        .append(resourceFolderForPackage).append("")
                                        .toString())
                                        && validateANEResourcesAgainstSupportedLanguages(relativePath)) {
                                    String resourceFile = relativePath.substring(resourceFolderForPackage
                                            .length() + 1);
                                    getAABStream()
                                            .addExtensionResourceFile(packageName, resourceFile, zipfile.getInputStream(zipEntry));
                                }
                            }
                            for (Iterator<String> iterator1 = dependencies.iterator(); iterator1
                                    .hasNext(); ) {
                                String dependency = iterator1.next();
                                if (!relativePath.equals(dependency))
                                    continue;

                                fp = new File(temporaryDirectory, relativePath);
                                break;

                            }

                        }
                    }

                    if (fp != null) {
                        if (!isWithinDirectory(temporaryDirectory, fp))
                            throw new IOException("Entry is outside of the target directory: " + zeName);
                        fp.getParentFile().mkdirs();
                        try (InputStream entryStream = zipfile.getInputStream(zipEntry);
                                OutputStream outputstream = new BufferedOutputStream(new FileOutputStream(fp))) {
                            Utils.writeThrough(entryStream, outputstream);
                        }
                    }
                }

                String platforms[] = {
                        decrypt(21807, 26099), decrypt(21828, 32200), decrypt(21835, 25989),
                        decrypt(21764, 4378), decrypt(21803, 4332)
                };

                if (fileExtension.equals(decrypt(21863, -27414)) || fileExtension.equals(decrypt(21837, -5578))) {
                    inputstream = zipfile.getInputStream(zipfile.getEntry(nativeLibraryPath));
                    fp = new File(temporaryDirectory, (new StringBuilder())
                            .append(anefile.id()).append("").append(fileExtension)
                            .toString());
                    fp.getParentFile().mkdirs();
                    OutputStream outputstream = new BufferedOutputStream(
                            new FileOutputStream(fp));
                    Utils.writeThrough(inputstream, outputstream);
                    inputstream.close();
                    outputstream.close();
                } else {
                    for (String platformName : platforms) {
                        String path = anefile.getNativeLibraryPath(platformName);
                        if (path == null)
                            continue;
                        inputstream = zipfile.getInputStream(zipfile
                                .getEntry(path));
                        fp = new File(temporaryDirectory + File.separator
                                + getPlatformFolder(platformName), decrypt(21790, -5881)
                                + anefile.id() + "" + fileExtension);
                        fp.getParentFile().mkdirs();
                        final OutputStream outputstream = new BufferedOutputStream(
                                new FileOutputStream(fp));
                        Utils.writeThrough(inputstream, outputstream);
                        inputstream.close();
                        outputstream.close();
                    }
                }

                inputstream = zipfile.getInputStream(zipfile
                        .getEntry(decrypt(21830, -10193)));
                getAABStream().addExtensionFile(anefile.id(), "",
                        decrypt(21833, -29030), inputstream);
                for (String platformName : platforms) {
                    if (!anefile.supportsPlatform(platformName, true,
                            false))
                        continue;
                    inputstream = zipfile.getInputStream(zipfile
                            .getEntry((new StringBuilder())
                                    .append(decrypt(21871, 26942))
                                    .append(platformName)
                                    .append(decrypt(21880, 5541)).toString()));
                    getAABStream()
                            .addExtensionFile(anefile.id(), platformName,
                                    decrypt(21864, 8686), inputstream);
                }
                zipfile.close();
            } catch (IOException ioexception) {
                throw new InvalidInputException(
                        (new StringBuilder())
                                .append(anefile.getFile().getAbsoluteFile())
                                .append(decrypt(21844, 4009)).toString());
            }
        }

        File aneJars[] = temporaryDirectory.listFiles(new FileExtensionFilter(
                decrypt(21863, -27414), decrypt(21837, -5578)));
        getAABStream().setExtensionsJars(aneJars);
        ArrayList allExtensionsLibs = Utils.listFilesRecursive(
                temporaryDirectory,
                decrypt(21881, -18254));
        getAABStream().setExtensionsLibs((File[]) allExtensionsLibs
                .toArray(new File[allExtensionsLibs.size()]));
        for (String gradleDependency : gradleDependencies) {
            getAABStream().addExtensionDependency(gradleDependency);
        }
    }

    @Override
    public void setPackageConfiguration(String pkgCfg) {
        getAABStream().setConfigType(pkgCfg);
    }

    @Override
    public void setForOutgoingDebuggingConnection(String host, int port)
            throws IOException {
        getAABStream().setForOutgoingDebuggingConnection(host, port);
    }

    @Override
    public void setPreloadSWFPath(String ps) {
        getAABStream().setPreloadSWFPath(ps);
    }

    @Override
    public void setForIncomingDebuggerConnection(int port)
            throws IOException {
        getAABStream().setForIncomingDebuggerConnection(port);
    }

    @Override
    public void setAIRDownloadURL(String url) {
        getAABStream().setAIRDownloadURL(url);
    }

    public boolean allowAIRDownloadURL() {
        return false;
    }

    @Override
    protected AABOutputStream getStream() {
        return (AABOutputStream) super.getStream();
    }

    private AABOutputStream getAABStream() {
        return getStream();
    }

    @Override
    public void setDeviceSDKDirectory(File sdkDir)
            throws InvalidInputException {
        getAABStream().setAndroidDeviceSDK(
                new AndroidDeviceSDK(sdkDir, m_applicationDescriptorFile));
    }

    @Override
    public void setArch(String arch) {
        if (arch.equals(decrypt(21762, 24199)))
            m_targetPlatform = decrypt(21807, 26099);
        else if (arch.equals(decrypt(21851, -31540)))
            m_targetPlatform = decrypt(21828, 32200);
        else if (arch.equals(decrypt(21858, -4297)))
            m_targetPlatform = decrypt(21835, 25989);
        else if (arch.equals(decrypt(21883, -25768)))
            m_targetPlatform = decrypt(21764, 4378);
        else if (arch.equals(decrypt(21783, -22988)))
            m_targetPlatform = decrypt(21842, -5822);
    }

    @Override
    public void setTimestampURL(String s) {
        throw new UnsupportedOperationException(decrypt(21787, -31853));
    }

    private boolean validateANEResourcesAgainstSupportedLanguages(String path) {
        int platFormNameEnd = path.indexOf('/');
        if (platFormNameEnd == -1
                || path.lastIndexOf('-', platFormNameEnd) == -1)
            return true;
        String platFormName[] = path.substring(0, platFormNameEnd).split("");
        if (platFormName[1].length() != 2
                || !platFormName[1].matches(decrypt(21841, 31744)))
            return true;
        String lang = platFormName[1];
        List supportedLanguages = getApplicationDescriptor()
                .supportedLanguages();
        if (supportedLanguages == null)
            supportedLanguages = new ArrayList(
                    ApplicationDescriptor
                            .allSupportedLanguegesByAIRMobile(getApplicationDescriptor()
                                    .getNamespaceVersion()));
        if (supportedLanguages.contains(lang.toLowerCase())
                || lang.equals(decrypt(21853, -27405)))
            return true;
        System.out.println((new StringBuilder())
                .append(decrypt(21861, -26677))
                .append(path)
                .append(decrypt(21779, -5676))
                .toString());
        return false;
    }

    public void addResourceDir(File inputDir) {
        getAABStream().addResourceDir(inputDir);
    }

    public void setSigningOptions(UCF.SigningOptions options)
            throws UsageError {
        m_nativeSigning = options;
        BuildConfiguration bc = BuildConfiguration.getInstance();
        useGradleToSignAPKs = bc.useGradleCodesign();
        if (useGradleToSignAPKs) {
            this.getAABStream().setSigningOptions(options);
        }
    }

    @Override
    public void renameOutput()
            throws IOException {
        if (getAABStream().getConfigType().equals(decrypt(21810, 15150))
                || getAABStream().getConfigType().equals(decrypt(21776, -24376))) {
            if (m_output.getAbsolutePath().endsWith(decrypt(21789, -20834))) {
                String wantedDirectoryName = m_output.getAbsolutePath();
                wantedDirectoryName = wantedDirectoryName.substring(0, wantedDirectoryName.length() - 4);
                m_output = new File(wantedDirectoryName);
            }

            if (m_output.equals(getAABStream().getGradleFolder())) {
                // output already is the gradle folder
                return;
            }

            if (m_output.exists()) {
                if (m_output.isDirectory()) {
                    Utils.deleteAll(m_output);
                } else {
                    m_output.delete();
                }

                if (m_output.exists()) {
                    throw new IOException(decrypt(21780, 9712) + m_output.getPath());
                }
            }

            Utils.copyFolders(getAABStream().getGradleFolder(), m_output);

            return;
        }

        String outputFile = null;
        try {
            outputFile = getAABStream().buildGradle();
            if (m_nativeSigning != null) {
                try {
                    if (getAABStream().getConfigType().startsWith(decrypt(21770, 31027))) {
                        getAABStream().jarSign(outputFile, m_nativeSigning);
                    } else if (!useGradleToSignAPKs) {
                        APKSigner apksigner = new APKSigner();
                        outputFile = apksigner.apkSign(outputFile, m_nativeSigning);
                    }
                } catch (UsageError e) {
                    System.out.println(decrypt(21870, -22915) + getAABStream().getConfigType());
                    DebugFile.log(e.toString());
                    throw new IOException(e);
                }
            }
            if (m_signedAAB != null) {
                File tmpFile = File.createTempFile(
                        decrypt(21770, 31027),
                        decrypt(21770, 31027), m_output.getParentFile());
                tmpFile.deleteOnExit();
                m_signedAAB.setOutput(tmpFile);
                m_signedAAB.writeAAB(new File(outputFile));
                m_signedAAB.finalizeSig();
                m_signedAAB.close();
                outputFile = tmpFile.getAbsolutePath();
            }

            if (m_output.exists()) {

                boolean deleted = m_output.delete();

                if (!deleted)
                    throw new IOException(decrypt(21785, 26428) + m_output.getPath());
            }
            File from = new File(outputFile);
            Utils.copyTo(from, m_output);

        } catch (GeneralSecurityException e) {
            System.out.println(decrypt(21773, -128));
            throw new IOException(e);
        } finally {
            getAABStream().cleanGradleFolder();
        }
    }

    private void convertAABtoAPK() throws IOException {
        try {
            File jar = new File(Utils.getSDKLibDir(), decrypt(21781, -28523));
            if (!jar.exists()) {
                throw new SDKDamagedException(jar.getAbsolutePath());
            }

            File tempAPK = File.createTempFile(decrypt(21839, -11454), decrypt(21775, 29748));
            tempAPK.deleteOnExit();

            List<String> cmdline = new ArrayList<String>();
            cmdline.add(decrypt(21774, 10610));
            cmdline.add(decrypt(21856, -22133));
            cmdline.add(jar.getAbsolutePath());
            cmdline.add(decrypt(21855, 17498));
            cmdline.add(decrypt(21860, 15220) + m_aabInput.getAbsolutePath());
            cmdline.add(decrypt(21798, 30157));
            cmdline.add(decrypt(21796, 30550) + tempAPK.getAbsolutePath());
            cmdline.add(decrypt(21840, -25140));
            cmdline.add(decrypt(21882, 20286));

            if (m_nativeSigning != null &&
                    (m_nativeSigning.storeType.equalsIgnoreCase(decrypt(21831, -15919)) ||
                            m_nativeSigning.storeType.equalsIgnoreCase(decrypt(21849, -23821)))) {
                cmdline.add(decrypt(21836, 7054) + m_nativeSigning.keyStoreFile + "");
                if (m_nativeSigning.storePass != null)
                    cmdline.add(decrypt(21834, -15769) + m_nativeSigning.storePass);
                cmdline.add(decrypt(21808, 17332) + m_nativeSigning.alias);
                if (m_nativeSigning.keyPass != null)
                    cmdline.add(decrypt(21846, 22229) + m_nativeSigning.keyPass);
            }

            String result = runJava(cmdline);
            if (result != null) {
                DebugFile.log(result);
                String errorMessage = findFailures(result);
                throw new ADTException(decrypt(21786, 25868) + m_aabInput.getCanonicalPath() + errorMessage,
                        14);
            }

            try (ZipFile zipFile = new ZipFile(tempAPK)) {
                ZipEntry zipEntry = zipFile.getEntry(decrypt(21777, -12822));
                if (zipEntry != null) {
                    InputStream inputstream = zipFile.getInputStream(zipEntry);

                    if (m_output.exists()) {

                        if (m_output.isDirectory()) {
                            Utils.deleteAll(m_output);
                        } else {
                            m_output.delete();
                        }

                        if (m_output.exists()) {
                            throw new IOException(decrypt(21867, 17807) + m_output.getPath());
                        }
                    }

                    m_output.getAbsoluteFile().getParentFile().mkdirs();
                    OutputStream outputstream = new BufferedOutputStream(
                            new FileOutputStream(m_output));
                    Utils.writeThrough(inputstream, outputstream);
                    inputstream.close();
                    outputstream.close();
                }
            }
        } catch (Exception e) {
            DebugFile.log(decrypt(21812, -25871) + e.toString() + "\n");
            throw e;
        }
    }

    private String findFailures(String possibleFailure) {
        String res = "";
        for (String line : possibleFailure.split("\n")) {
            if (line.contains(decrypt(21824, -12561))) {
                if (res.length() == 0)
                    res = decrypt(21820, -15452);
                res += line;
            }
        }
        return res;
    }

    private String runJava(List<String> params) throws IOException {
        if (DebugFile.isLogging()) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                if (param.startsWith(decrypt(21771, -1311))) {
                    sb.append(decrypt(21760, -32077));
                } else if (param.startsWith(decrypt(21848, -2986))) {
                    sb.append(decrypt(21838, 18644));
                } else {
                    sb.append(" ").append(param);
                }
            }
            DebugFile.log(decrypt(21817, 7213) + sb.toString() + "\n");
        }

        String result = null;
        try {
            Process p = new ProcessBuilder(params).start();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            OutputEater errorOutput = new OutputEater(p.getErrorStream(), stderr);
            errorOutput.start();
            OutputEater standardOutput = new OutputEater(p.getInputStream());
            standardOutput.start();
            p.waitFor();
            errorOutput.join();

            if (p.exitValue() != 0) {
                result = new String(stderr.toByteArray(), decrypt(21766, -4466));
            }
        } catch (Exception exp) {
            throw new IOException(decrypt(21784, 1219));
        }
        return result;
    }

    // Decodes an entry of the string table on first use and caches it.
    private static String decrypt(int id, int key) {
        int index = (id ^ 0x550a) & 0xffff;
        if (STRING_TABLE[index] == null) return "";
        if (STRING_CACHE[index] == null) {
            char[] chars = STRING_TABLE[index].toCharArray();
            int offset;
            switch (chars[0] & 0xff) {
                case 0: offset = 172; break;
                case 1: offset = 204; break;
                case 2: offset = 187; break;
                case 3: offset = 186; break;
                case 4: offset = 10; break;
                case 5: offset = 175; break;
                case 6: offset = 168; break;
                case 7: offset = 162; break;
                case 8: offset = 135; break;
                case 9: offset = 198; break;
                case 10: offset = 232; break;
                case 11: offset = 136; break;
                case 12: offset = 106; break;
                case 13: offset = 238; break;
                case 14: offset = 102; break;
                case 15: offset = 171; break;
                case 16: offset = 57; break;
                case 17: offset = 66; break;
                case 18: offset = 15; break;
                case 19: offset = 90; break;
                case 20: offset = 148; break;
                case 21: offset = 202; break;
                case 22: offset = 59; break;
                case 23: offset = 86; break;
                case 24: offset = 206; break;
                case 25: offset = 125; break;
                case 26: offset = 123; break;
                case 27: offset = 28; break;
                case 28: offset = 160; break;
                case 29: offset = 169; break;
                case 30: offset = 178; break;
                case 31: offset = 188; break;
                case 32: offset = 2; break;
                case 33: offset = 197; break;
                case 34: offset = 26; break;
                case 35: offset = 87; break;
                case 36: offset = 170; break;
                case 37: offset = 143; break;
                case 38: offset = 227; break;
                case 39: offset = 88; break;
                case 40: offset = 9; break;
                case 41: offset = 29; break;
                case 42: offset = 32; break;
                case 43: offset = 47; break;
                case 44: offset = 8; break;
                case 45: offset = 214; break;
                case 46: offset = 37; break;
                case 47: offset = 229; break;
                case 48: offset = 207; break;
                case 49: offset = 231; break;
                case 50: offset = 3; break;
                case 51: offset = 146; break;
                case 52: offset = 235; break;
                case 53: offset = 117; break;
                case 54: offset = 44; break;
                case 55: offset = 60; break;
                case 56: offset = 239; break;
                case 57: offset = 19; break;
                case 58: offset = 116; break;
                case 59: offset = 124; break;
                case 60: offset = 118; break;
                case 61: offset = 155; break;
                case 62: offset = 200; break;
                case 63: offset = 122; break;
                case 64: offset = 50; break;
                case 65: offset = 128; break;
                case 66: offset = 176; break;
                case 67: offset = 7; break;
                case 68: offset = 252; break;
                case 69: offset = 222; break;
                case 70: offset = 131; break;
                case 71: offset = 14; break;
                case 72: offset = 179; break;
                case 73: offset = 38; break;
                case 74: offset = 151; break;
                case 75: offset = 58; break;
                case 76: offset = 233; break;
                case 77: offset = 237; break;
                case 78: offset = 4; break;
                case 79: offset = 56; break;
                case 80: offset = 164; break;
                case 81: offset = 234; break;
                case 82: offset = 55; break;
                case 83: offset = 182; break;
                case 84: offset = 138; break;
                case 85: offset = 129; break;
                case 86: offset = 79; break;
                case 87: offset = 74; break;
                case 88: offset = 142; break;
                case 89: offset = 48; break;
                case 90: offset = 24; break;
                case 91: offset = 181; break;
                case 92: offset = 241; break;
                case 93: offset = 153; break;
                case 94: offset = 133; break;
                case 95: offset = 40; break;
                case 96: offset = 224; break;
                case 97: offset = 228; break;
                case 98: offset = 67; break;
                case 99: offset = 251; break;
                case 100: offset = 21; break;
                case 101: offset = 141; break;
                case 102: offset = 99; break;
                case 103: offset = 82; break;
                case 104: offset = 165; break;
                case 105: offset = 63; break;
                case 106: offset = 196; break;
                case 107: offset = 184; break;
                case 108: offset = 246; break;
                case 109: offset = 254; break;
                case 110: offset = 134; break;
                case 111: offset = 120; break;
                case 112: offset = 216; break;
                case 113: offset = 71; break;
                case 114: offset = 98; break;
                case 115: offset = 203; break;
                case 116: offset = 39; break;
                case 117: offset = 230; break;
                case 118: offset = 65; break;
                case 119: offset = 80; break;
                case 120: offset = 130; break;
                case 121: offset = 93; break;
                case 122: offset = 119; break;
                case 123: offset = 158; break;
                case 124: offset = 76; break;
                case 125: offset = 220; break;
                case 126: offset = 183; break;
                case 127: offset = 174; break;
                case 128: offset = 54; break;
                case 129: offset = 192; break;
                case 130: offset = 0; break;
                case 131: offset = 127; break;
                case 132: offset = 215; break;
                case 133: offset = 248; break;
                case 134: offset = 1; break;
                case 135: offset = 201; break;
                case 136: offset = 247; break;
                case 137: offset = 84; break;
                case 138: offset = 191; break;
                case 139: offset = 100; break;
                case 140: offset = 147; break;
                case 141: offset = 163; break;
                case 142: offset = 108; break;
                case 143: offset = 180; break;
                case 144: offset = 72; break;
                case 145: offset = 253; break;
                case 146: offset = 25; break;
                case 147: offset = 221; break;
                case 148: offset = 83; break;
                case 149: offset = 41; break;
                case 150: offset = 199; break;
                case 151: offset = 18; break;
                case 152: offset = 73; break;
                case 153: offset = 156; break;
                case 154: offset = 167; break;
                case 155: offset = 166; break;
                case 156: offset = 149; break;
                case 157: offset = 94; break;
                case 158: offset = 150; break;
                case 159: offset = 245; break;
                case 160: offset = 139; break;
                case 161: offset = 51; break;
                case 162: offset = 52; break;
                case 163: offset = 107; break;
                case 164: offset = 115; break;
                case 165: offset = 78; break;
                case 166: offset = 205; break;
                case 167: offset = 109; break;
                case 168: offset = 210; break;
                case 169: offset = 110; break;
                case 170: offset = 20; break;
                case 171: offset = 104; break;
                case 172: offset = 33; break;
                case 173: offset = 77; break;
                case 174: offset = 217; break;
                case 175: offset = 209; break;
                case 176: offset = 75; break;
                case 177: offset = 23; break;
                case 178: offset = 70; break;
                case 179: offset = 218; break;
                case 180: offset = 185; break;
                case 181: offset = 36; break;
                case 182: offset = 61; break;
                case 183: offset = 213; break;
                case 184: offset = 243; break;
                case 185: offset = 240; break;
                case 186: offset = 161; break;
                case 187: offset = 250; break;
                case 188: offset = 95; break;
                case 189: offset = 11; break;
                case 190: offset = 225; break;
                case 191: offset = 157; break;
                case 192: offset = 140; break;
                case 193: offset = 53; break;
                case 194: offset = 219; break;
                case 195: offset = 91; break;
                case 196: offset = 137; break;
                case 197: offset = 45; break;
                case 198: offset = 64; break;
                case 199: offset = 132; break;
                case 200: offset = 173; break;
                case 201: offset = 27; break;
                case 202: offset = 16; break;
                case 203: offset = 144; break;
                case 204: offset = 244; break;
                case 205: offset = 34; break;
                case 206: offset = 121; break;
                case 207: offset = 113; break;
                case 208: offset = 96; break;
                case 209: offset = 49; break;
                case 210: offset = 226; break;
                case 211: offset = 212; break;
                case 212: offset = 105; break;
                case 213: offset = 111; break;
                case 214: offset = 103; break;
                case 215: offset = 5; break;
                case 216: offset = 211; break;
                case 217: offset = 255; break;
                case 218: offset = 189; break;
                case 219: offset = 195; break;
                case 220: offset = 97; break;
                case 221: offset = 69; break;
                case 222: offset = 42; break;
                case 223: offset = 12; break;
                case 224: offset = 6; break;
                case 225: offset = 242; break;
                case 226: offset = 68; break;
                case 227: offset = 114; break;
                case 228: offset = 208; break;
                case 229: offset = 92; break;
                case 230: offset = 193; break;
                case 231: offset = 62; break;
                case 232: offset = 85; break;
                case 233: offset = 30; break;
                case 234: offset = 22; break;
                case 235: offset = 152; break;
                case 236: offset = 81; break;
                case 237: offset = 112; break;
                case 238: offset = 194; break;
                case 239: offset = 190; break;
                case 240: offset = 177; break;
                case 241: offset = 101; break;
                case 242: offset = 46; break;
                case 243: offset = 43; break;
                case 244: offset = 223; break;
                case 245: offset = 126; break;
                case 246: offset = 17; break;
                case 247: offset = 89; break;
                case 248: offset = 159; break;
                case 249: offset = 236; break;
                case 250: offset = 35; break;
                case 251: offset = 154; break;
                case 252: offset = 145; break;
                case 253: offset = 31; break;
                case 254: offset = 249; break;
                default: offset = 13; break;
            }
            int lowKey = (key & 0xff) - offset;
            if (lowKey < 0) {
                lowKey += 256;
            }
            int highKey = ((key & 0xffff) >>> 8) - offset;
            if (highKey < 0) {
                highKey += 256;
            }
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ lowKey);
                    lowKey = ((lowKey >>> 3 | lowKey << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ highKey);
                    highKey = ((highKey >>> 3 | highKey << 5) ^ chars[n]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    AABSignedFile m_signedAAB = null;
    UCF.SigningOptions m_nativeSigning = null;
    private boolean useGradleToSignAPKs = false;
    private File m_aabInput;
    public static final ApplicationDescriptor.ValidationParams AAB_VALIDATION_PARAMS;
    private static final String JAR_FILE_EXTENSION;
    private static final String LIB_FILE_EXTENSION;
    private static final String AAR_FILE_EXTENSION;
    private Pattern m_gradleDependencyPattern;
    private static final String[] STRING_TABLE;
    private static final String[] STRING_CACHE;

    // Unpacks the string table from its two packed parts, then builds the constants.
    static {
        String[] strings = new String[116];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0003';
        int position = -1;
        int seed = 39;
        boolean lastPart = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int n = 0;
            do {
                int mask;
                switch (n % 7) {
                    case 0: mask = 33; break;
                    case 1: mask = 89; break;
                    case 2: mask = 59; break;
                    case 3: mask = 89; break;
                    case 4: mask = 6; break;
                    case 5: mask = 39; break;
                    default: mask = 99; break;
                }
                chars[n] = (char) (chars[n] ^ (seed ^ mask));
                n++;
            } while (n < chars.length);
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\f';
            position = -1;
            seed = 2;
            lastPart = true;
        }
        STRING_TABLE = strings;
        STRING_CACHE = new String[116];
        AAR_FILE_EXTENSION = decrypt(21866, 4865);
        JAR_FILE_EXTENSION = decrypt(21813, 32749);
        LIB_FILE_EXTENSION = decrypt(21814, 5078);
        AAB_VALIDATION_PARAMS = new ApplicationDescriptor.ValidationParams(decrypt(21788, 7914),
                decrypt(21832, 12640), new String[]{decrypt(21802, 21566), decrypt(21793, 4386)}, false,
                false);
    }
}

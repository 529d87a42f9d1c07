package com.adobe.air;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers of the packagers. The SDK folder cannot be had here, so the calls that need it throw.
 */
public final class Utils
{
	private Utils()
	{
	}

	/** The version byte of a SWF file's header. */
	public static int getSWFVersion(File swf) throws IOException
	{
		try (InputStream in = new FileInputStream(swf)) {
			byte[] header = in.readNBytes(4);
			if (header.length < 4)
				throw new InvalidInputException("Not a SWF file: " + swf);
			return header[3] & 0xFF;
		}
	}

	public static File createTempDirectory(File parent) throws IOException
	{
		return Files.createTempDirectory(parent.toPath(), "package").toFile();
	}

	public static File createTempDirectory() throws IOException
	{
		return Files.createTempDirectory("package").toFile();
	}

	/** Extracts the entries whose names start with prefix into the folder. */
	public static void extractZipFile(File zip, File folder, String prefix) throws IOException
	{
		try (ZipFile z = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (!entry.getName().startsWith(prefix))
					continue;
				File out = new File(folder, entry.getName());
				if (!out.getCanonicalPath().startsWith(folder.getCanonicalPath()))
					throw new InvalidInputException("Entry outside the folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					try (InputStream in = z.getInputStream(entry)) {
						writeOut(in, out);
					}
				}
			}
		}
	}

	/** The path in Unicode normalization form C. */
	public static String performPlatformUnicodePathNormalization(String path)
	{
		return Normalizer.normalize(path, Normalizer.Form.NFC);
	}

	public static File getSDKLibDir()
	{
		throw new UnsupportedOperationException("No SDK folder can be had here");
	}

	public static File getSDKRuntimesDir()
	{
		throw new UnsupportedOperationException("No SDK folder can be had here");
	}

	/** Starts the command, with the environment when one is given. */
	public static Process execSafely(String[] environment, List<String> command) throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		if (environment != null) {
			builder.environment().clear();
			for (String entry : environment) {
				int eq = entry.indexOf('=');
				builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		return builder.start();
	}

	public static int getVersionNumber(String number)
	{
		return Integer.parseInt(number.trim());
	}

	public static void writeThrough(InputStream in, OutputStream out) throws IOException
	{
		in.transferTo(out);
	}

	public static void writeOut(InputStream in, File file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
	}

	/** The files under the folder whose names end with the extension. */
	public static ArrayList<File> listFilesRecursive(File folder, String extension)
	{
		ArrayList<File> result = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children != null)
			for (File child : children) {
				if (child.isDirectory())
					result.addAll(listFilesRecursive(child, extension));
				else if (child.getName().endsWith(extension))
					result.add(child);
			}
		return result;
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void deleteAll(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}

	public static void copyFolders(File from, File to) throws IOException
	{
		copyFolders(from, to, true);
	}

	/** Copies a folder's contents into another; existing files are replaced only when overwrite is set. */
	public static void copyFolders(File from, File to, boolean overwrite) throws IOException
	{
		to.mkdirs();
		File[] children = from.listFiles();
		if (children == null)
			throw new IOException("Not a folder: " + from);
		for (File child : children) {
			File target = new File(to, child.getName());
			if (child.isDirectory())
				copyFolders(child, target, overwrite);
			else if (overwrite || !target.exists())
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void copyTo(File from, File to) throws IOException
	{
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Whether a localized resource folder (name.lproj) names one of the supported languages. */
	public static boolean validateMacResourceAgainstSupportedLanguages(String fileName, List languages)
	{
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || languages == null || languages.contains(fileName.substring(0, dot));
	}
}

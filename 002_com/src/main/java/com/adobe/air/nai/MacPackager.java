package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

/**
 * The base of the macOS bundle packagers: createPackage assembles the bundle's files, signs them, builds the
 * package, signs it and finishes it. The SDK folder, the bundle's names and macOS's codesign cannot be
 * had here; the package format and platform names are hidden text, so they are empty.
 */
public abstract class MacPackager extends ApplicationPackager
{
	protected static final ApplicationDescriptor.ValidationParams BUNDLE_VALIDATION_PARAMS =
			new ApplicationDescriptor.ValidationParams(null, null, new String[0], true, true);

	protected File m_conversionOutput;
	protected String m_appName;
	protected boolean m_cmdLine;
	protected UCF.SigningOptions m_nativeSigningOptions;
	protected UCF.SigningOptions m_mainSigningOptions;

	protected MacPackager(boolean cmdLine)
	{
		super("", "", true, false);
		m_cmdLine = cmdLine;
	}

	protected MacPackager(String tempDir, boolean cmdLine)
	{
		this(cmdLine);
		m_conversionOutput = tempDir == null ? null : new File(tempDir);
	}

	@Override
	public void createPackage() throws GeneralSecurityException, IOException
	{
		assembleInternalFiles();
		signInternalFiles();
		createFinalPackage();
		signFinalPackage();
		finalizePackage();
	}

	protected abstract void assembleInternalFiles() throws IOException;

	protected abstract void signInternalFiles() throws IOException, GeneralSecurityException;

	protected abstract void createFinalPackage() throws IOException;

	protected abstract void signFinalPackage() throws IOException, GeneralSecurityException;

	protected abstract void finalizePackage() throws IOException;

	protected void conversionFail(String message) throws IOException
	{
		throw new IOException(message);
	}

	protected void conversionFail() throws IOException
	{
		conversionFail("");
	}

	protected File getNAISDKLibDir()
	{
		throw new UnsupportedOperationException("No SDK folder can be had here");
	}

	/** Copies a file or folder, keeping each file's executable permission. */
	protected void copyWithPermissions(File from, File to) throws IOException
	{
		File[] children = from.listFiles();
		if (children == null) {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			to.setExecutable(from.canExecute());
			return;
		}
		to.mkdirs();
		for (File child : children)
			copyWithPermissions(child, new File(to, child.getName()));
	}

	/** The extensions' framework folders are named by hidden text. */
	protected void moveANEFrameworks(File bundle) throws IOException
	{
		throw new UnsupportedOperationException("The extensions' framework folders are named by hidden text");
	}
}

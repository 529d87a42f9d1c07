/*
 * Chooses and creates a per-platform data folder for an application name and caches the result for
 * the default name. getOS maps os.name to a code, and the switch turns that code into a path under
 * user.home or, on Windows, APPDATA.
 */
package org.talsabex.myclaunch;

import java.io.File;

public class OS {
	private static File dir = null;


	public static File getWorkingDirectory() {
		if (dir == null)
			return dir = getWorkingDirectory("minecraft");
		return dir;
	}

	public static File getWorkingDirectory(String applicationName) {
		String userHome = System.getProperty("user.home", ".");
		File workingDirectory;
		switch (getOS()) {
		case 1:
		case 2:
			// For example, user.home "/home/u" with "minecraft" gives "/home/u/.minecraft".
			workingDirectory = new File(userHome, '.' + applicationName + '/');
			break;
		case 3:
			String appData = System.getenv("APPDATA");
			if (appData != null)
				workingDirectory = new File(appData, "." + applicationName + '/');
			else
				workingDirectory = new File(userHome, '.' + applicationName + '/');
			break;
		case 4:
			workingDirectory = new File(userHome, "Library/Application Support/" + applicationName);
			break;
		default:
			workingDirectory = new File(userHome, applicationName + '/');
		}
		// A folder that is missing and cannot be created raises a RuntimeException.
		if ((!workingDirectory.exists()) && (!workingDirectory.mkdirs()))
			throw new RuntimeException("The working directory could not be created: " + workingDirectory);
		return workingDirectory;
	}

	/**
	 * Codes: 3 Windows, 4 Mac, 2 Solaris/SunOS, 1 Linux/Unix, 5 anything else, tested in that
	 * order by substring of the lowercased name.
	 */
	private static int getOS() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("win"))
			return 3;
		if (osName.contains("mac"))
			return 4;
		if (osName.contains("solaris"))
			return 2;
		if (osName.contains("sunos"))
			return 2;
		if (osName.contains("linux"))
			return 1;
		if (osName.contains("unix"))
			return 1;
		return 5;
	}
}

/*
 * Shows a small status window, prepares a folder under the platform working directory, updates
 * MyCraft.jar from the update server, and then starts it. mycraftFolder is set in main before
 * performUpdate and launchJar use it, and every step reports progress through the shared message
 * label. An update compares the server's hash with the MD5 of the local MyCraft.jar. A new copy is
 * downloaded to a ".part" file and replaces the jar only if its MD5 matches. The jar is then
 * loaded in its own class loader, its static baseFolder field is set, and its main runs on a new
 * thread.
 */
package org.talsabex.myclaunch;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MyCraftLauncher {
	private static String latestVersion;
	private static String localVersion;

	private static final int launcherVersion = 5;
	private static final int minorVersion = 0;
	private static final String baseURL = "http://updates.example/myc/";
	/**
	 * launcherVersion is sent to the hash endpoint as the lv query parameter.
	 */
	private static final String versionURL = "hash.php?lv=" + launcherVersion;
	private static final String launcherURL = "http://s3.amazonaws.com/MinecraftDownload/launcher/minecraft.jar";

	private static File mycraftFolder;
	private static URLClassLoader mycraftLoader = null;
	private static JLabel message = null;

	public static void main(String[] args) {
		System.out.println("MyCraft Launcher "+launcherVersion+".0");
		JFrame frame = new JFrame("MyCraft Launcher "+launcherVersion+".0");
		message = new JLabel();
		message.setText("MyCraft Launcher is loading");
		message.setHorizontalAlignment(SwingConstants.CENTER);
		message.setSize(400, 40);
		message.setPreferredSize(new Dimension(400, 40));
		frame.add(message);
		frame.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((screen.width / 2) - (frame.getWidth() / 2),
				(screen.height / 2) - (frame.getHeight() / 2));
		frame.setResizable(false);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
		try {
			String mycraftFolderPath = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
				public String run() throws Exception {
					return OS.getWorkingDirectory() + File.separator + "bin" + File.separator + "mycraft"+File.separator;
				}
			});
			// Creating the lib subfolder also creates its parent; mycraftFolder is then reassigned
			// to that parent, against which all later file names are resolved.
			mycraftFolder = new File(mycraftFolderPath + "lib");
			if (!mycraftFolder.exists())
				mycraftFolder.mkdirs();
			mycraftFolder = new File(mycraftFolderPath);
			// performUpdate handles its own update errors, but a failed download of the lib
			// launcher jar propagates to the catch below.
			performUpdate();
			launchJar(new File(mycraftFolder, "MyCraft.jar"), args);
		} catch (Exception e) {
			message.setText("Error launching MyCraft!");
			e.printStackTrace();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
			}
		}
		// launchJar returns as soon as the game thread has started, so the status window closes
		// while the game keeps running.
		frame.dispose();
	}

	private static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b',
		'c', 'd', 'e', 'f' };

	/**
	 * Lowercase hex MD5 of the whole file: each byte gives two digits, high nibble first, so byte
	 * 0xA7 yields "a7" and the 16-byte digest 32 characters. It returns null on any failure, such
	 * as a missing file.
	 */
	private static String md5(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] hash = md.digest();
			char buf[] = new char[hash.length * 2];
			for (int i = 0, x = 0; i < hash.length; i++) {
				buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0x0f];
				buf[x++] = HEX_CHARS[hash[i] & 0x0f];
			}
			return new String(buf);
		} catch (Exception e) {
			return null;
		}
	}

	private static void launchJar(File jarFile, final String[] args)
			throws InterruptedException {
		message.setText("Launching MyCraft");
		Class<?> loadedClass = null;
		try {
			// The "jar:...!/" form makes the loader read classes from the root of the jar file.
			mycraftLoader = new URLClassLoader(
					new URL[] { new URL("jar:"
							+ jarFile.toURI().toURL().toString() + "!/") });
			loadedClass = mycraftLoader.loadClass("org.talsabex.mycraft.MyCraft");
			Field baseFolderField = loadedClass.getDeclaredField("baseFolder");
			baseFolderField.setAccessible(true);
			// The static field is set before main is invoked, so the game starts with this folder
			// already in place.
			baseFolderField.set(null, mycraftFolder);
		} catch (Exception e) {
			e.printStackTrace();
			message.setText("MyCraft has not been downloaded yet!");
			Thread.sleep(10000);
			// A missing jar, class or field leaves the message visible for ten seconds and then
			// ends the whole process with status 0.
			System.exit(0);
			return;
		}
		final Class<?> mcClass = loadedClass;

		Thread t = new Thread() {
			public void run() {
				try {
					Method mainMethod = mcClass.getMethod("main", args.getClass());
					// Casting the array to Object passes it as main's single String[] argument
					// instead of spreading it as varargs.
					mainMethod.invoke(null, (Object)args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	private static void performUpdate() throws Exception {
		File launcherFile = new File(mycraftFolder, "lib/minecraft.jar");
		// The launcher jar is downloaded only when absent; it is never checked against a hash.
		if (!launcherFile.exists()) {
			message.setText("Downloading Minecraft launcher");
			downloadFileHTTP(new URL(launcherURL),launcherFile);
		}
		try {
			message.setText("Checking for MyCraft updates");

			latestVersion = getURLResponse(versionURL);
			localVersion = md5(new File(mycraftFolder, "MyCraft.jar"));
			boolean isUpdated = false;
			// With no server response the update is skipped and whatever jar is present is
			// launched.
			if (latestVersion == null) {
				isUpdated = true;
				message.setText("Could not connect to update server!");
			} else if (latestVersion.contains("OLDL")) {
				message.setText("MyCraft is out of date, please re-download");
				Thread.sleep(2000);
				Desktop.getDesktop().browse(new URL("http://www.project.example/mycraft").toURI());
				Thread.sleep(5000);
				System.exit(0);
			} else if (localVersion == null || latestVersion == null) {
				isUpdated = latestVersion.equalsIgnoreCase(localVersion);
			} else {
				isUpdated = latestVersion.equalsIgnoreCase(localVersion);
				if (isUpdated) message.setText("MyCraft is up to date");
			}
			if (!isUpdated) {
				message.setText("Downloading MyCraft update");
				// Downloading to a ".part" file keeps the existing MyCraft.jar unchanged unless
				// the new file's MD5 equals the server hash, ignoring case.
				File update = new File(mycraftFolder, "MyCraft.jar.part");
				downloadFileHTTP(new URL(baseURL + "MyCraft.jar"), update);
				if (!latestVersion.equalsIgnoreCase(md5(update))) {
					update.delete();
					throw new Exception("Downloaded MyCraft.jar does not match the update server's hash");
				}
				Files.move(update.toPath(), new File(mycraftFolder, "MyCraft.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
				downloadFileHTTP(new URL(baseURL + "urlconfig"),new File(mycraftFolder, "urlconfig"));
				message.setText("Update successfully applied");
			}
			Thread.sleep(1000);
		} catch (Exception e) {
			message.setText("Error updating MyCraft!");
			e.printStackTrace();
		}
	}

	private static void downloadFileHTTP(URL url, File destination)
			throws Exception {
		int maxFailed = 3;
		// Up to three attempts: a content length of 1000 with 600 bytes received retries, and
		// after the third mismatch the file is deleted and an exception thrown.
		for (int failed = 1; failed <= maxFailed; failed++) {
			URLConnection rawConn = url.openConnection();
			if (!(rawConn instanceof HttpURLConnection))
				throw new Exception();
			HttpURLConnection conn = (HttpURLConnection) rawConn;
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Cache-Control", "no-cache");
			// setFollowRedirects is static and applies to every HttpURLConnection in the JVM.
			HttpURLConnection.setFollowRedirects(true);
			conn.connect();
			int fileSize = conn.getContentLength();
			System.out.println("Downloading file: " + url + " file size: "
					+ fileSize + " bytes");
			int downloaded = 0;
			byte buffer[] = new byte[65536];
			if (!destination.exists())
				destination.createNewFile();
			try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(destination)) {
				int buffered;
				while ((buffered = is.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, buffered);
					downloaded += buffered;
				}
			} catch (Exception e) {
				destination.delete();
				throw e;
			}
			// A length of -1 means the server sent none, so any amount received is accepted.
			if (fileSize == downloaded || fileSize == -1) return;
			System.out.println("Failed to download on attempt " + failed + "/"+ maxFailed + (failed < maxFailed ? ", retrying." : ""));
		}
		destination.delete();
		throw new Exception("Failed to download file " + url);
	}
	private static String getURLResponse(String urlPath) {
		HttpURLConnection c = null;
		try {
			URL url = new URL(baseURL + urlPath);
			c = (HttpURLConnection) url.openConnection();
			c.setUseCaches(false);
			InputStream is = c.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String response = "";
			String line;
			while ((line = reader.readLine()) != null) response += line + '\r';
			reader.close();
			return response.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}
}

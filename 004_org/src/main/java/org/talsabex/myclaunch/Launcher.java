/*
 * Relaunches the program in a separate JVM with user-editable JVM options, then falls back to
 * running MyCraftLauncher in this JVM if that fails. Standard out and err are first replaced by
 * streams that echo to the console and also into one shared log file. The options file (created
 * with defaults if missing) supplies one argument per line, and fixed Java2D flags and a classpath
 * follow. Two daemon threads copy the child's error and output streams into this process's
 * streams, sharing a lock so main can wait for a copy pass to finish. Main polls until the child
 * exits, and a nonzero exit or any exception triggers the in-process fallback.
 */
package org.talsabex.myclaunch;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Scanner;

public class Launcher {
	/**
	 * Classpath separator for the platform: an os.name containing "windows" gives ";", anything
	 * else ":".
	 */
	private static String getSplitCharaccter(String os) {
		if (os.toLowerCase().contains("windows"))
			return ";";
		return ":";
	}
	public static void main(String[] args) throws Exception {
		// Both wrapping streams below write into this one file, so output and error lines
		// interleave in it in call order; the file is recreated on each run.
		final PrintStream fileAll = new PrintStream(new File("MyCraft Log.txt"));
		final PrintStream outM=System.out;
		final PrintStream errM=System.err;
		PrintStream fileOut=new PrintStream(fileAll) {
			public void print(char c) {print(Character.valueOf(c));}
			public void print(String s) {print((Object)s);}
			public void println(char c) {println(Character.valueOf(c));}
			public void println(String s) {println((Object)s);}
			public void print(Object o) {outM.print(o); super.print(o);}
			// println appends "\r\n" and goes through print(Object), so each line reaches both the
			// console and the log file.
			public void println(Object o) {print(o+"\r\n");}
		};
		PrintStream fileErr=new PrintStream(fileAll) {
			public void print(char c) {print(Character.valueOf(c));}
			public void print(String s) {print((Object)s);}
			public void println(char c) {println(Character.valueOf(c));}
			public void println(String s) {println((Object)s);}
			public void print(Object o) {errM.print(o); super.print(o);}
			public void println(Object o) {print(o+"\r\n");}
		};
		System.setOut(fileOut);
		System.setErr(fileErr);
		try {
			final String os=System.getProperty("os.name");
			ArrayList<String> params=new ArrayList<String>();
			params.add("java");
			File options=new File("Launch Options.txt");
			// A missing options file is created holding a 1024 MB initial and maximum heap.
			if (!options.exists()) {
				System.out.println("Creating launch options file");
				options.createNewFile();
				PrintStream stream=new PrintStream(options);
				stream.println("-Xmx1024m");
				stream.println("-Xms1024m");
				stream.close();
			}
			System.out.println("Using launch options:");
			final Scanner scan = new Scanner(options);
			while (scan.hasNextLine()) {
				String line = scan.nextLine();
				if (line == null)
					continue;
				line = line.trim();
				// Each non-blank line becomes exactly one JVM argument, so "-Xmx1024m -Xms1024m"
				// on a single line would be passed as one argument.
				if (line.length() > 0) {
					params.add(line);
					System.out.println(line);
				}
			}
			scan.close();
			System.out.println("Running with custom launch options");
			String pathToJar = Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			params.add("-Dsun.java2d.noddraw=true");
			params.add("-Dsun.java2d.d3d=false");
			// The OpenGL pipeline is turned on only when the running jar's name ends in "-c.jar",
			// which is also what the compatibility-mode message at 115 checks.
			params.add("-Dsun.java2d.opengl="+(pathToJar.endsWith("-c.jar") ? "true" : "false"));
			params.add("-Dsun.java2d.pmoffscreen=false");
			if (os.toLowerCase().contains("windows"))
				params.add("-Duser.home=" + System.getProperty("user.dir"));
			if (pathToJar.endsWith("-c.jar"))
				System.out.println("Running in compatibility mode");
			params.add("-classpath");
			// From a jar, the jar alone is the classpath; otherwise the last four characters are
			// cut before adding the library path, e.g. "/p/bin/" becomes "/p/" plus
			// "Launcher/lib/bcel-5.3.jar".
			if (pathToJar.endsWith("jar")) params.add(pathToJar);
			else {
				String pathToLib = pathToJar.substring(0, (pathToJar.length() - 4))+"Launcher/lib/bcel-5.3.jar";
				params.add(pathToJar+getSplitCharaccter(os)+pathToLib);
			}
			params.add("org.talsabex.myclaunch.MyCraftLauncher");
			ProcessBuilder pb = new ProcessBuilder(params).directory(new File("."));
			final Process process = pb.start();
			if (process == null)
				throw new Exception("!");
			final Object sync = new Object();
			// -2 means no byte is pending and -1 is end of stream; each byte read is printed as a
			// char at the start of the next pass, and a whole drain pass holds sync.
			new Thread() {
				{
					setDaemon(true);
				}

				public void run() {
					try {
						InputStream err = process.getErrorStream();
						int amount = -2;
						while (amount != -1) {
							synchronized (sync) {
								do {
									if (amount >= 0)
										System.err.print((char) amount);
									if (err.available() > 0)
										amount = err.read();
									else
										amount = -2;
								} while (amount >= 0);
							}
							Thread.sleep(100L);
						}
					} catch (Exception e) {
						System.err.print(e);
						for (StackTraceElement element : e.getStackTrace())
							System.err.print(element);

					}
				}
			}.start();
			new Thread() {
				{
					setDaemon(true);
				}

				public void run() {
					try {
						InputStream out = process.getInputStream();
						int amount = -2;
						while (amount != -1) {
							synchronized (sync) {
								do {
									if (amount >= 0)
										System.out.print((char) amount);
									if (out.available() > 0)
										amount = out.read();
									else
										amount = -2;
								} while (amount >= 0);
							}
							Thread.sleep(100L);
						}
					} catch (Exception e) {
						System.err.print(e);
						for (StackTraceElement element : e.getStackTrace())
							System.err.print(element);
					}
				}
			}.start();
			// exitValue throws IllegalThreadStateException while the child is still running, so
			// this polls every 100 ms until it has ended.
			while (true)
				try {
					process.exitValue();
					break;
				} catch (IllegalThreadStateException e) {
					Thread.sleep(100L);
				}
			// The pump threads are daemons: let them copy what the child wrote last before main returns.
			while (process.getInputStream().available() > 0 || process.getErrorStream().available() > 0)
				Thread.sleep(100L);
			// Taking sync here makes main wait until any drain pass a pump thread is in the middle
			// of has finished printing.
			synchronized (sync) {
			}
			if (process.exitValue() != 0) {
				System.err.println();
				throw new Exception("Exit value: " + process.exitValue());
			}
		} catch (Exception e) {
			System.err.println(e);
			for (StackTraceElement el : e.getStackTrace())
				System.err.println(el);
			// Any failure, including a nonzero child exit, ends here and runs the launcher inside
			// this JVM with the same arguments.
			MyCraftLauncher.main(args);
		}
	}
}

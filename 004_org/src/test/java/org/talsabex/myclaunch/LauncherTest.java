/*
 * Starts the update server on a temporary folder, then runs the launcher in a separate java
 * process whose proxy settings send its HTTP traffic to that server and whose user.home lies
 * inside the temporary folder. Each check then looks at what the process printed and what it left
 * on disk. Output goes to a log file, and every run must end within 90 seconds with exit code 0.
 * The cases cover a fresh install, a repeat run, an outdated launcher, an unreachable server, a
 * hash mismatch and no game jar at all.
 */
package org.talsabex.myclaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

/** Runs the launcher in JVMs of its own against the update server stand-in and the game stand-in. */
public class LauncherTest {
	/**
	 * Each test gets a new folder for the server files, the home folder and the working folder, so
	 * no install carries over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		// Only startServer sets the server; tests that use closedPort leave it null.
		if (server != null)
			server.stop(0);
	}

	private static File gameJar() throws Exception {
		// The game class is loaded here to find the jar or folder it came from, which serves as
		// the game download.
		return new File(Class.forName("org.talsabex.mycraft.MyCraft").getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static String classes() throws Exception {
		return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Starts the stand-in server on a folder with MyCraft.jar, urlconfig and minecraft.jar; returns its port. */
	private int startServer(int lowestLauncherVersion) throws Exception {
		File folder = tmp.newFolder("server");
		Files.copy(gameJar().toPath(), new File(folder, "MyCraft.jar").toPath());
		Files.writeString(new File(folder, "urlconfig").toPath(), "urls\n");
		Files.writeString(new File(folder, "minecraft.jar").toPath(), "minecraft launcher\n");
		// Port 0 lets the system pick a free port, read back from the server's address.
		server = UpdateServer.start(folder, 0, lowestLauncherVersion);
		return server.getAddress().getPort();
	}

	private static int closedPort() throws IOException {
		// The port is freed at once, so connecting to it is refused and the launcher takes its
		// ConnectException path.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private File home() {
		return new File(tmp.getRoot(), "home");
	}

	private File mycraftFolder() {
		return new File(home(), ".minecraft/bin/mycraft");
	}

	private List<String> settings(int port) {
		// user.home moves the install under the temporary folder; closeAfter=1 makes the game
		// window close itself after a second, so the child can exit.
		return Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Duser.home=" + home(),
				"-Dmycraft.standin.closeAfter=1");
	}

	/** Runs MyCraftLauncher with the settings on its java command line and returns its output. */
	private String runMyCraftLauncher(int port) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(settings(port));
		command.addAll(List.of("-cp", classes(), "org.talsabex.myclaunch.MyCraftLauncher", "play"));
		return run(new ProcessBuilder(command).directory(tmp.getRoot()));
	}

	private static String run(ProcessBuilder pb) throws Exception {
		File log = File.createTempFile("run", ".txt");
		// Writing to a file rather than a pipe means the child never stalls on output nobody
		// reads.
		Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("still running", p.waitFor(90, TimeUnit.SECONDS));
		String out = Files.readString(log.toPath());
		// The output is the assertion message, so a nonzero exit shows what the child printed.
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	private void installLocally(boolean withGame) throws Exception {
		new File(mycraftFolder(), "lib").mkdirs();
		// Builds a local install by hand, as an earlier download would have left it.
		Files.writeString(new File(mycraftFolder(), "lib/minecraft.jar").toPath(), "minecraft launcher\n");
		if (withGame)
			Files.copy(gameJar().toPath(), new File(mycraftFolder(), "MyCraft.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void launcherWritesOptionsAndLogAndItsChildLaunchesTheGame() throws Exception {
		int port = startServer(0);
		File work = tmp.newFolder("work");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes(),
				"org.talsabex.myclaunch.Launcher").directory(work);
		// The child JVM picks the settings up from the environment, as the options file is made afresh.
		pb.environment().put("JAVA_TOOL_OPTIONS", String.join(" ", settings(port)));
		String out = run(pb);
		// The options file in the working folder must hold exactly these two lines.
		assertEquals(List.of("-Xmx1024m", "-Xms1024m"), Files.readAllLines(new File(work, "Launch Options.txt").toPath()));
		String log = Files.readString(new File(work, "MyCraft Log.txt").toPath(), StandardCharsets.UTF_8);
		// Each message must reach both the console and the log file, and no line may report the
		// child's exit value.
		for (String s : List.of(out, log)) {
			assertTrue(s, s.contains("Creating launch options file"));
			assertTrue(s, s.contains("MyCraft Launcher 5.0"));
			assertTrue(s, s.contains("MyCraft stand-in started"));
			assertTrue(s, s.contains("baseFolder: " + mycraftFolder()));
			assertFalse(s, s.contains("Exit value"));
		}
	}

	@Test
	public void firstRunDownloadsEverythingAndSecondRunNothing() throws Exception {
		int port = startServer(0);
		String first = runMyCraftLauncher(port);
		for (String file : List.of("minecraft.jar", "MyCraft.jar", "urlconfig"))
			assertTrue(first, first.contains("Downloading file: http://") && first.contains(file + " file size:"));
		assertTrue(first, first.contains("MyCraft stand-in started"));
		assertTrue(first, first.contains("arguments: [play]"));
		assertEquals("urls\n", Files.readString(new File(mycraftFolder(), "urlconfig").toPath()));
		assertTrue(new File(mycraftFolder(), "lib/minecraft.jar").isFile());

		String second = runMyCraftLauncher(port);
		// The second run finds the files from the first and fetches nothing.
		assertFalse(second, second.contains("Downloading file"));
		assertTrue(second, second.contains("MyCraft stand-in started"));
	}

	@Test
	public void anOutdatedLauncherDownloadsNoGame() throws Exception {
		// A lowest version of 6 is above the 5.0 the first test expects the launcher to print, so
		// the game must be neither fetched nor run.
		int port = startServer(6);
		String out = runMyCraftLauncher(port);
		assertFalse(out, out.contains("MyCraft.jar file size"));
		assertFalse(out, out.contains("MyCraft stand-in started"));
		assertFalse(new File(mycraftFolder(), "MyCraft.jar").exists());
	}

	@Test
	public void anUnreachableServerLaunchesTheJarAlreadyThere() throws Exception {
		installLocally(true);
		String out = runMyCraftLauncher(closedPort());
		assertTrue(out, out.contains("java.net.ConnectException"));
		assertFalse(out, out.contains("Downloading file"));
		assertTrue(out, out.contains("MyCraft stand-in started"));
	}

	@Test
	public void aDownloadThatDoesNotMatchTheAnnouncedHashIsNotLaunched() throws Exception {
		int port = startServer(0);
		Files.writeString(new File(tmp.getRoot(), "server/MyCraft.jar").toPath(), "a broken download\n");
		// The served jar now holds other bytes, and hash.php answers with a fixed 32-character
		// hash.
		server.createContext("/myc/hash.php", exchange -> {
			try (exchange) {
				// The declared length of 32 equals the ASCII bytes written; try-with-resources
				// closes the exchange to finish the response.
				exchange.sendResponseHeaders(200, 32);
				exchange.getResponseBody().write("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
			}
		});
		installLocally(true);
		String out = runMyCraftLauncher(port);
		assertTrue(out, out.contains("does not match the update server's hash"));
		assertTrue(out, out.contains("MyCraft stand-in started"));
		// A result of -1 means the installed jar is still byte-for-byte the original, so the
		// rejected download did not replace it.
		assertEquals(-1, Files.mismatch(gameJar().toPath(), new File(mycraftFolder(), "MyCraft.jar").toPath()));
	}

	@Test
	public void noGameJarAtAllEndsWithoutLaunching() throws Exception {
		installLocally(false);
		String out = runMyCraftLauncher(closedPort());
		// Without a game jar, the class lookup fails and nothing starts, yet run still requires
		// exit code 0.
		assertTrue(out, out.contains("ClassNotFoundException: org.talsabex.mycraft.MyCraft"));
		assertFalse(out, out.contains("MyCraft stand-in started"));
	}
}

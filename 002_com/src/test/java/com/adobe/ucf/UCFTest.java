/*
 * Starts UCF's main class in a new JVM with no arguments, then checks the exit status and the
 * number of output lines. The classpath is wherever the UCF class was loaded from, so the child
 * runs the same compiled classes as the test.
 */
package com.adobe.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UCFTest {
	@Test
	public void withNoArgumentsItPrintsItsUsageAndExitsZero() throws Exception {
		String classes = new File(UCF.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "com.adobe.ucf.UCF")
				.redirectErrorStream(true).start();
		// All output is read before waiting, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		// the usage lines come from the hidden table: six empty lines
		assertEquals(6, out.split("\n", -1).length - 1);
	}
}

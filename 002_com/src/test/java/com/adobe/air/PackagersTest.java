/*
 * Checks that each packager and the Mach-O signer can be built and configured, and that its main
 * call throws UnsupportedOperationException with a message. It writes a minimal SWC, a ZIP with
 * one library.swf, into a temporary folder that every output points into. It also checks that a
 * failing external command makes AppBundlePackager's processCommand throw IOException. Finally, it
 * checks that an ANE built from that SWC is refused with the SWC's path in the message.
 */
package com.adobe.air;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.adobe.air.apk.AABPackager;
import com.adobe.air.ipa.MachoSigner;
import com.adobe.air.nai.AppBundlePackager;

public class PackagersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private interface Call {
		void run() throws Exception;
	}

	@Test
	public void eachPackagerLoadsAndItsPackagingCallSaysWhatIsMissing() throws Exception {
		File dir = tmp.getRoot();
		File zip = tmp.newFile("lib.swc");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("library.swf"));
			// 'F', 'W', 'S' and version 10 form an uncompressed SWF header with no body.
			out.write(new byte[] { 'F', 'W', 'S', 10 });
		}
		ANEPackager ane = new ANEPackager();
		ane.setOutput(new File(dir, "out.ane"));
		ane.setIntermediateFile(zip);
		AABPackager aab = new AABPackager();
		aab.setOutput(new File(dir, "out.aab"));
		aab.setDeviceSDKDirectory(dir);
		aab.setAIRFile(zip);
		AABPackager conversion = new AABPackager();
		conversion.setOutput(new File(dir, "out.apk"));
		conversion.setInput(new File(dir, "in.aab"));
		AppBundlePackager bundle = new AppBundlePackager();
		bundle.setOutput(new File(dir, "out.app"));
		// An empty anonymous subclass is what creates the signer here.
		MachoSigner macho = new MachoSigner() {
		};
		// A call that returns normally reaches fail(); a call that throws must carry a non-empty
		// message.
		for (Call call : new Call[] { ane::createPackage, aab::createPackage, conversion::createPackage, bundle::createPackage,
				() -> macho.sign(zip, 64) }) {
			try {
				call.run();
				fail();
			} catch (UnsupportedOperationException expected) {
				assertFalse(expected.getMessage().isEmpty());
			}
		}

		// a tool that fails fails the bundle's step
		try {
			new AppBundlePackager() {
				{
					// processCommand runs from the anonymous subclass's initializer, so it
					// executes during construction. "false" is the POSIX command that exits
					// nonzero, so the test needs it on the path.
					processCommand(java.util.List.of("false"));
				}
			};
			fail();
		} catch (java.io.IOException expected) {
		}

		// from a SWC, the extension's folder is walked and the check of its entries (named by hidden text) refuses it
		ANEPackager fromSwc = new ANEPackager();
		fromSwc.setOutput(new File(dir, "swc.ane"));
		fromSwc.setSWC(zip);
		try {
			fromSwc.createPackage();
			fail();
		} catch (InvalidInputException expected) {
			// The message ends with the SWC's canonical path, so the comparison uses
			// getCanonicalPath rather than the path as given.
			assertTrue(expected.getMessage().endsWith(zip.getCanonicalPath()));
		}
	}
}

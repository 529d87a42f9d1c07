// Stand-in for the outside grading library, which can't be had here: it grades with JUnit 4's own runner
// and packs the listed sources into a zip.
package speccheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public final class SpecCheck {
	private SpecCheck() {
	}

	/** Runs the class's tests in SpecCheckTest order and reports each one with the points earned. */
	public static String grade(Class<?> tests) {
		Map<Description, Failure> results = new LinkedHashMap<>();
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testStarted(Description d) {
				results.put(d, null);
			}

			@Override
			public void testFailure(Failure f) {
				results.put(f.getDescription(), f);
			}
		});
		core.run(Request.aClass(tests).sortWith(Comparator.comparingInt(SpecCheck::order)));
		StringBuilder report = new StringBuilder();
		int points = 0;
		int total = 0;
		for (Map.Entry<Description, Failure> e : results.entrySet()) {
			SpecCheckTest spec = e.getKey().getAnnotation(SpecCheckTest.class);
			String msg = spec == null ? e.getKey().getMethodName() : spec.msg();
			int n = spec == null ? 0 : spec.nPoints();
			total += n;
			if (e.getValue() == null) {
				points += n;
				report.append(msg).append("passed\n");
			} else {
				report.append(msg).append(e.getValue().getMessage()).append('\n');
			}
		}
		return report.append("Points: ").append(points).append(" of ").append(total).append('\n').toString();
	}

	private static int order(Description d) {
		SpecCheckTest spec = d.getAnnotation(SpecCheckTest.class);
		return spec == null ? Integer.MAX_VALUE : spec.order();
	}

	/**
	 * Grades the class, writes zipName.zip in the working folder with the listed files under their paths, and
	 * shows the report in a dialog. A missing file is reported and no zip is written.
	 */
	public static void testAndZip(Class<?> tests, String zipName, String packageName, String... files) {
		StringBuilder report = new StringBuilder("Package " + packageName + "\n" + grade(tests));
		File zip = new File(zipName + ".zip");
		try {
			for (String f : files) {
				if (!new File(f).isFile()) {
					throw new IOException("File not found: " + f);
				}
			}
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (String f : files) {
					out.putNextEntry(new ZipEntry(f));
					out.write(Files.readAllBytes(new File(f).toPath()));
					out.closeEntry();
				}
			}
			report.append("Wrote ").append(zip.getAbsolutePath()).append('\n');
		} catch (IOException e) {
			report.append(e.getMessage()).append("\nNo zip was written.\n");
		}
		JTextArea text = new JTextArea(report.toString(), 25, 80);
		text.setEditable(false);
		JOptionPane.showMessageDialog(null, new JScrollPane(text), "SpecCheck: " + zipName,
				JOptionPane.INFORMATION_MESSAGE);
	}
}

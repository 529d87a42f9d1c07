/*
 * Exercises the grader in three ways: a headless "grade" run whose report is caught from
 * System.out, a Swing run whose report dialog is found by polling the open windows, read and
 * closed, and the zip that run leaves behind. Direct and reflective calls fix the wording of
 * getModifierDiff and the row order of the private observations helper. The nested Graded class
 * shows how SpecCheck.grade sums points.
 */
package mini3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assert;
import org.junit.Test;

import speccheck.SpecCheck;
import speccheck.SpecCheckTest;

public class SpecCheckerTest {

  @Test
  public void headlessGradingOfTheRealCombinationsGivesFullPoints() {
    // The finally restores System.out even if main throws; otherwise later output would keep going
    // into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      SpecChecker.main(new String[] {"grade"});
    } finally {
      System.setOut(out);
    }
    String report = buffer.toString();
    assertTrue(report, report.contains("Testing whether getCombinations makes a recursive call. passed"));
    assertTrue(report, report.contains("Points: 30 of 30"));
  }

  @Test
  public void swingRunShowsTheReportAndZipsBothSources() throws Exception {
    File zip = new File("SUBMIT_THIS_mini3.zip");
    // Any old zip is deleted first, so opening it later proves this run wrote it.
    zip.delete();
    SpecChecker.main(new String[0]);
    String report = closeReportDialog();
    assertTrue(report, report.contains("Points: 30 of 30"));
    List<String> names = new ArrayList<>();
    try (ZipFile z = new ZipFile(zip)) {
      for (ZipEntry e : java.util.Collections.list(z.entries()))
        names.add(e.getName());
    } finally {
      zip.delete();
    }
    // Entries are the relative source paths in the order they were listed, since testAndZip names
    // each entry after its path.
    assertEquals(List.of("src/mini3/Combinations.java", "src/mini3/ArrayComparator.java"), names);
  }

  @Test
  public void aMissingSourceIsReportedAndNoZipIsWritten() throws Exception {
    // testAndZip runs on the event thread because its modal dialog blocks the caller, and this
    // thread must stay free to close it.
    SwingUtilities.invokeLater(() -> SpecCheck.testAndZip(SpecChecker.class, "SUBMIT_THIS_missing", "mini3",
        "src/mini3/Combinations.java", "src/mini3/Missing.java"));
    String report = closeReportDialog();
    assertTrue(report, report.contains("File not found: src/mini3/Missing.java"));
    // Every path is checked before the zip is opened, so one missing file leaves no zip at all.
    assertFalse(new File("SUBMIT_THIS_missing.zip").exists());
  }

  /** Waits for the report dialog, closes it and returns its text. */
  private static String closeReportDialog() throws Exception {
    // Polls at most 600 times at 100 ms, about a minute, for a showing JDialog.
    for (int i = 0; i < 600; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          String text = textOf(w);
          // The text is read first, and dispose is awaited on the event thread so no window
          // lingers into the next test.
          SwingUtilities.invokeAndWait(w::dispose);
          return text;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no report dialog");
  }

  /**
   * Depth-first search for the first text component; null means the subtree has none, and the
   * caller moves on.
   */
  private static String textOf(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JTextComponent)
        return ((JTextComponent) child).getText();
      if (child instanceof Container) {
        String text = textOf((Container) child);
        if (text != null)
          return text;
      }
    }
    return null;
  }

  @Test
  public void modifierDiffNamesEachMismatch() {
    // The first argument holds the wanted flags and the second the actual ones: a flag only in the
    // first gives "It should be x. ", one only in the second "It should not be x. ".
    assertEquals("", SpecChecker.getModifierDiff(Modifier.PUBLIC, Modifier.PUBLIC));
    assertEquals("It should not be static. ",
        SpecChecker.getModifierDiff(Modifier.PUBLIC, Modifier.PUBLIC | Modifier.STATIC));
    assertEquals("It should be static. It should not be final. ",
        SpecChecker.getModifierDiff(Modifier.PUBLIC | Modifier.STATIC, Modifier.PUBLIC | Modifier.FINAL));
    assertEquals("It should be public. It should not be private. ",
        SpecChecker.getModifierDiff(Modifier.PUBLIC, Modifier.PRIVATE));
    // abstract is compared only when both sides agree on interface
    assertEquals("It should be interface. ",
        SpecChecker.getModifierDiff(Modifier.INTERFACE | Modifier.ABSTRACT, Modifier.ABSTRACT));
    assertEquals("It should not be abstract. ", SpecChecker.getModifierDiff(0, Modifier.ABSTRACT));
  }

  @Test
  public void observationsChangeTheLastPositionFastest() throws Exception {
    Method observations = SpecChecker.class.getDeclaredMethod("observations", int[].class);
    observations.setAccessible(true);
    int[][] rows = (int[][]) observations.invoke(null, (Object) new int[] {2, 3});
    assertArrayEquals(new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}}, rows);
    // A bound of 0 anywhere gives no rows: for {3, 0, 2} the count is 3 × 0 × 2 = 0.
    assertEquals(0, ((int[][]) observations.invoke(null, (Object) new int[] {3, 0, 2})).length);
  }

  /** A graded class with one failing check. */
  public static class Graded {
    @Test
    @SpecCheckTest(msg = "Broken check. ", order = 1, nPoints = 3)
    public void broken() {
      Assert.fail("wrong rows");
    }

    @Test
    @SpecCheckTest(msg = "Working check. ", order = 2, nPoints = 2)
    public void working() {
    }
  }

  @Test
  public void aFailingCheckIsReportedWithItsMessageAndNoPoints() {
    String report = SpecCheck.grade(Graded.class);
    // The failed check's line is its msg followed by the assertion message; only the passing 2 of
    // the 3 + 2 declared points are earned.
    assertTrue(report, report.contains("Broken check. wrong rows\nWorking check. passed\n"));
    assertTrue(report, report.endsWith("Points: 2 of 5\n"));
  }
}

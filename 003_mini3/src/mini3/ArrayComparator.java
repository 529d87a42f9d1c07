package mini3;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders int arrays element by element; where one is a prefix of the other, the shorter comes first.
 */
public class ArrayComparator implements Comparator<int[]> {
  @Override
  public int compare(int[] a, int[] b) {
    return Arrays.compare(a, b);
  }
}

package mini3;

import java.util.Arrays;

/**
 * Lists the combinations of choices.
 */
public class Combinations {
  /**
   * Returns every row of values 0..choices[i]-1, with the last position changing fastest. For {2, 3}
   * that is [0,0], [0,1], [0,2], [1,0], [1,1], [1,2]. A bound of 0 gives no rows.
   */
  public static int[][] getCombinations(int[] choices) {
    if (choices.length == 0) {
      return new int[][] {{}};
    }
    int[][] tails = getCombinations(Arrays.copyOfRange(choices, 1, choices.length));
    int[][] result = new int[choices[0] * tails.length][];
    int k = 0;
    for (int first = 0; first < choices[0]; first++) {
      for (int[] tail : tails) {
        int[] row = new int[choices.length];
        row[0] = first;
        System.arraycopy(tail, 0, row, 1, tail.length);
        result[k++] = row;
      }
    }
    return result;
  }
}

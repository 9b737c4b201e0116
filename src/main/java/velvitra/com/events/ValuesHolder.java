/*
 * Wraps an int array, stored and returned as the same reference.
 */
package velvitra.com.events;

public class ValuesHolder {
    private final int[] values;

  public ValuesHolder(int[] values)
  {
      this.values = values;
  }

    public int[] getValues() {
        return values;
    }
}

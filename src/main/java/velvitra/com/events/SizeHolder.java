/*
 * Immutable carrier for a single int size, set at construction.
 */
package velvitra.com.events;

public class SizeHolder {
    private final int size;

  public SizeHolder(int size)
  {
      this.size = size;
  }

    public int getSize() {
        return size;
    }
}

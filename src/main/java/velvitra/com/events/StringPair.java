/*
 * Holds two strings. The field second is package-private rather than private, so classes in this
 * package can read it directly.
 */
package velvitra.com.events;

public class StringPair {
    private final String first;
    final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}

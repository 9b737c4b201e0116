/*
 * Holds one string; its field is package-private, so this package can read it directly.
 */
package velvitra.com.events;

public class TextHolder {
    final String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

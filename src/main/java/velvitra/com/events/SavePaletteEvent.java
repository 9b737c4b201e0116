/*
 * Empty class with no fields or methods, so instances differ only by type.
 */
package velvitra.com.events;

public class SavePaletteEvent {
}

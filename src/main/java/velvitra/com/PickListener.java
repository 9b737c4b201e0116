/*
 * Single-method callback; LongPressListener calls onPick only for a press that lands inside the
 * bitmap.
 */
package velvitra.com;

/**
 * Receives the pixel picked by a long press on an image view.
 */
public interface PickListener {
    void onPick(PickResult pickResult);
}

/*
 * Fits a box of the given ratio with FittedSize's helpers and picks the area by the fullscreen
 * flag: either the oriented display grown by the removed width and height, or the display shrunk
 * by the bars' height.
 */
package velvitra.com;

import android.content.Context;

/**
 * FittedSize for the view with or without system bars. In fullscreen the area is the real display
 * (the app area plus the space the bars took); otherwise the app area less the bars' height.
 */
public class FittedSizeWithMargins {
    private final int[] size;

    public FittedSizeWithMargins(int heightToRemove, int widthToRemove, int barsHeight, float aspectRatio,
                                 int orientation, Context context, boolean fullscreen) {
        int[] screen = FittedSize.screenSize(orientation, context);
        if (fullscreen) {
            // In fullscreen barsHeight is ignored; outside fullscreen heightToRemove and
            // widthToRemove are ignored.
            size = FittedSize.fit(screen[0] + widthToRemove, screen[1] + heightToRemove, aspectRatio);
        } else {
            size = FittedSize.fit(screen[0], screen[1] - barsHeight, aspectRatio);
        }
    }

    public int[] getSize() {
        return size;
    }
}

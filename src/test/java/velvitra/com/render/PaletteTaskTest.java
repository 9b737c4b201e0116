/*
 * Checks that PaletteTask, run on the test thread through call(), fills a PaletteStore built on an
 * ImageCacheFragment that starts with an empty item list. The first test counts the stored colours
 * of a grey strip and checks their order. The second checks that four flat colours come back
 * exactly. Each test builds its own cache and store, so the two share no state.
 */
package velvitra.com.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import velvitra.com.ImageCacheFragment;
import velvitra.com.palette.PaletteColor;
import velvitra.com.palette.PaletteStore;

@RunWith(RobolectricTestRunner.class)
public class PaletteTaskTest {

    @Test
    public void aFullPaletteIsStoredFromTheSmallestShareUp() {
        // 32 greys 8 apart, grey k on k + 1 pixels. The contrast step keeps their green in order.
        Bitmap bitmap = Bitmap.createBitmap(528, 1, Bitmap.Config.ARGB_8888);
        // x runs on across all greys, so grey 0 covers 1 pixel, grey 1 the next 2, and grey 31 the
        // last 32.
        for (int k = 0, x = 0; k < 32; k++) {
            for (int n = 0; n <= k; n++, x++) {
                // 8 * k + 4 puts each grey inside its own 8-wide step: k = 0 gives 4 and k = 31
                // gives 252.
                bitmap.setPixel(x, 0, Color.rgb(8 * k + 4, 8 * k + 4, 8 * k + 4));
            }
        }
        ImageCacheFragment cache = new ImageCacheFragment();
        cache.setItems(new ArrayList<>());
        PaletteStore store = new PaletteStore(new WeakReference<Context>(RuntimeEnvironment.getApplication()), cache, "image");
        // 36 colours are asked for but only 32 distinct greys exist, and the assertion below
        // expects exactly 32.
        new PaletteTask(new SketchParams(store, bitmap, 36, 0, new ArrayList<>(), true, false, 1,
                new ArrayList<>(), 8f, true, 0, 36)).call();

        ArrayList<PaletteColor> stored = store.getVisibleColors();
        assertEquals(32, stored.size());
        for (int i = 1; i < 32; i++) {
            // The strict < means no two stored greys are equal. Since grey k has both k + 1 pixels
            // and the k-th lowest green, rising green is also rising pixel share.
            assertTrue(Color.green(stored.get(i - 1).getColor()) < Color.green(stored.get(i).getColor()));
        }
    }

    @Test
    public void fourFlatColoursEndUpInTheStore() {
        // Channels of 0, 128 and 255 pass the contrast step unchanged.
        int[] colours = {Color.rgb(255, 0, 0), Color.rgb(0, 128, 0), Color.rgb(0, 0, 255), Color.rgb(128, 128, 128)};
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                // Index (y / 10) * 2 + x / 10 picks one 10x10 quadrant. For example, x = 15, y = 3
                // gives 0 * 2 + 1 = 1, the green one. Each colour covers 100 pixels.
                bitmap.setPixel(x, y, colours[(y / 10) * 2 + x / 10]);
            }
        }
        ImageCacheFragment cache = new ImageCacheFragment();
        cache.setItems(new ArrayList<>());
        PaletteStore store = new PaletteStore(new WeakReference<Context>(RuntimeEnvironment.getApplication()), cache, "image");

        // As GeneratePalettePopup starts it: 16 colours, its default merge settings, not upgraded.
        new PaletteTask(new SketchParams(store, bitmap, 16, 0, new ArrayList<>(), true, false, 1,
                new ArrayList<>(), 8f, true, 0, 36)).call();

        HashSet<Integer> stored = new HashSet<>();
        for (PaletteColor c : store.getVisibleColors()) {
            stored.add(c.getColor());
        }
        HashSet<Integer> expected = new HashSet<>();
        for (int c : colours) {
            expected.add(c);
        }
        // Comparing sets ignores order and duplicates, but it still fails if any colour beyond the
        // four was stored, even though 16 were allowed.
        assertEquals(expected, stored);
    }
}

/*
 * Checks that DiskBitmapCache round-trips a bitmap: save stores it under a name, load reads that
 * name back and posts a BitmapEvent carrying the caller's key, which onEventMainThread records
 * with its thread. The test polls for up to five seconds while idling Robolectric's main looper,
 * then checks the key, the thread and every pixel.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DiskBitmapCacheTest {
    private BitmapEvent received;
    private Thread receivedOn;

    /**
     * greenrobot EventBus finds this handler by its name and delivers on the main thread, which is
     * why the polling loop must idle the main looper.
     */
    public void onEventMainThread(BitmapEvent event) {
        received = event;
        receivedOn = Thread.currentThread();
    }

    @Test
    public void aSavedBitmapLoadsBackOnTheMainThread() throws Exception {
        Bitmap saved = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // Red x * 60 and green y * 100 give each of the 12 pixels its own colour, so a
                // flipped or shifted load fails.
                saved.setPixel(x, y, Color.rgb(x * 60, y * 100, 200));
            }
        }
        DiskBitmapCache cache = new DiskBitmapCache(RuntimeEnvironment.getApplication().getCacheDir());
        EventBus.getDefault().register(this);
        try {
            cache.save("sourceBitmap", saved);
            cache.load("Test.load", "sourceBitmap");
            long end = System.currentTimeMillis() + 5000;
            while (received == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(received);
            assertEquals("Test.load", received.getKey());
            assertSame(Looper.getMainLooper().getThread(), receivedOn);
            Bitmap loaded = received.getBitmap();
            assertNotNull(loaded);
            assertEquals(4, loaded.getWidth());
            assertEquals(3, loaded.getHeight());
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 4; x++) {
                    assertEquals(saved.getPixel(x, y), loaded.getPixel(x, y));
                }
            }
        } finally {
            // Unregistering in finally keeps a failed run from leaving this instance on the shared
            // default bus.
            EventBus.getDefault().unregister(this);
        }
    }
}

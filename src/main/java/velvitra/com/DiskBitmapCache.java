/*
 * Stores bitmaps as PNG files, one per key, in a bitmaps folder under the given cache directory,
 * and reads them back. Every save, load and clear is queued on one single-threaded executor, so
 * the jobs run off the main thread in the order they were submitted. A load returns nothing
 * directly: its result reaches the caller only as a BitmapEvent posted to the default EventBus
 * from the main thread.
 */
package velvitra.com;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velvitra.com.render.BitmapDiskSaveTask;
import velvitra.com.render.BitmapSaveParams;

/**
 * Bitmaps stored as PNG files, one per key. Saves, loads and clearing run in order on one
 * background thread, so a load reads what an earlier save of the same key wrote.
 */
public class DiskBitmapCache {
    private static final String EXTENSION = ".png";
    private final File directory;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are handed to the main looper so that the EventBus post happens on the UI thread,
     * not on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DiskBitmapCache(File cacheDir) {
        // The folder is not created here; the save task receives only its path.
        directory = new File(cacheDir, "bitmaps");
    }

    /**
     * Reads the bitmap stored for key, then posts BitmapEvent(tag, bitmap) on the main thread; the
     * bitmap is null when nothing is stored.
     */
    public void load(final String tag, final String key) {
        executor.execute(() -> {
            // decodeFile gives null when the file is missing or unreadable, and that null is what
            // the event carries.
            final Bitmap bitmap = BitmapFactory.decodeFile(new File(directory, key + EXTENSION).getPath());
            mainHandler.post(() -> EventBus.getDefault().post(new BitmapEvent(tag, bitmap)));
        });
    }

    public void save(String key, Bitmap bitmap) {
        final BitmapSaveParams params = new BitmapSaveParams(directory.getPath(), key, EXTENSION,
                Bitmap.CompressFormat.PNG, 100, bitmap);
        // params is built on the caller's thread, while the PNG write at quality 100 runs later on
        // the worker, after every job queued before it.
        executor.execute(() -> new BitmapDiskSaveTask(params).call());
    }

    public void clearCache() {
        executor.execute(() -> {
            // listFiles gives null when the folder does not exist yet, for example before any
            // save, and then nothing is deleted; a file that cannot be deleted is passed over
            // silently.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        });
    }
}

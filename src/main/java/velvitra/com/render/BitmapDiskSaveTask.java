/*
 * Writes a bitmap to a file in a given directory, compressed with the format and quality from its
 * params. It runs as a Callable so it can go on an executor. Failures are never thrown; they are
 * posted as BitmapEvent messages on the default EventBus, and call() returns "done" either way.
 */
package velvitra.com.render;

import android.graphics.Bitmap;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Callable;

import velvitra.com.BitmapEvent;

public class BitmapDiskSaveTask implements Callable<String> {
    final BitmapSaveParams params;

    public BitmapDiskSaveTask(BitmapSaveParams params) {
        this.params = params;
    }

    @Override
    public String call() {
        saveBitmap(params);
        return "done";
    }

    /**
     * Save this bitmap to the disk cache.
     */
    public void saveBitmap(BitmapSaveParams params) {
        String dir = params.getDirectory();
        // The extension is appended directly to the file name, with no separator added.
        String fileName = params.getFileName() + params.getExtension();
        final Bitmap.CompressFormat compressFormat = params.getCompressFormat();
        final int compressQuality = params.getQuality();
        final Bitmap bitmap = params.getBitmap();

        try {
            File f = new File(dir, fileName);
            if (f.exists()) {
                // A failed delete only posts an event; the write below still goes ahead on the
                // existing file.
                if (!f.delete()) {
                    EventBus.getDefault().post(new BitmapEvent("disk_cache_delete_error", null));
                }
            }
            // If the file has no parent directory, requireNonNull throws, and the catch below
            // turns that into a save-error event.
            Objects.requireNonNull(f.getParentFile()).mkdirs();
            f.createNewFile();
            OutputStream os = new FileOutputStream(f);
            bitmap.compress(compressFormat, compressQuality, os);

            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new BitmapEvent("disk_cache_save_error", null));
        }
    }
}

/*
 * Fixed set of inputs for writing one bitmap: a directory, a base name and an extension, a
 * compress format and quality, and the bitmap itself, kept by reference and not copied.
 */
package velvitra.com.render;

import android.graphics.Bitmap;

/**
 * What BitmapDiskSaveTask writes and where. The extension includes its dot.
 */
public class BitmapSaveParams {
    private final String directory;
    private final String fileName;
    private final String extension;
    private final Bitmap.CompressFormat compressFormat;
    /**
     * Stored without a range check; Bitmap.compress takes a quality hint from 0 to 100, which
     * lossless PNG ignores.
     */
    private final int quality;
    private final Bitmap bitmap;

    public BitmapSaveParams(String directory, String fileName, String extension,
                            Bitmap.CompressFormat compressFormat, int quality, Bitmap bitmap) {
        this.directory = directory;
        this.fileName = fileName;
        this.extension = extension;
        this.compressFormat = compressFormat;
        this.quality = quality;
        this.bitmap = bitmap;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public int getQuality() {
        return quality;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

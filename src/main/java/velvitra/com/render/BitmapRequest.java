/*
 * Fixed bundle of one image load: the source Uri, the requested width and height, a sample mode,
 * and a second sample mode and an angle kept alongside the needsRotation flag. Every value is set
 * once and returned as passed.
 */
package velvitra.com.render;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * The inputs of one BitmapLoader run. The sample modes are p-image_scale values (0..3).
 */
public class BitmapRequest {
    private final Uri uri;
    /**
     * Held weakly so this object alone keeps no Context reachable; get() returns null once it has
     * been collected, and callers must allow for that.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Unlike the Context, the FragmentManager is held strongly for as long as this object lives.
     */
    private final FragmentManager fragmentManager;
    private final int reqWidth;
    private final int reqHeight;
    private final int sampleMode;
    private final boolean needsRotation;
    private final int rotatedSampleMode;
    private final float rotation;

    public BitmapRequest(Uri uri, WeakReference<Context> contextRef, FragmentManager fragmentManager,
                         int reqWidth, int reqHeight, int sampleMode, boolean needsRotation,
                         int rotatedSampleMode, float rotation) {
        this.uri = uri;
        this.contextRef = contextRef;
        this.fragmentManager = fragmentManager;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.sampleMode = sampleMode;
        this.needsRotation = needsRotation;
        this.rotatedSampleMode = rotatedSampleMode;
        this.rotation = rotation;
    }

    public Uri getUri() {
        return uri;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public int getReqWidth() {
        return reqWidth;
    }

    public int getReqHeight() {
        return reqHeight;
    }

    public int getSampleMode() {
        return sampleMode;
    }

    public boolean needsRotation() {
        return needsRotation;
    }

    public int getRotatedSampleMode() {
        return rotatedSampleMode;
    }

    public float getRotation() {
        return rotation;
    }
}

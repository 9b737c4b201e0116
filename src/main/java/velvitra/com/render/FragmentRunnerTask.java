/*
 * Carries one request for fragment work: a weak Context, a mode code, a FragmentManager, a layout
 * file name, the current tool, two flags, an int and the current orientation. Four constructor
 * parameters are stored under other names, so read the assignments, not the parameter list, to see
 * what each getter returns.
 */
package velvitra.com.render;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * The inputs of one LayoutTask run. mode: 11 notan view, 12 recreate view, 13 lock, 14 unlock,
 * 15 save layout, 16 open layout, 17 draw.
 */
public class FragmentRunnerTask {
    private final WeakReference<Context> contextReference;
    private final int mode;
    private final boolean imageVisible;
    private final FragmentManager fragmentManager;
    private final String layoutFileName;
    private final String currentTool;
    private final boolean interactive;
    private final int lineWidth;
    private final int currentOrientation;

    public FragmentRunnerTask(WeakReference<Context> contextReference, int mode, boolean imageLoaded,
                              FragmentManager fragmentManager, String layoutFileName, String currentFragName,
                              boolean upgraded, int screenWidthBucket, int currentOrientation) {
        this.contextReference = contextReference;
        this.mode = mode;
        // The imageLoaded argument is what isImageVisible returns.
        this.imageVisible = imageLoaded;
        this.fragmentManager = fragmentManager;
        this.layoutFileName = layoutFileName;
        // The currentFragName argument is what getCurrentTool returns.
        this.currentTool = currentFragName;
        // The upgraded argument is what isInteractive returns.
        this.interactive = upgraded;
        // The screenWidthBucket argument is what getLineWidth returns, with no conversion applied.
        this.lineWidth = screenWidthBucket;
        this.currentOrientation = currentOrientation;
    }

    public WeakReference<Context> getContextReference() {
        return contextReference;
    }

    public int getMode() {
        return mode;
    }

    public boolean isImageVisible() {
        return imageVisible;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public String getLayoutFileName() {
        return layoutFileName;
    }

    public String getCurrentTool() {
        return currentTool;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }
}

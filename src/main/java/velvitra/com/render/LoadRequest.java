package velvitra.com.render;

import android.content.Context;
import android.net.Uri;

import java.lang.ref.WeakReference;

import velvitra.com.ImageCacheFragment;
import velvitra.com.SceneInfo;

/**
 * Bundles the inputs for LayoutLoader. The context is held weakly so a pending load does not keep
 * it alive. The fm, imageScale and viewResolution arguments are not stored.
 */
public class LoadRequest {

    private final Uri uri;

    private final WeakReference<Context> contextRef;

    private final SceneInfo sceneInfo;

    private final ImageCacheFragment host;

    public LoadRequest(Uri uri, WeakReference<Context> contextRef, androidx.fragment.app.FragmentManager fm, SceneInfo sceneInfo, ImageCacheFragment host, int imageScale, float viewResolution) {

        this.uri = uri;
        this.contextRef = contextRef;
        this.sceneInfo = sceneInfo;
        this.host = host;

    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }


    public SceneInfo getSceneInfo() {

        return this.sceneInfo;
    }

    public Uri getUri() {
        return this.uri;
    }

    public ImageCacheFragment getHost() {

        return this.host;
    }

}

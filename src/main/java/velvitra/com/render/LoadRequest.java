package velvitra.com.render;

import android.content.Context;
import android.net.Uri;

import java.lang.ref.WeakReference;

import velvitra.com.ImageCacheFragment;
import velvitra.com.SceneInfo;

/**
 * Bundles the inputs for LayoutLoader. The context is held weakly so a pending load does not keep
 * it alive. The fm, width and rotation arguments are not stored.
 */
public class LoadRequest {

    private final Uri uri;

    private final WeakReference<Context> contextRef;

    private final SceneInfo listener;

    private final ImageCacheFragment host;

    public LoadRequest(Uri uri, WeakReference<Context> contextRef, androidx.fragment.app.FragmentManager fm, SceneInfo listener, ImageCacheFragment host, int width, float rotation) {

        this.uri = uri;
        this.contextRef = contextRef;
        this.listener = listener;
        this.host = host;

    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }


    public SceneInfo getListener() {

        return this.listener;
    }

    public Uri getUri() {
        return this.uri;
    }

    public ImageCacheFragment getHost() {

        return this.host;
    }

}

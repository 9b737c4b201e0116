/*
 * Holds image caches and palette state in a fragment that is kept across configuration changes, so
 * they outlive an activity recreation. onCreate sizes an in-memory LRU bitmap cache from a stored
 * percentage of the app's memory class, opens a disk cache in the app cache directory and
 * registers for EventBus events. A SizeHolder event then resizes the memory cache, and onDestroy
 * unregisters. The bitmap get, put and remove methods use only the memory cache; the disk cache is
 * reached through getDiskCache.
 */
package velvitra.com;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import velvitra.com.events.SizeHolder;
import velvitra.com.palette.PaletteColor;

public class ImageCacheFragment extends Fragment {
    private LruMemoryCache<String, Bitmap> memoryCache;
    private DiskBitmapCache diskCache;
    private int cacheScale;
    private ArrayList<PaletteColor> items;
    private SceneInfo store;

    Bitmap getBitmap(String key) {
        return memoryCache.getValue(key);
    }

    void putBitmap(String key, Bitmap bitmap) {
        memoryCache.putValue(key, bitmap);
    }

    void removeBitmap(String key) {
        memoryCache.removeValue(key);
    }

    public void setItems(ArrayList<PaletteColor> items) {
        this.items = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        store = new SceneInfo();
        int cachePercent = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE)
                .getInt("p-mem_cache_percent", 14);
        // This is integer division: the default 14 gives a divider of 7, so the cache gets one
        // seventh of the memory class, about 14.3 percent; a memory class of 64 gives 9,586,980
        // bytes.
        int cacheDivider = 100 / cachePercent;
        int memClass = ((ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class in bytes, kept as the 100 percent mark for later SizeHolder resizes.
        cacheScale = 1024 * 1024 * memClass;
        // Use the configured percentage of the app's memory class for this memory cache.
        int mem_cache_size = 1024 * 1024 * memClass / cacheDivider;
        memoryCache = new LruMemoryCache<>(mem_cache_size);
        // get disk cache saved in internal memory
        File cacheDir = getActivity().getCacheDir();
        diskCache = new DiskBitmapCache(cacheDir);
        items = new ArrayList<>();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(SizeHolder event) {
        int percent = event.getSize();
        // That percent of the memory class in bytes; 64 MB at 50 percent becomes 32 MB.
        memoryCache.setMaxSize((int) (cacheScale * (percent * 0.01f)));
    }

    public ArrayList<PaletteColor> getItems() {
        return items;
    }

    public SceneInfo getStore() {
        return store;
    }

    DiskBitmapCache getDiskCache() {
        return diskCache;
    }
}

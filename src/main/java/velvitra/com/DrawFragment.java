/*
 * Shows a chosen image (picked by an integer id among "sourceBitmap", "notanBitmap" and
 * "paletteBitmap") in a zoomable base view, with transparent overlay views stacked above it for
 * the user's landmark and measure lines, a grid, and length and point readouts in a fullscreen
 * mode. Bitmaps come from the retained ImageCacheFragment in memory. On a miss they come from a
 * DiskBitmapCache, whose result arrives later as a BitmapEvent on the EventBus; a string tag
 * routes that event to the method that continues the work. Lines, their orientation and the start
 * and end zoom states live in the shared SceneInfo store, so they outlive the views. The current
 * strokes are merged over any earlier drawn layer and cached as "drawnBitmap". onCreate must run
 * before onCreateView, because it loads the preferences, the caches and the bus registration that
 * the view setup relies on.
 */
package velvitra.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvitra.R;

import java.util.ArrayList;
import java.util.Objects;

import de.greenrobot.event.EventBus;

import velvitra.com.dialogs.DrawLinePopup;
import velvitra.com.dialogs.DrawPointPopup;
import velvitra.com.dialogs.ImageSaver;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.events.Amount;
import velvitra.com.events.FloatHolder;
import velvitra.com.events.LimitDefault;
import velvitra.com.events.MeasureEvent;
import velvitra.com.events.OffsetHolder;
import velvitra.com.events.SaveDrawingEvent;

public class DrawFragment extends Fragment {

    View rootView;
    /**
     * Views in one parent container, stacked in this order: baseView holds the image and its zoom,
     * topView holds the strokes, pointView and lineView carry the fullscreen point and length
     * tools, and gridView carries the grid overlay.
     */
    private TouchImageView baseView = null;
    private DrawingView topView = null;
    private GridView gridView = null;
    private PointView pointView = null;
    private LineView lineView = null;
    private ViewGroup viewContainer;
    /**
     * Set true at the end of setUpViews and written to the instance state as "image-loaded"; that
     * flag makes a recreated view take the drawn-bitmap restore path.
     */
    private Boolean imageLoaded = false;
    private boolean upgraded = false;
    /**
     * Selects the base image: 0 is "sourceBitmap", 1 is "notanBitmap", 2 is "paletteBitmap". Any
     * other value loads no image in any of the switches.
     */
    private int imageSourceId = 1;
    /**
     * A Configuration.ORIENTATION_* value. It locks the activity's rotation, and it picks whether
     * the canvas width or height is scaled against the image in pixels.
     */
    private int assignedOrientation = 0;
    /**
     * Canvas width over height from the preferences; with the defaults, 14 / 11 gives about 1.273.
     */
    private float aspectRatio;
    private float canvasHeight;
    private float canvasWidth;
    /**
     * Either "cm" or "in" as read from the preferences. Any other value leaves cmPerPixel and
     * inPerPixel at their previous values in setUpViews.
     */
    private String canvasUnit;
    /**
     * Real-world length per screen pixel, computed in setUpViews and handed to lineView. For
     * example, 14 in across 700 px gives 0.02 in and 0.0508 cm per pixel.
     */
    private float cmPerPixel;
    private float inPerPixel;
    private int maxZoom = 5;
    private ImageCacheFragment imageCache = null;
    private SceneInfo sceneInfo = null;
    private DiskBitmapCache diskCache = null;
    /**
     * The image under the drawing. saveImage replaces it with a screenshot of baseView, and later
     * setImageBitmap calls show whatever it holds at that moment.
     */
    private Bitmap baseBitmap;
    /**
     * Strokes restored from "drawnBitmap", shown as a second layer over baseBitmap. It is cleared,
     * and its cache entry removed, when erasing, or when a differing start zoom is applied on
     * first setup.
     */
    private Bitmap drawingLayer;
    /**
     * Reused for every merge; its bitmap is detached after each merge, so it does not keep the
     * merged copy alive.
     */
    private Canvas mergeCanvas;
    private Context context;
    /**
     * While true, finishCreateView does not set up the views; finishCreateViewDrawnBitmap clears
     * it before it continues.
     */
    private boolean drawingRestored = false;
    /**
     * Copied from topView in saveDrawing, onPause and the layout and draw handlers. A count of
     * zero makes the draw button start landmark mode instead of measure mode.
     */
    private int landmarkCount;
    private float landmarkLength;
    private Toolbar mainToolbar;
    private View drawingToolbar;
    private ToggleButton gridButton;
    private ToggleButton drawButton;
    private ToggleButton lengthButton;
    private ToggleButton eraseButton;
    private PopupMenu gridMenu;
    private PopupMenu eraseMenu;
    private PopupMenu layoutMenu;
    /**
     * Start and end points of each line. Reassigned from the SceneInfo store in onCreateView,
     * hasSavedLines and redrawLines, and appended to by MeasureEvent.
     */
    private ArrayList<PointPair> lines;
    private FloatingActionButton immersiveButton;
    private boolean immersive = false;
    /**
     * baseView's image matrix, captured before length mode and before entering fullscreen. It is
     * reapplied after the base bitmap is set again, so the zoom and pan stay the same.
     */
    private Matrix savedMatrix;
    private DrawPointPopup pointPopup;
    private DrawLinePopup linePopup;
    /**
     * Measured in onImmersiveClick and passed to toggleImmersiveMode, which hands them to
     * FittedSizeWithMargins.
     */
    private int heightDifference;
    private int widthDifference;
    private int systemBarsHeight;
    /**
     * Flipped on each grid show, so the export menu appears on every second show. Starting from
     * true, the first show flips it to false and shows no menu; the second show flips it to true
     * and opens the menu.
     */
    private boolean showGridMenu = true;
    private boolean gridVisible = false;

    /**
     * Packs the image id, the upgrade flag and the orientation into the argument bundle; onCreate
     * reads them back, including after the fragment is recreated.
     */
    public static DrawFragment newInstance(int imageId, boolean upgraded, int orientation) {

        Bundle args;
        DrawFragment fragment = new DrawFragment();

        args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("image_source_id", imageId);
        args.putBoolean("upgraded", upgraded);
        args.putInt("assigned_orientation", orientation);
        fragment.setArguments(args);
        return(fragment);
    }

    /**
     * Reads the arguments, falling back to image id 1 when there are none. It then loads the
     * preferences and fetches the store and caches from the retained fragment before registering
     * for bus events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args;

        super.onCreate(savedInstanceState);

        // Read the arguments and get the retained bitmap caches
        args = getArguments();
        if (args != null) {
            imageSourceId = args.getInt("image_source_id");
            upgraded = args.getBoolean("upgraded");
            assignedOrientation = args.getInt("assigned_orientation");
        }
        else {
            imageSourceId = 1;
        }
        context = getActivity();
        loadPreferences();
        // Must follow loadPreferences, because the canvas size comes from the preferences. With
        // the defaults, 14 / 11 gives about 1.273.
        aspectRatio = canvasWidth / canvasHeight;
        // The retained fragment must already be added under the tag "retainedBitmaps".
        // findFragmentByTag returns null otherwise, and the getStore call on the next line would
        // throw.
        imageCache = (ImageCacheFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        sceneInfo = imageCache.getStore();
        diskCache = imageCache.getDiskCache();
        mergeCanvas = new Canvas();
        lines = new ArrayList<PointPair>();

        // Register our EventBus
        EventBus.getDefault().register(this);
    }

    /**
     * Inflates the layout, adds the drawing toolbar to the activity toolbar, and wires the buttons
     * and menus. It then loads the base image, or the saved drawn layer after a recreation, either
     * directly from memory or by an asynchronous disk load. Finally it locks the requested
     * orientation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DisplayMetrics dm;

        rootView = inflater.inflate(R.layout.fragment_draw, container, false);

        // Find Views that we will need later
        baseView = rootView.findViewById(R.id.baseView);
        gridView = rootView.findViewById(R.id.gridView);
        topView = rootView.findViewById(R.id.topView);
        pointView = rootView.findViewById(R.id.pointView);
        lineView = rootView.findViewById(R.id.lineView);
        // All four views start with software layers; setUpViews later switches baseView and
        // topView to hardware layers, and resizeBaseView and showLineView do the same for
        // pointView and lineView.
        baseView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        topView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pointView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        lineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        baseView.setSaveEnabled(true);
        topView.setSaveEnabled(true);
        pointView.setSaveEnabled(true);
        lineView.setSaveEnabled(true);
        // These two are made visible only by resizeBaseView (pointView) and showLineView
        // (lineView).
        pointView.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);

        // Prepare the topView draw settings
        viewContainer = ((ViewGroup) baseView.getParent());

        // The shortest screen side in dp picks the toolbar text size. For example, 1080 x 2340 px
        // at density 2.75 gives about 392.7 dp, which selects 8 sp.
        dm = context.getResources().getDisplayMetrics();
        float dpHeight = dm.heightPixels / dm.density;
        float dpWidth = dm.widthPixels / dm.density;
        float dpShortest = Math.min(dpHeight, dpWidth);

        // Set up the toolbar
        drawingToolbar = inflater.inflate(R.layout.drawing_toolbar, container, false);
        // The drawing toolbar lives inside the activity's toolbar, which outlives this view, so
        // onDestroyView removes it again.
        mainToolbar = requireActivity().findViewById(R.id.toolbar);
        ToggleButton restoreButton = drawingToolbar.findViewById(R.id.tb_restore);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        mainToolbar.addView(drawingToolbar, params);

        immersiveButton = rootView.findViewById(R.id.immersive_icon);

        // The restore button shows only when lines exist and the start and end zoom differ. In
        // that case setUpViews applies the start zoom and clears the strokes, and restore brings
        // back the end zoom and the lines.
        boolean sameZoom = isSameZoom(sceneInfo.getStartZoom(), sceneInfo.getEndZoom()); // compare initial and final zoom states
        lines = sceneInfo.getLayers();
        if (lines.size() > 0 && ! sameZoom) {
            restoreButton.setVisibility(ToggleButton.VISIBLE);
        }
        else {
            restoreButton.setVisibility(ToggleButton.GONE);
        }

        // Toolbar toggle buttons
        gridButton = drawingToolbar.findViewById(R.id.tb_grid);
        drawButton = drawingToolbar.findViewById(R.id.tb_draw);
        lengthButton = drawingToolbar.findViewById(R.id.tb_length);
        eraseButton = drawingToolbar.findViewById(R.id.tb_erase);
        setToolbarTextSize(dpShortest);
        // Grid: opens and closes the GridView overlay
        //       shows a PopupMenu with 'save grid' choice
        gridMenu = new PopupMenu(context, mainToolbar.findViewById( R.id.tb_grid));
        gridMenu.getMenu().add(0, 1, 0, R.string.draw_menu_exportgrid);
        gridMenu.setOnMenuItemClickListener(item -> onGridMenuClick(item));
        // Erase: shows a PopupMenu with choices
        eraseMenu = new PopupMenu(context, mainToolbar.findViewById( R.id.tb_erase));
        eraseMenu.getMenu().add(0, 1, 0, R.string.draw_menu_erase_measures);
        eraseMenu.getMenu().add(0, 2, 0, R.string.draw_menu_erase_last);
        eraseMenu.getMenu().add(0, 3, 0, R.string.draw_menu_erase_all);
        // Save Layout (settings): shows a PopupMenu
        if (upgraded) {
            layoutMenu = new PopupMenu(context, mainToolbar.findViewById(R.id.tb_draw));
            layoutMenu.getMenu().add(0, 1, 0, R.string.draw_menu_savelayout);
            layoutMenu.setOnMenuItemClickListener(item -> onLayoutMenuClick(item));
        }
        eraseMenu.setOnMenuItemClickListener(item -> onEraseMenuClick(item));
        // Radio Group logic
        RadioGroup.OnCheckedChangeListener drawing_listener = (radioGroup, i) -> {
            ToggleButton tb;
            for (int j=0; j<radioGroup.getChildCount(); j++) {
                tb = (ToggleButton) radioGroup.getChildAt(j);
                tb.setChecked(tb.getId() == i);
            }
        };
        gridButton.setOnClickListener(view -> onGridClick(view));
        drawButton.setOnClickListener(view -> onDrawClick(view));
        lengthButton.setOnClickListener(view -> onLengthClick(view));
        eraseButton.setOnClickListener(view -> onEraseClick(view));
        restoreButton.setOnClickListener(view -> onRestoreClick(restoreButton, view));
        immersiveButton.setOnClickListener(view -> onImmersiveClick(view));

        // Load the drawing canvas...
        if (savedInstanceState != null && savedInstanceState.getBoolean("image-loaded")) {
            // While this flag is true, finishCreateView skips setUpViews and redrawLines.
            // finishCreateViewDrawnBitmap clears it when it runs, so the base image is laid out
            // once the drawn bitmap is back, from memory now or from disk later.
            drawingRestored = true;
            // When the drawn layer is still in memory, the restore continues at once. Otherwise
            // the disk load is tagged "DrawFragment.onCreateView.drawnBitmap", so the callback
            // continues in finishCreateViewDrawnBitmap.
            Bitmap drawnBitmap = imageCache.getBitmap("drawnBitmap");
            if (drawnBitmap == null) {
                diskCache.load("DrawFragment.onCreateView.drawnBitmap", "drawnBitmap");
            }
            else {
                finishCreateViewDrawnBitmap(drawnBitmap);
            }
            // ... set count and length from the saved values
            landmarkCount = savedInstanceState.getInt("draw-count");
            topView.setLandmarkCount(landmarkCount);
            landmarkLength = savedInstanceState.getFloat("draw-length");
            topView.setLandmarkLength(landmarkLength);
        }
        else {
            Bitmap imageBitmap;
           // Each case tries memory first. On a miss it starts a disk load tagged
           // "DrawFragment.onCreateView", whose callback calls finishCreateView. An id outside 0
           // to 2 starts nothing, and no image is shown.
           switch (imageSourceId) {
               case 1:
                    imageBitmap = imageCache.getBitmap("notanBitmap");
                    if (imageBitmap == null) {
                        diskCache.load("DrawFragment.onCreateView", "notanBitmap");
                    }
                    else {
                        finishCreateView(imageBitmap);
                    }
               break;

               case 2:
                   imageBitmap = imageCache.getBitmap("paletteBitmap");
                   if (imageBitmap == null) {
                       diskCache.load("DrawFragment.onCreateView", "paletteBitmap");
                   }
                   else {
                       finishCreateView(imageBitmap);
                   }
               break;

               case 0:
                   imageBitmap = imageCache.getBitmap("sourceBitmap");
                   if (imageBitmap == null) {
                       diskCache.load("DrawFragment.onCreateView", "sourceBitmap");
                   }
                   else {
                       finishCreateView(imageBitmap);
                   }
               break;
           }
        }

        // Now that views are created - set allowed orientation (portrait or landscape)
        switch(assignedOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }

        EventBus.getDefault().post(new Amount(3));
        return(rootView);
    }

    // Callback after a disk cache request completes
    public void onEventMainThread(BitmapEvent event) {
        // greenrobot EventBus delivers these on the main thread. The key is the tag given to
        // diskCache.load (or an error key), so each case here must match one of those tags
        // exactly; unknown keys are ignored.
        String id = event.getKey();
        Bitmap bitmap = event.getBitmap();
        switch (id) {
            case "disk_cache_save_error": {
                String msg1 = context.getString(R.string.draw_cache_error);
                String msg2 = context.getString(R.string.draw_cache_error_msg);
                FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                MessageDialog popup = MessageDialog.newInstance(msg1, msg2);
                popup.show(ft, "dialog");
            }
            break;
            // Both tags lead to the base image's setup. On the drawn-bitmap path, drawingRestored
            // was already cleared, so finishCreateView proceeds.
            case "DrawFragment.onCreateView":
            case "DrawFragment.finishCreateViewDrawnBitmap":
                finishCreateView(bitmap);
            break;

            // Fallback for saveImage when no drawn layer was in memory. The loaded layer is
            // painted over baseBitmap (the baseView screenshot), the result is saved, and a
            // mutable copy of the layer goes back into topView in measure mode.
            case "DrawFragment.saveImage":
                drawingLayer = bitmap;
                final Canvas canvas = new Canvas();
                canvas.setBitmap(baseBitmap);
                canvas.drawBitmap(drawingLayer, 0, 0, null);
                // Initiate save procedure. Returns nothing
                new ImageSaver(context, baseBitmap, "menu");
                Bitmap finalBitmap = drawingLayer.copy(Bitmap.Config.ARGB_8888, true);
                topView.setTopImage(finalBitmap);
                topView.setDrawMode("measure");
                topView.setVisibility(View.VISIBLE);
                // Get layout parameters again, to be sure...
                ViewGroup.LayoutParams viewParams = baseView.getLayoutParams();
                topView.setLayoutParams(viewParams);
                topView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                topView.bringToFront();
            break;

            // Reached from the restore path in onCreateView and from exitImmersiveMode, which both
            // use this tag.
            case "DrawFragment.onCreateView.drawnBitmap":
                finishCreateViewDrawnBitmap(bitmap);
            break;

            // Reached from resizeBaseView; showFullscreenBitmap ignores the bitmap if fullscreen
            // was left before the load finished.
            case "DrawFragment.resizeBaseView":
                showFullscreenBitmap(bitmap);
            break;
        }
    }

    // INSTANCE METHODS

    public int getImageSourceId() {
        return imageSourceId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written only after setUpViews has run, so a recreation before the image
        // appeared takes the normal load path again.
        if (imageLoaded) {
            outState.putBoolean("image-loaded", true);
        }
        outState.putInt("draw-count", landmarkCount);
        if (landmarkLength != 0f) {
            outState.putFloat("draw-length", landmarkLength);
        }
    }

    /**
     * Stores the base image and, unless a drawn-layer restore is still pending, lays out the views
     * and then redraws the saved lines. A null bitmap from the disk cache leaves baseBitmap null
     * and only shows a toast.
     */
    private void finishCreateView(Bitmap bitmap) {
        baseBitmap = bitmap;
        if (bitmap == null) {
            Toast.makeText(context, R.string.draw_cache_error_toast, Toast.LENGTH_SHORT).show();
        }
        else {
            if (!drawingRestored) {
                setUpViews(true);
                redrawLines("create");        // recover user's saved drawing
            }
        }
    }

    /**
     * Second step of the restore path. It keeps the drawn layer, clears drawingRestored, then
     * fetches the base image by id, from memory or by a disk load tagged so that the callback
     * reaches finishCreateView. A null drawn bitmap simply leaves no layer to stack.
     */
    private void finishCreateViewDrawnBitmap(Bitmap drawnBitmap) {
        drawingLayer = drawnBitmap;
        drawingRestored = false;
        Bitmap savedBitmap;
        switch (imageSourceId) {
            case 1:
                savedBitmap = imageCache.getBitmap("notanBitmap");
                if (savedBitmap == null) {
                    diskCache.load("DrawFragment.finishCreateViewDrawnBitmap", "notanBitmap");
                }
                else {
                    finishCreateView(savedBitmap);
                }
            break;

            case 2:
                savedBitmap = imageCache.getBitmap("paletteBitmap");
                if (savedBitmap == null) {
                    diskCache.load("DrawFragment.finishCreateViewDrawnBitmap", "paletteBitmap");
                }
                else {
                    finishCreateView(savedBitmap);
                }
            break;

            case 0:
                savedBitmap = imageCache.getBitmap("sourceBitmap");
                if (savedBitmap == null) {
                    diskCache.load("DrawFragment.finishCreateViewDrawnBitmap", "sourceBitmap");
                }
                else {
                    finishCreateView(savedBitmap);
                }
            break;
        }
    }

    /**
     * Acts only while fullscreen is on. It reapplies savedMatrix, so the image keeps the zoom and
     * pan it had before entering, and hides topView.
     */
    private void showFullscreenBitmap(Bitmap bitmap) {
        if (immersive) {
            baseView.setImageBitmap(bitmap);
            baseView.setImageMatrix(savedMatrix);
            topView.setVisibility(View.GONE);
            baseView.invalidate();
        }
    }

    /**
     * Renders the view at its current size: the background (or white when there is none), then the
     * view itself. Bitmap.createBitmap throws when the view's width or height is zero, as before
     * layout.
     */
    private Bitmap getViewBitmap(View view) {
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas bitmap_canvas = new Canvas(screenshot);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(bitmap_canvas);
        else {
            bitmap_canvas.drawColor(Color.WHITE);
        }
        view.draw(bitmap_canvas);
        return (screenshot);

    }

    /**
     * Reads the system navigation bar height by resource name for the given orientation. Without
     * that resource it falls back to 48 dp, or 42 dp in fullscreen landscape. The density is cast
     * to int before the multiply, so at 2.75 the fallback is 48 x 2 = 96 px.
     */
    private int getNavigationBarHeight(Context context, int orientation) {

        int result;
        Resources resources;
        int resourceId;

        result = 0;
        resources = context.getResources();
        String resourceIdName;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            resourceIdName = "navigation_bar_height";
        }
        else {
            resourceIdName = "navigation_bar_height_landscape";
        }
        resourceId = resources.getIdentifier(resourceIdName, "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                result = 48 * (int) Resources.getSystem().getDisplayMetrics().density;
            }
            else {
                if (immersive) {
                    result = 42 * (int) Resources.getSystem().getDisplayMetrics().density;
                }
                else {
                    result = 48 * (int) Resources.getSystem().getDisplayMetrics().density;
                }
            }
        }
        return(result);
    }

    /**
     * Same lookup as the navigation bar, with a 24 dp fallback; at density 3.0 that is 72 px.
     */
    private int getStatusBarHeight() { // Status bar height
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        else {
            result = 24 * (int) Resources.getSystem().getDisplayMetrics().density;
        }
        return(result);
    }

    /**
     * Refreshes the store and lines from the retained cache as a side effect. It returns true only
     * when the first pair has some nonzero coordinate, so a first line of (0,0)-(0,0) counts as no
     * saved lines even when more lines follow.
     */
    private boolean hasSavedLines() {
        PointF p1, p2;
        float[] test_pts;
        boolean result = false;
        sceneInfo = imageCache.getStore();
        lines = sceneInfo.getLayers();
        if (!lines.isEmpty()) {
            p1 = lines.get(0).getFirst();
            p2 = lines.get(0).getSecond();
            test_pts = new float[]{p1.x, p1.y, p2.x, p2.y};
            if ((test_pts[0] != 0) || (test_pts[1] != 0) ||
                    (test_pts[2] != 0) || (test_pts[3] != 0)) {
                result = true;
            }
        }
        return(result);
    }

    /**
     * The grid menu has a single item, so any click exports a white-backed screenshot of the grid
     * view under the "grid" tag.
     */
    private boolean onGridMenuClick(MenuItem item) {
        Bitmap screenshot = getViewBitmap(gridView);
        if (screenshot != null) {
            new ImageSaver(context, screenshot, "grid");
        }
        return(false);
    }

    /**
     * The real display size minus the app's usable size gives the space taken by system
     * decorations; for example, real height 2340 and usable height 2208 give 132 px. That amount
     * and the bar heights feed the fullscreen layout.
     */
    private void onImmersiveClick(View view) {

        DisplayMetrics realMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        heightDifference = realMetrics.heightPixels - dm.heightPixels;
        widthDifference = realMetrics.widthPixels - dm.widthPixels;

        systemBarsHeight = getNavigationBarHeight(context, assignedOrientation) + getStatusBarHeight();
        toggleImmersiveMode(heightDifference, widthDifference, systemBarsHeight);
    }

    /**
     * Item 1 stores the current orientation and zoom when a landmark exists. saveZoomState writes
     * the same state as both start and end, so later isSameZoom checks match and the create path
     * redraws the lines. LimitDefault is posted whether or not a landmark exists.
     */
    private boolean onLayoutMenuClick(MenuItem item) {
        if (item.getItemId() == 1) {
            // do we have a layout?
            landmarkCount = topView.getLandmarkCount();
            if (landmarkCount > 0) {
                int orientation = getResources().getConfiguration().orientation;
                sceneInfo.setOrientation(orientation);
                saveZoomState();
            }
            EventBus.getDefault().post(new LimitDefault());
            return(true);
        }
        else {
            return(false);
        }
    }

    /**
     * Each erase case edits lines and writes the list back to the store. setEraseMode clears
     * topView first; redrawLines("erase") then repaints what remains, provided hasSavedLines holds
     * and the stored orientation matches.
     */
    private boolean onEraseMenuClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: // erase all measures
                setEraseMode();
                // With four lines, the loop runs three times, each time removing the current last
                // entry, so only lines[0] remains. With zero or one line, nothing is removed.
                int length = lines.size();
                for (int i = 1; i < length; i++) {        // keep the first measure
                    int last = lines.size() - 1;
                    lines.remove(last);
                }
                sceneInfo.setLayers(lines);
                redrawLines("erase");
                return(true);

            case 2: // erase last measure
                setEraseMode();
                int i = lines.size() - 1;
                // Guards the empty list. If the removed line was the only one, hasSavedLines turns
                // false and topView stays cleared.
                if (i >= 0) {
                    lines.remove(i);
                }
                sceneInfo.setLayers(lines);
                redrawLines("erase");
                return (true);

            case 3: // erase all
                // Erase all makes no redraw call, since nothing is left; setEraseMode runs after
                // the store is updated.
                lines.clear();
                landmarkCount = 0;
                sceneInfo.setLayers(lines);
                setEraseMode();
                return(true);

            default:
                break;
        }
        return(false); // we should never get here
    }

    /**
     * Toggles the grid overlay and the button colours. Hiding the grid calls setUpViews(false),
     * which lays the views out again and keeps the current stroke bitmap, because a fresh one is
     * made only when setBitmap is true.
     */
    private void onGridClick(View view) {
        gridVisible = !gridVisible;
        if (gridVisible) {
            gridButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            gridButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            gridView.setGridVisible(true);
            gridView.invalidate();
            gridView.setVisibility(View.VISIBLE);
            showGridMenu = !showGridMenu;
            if (showGridMenu) {
                gridMenu.show();
            }
        }
        else {
            gridView.setVisibility(View.GONE);
            gridView.setGridVisible(false);
            gridButton.setTextColor(Color.rgb(255, 255, 255));
            gridButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            setUpViews(false);
        }
    }

    /**
     * Closes an open length popup and its view first. It then enters landmark mode when no
     * landmark exists, or measure mode otherwise (opening the save-layout menu when upgraded).
     */
    private void onDrawClick(View view) {

        if (linePopup != null) {
            linePopup.dismiss();
            linePopup = null;
            if (lineView.getVisibility() == View.VISIBLE) {
                lineView.setVisibility(View.GONE);
            }
            lengthButton.setTextColor(Color.rgb(255, 255, 255));
            lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            lineView.invalidate();
        }

        landmarkCount = topView.getLandmarkCount();
        if (landmarkCount == 0) { // no saved drawing - start with the landmark mode
            setLandmarkMode();
        }
        else { // enable drawing w/ previously set 'length' and 'count' values
            setMeasureMode();
            if (upgraded) {
                layoutMenu.show();
            }
        }

        float x = immersiveButton.getX();
        float y = immersiveButton.getY();
        // Passes topView a square 50 dp wide around the fullscreen button's position; getX and
        // getY give its top-left corner. At density 3.0, sp is 75, so the square spans x - 75 to x
        // + 75.
        float sp = Resources.getSystem().getDisplayMetrics().density * 25; // 25dp
        RectF rect = new RectF();
        rect.set(x - sp, y - sp, x + sp, y + sp);
        topView.setClipBounds(rect);
    }

    private void onLengthClick(View view) {
        // Captured before showLineView, which sets the base bitmap again and then reapplies this
        // matrix.
        savedMatrix = new Matrix(baseView.getImageMatrix());
        setLengthMode();
        showLineView();

        // The first click creates the popup. The next click, with the popup open, dismisses it,
        // resets the button colours and hides lineView again. setLengthMode and showLineView run
        // on both clicks.
        if (linePopup == null) {
            linePopup = new DrawLinePopup(context, viewContainer);
            linePopup.disableLmsIfZero(landmarkLength);
        }
        else {
            linePopup.dismiss();
            linePopup = null;
            lengthButton.setTextColor(Color.rgb(255, 255, 255));
            lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            lineView.invalidate();
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the length tool if open, so lineView does not sit over the image while erasing, then
     * offers the erase choices.
     */
    private void onEraseClick(View view) {
        if (linePopup != null) {
            linePopup.dismiss();
            linePopup = null;
            if (lineView.getVisibility() == View.VISIBLE) {
                lineView.setVisibility(View.GONE);
            }
            lengthButton.setTextColor(Color.rgb(255, 255, 255));
            lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            lineView.invalidate();
        }
        eraseMenu.show();
    }

    /**
     * When the saved layout's orientation differs from the current one, a message dialog is shown
     * and nothing changes; the button stays visible. Otherwise the strokes and drawn layer are
     * cleared, the end zoom is applied, the lines are repainted, the button is hidden, and measure
     * mode is selected last.
     */
    private void onRestoreClick(ToggleButton restoreButton, View view) {
        if (linePopup != null) {
            linePopup.dismiss();
            linePopup = null;
            if (lineView.getVisibility() == View.VISIBLE) {
                lineView.setVisibility(View.GONE);
            }
            lengthButton.setTextColor(Color.rgb(255, 255, 255));
            lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            lineView.invalidate();
        }
        // check if layout is equivalent in current orientation
        //   ... if not, display a Dialog with the user or cancel the action
        int layoutOrientation = sceneInfo.getOrientation();
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation != layoutOrientation) {
            String msg1 = context.getString(R.string.draw_recall_orientation_title);
            String msg2 = context.getString(R.string.draw_recall_orientation_msg);
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            MessageDialog popup = MessageDialog.newInstance(msg1, msg2);
            popup.show(ft, "dialog");
        }
        else {
            setEraseMode();
            ZoomState zoomState = sceneInfo.getEndZoom();
            float scale = zoomState.getZoom();
            PointF point = zoomState.getCenter();
            baseView.setZoom(scale, point.x, point.y);
            baseView.invalidate();
            redrawLines("restore");
            restoreButton.setVisibility(View.GONE);
            setMeasureMode();
        }
    }

    /**
     * Defaults apply when no setting was saved: an 11 x 14 canvas in inches and a maximum zoom of
     * 5.
     */
    private void loadPreferences() {
        SharedPreferences prefs;

        // Get the shared preferences from Settings (units of measure, and image size)
        prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        canvasHeight = prefs.getFloat("p-canvas_f_height", 11.0f);
        canvasWidth = prefs.getFloat("p-canvas_f_width", 14.0f);
        canvasUnit = prefs.getString("p-canvas_unit", "in");
        maxZoom = prefs.getInt("p-zoom", 5);
    }

    /**
     * Sizes the views, computes the per-pixel scales, shows the base image (with the drawn layer
     * above it when one exists) and picks the zoom to apply. setBitmap is true on first setup,
     * which gives topView a fresh transparent bitmap; it is false when the grid is hidden, which
     * keeps the current strokes.
     */
    private void setUpViews(boolean setBitmap) {
        int[] screenSize;
        float imageWidth, imageHeight;

        if (setBitmap) {
            topView.setImageDrawable(null);
        } else {
            if ((topView.getDrawable() == null) && (landmarkCount > 0)) {
                topView.setSegments(lines);
            }
        }
        topView.setVisibility(View.VISIBLE);

        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        // FittedSize receives one and a half times the toolbar's measured height. Indexes 2 and 3
        // of its result become the pixel size of every overlay, so all layers share one size.
        float imageAreaMaxHeight = (int) (toolbar.getMeasuredHeight() * 1.5f);

        FittedSize fittedSize = new FittedSize(imageAreaMaxHeight, aspectRatio, assignedOrientation, context);
        screenSize = fittedSize.getSize();
        imageWidth = screenSize[2];
        imageHeight = screenSize[3];
        ViewGroup.LayoutParams viewParams = baseView.getLayoutParams();
        viewParams.width = screenSize[2];
        viewParams.height = screenSize[3];
        baseView.setLayoutParams(viewParams);
        baseView.setBackgroundColor(Color.rgb(192, 192, 192));
        gridView.setLayoutParams(viewParams);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        topView.setLayoutParams(viewParams);
        lineView.setLayoutParams(viewParams);

        // Units of measure per screen pixel
        if (assignedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait scales the canvas width against the image width; landscape scales the
            // height. For example, 35.56 cm over 889 px gives 0.04 cm per pixel, and times
            // 0.393701 that is about 0.01575 in.
            if (canvasUnit.equals("cm")) {
                cmPerPixel = canvasWidth / imageWidth;
                inPerPixel = cmPerPixel * 0.393701f;
            } else if (canvasUnit.equals("in")) {
                inPerPixel = canvasWidth / imageWidth;
                cmPerPixel = inPerPixel * 2.54f;
            }
        } else if (assignedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (canvasUnit.equals("cm")) {
                cmPerPixel = canvasHeight / imageHeight;
                inPerPixel = cmPerPixel * 0.393701f;
            } else if (canvasUnit.equals("in")) {
                inPerPixel = canvasHeight / imageHeight;
                cmPerPixel = inPerPixel * 2.54f;
            }
        }

        // A transparent bitmap of exactly the image size, so strokes line up with baseBitmap pixel
        // for pixel.
        if (setBitmap) {
            Bitmap topBitmap = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Bitmap.Config.ARGB_8888);
            final Canvas topCanvas = new Canvas(topBitmap);
            Paint clearPaint = new Paint();
            clearPaint.setAlpha(0x00);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            topCanvas.drawPaint(clearPaint);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            topView.setTopImage(topBitmap);
        }
        // LayerDrawable draws its layers in array order, so the drawn layer sits above the base
        // image and both take the same image matrix.
        if (drawingLayer != null) {
            Drawable[] layerDrawable = {new BitmapDrawable(getResources(), baseBitmap),
                    new BitmapDrawable(getResources(), drawingLayer)};
            LayerDrawable sourceAndPatterns = new LayerDrawable(layerDrawable);
            baseView.setImageDrawable(sourceAndPatterns);
        }
        else {
            baseView.setImageBitmap(baseBitmap);
        }

        ZoomState zoomStateApplied;
        // Lines with matching zoom states restore the end zoom. Lines with differing states
        // restore the start zoom instead; on first setup the stroke bitmap and drawn layer are
        // then cleared, because they belong to the end zoom, and the restore button brings them
        // back. Without lines, the start zoom is applied.
        if (hasSavedLines()) { // saved lines present... restore the saved zoom/pan
            if (isSameZoom(sceneInfo.getStartZoom(), sceneInfo.getEndZoom())) { // compare initial and final zoom states
                zoomStateApplied = sceneInfo.getEndZoom(); // ... scale to last
                float scale = zoomStateApplied.getZoom();
                PointF point = zoomStateApplied.getCenter();
                baseView.setZoom(scale, point.x, point.y);
            }
            else {                                  //  or ...
                zoomStateApplied = sceneInfo.getStartZoom(); // ... scale to first
                float scale = zoomStateApplied.getZoom();
                PointF point = zoomStateApplied.getCenter();
                baseView.setZoom(scale, point.x, point.y);
                if (setBitmap) {
                    clearTopImage();
                    topView.invalidate();
                    if (drawingLayer != null) {
                        // drop the obsolete 'drawnBitmap' cache entry
                        imageCache.removeBitmap("drawnBitmap");
                        drawingLayer = null;
                    }
                }
            }
        } else { // no drawing - get initial display settings
            zoomStateApplied = sceneInfo.getStartZoom();
            float scale = zoomStateApplied.getZoom();
            PointF point = zoomStateApplied.getCenter();
            baseView.setZoom(scale, point.x, point.y);
        }
        // Switched from the software layers set in onCreateView now that the bitmaps are in place.
        topView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        topView.setImageAlpha(0x00);      // allow touch events to proceed to the baseView

        baseView.setMaxZoom(maxZoom);
        baseView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        baseView.setVisibility(View.VISIBLE);
        baseView.refresh();

        topView.setVisibility(View.VISIBLE);
        topView.bringToFront();

        imageLoaded = true; // saved with the instance state
    }

    // Lay out the base view and point view for immersive (fullscreen) mode
    private void resizeBaseView(int heightToRemove, int widthToRemove, int navHeight) {
        // Fullscreen counterpart of setUpViews. It sizes baseView and pointView with
        // FittedSizeWithMargins, gives pointView scales based on indexes 0 and 1 of that result (1
        // for an unknown unit or orientation), then fetches the base image, loading it from disk
        // with a tag that routes to showFullscreenBitmap.
        float pixelsToCm, pixelsToIn;
        Paint clearPaint;

        int[] screenSize = new FittedSizeWithMargins(heightToRemove, widthToRemove, navHeight, aspectRatio,
                assignedOrientation, context, immersive).getSize();

        ViewGroup.LayoutParams viewParams = baseView.getLayoutParams();
        viewParams.width = screenSize[2];
        viewParams.height = screenSize[3];
        baseView.setLayoutParams(viewParams);
        baseView.setBackgroundColor(Color.rgb(192, 192, 192));

        // Update Spatial Location feature (Point Popup)

        pointView.setImageDrawable(null);
        pointView.setLayoutParams(viewParams);
        pointView.setVisibility(View.VISIBLE);

        // Units of measure per screen pixel
        if (assignedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, portrait, "in" and a width of 14 over 1000 px give 0.014 in per pixel,
            // and times 2.54 that is 0.03556 cm.
            if (canvasUnit.equals("cm")) {
                pixelsToCm = canvasWidth / screenSize[0];
                pixelsToIn = pixelsToCm * 0.393701f;
            } else if (canvasUnit.equals("in")) {
                pixelsToIn = canvasWidth / screenSize[0];
                pixelsToCm = pixelsToIn * 2.54f;
            } else {
                pixelsToCm = pixelsToIn = 1;
            }
        } else if (assignedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (canvasUnit.equals("cm")) {
                pixelsToCm = canvasHeight / screenSize[1];
                pixelsToIn = pixelsToCm * 0.393701f;
            } else if (canvasUnit.equals("in")) {
                pixelsToIn = canvasHeight / screenSize[1];
                pixelsToCm = pixelsToIn * 2.54f;
            } else {
                pixelsToCm = pixelsToIn = 1;
            }
        } else {
            pixelsToCm = pixelsToIn = 1;
        }

        Bitmap clearBitmap = Bitmap.createBitmap(screenSize[2], screenSize[3], Bitmap.Config.ARGB_8888);
        final Canvas clearCanvas = new Canvas(clearBitmap);

        clearPaint = new Paint();
        clearPaint.setAlpha(0x00);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearCanvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // pointView takes the landmark length as it was read from topView by saveDrawing just
        // before this call.
        pointView.setScales(canvasUnit, pixelsToCm, pixelsToIn, landmarkLength);
        pointView.requestClear();
        pointView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pointView.setImageAlpha(0x00);

        baseView.setMaxZoom(maxZoom);
        baseView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        baseView.setVisibility(View.VISIBLE);
        baseView.refresh();

        pointView.setVisibility(View.VISIBLE);
        pointView.bringToFront();

        Bitmap imageFromDisk;

        // An id outside 0 to 2 loads nothing, so baseView keeps its current drawable.
        switch (imageSourceId) {
            case 1:
                imageFromDisk = imageCache.getBitmap("notanBitmap");
                if (imageFromDisk == null) {
                    diskCache.load("DrawFragment.resizeBaseView", "notanBitmap");
                }
                else {
                    showFullscreenBitmap(imageFromDisk);
                }
                break;

            case 2:
                imageFromDisk = imageCache.getBitmap("paletteBitmap");
                if (imageFromDisk == null) {
                    diskCache.load("DrawFragment.resizeBaseView", "paletteBitmap");
                }
                else {
                    showFullscreenBitmap(imageFromDisk);
                }
                break;

            case 0:
                imageFromDisk = imageCache.getBitmap("sourceBitmap");
                if (imageFromDisk == null) {
                    diskCache.load("DrawFragment.resizeBaseView", "sourceBitmap");
                }
                else {
                    showFullscreenBitmap(imageFromDisk);
                }
        }
    }

    /**
     * Uses the same tag as the restore path in onCreateView, so the disk callback continues in
     * finishCreateViewDrawnBitmap. drawingRestored is set before that call, which clears it.
     */
    private void exitImmersiveMode() {
        // Sets the restore flag before the lookup, because a memory hit continues synchronously
        // into finishCreateViewDrawnBitmap.
        Bitmap drawnBitmap;

        // Return from immersive mode
        //   and reassemble previously drawn image (the temporary topView layoutParam)
        drawingRestored = true;
        drawnBitmap = imageCache.getBitmap("drawnBitmap");
        if (drawnBitmap == null) {
            diskCache.load("DrawFragment.onCreateView.drawnBitmap", "drawnBitmap");
        }
        else {
            finishCreateViewDrawnBitmap(drawnBitmap);
        }
        // Pushes back the landmark values that saveDrawing read from topView before fullscreen
        // started.
        topView.setLandmarkCount(landmarkCount);
        topView.setLandmarkLength(landmarkLength);

        pointView.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
    }

    /**
     * Builds the image to save from a screenshot of baseView with the strokes painted over it, and
     * hands it to ImageSaver with the "menu" tag. When neither the live strokes nor a cached drawn
     * layer can be used, it requests the layer from disk, and the event handler finishes the save.
     */
    public void saveImage() {
        Bitmap drawingBitmap = null;
        Bitmap layerBitmap = null;
        // Set before getTopImage so topView can produce its current bitmap.
        topView.setHasTransientState(true);
        drawingBitmap = topView.getTopImage();  // Regenerate Bitmap of current drawing w/ transient state

        // Assemble the baseView image with the drawing

        baseBitmap = getViewBitmap(baseView);    // exports baseView bitmap, w/o handles
        // With no usable live strokes, the cached drawn layer is painted instead; a missing or
        // recycled one triggers the disk load.
        if ((drawingBitmap == null) || (drawingBitmap.isRecycled())) {
            // Get the saved drawing bitmap
            layerBitmap = imageCache.getBitmap("drawnBitmap");
            if ((layerBitmap == null) || (layerBitmap.isRecycled())) {
                requestDrawnBitmapForSave();
            }
            else {
                drawingLayer = layerBitmap;
                Canvas canvas = new Canvas();
                canvas.setBitmap(baseBitmap);
                canvas.drawBitmap(drawingLayer, 0, 0, null);
                // Initiate save procedure :
                new ImageSaver(context, baseBitmap, "menu");
            }
        }
        else {
            // Live strokes and no earlier layer: only the current strokes go over the screenshot.
            if (drawingLayer == null) { // add current drawing only
                final Canvas canvas = new Canvas();
                canvas.setBitmap(baseBitmap);
                if (!drawingBitmap.isRecycled()) {
                    canvas.drawBitmap(drawingBitmap, 0, 0, null);
                    // Initiate save procedure :
                    new ImageSaver(context, baseBitmap, "menu");
                }
                else {
                    requestDrawnBitmapForSave();
                }
            }
            else { // add current drawing AND prior saved layer
                // Paints a copy of the earlier layer first and the live strokes second, so the
                // newer strokes end up on top.
                layerBitmap = drawingLayer.copy(Bitmap.Config.ARGB_8888, true);
                final Canvas canvas = new Canvas();
                canvas.setBitmap(baseBitmap);
                canvas.drawBitmap(layerBitmap, 0, 0, null);
                if (!drawingBitmap.isRecycled()) {
                    canvas.drawBitmap(drawingBitmap, 0, 0, null);
                    // Initiate save procedure :
                    new ImageSaver(context, baseBitmap, "menu");
                }
                else {
                    requestDrawnBitmapForSave();
                }
            }
        }
    }

    private void requestDrawnBitmapForSave() {
        // This code should only be run if bitmap were somehow unavailable
        diskCache.load("DrawFragment.saveImage", "drawnBitmap");
    }

    /**
     * Writes one state as both start and end, which makes later isSameZoom checks match. A null
     * scroll position leaves the store untouched.
     */
    private void saveZoomState() {
        float scale = baseView.getCurrentZoom();
        PointF point = baseView.getScrollPosition();
        if (point != null) {
            ZoomState zoomState = new ZoomState();
            zoomState.setZoom(scale);
            zoomState.setCenter(point);
            sceneInfo.setStartZoom(zoomState);
            sceneInfo.setEndZoom(zoomState);
        }
    }

    // Clear the top view with a transparent bitmap of its size
    private void clearTopImage() {
        // Relies on topView's layout params holding pixel sizes, as set in setUpViews.
        // Bitmap.createBitmap rejects sizes that are zero or negative.
        ViewGroup.LayoutParams viewParams = topView.getLayoutParams();
        Bitmap clearBitmap = Bitmap.createBitmap(viewParams.width, viewParams.height, Bitmap.Config.ARGB_8888);
        final Canvas clearCanvas = new Canvas(clearBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setAlpha(0x00);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearCanvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        topView.setTopImage(clearBitmap);
    }

    /**
     * Clears the strokes, shows the plain base image (dropping the drawn layer and its
     * "drawnBitmap" entry) and highlights the erase button. The erase handlers and restore call it
     * before they repaint.
     */
    private void setEraseMode() {
        topView.setDrawMode("erase");
        clearTopImage();
        topView.invalidate();
        baseView.invalidate();
        baseView.setImageBitmap(baseBitmap);
        if (drawingLayer != null) {
            // exclude the backup cache file:
            imageCache.removeBitmap("drawnBitmap");
            drawingLayer = null;
        }

        drawButton.setTextColor(Color.rgb(255, 255, 255));
        drawButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        lengthButton.setTextColor(Color.rgb(255, 255, 255));
        lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        eraseButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        eraseButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
    }

    /**
     * Each mode setter passes a mode string to topView and recolours the three tool buttons, so
     * that only the active tool is highlighted.
     */
    private void setLandmarkMode() {
        topView.setDrawMode("landmark");
        drawButton.setTextColor(Color.rgb(248, 187, 208));
        drawButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
        lengthButton.setTextColor(Color.rgb(255, 255, 255));
        lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        eraseButton.setTextColor(Color.rgb(255, 255, 255));
        eraseButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
    }

    private void setLengthMode() {
        topView.setDrawMode("length");
        drawButton.setTextColor(Color.rgb(255, 255, 255));
        drawButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        lengthButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
        eraseButton.setTextColor(Color.rgb(255, 255, 255));
        eraseButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
    }

    private void setMeasureMode() {
        topView.setDrawMode("measure");
        lengthButton.setTextColor(Color.rgb(255, 255, 255));
        lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        drawButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        drawButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
        eraseButton.setTextColor(Color.rgb(255, 255, 255));
        eraseButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
    }

    /**
     * The checks run from widest to narrowest: 800 dp gives 13 sp, 500 gives 11.6, 420 gives 10.3
     * and 392.7 gives 8.
     */
    private void setToolbarTextSize(float dpShortest) {
        float textSize = 12f;
        if (dpShortest > 600) {
            textSize = 13f;
        } else if ((dpShortest > 450) && (dpShortest <= 600)) {
            textSize = 11.6f;
        } else if ((dpShortest > 400) && (dpShortest <= 450)) {
            textSize = 10.3f;
        } else if (dpShortest <= 400) {
            textSize = 8;
        }
        gridButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        drawButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        lengthButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        eraseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Shows the base image without the drawn layer, at the matrix captured in onLengthClick, and
     * brings lineView to the front. The view gets the current lines and scales; landmarkLength is
     * passed to it as is.
     */
    private void showLineView() {

        baseView.setImageBitmap(baseBitmap);
        baseView.setImageMatrix(savedMatrix);
        baseView.invalidate();
        lineView.setImageDrawable(null);
        lineView.setVisibility(View.VISIBLE);
        lineView.requestClear();
        lineView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        lineView.setImageAlpha(0x00);

        lineView.bringToFront();

        lineView.setLines(lines);
        lineView.setScales(canvasUnit, cmPerPixel, inPerPixel, landmarkLength);
    }

    private void toggleImmersiveMode(int heightToRemove, int widthToRemove, int navToRemove) {

        // Fullscreen state is read from the window's flags: it counts as on when IMMERSIVE_STICKY
        // is already set in uiOptions.
        int uiOptions = requireActivity().getWindow().getDecorView().getSystemUiVisibility();
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        // Leaving fullscreen shows the action bar, rebuilds the drawing through exitImmersiveMode
        // and dismisses the point popup.
        if (isImmersiveModeEnabled) {
            if (mainToolbar != null) {
                immersive = false;
                ActionBar ab = ((AppCompatActivity)
                        requireActivity()).getSupportActionBar();
                Objects.requireNonNull(ab).show();
                exitImmersiveMode();
                immersiveButton.setImageResource(R.drawable.ic_fullscreen_white);
                if (pointPopup != null) {
                    pointPopup.dismiss();
                }
            }
        } else {
            // Entering fullscreen captures the matrix, closes the length tool and hides the action
            // bar. saveDrawing then runs before resizeBaseView, so the strokes are cached before
            // fullscreen starts and can be restored on exit.
            if (mainToolbar != null) {
                savedMatrix = new Matrix(baseView.getImageMatrix());
                immersive = true;
                if (linePopup != null) {
                    linePopup.dismiss();
                    lengthButton.setTextColor(Color.rgb(255, 255, 255));
                    lengthButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    linePopup = null;
                }
                if (lineView.getVisibility() == View.VISIBLE) {
                    lineView.setVisibility(View.GONE);
                }
                ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                Objects.requireNonNull(ab).hide();

                saveDrawing();
                resizeBaseView(heightToRemove, widthToRemove, navToRemove);

                pointPopup = new DrawPointPopup(context, viewContainer);
                pointPopup.restoreUnitSelection(landmarkLength);

                immersiveButton.setImageResource(R.drawable.ic_fullscreen_exit_white);
            }
        }

        // Toggle sticky immersive mode:
        // ... View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY with
        // ... View.SYSTEM_UI_FLAG_FULLSCREEN, and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        //   hide the system bars; after a user or system action they are hidden again
        //   after a short interval.
        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // XOR flips all three flags, so the same call both enters and leaves sticky fullscreen.
        uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * A null new state means "not the same", and a null prior state means "the same". Zoom values
     * match within 0.01; for example, 2.000 and 2.005 match, while 2.00 and 2.02 do not. The
     * centre check reads the store's start and end states, which are the states every caller
     * passes.
     */
    private boolean isSameZoom(ZoomState priorZoom, ZoomState newZoom) {
        boolean result = false;
        boolean isZoomEqual = false;
        boolean isCenterEqual = false;

        if (newZoom == null) {
            result = false;
        }
        else if (priorZoom == null) {
            result = true;
        }
        else {
            float deltaZoom = priorZoom.getZoom() - newZoom.getZoom();
            if (Math.abs(deltaZoom) < 0.01f) {
                isZoomEqual = true;
            }
            PointF firstPoint;
            ZoomState zoomState = sceneInfo.getStartZoom();
            firstPoint = zoomState.getCenter();
            zoomState = sceneInfo.getEndZoom();
            PointF lastPoint = zoomState.getCenter();
            float deltaX = firstPoint.x - lastPoint.x;
            float deltaY = firstPoint.y - lastPoint.y;
            if ((Math.abs(deltaX) < 0.01f) && (Math.abs(deltaY) < 0.01f)) {
                isCenterEqual = true;
            }
            result = isZoomEqual && isCenterEqual;
        }
        return(result);
    }

    /**
     * "restore" and "erase" repaint the stored lines whenever hasSavedLines holds. "create" also
     * requires matching zoom states. Every action requires the stored orientation to equal
     * assignedOrientation; any other action string does nothing.
     */
    private void redrawLines(String action) { // redraw the stored lines
        // recover user's saved drawing(s) if not rotated
        int layoutOrientation;

        switch (action) {

            // Set sketch from the 'Restore' button
            case "restore":
                if (hasSavedLines()) {
                    layoutOrientation = sceneInfo.getOrientation();
                    if (layoutOrientation == assignedOrientation) { // current and saved orientations match...
                        // retrieve ArrayList from disk cache and redraw
                        lines = sceneInfo.getLayers();
                        topView.setSegments(lines);
                    }
                }
                break;

            // Set initial sketch
            case "create":
                if (isSameZoom(sceneInfo.getStartZoom(), sceneInfo.getEndZoom()) && hasSavedLines()) { // compare initial and final zoom states
                    layoutOrientation = sceneInfo.getOrientation();
                    if (layoutOrientation == assignedOrientation) {
                        lines = sceneInfo.getLayers();
                        topView.setSegments(lines);
                    }
                }
                break;

            // Reset sketch from the 'Erase' button
            case "erase":
                if (hasSavedLines()) {
                    layoutOrientation = sceneInfo.getOrientation();
                    if (layoutOrientation == assignedOrientation) {
                        lines = sceneInfo.getLayers();
                        topView.setSegments(lines);
                    }
                }
                break;
        }
    }

    /**
     * Caching happens whenever a current drawing exists. With an earlier layer, the current
     * strokes are painted over a copy of that layer; either result is stored in memory and on disk
     * under "drawnBitmap".
     */
    private void saveDrawing() { // master assembly method
        // Zoom is saved only when lines exist. The landmark values are read from topView on every
        // call. The merge works on a copy, so drawingLayer itself is left unchanged.
        Bitmap drawBitmap = null, layerCopy = null;
        if (hasSavedLines()) {
            saveZoomState();
        }

        landmarkCount = topView.getLandmarkCount();
        landmarkLength = topView.getLandmarkLength();
        drawBitmap = topView.getTopImage();
        if (drawingLayer != null) {
            layerCopy = drawingLayer.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Merge the bitmaps
        if (drawBitmap != null) {
            if (layerCopy != null) {
                mergeCanvas.setBitmap(layerCopy);
                mergeCanvas.drawBitmap(drawBitmap, 0, 0, null);
                imageCache.putBitmap("drawnBitmap", layerCopy);
                diskCache.save("drawnBitmap", layerCopy);
                mergeCanvas.setBitmap(null);
            }
            else {
                imageCache.putBitmap("drawnBitmap", drawBitmap);
                diskCache.save("drawnBitmap", drawBitmap);
            }
        }
    }

    //===============
    // LIFECYCLE
    //===============

    @Override
    public void onResume() {
        // onPause unregisters, so this brings back the disk-cache callbacks when the fragment
        // resumes.
        super.onResume();
        // Make sure we are still registered
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View decorView = requireActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> decorView.getHeight());
    }

    /**
     * Saves lines, zoom, landmark values and the merged drawing under the same conditions as
     * saveDrawing. The registration removed at the end is restored in onResume.
     */
    @Override
    public void onPause() {
        // The toast appears only when saved lines exist. Recycled bitmaps are skipped here, so a
        // layer recycled earlier is neither copied nor cached.
        Bitmap drawBitmap = null, layerCopy = null;
        super.onPause();
        if (hasSavedLines()) {
            saveZoomState();
            sceneInfo.setLayers(lines);
            Toast.makeText(context, R.string.draw_save_landmark_toast, Toast.LENGTH_SHORT).show();
        }
        // Save the current line and its length
        landmarkCount = topView.getLandmarkCount();
        landmarkLength = topView.getLandmarkLength();
        drawBitmap = topView.getTopImage();
        if (drawingLayer != null && !drawingLayer.isRecycled()) {
            layerCopy = drawingLayer.copy(Bitmap.Config.ARGB_8888, true);
        }
        else {
            layerCopy = null;
        }
        // Merge the bitmaps
        if ((drawBitmap != null) && !drawBitmap.isRecycled()) {
            if (layerCopy != null) {
                mergeCanvas.setBitmap(layerCopy);
                mergeCanvas.drawBitmap(drawBitmap, 0, 0, null);
                imageCache.putBitmap("drawnBitmap", layerCopy);
                diskCache.save("drawnBitmap", layerCopy);
                mergeCanvas.setBitmap(null);
            }
            else {
                imageCache.putBitmap("drawnBitmap", drawBitmap);
                diskCache.save("drawnBitmap", drawBitmap);
            }
        }
        // Unregister our EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clears the context after onPause has already removed the bus registration, so no disk
     * callback reaches code that uses it.
     */
    @Override
    public void onDestroy()
    {
        context = null;
        super.onDestroy();
        System.gc();
    }

    /**
     * Releases the orientation lock, returns the views to software layers, detaches the drawing
     * toolbar from the activity toolbar, and drops drawable callbacks and view references.
     */
    @Override
    public void onDestroyView() {

        // Really unrequest the orientation
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        topView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        baseView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        super.onDestroyView();
        if (drawingToolbar != null) {
            mainToolbar.removeView(drawingToolbar);
        }

        Drawable drawable = topView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null); // break possible reference chain
        }
        topView.destroyDrawingCache();
        topView.setBackground(null);

        drawable = baseView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null); // break possible reference chain
        }
        baseView.destroyDrawingCache();
        baseView.setImageBitmap(null);
        baseView.setImageDrawable(null);
        baseView.setBackground(null);

        viewContainer.removeAllViews();
        baseView = null;
        topView = null;

        // baseBitmap is the source view's cached bitmap, which that view shows again, so it is
        // kept. After this drawingLayer refers to a recycled bitmap, so this instance must not
        // draw it again.
        if (drawingLayer != null) {
            drawingLayer.recycle();
        }

        System.gc();
    }

    // ================
    // EVENTBUS EVENTS
    // ================

    public void onEvent(OffsetHolder offsetHolder) {
        // Maps 0 to 255 onto an alpha of 0 to 1; for example, 128 gives about 0.502.
        float alpha = offsetHolder.getOffset() / 255f;
        topView.setAlpha(alpha);
    }

    /**
     * Appends the new line and stores it along with the current orientation, which redrawLines
     * later compares. A line in landmark mode also sets the landmark length.
     */
    public void onEvent(MeasureEvent measureEvent) {
        PointPair newLine = new PointPair(measureEvent.getStart(), measureEvent.getEnd());
        lines.add(newLine);
        sceneInfo.setLayers(lines);
        int currentOrientation = getResources().getConfiguration().orientation;
        sceneInfo.setOrientation(currentOrientation);
        if (measureEvent.getMode().equals("landmark")) {
            landmarkLength = measureEvent.getLength();
        }
    }

    /**
     * Overwrites the landmark length from another component; the next save or popup reads this
     * value.
     */
    public void onEvent(FloatHolder floatHolder) {
        landmarkLength = floatHolder.getValue();
    }

    /**
     * Same merge rule as saveDrawing: a current drawing is cached, merged over an earlier layer
     * when there is one.
     */
    public void onEvent(SaveDrawingEvent saveDrawingEvent) // store the current drawing in the caches
    {
        // Copies drawingLayer without checking whether it was recycled, unlike onPause. The
        // strokes themselves are skipped if missing or recycled.
        Bitmap drawBitmap = null, layerCopy = null;
        drawBitmap = topView.getTopImage();
        if (drawingLayer != null) {
            layerCopy = drawingLayer.copy(Bitmap.Config.ARGB_8888, true);
        }
        else {
            layerCopy = null;
        }
        // Merge the bitmaps
        if ((drawBitmap != null) && !drawBitmap.isRecycled()) {
            if (layerCopy != null) {
                mergeCanvas.setBitmap(layerCopy);
                mergeCanvas.drawBitmap(drawBitmap, 0, 0, null);
                imageCache.putBitmap("drawnBitmap", layerCopy);
                diskCache.save("drawnBitmap", layerCopy);
                mergeCanvas.setBitmap(null);
            }
            else {
                imageCache.putBitmap("drawnBitmap", drawBitmap);
                diskCache.save("drawnBitmap", drawBitmap);
            }
        }
    }
}

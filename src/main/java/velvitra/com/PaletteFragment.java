/*
 * Shows a zoomable image of a source photo and turns it into palette studies, a posterized version
 * or a colour-shifted variant, chosen by the toolbar buttons this fragment adds to the activity
 * toolbar. Bitmaps are looked up first in a retained memory cache; on a miss a disk load is
 * requested under a key, and onEvent(BitmapEvent) resumes the matching step when that key comes
 * back. Rendering runs through TaskRunner, and onEvent(TaskResult) composites, shows and caches
 * each result by its tag. currentSource together with the show* and has* flags decides which
 * cached image the handlers reload, while viewState keeps zoom and lock state across recreation.
 * onCreate must build the touch listener and load preferences before onCreateView runs, and
 * EventBus registration is kept from onCreate or onResume until onPause.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvitra.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

import de.greenrobot.event.EventBus;
import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.palette.PaletteColor;
import velvitra.com.palette.PaletteStore;
import velvitra.com.render.BlurParams;
import velvitra.com.render.ColorMatrixTask;
import velvitra.com.render.ColumnBlurTask;
import velvitra.com.render.HalfStripFilterTask;
import velvitra.com.render.HueShiftParams;
import velvitra.com.render.ImageJob;
import velvitra.com.render.IntArrayFilterTask;
import velvitra.com.render.PosterParams;
import velvitra.com.render.SplitStripFilterAltTask;
import velvitra.com.render.SplitStripFilterTask;
import velvitra.com.render.TaskResult;
import velvitra.com.render.TaskRunner;
import velvitra.com.dialogs.ColorPickerPopup;
import velvitra.com.dialogs.GeneratePalettePopup;
import velvitra.com.dialogs.ImageSaver;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.dialogs.PalettePopup;
import velvitra.com.events.Amount;
import velvitra.com.events.LayoutConfig;
import velvitra.com.events.LimitDefault;
import velvitra.com.events.Level;
import velvitra.com.events.PaletteChangedEvent;
import velvitra.com.events.Ratio;
import velvitra.com.events.SavePaletteEvent;
import velvitra.com.events.StringPair;
import velvitra.com.events.WeightHolder;

/**
 * UI state lives in plain fields rebuilt from preferences in onCreate; only viewType and
 * headerHeight go through the saved-instance bundle, while zoom, lock and source type are kept in
 * the retained store.
 */
public class PaletteFragment extends Fragment {

    /**
     * Set in onCreateView and set to null in onDestroyView, so every method that touches it needs
     * the view to exist.
     */
    private TouchImageView imageView = null;
    private Context context;
    private ViewGroup imageContainer;
    /**
     * Canvas width over height, 14/11 ≈ 1.27 with the default preferences; FittedSize and
     * FittedSizeWithMargins turn it into the view's pixel size.
     */
    private float aspectRatio;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * False means the view must be refitted; showTouchBitmap refits only while it is false, and
     * orientation or ratio changes clear it.
     */
    private Boolean sizeApplied = false;
    private ProgressBar progressBar;
    /**
     * Toolbar measured height times 1.5, truncated to an int, e.g. a 168 px toolbar gives 252; it
     * is written to the bundle only when non-zero.
     */
    private float headerHeight;
    /**
     * Memory cache held by the fragment tagged retainedBitmaps; getBitmap returning null sends
     * each caller to paletteHistory instead.
     */
    private ImageCacheFragment retainedBitmaps = null;
    /**
     * Store taken from the retained fragment; holds the start zoom, lock state and source type so
     * they outlive this fragment's views.
     */
    private SceneInfo viewState = null;
    /**
     * Disk cache; every load names a key, and the case with that key in onEvent(BitmapEvent)
     * continues the work with the loaded bitmap.
     */
    private DiskBitmapCache paletteHistory = null;
    /**
     * Palette colours as handed over by the retained fragment, replaced by the visible colours
     * after a save; an empty list makes the poster path fall back to the palette image.
     */
    private ArrayList<PaletteColor> palettes;
    private PaletteStore paletteStore;
    private ColorPickerPopup colorPopup;
    private PalettePopup sortDialog;
    private float canvasHeight;
    private float canvasWidth;
    /**
     * These defaults are overwritten by loadPreferences in onCreate, whose own defaults differ for
     * some fields, e.g. pointSize 9 and colorSource palette.
     */
    private int maxZoom = 5;
    private int pointSize = 7;
    private int facetSize = 3;
    private int posterBrushSize = 5;
    /**
     * Ranges are held in scaled form: loadPreferences multiplies the stored value by 2.56 for
     * value and saturation (20 → 51) and by 1.8 for hue (25 → 45).
     */
    private int valueRange = 10;
    private int hueRange = 30;
    private int satRange = 10;
    private int colorZones = 16;
    /**
     * Scale applied to the source before rendering; isLowMemory shrinks it by 0.75 or 0.5 and a
     * WeightHolder event replaces it.
     */
    private float resolution = .75F;
    /**
     * Mode flags: each toolbar handler sets its own flag and clears the others, and the flags
     * decide what showPalette records as currentSource.
     */
    private boolean showPalette = true;
    /**
     * True until a palette image is shown with showPalette set; onPaletteClick toggles only while
     * it is true and nothing is busy, or when a temporary palette exists.
     */
    private boolean autoFit = true;
    private boolean showPoster = false;
    private boolean showSortOptions = false;
    private boolean showPhotoEdit = false;
    /**
     * Set once a composite is cached as paletteBitmapTemp, so palette clicks reuse it; palette
     * resets and a new resolution clear it.
     */
    private boolean hasTempPalette = false;
    /**
     * Set once a poster is cached as posterBitmap; a poster reset, a new resolution or a palette
     * save clear it so the next poster click renders again.
     */
    private boolean hasPoster = false;
    private String photoStyle = "histo";
    /**
     * Decides the first render in onCreateView: photo starts the palette filter, palette starts a
     * poster.
     */
    private String colorSource = "photo";
    /**
     * Which cached image is on screen: photo, palette, poster, or empty before the first; resize,
     * restore, generate and colour shift choose their bitmap key from it.
     */
    private String currentSource = "";
    /**
     * Set before a palette or poster render and cleared by showPalette; while true, the mode
     * buttons do not toggle and configuration changes are ignored.
     */
    private boolean busy = false;
    private boolean showLayoutPanel = false;
    private boolean fullscreen = false;
    /**
     * Above 1, the palette render is also shrunk to fit the screen before filtering.
     */
    private int renderPasses = 1;
    private int defaultColor = 0xFF888888;
    /**
     * Reused by pickColor for the last touch mapped into bitmap pixels.
     */
    private Point touchPoint;
    /**
     * Handed to the render jobs and the palette store instead of the strong context field.
     */
    private WeakReference<Context> weakContext;
    private View.OnTouchListener touchListener;
    /**
     * Smaller screen side in dp, set in onCreateView and used to choose the toolbar text size.
     */
    private float minDimension;
    private LinearLayout randHueLayout;
    private FloatingActionButton huesatFab;
    private Button saveRandHueButton;
    private Button applyRandHueButton;
    private FloatingActionButton immersiveFab;
    /**
     * Image matrix captured when entering fullscreen; resizeView reapplies it both on entering and
     * on leaving.
     */
    private Matrix savedMatrix;
    private ToggleButton imageButton;
    private ToggleButton paletteButton;
    private ToggleButton showPaletteButton;
    private ToggleButton showPhotoButton;
    private View toolbarView;
    private Toolbar toolbar;
    private PopupMenu popupMenu;
    private GeneratePalettePopup generatedPaletteDialog;
    /**
     * Types 1 and 2 show the random-shift save and apply buttons and make each hue/sat click roll
     * new shifts.
     */
    private int hueShiftType;
    private int fixedHueShift;
    /**
     * Count of hue segments, from the table in loadPreferences or from a LayoutConfig.
     */
    private int hueSegments;
    private int maxRandShift;
    private int satShift;
    private int lumShift;
    private boolean bidirectionalShift;
    private boolean valueBasedShift;
    private int notanLevels;
    /**
     * Nine shift values serialized as " ,v1,...,v9"; segmentShifts holds the 36 per-segment shifts
     * that randomizeShifts fills.
     */
    private int[] hueShifts = new int[9];
    private int[] segmentShifts = new int[36];
    /**
     * Visible only while viewType is 1.
     */
    ImageView lockIcon;
    private int viewType = 0; // default to unlocked

    /**
     * Replaces the image and reapplies the stored start zoom; used by the saved-layout path.
     */
    private void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        applyZoom();
    }

    /**
     * savedMatrix is applied first, and applyZoom then overrides it only when a start zoom is
     * stored.
     */
    private void showBitmapWithMatrix(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setImageMatrix(savedMatrix);
        applyZoom();
    }

    /**
     * Refits the view when sizeApplied is false, sets the bitmap only when one is given, and
     * reapplies zoom; the Ratio event passes null to keep the current image while refitting.
     */
    private void showTouchBitmap(Bitmap bitmap) {
        if (!sizeApplied.booleanValue()) {
            // sizes[2] and sizes[3] are used as the view's width and height in pixels.
            FittedSize fittedSize = new FittedSize(headerHeight, aspectRatio, orientation, context);
            int[] sizes = fittedSize.getSize();
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = sizes[2];
            params.height = sizes[3];
            imageView.setLayoutParams(params);
            imageView.setBackgroundColor(Color.rgb(192, 192, 192));
            sizeApplied = true;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        applyZoom();
    }

    /**
     * Draws the view into a new bitmap of its own size, painting its background first or white
     * when it has none; the view must be laid out, as createBitmap rejects a zero width or height.
     */
    private Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable bgnd = v.getBackground();
        if (bgnd != null) {
            bgnd.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return b;
    }

    /**
     * Looks up the platform navigation_bar_height dimension for the given orientation; when the
     * platform lacks it, the fallback uses density times 48, or times 42 in landscape fullscreen,
     * with the branch chosen from the orientation field and fullscreen.
     */
    private int navigationBarHeight (Context context, int orientation) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" :
                        "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        } else if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return (int) Resources.getSystem().getDisplayMetrics().density * 48;
        } else if (fullscreen) { // landscape with immersive fullscreen active
            return (int) Resources.getSystem().getDisplayMetrics().density * 42;
        } else {
            return (int) Resources.getSystem().getDisplayMetrics().density * 48;
        }
    }

    /**
     * Does nothing when isLowMemory reports a very low reserve; the disk-load case getSourcePhoto
     * sets currentSource just as the in-memory branch does.
     */
    private void loadSourcePhoto() {
        if (isLowMemory()) {
            return;
        }
        Bitmap b = retainedBitmaps.getBitmap("sourceBitmap");
        if (b  == null) {
            paletteHistory.load("PaletteFragment.getSourcePhoto"
                    , "sourceBitmap");
        } else {
            showSourceBitmap(b);
            currentSource = "photo";
        }
    }

    /**
     * Falls back to density times 24 when the platform dimension is missing.
     */
    private int statusBarHeight () {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = (int) Resources.getSystem().getDisplayMetrics().density * 24;
        }
        return result;
    }

    /**
     * Shows a render result with the stored zoom and lock mode, and stores it as paletteBitmap in
     * both caches, the key applySavedLayoutZoom reads later.
     */
    private void showPalette(Bitmap b) {
        imageView.setImageBitmap(b);
        ZoomState zoom = viewState.getStartZoom();
        // No zoom state is stored before the first gesture or bitmap swap, as applyZoom checks.
        float scale = zoom == null ? 1.0F : zoom.getZoom();
        PointF center = zoom == null ? null : zoom.getCenter();
        if (center != null) {
            imageView.setZoom(scale, center.x,
                    center.y);
        }
        imageView.setMinZoom(1.0F);
        imageView.setMaxZoom(maxZoom);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setVisibility(View.VISIBLE);
        retainedBitmaps.putBitmap("paletteBitmap", b);
        paletteHistory.save("paletteBitmap", b);
        if (viewType == 0) {
            imageView.unlockZoom();
            lockIcon.setVisibility(View.GONE);
        } else if (viewType == 1) {
            imageView.lockZoom();
            lockIcon.setVisibility(View.VISIBLE);
        }

        // Clearing busy here re-enables the mode buttons after any render that ends in this
        // method.
        busy = false;
        // With both flags set, poster wins because it is assigned last.
        if (showPalette) {
            autoFit = false;
            currentSource = "palette";
        }
        if (showPoster) { currentSource = "poster"; }
    }

    private void lockView() {
        viewType = 1;
    }

    /**
     * Handles the menu built in onPaletteMenuClick: item 1 opens the colour picker and palette
     * popups together, item 2 opens the generate dialog on the image matching currentSource; other
     * ids return false.
     */
    private boolean onPaletteMenuItem(MenuItem item) {
        Bitmap b;
        switch (item.getItemId()) {
            case 1:
                colorPopup = new ColorPickerPopup(
                        context, imageContainer, defaultColor, paletteStore);
                sortDialog = new PalettePopup (
                        context, imageContainer, paletteStore, false);
                return true;
            case 2:
                // An empty or photo currentSource takes the default branch; on a cache miss the
                // dialog is built later in the showMakePalette case of onEvent(BitmapEvent).
                switch (currentSource) {
                    case "poster":
                        b = retainedBitmaps.getBitmap("posterBitmap");
                        if (b  == null) {
                            paletteHistory.load("PaletteFragment.showMakePalette"
                                    , "posterBitmap");
                        } else {
                            generatedPaletteDialog =
                                    new GeneratePalettePopup(context, imageContainer,
                                            paletteStore, b, true);
                        }
                        break;
                    case "palette":
                        b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                        if (b  == null) {
                            paletteHistory.load("PaletteFragment.showMakePalette"
                                    , "paletteBitmapTemp");
                        } else {
                            generatedPaletteDialog =
                                    new GeneratePalettePopup(context, imageContainer,
                                            paletteStore, b, true);
                        }
                        break;
                    default:
                        b = retainedBitmaps.getBitmap("sourceBitmap");
                        if (b  == null) {
                            paletteHistory.load("PaletteFragment.showMakePalette"
                                    , "sourceBitmap");
                        } else {
                            generatedPaletteDialog =
                                    new GeneratePalettePopup(context, imageContainer,
                                            paletteStore, b, true);
                        }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes the current shifts and notan levels to a saved slot whose keys differ from the
     * p-colorshift-hueshifts-by-value keys loadPreferences reads.
     */
    private void saveColorShift (View view) {
        SharedPreferences prefs =
                context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Format is a leading space followed by comma-prefixed values, so after split the readers
        // skip element 0.
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        for (int i : hueShifts) {
            sb.append(",");
            sb.append(i);
        }
        prefsEditor.putString("p-colorshift-saved-hueshifts-by-value",
                sb.toString());
        StringBuilder sb1 = new StringBuilder();
        sb1.append(" ");
        for (int i : segmentShifts) {
            sb1.append(",");
            sb1.append(i);
        }
        prefsEditor.putString("p-colorshift-saved-huesegment-shifts",
                sb1.toString());
        prefsEditor.putInt("p-colorshift-saved-notan-levels",
                notanLevels);
        prefsEditor.apply();
    }

    /**
     * Reads the saved slot back and reruns the shift with newValues false, so the saved segment
     * shifts are applied instead of fresh random ones.
     */
    private void loadColorShift (View view) {
        SharedPreferences prefs =
                context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        notanLevels =
                prefs.getInt("p-colorshift-saved-notan-levels", 3);
        // Defaults are nine 100s and 36 zeros, matching the array lengths; each entry goes through
        // Integer.parseInt, so a non-numeric one throws NumberFormatException.
        String colorShiftsInit
                = " ,100,100,100,100,100,100,100,100,100";
        String output =
                prefs.getString("p-colorshift-saved-hueshifts-by-value"
                                , colorShiftsInit);
        if (output != null) {
            String[] colorcounts = output.split(",");
            // Index i - 1 because element 0 is the leading space, e.g. " ,5,7" writes 5 and 7 to
            // indices 0 and 1.
            for (int i = 1; i < colorcounts.length; i++) {
                hueShifts[i - 1] = Integer.parseInt(colorcounts[i]);
            }
        }
        String hueSegmentInit
                = " ,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        String huesegments =
                prefs.getString("p-colorshift-saved-huesegment-shifts"
                                , hueSegmentInit);
        if (huesegments != null) {
            String[] splits = huesegments.split(",");
            for (int i = 1; i < splits.length; i++) {
                segmentShifts[i - 1] = Integer.parseInt(splits[i]);
            }
        }
        runColorShift(false);
    }

    /**
     * While the palette popup is open, a press is mapped to bitmap pixels, sampled and posted as a
     * Level event; a release in the unlocked view records the zoom; every event returns true.
     */
    private boolean pickColor(View v, MotionEvent motionEvent) {
        if (sortDialog != null && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Inverting undoes zoom and pan, e.g. at zoom 2 with no offset a touch at (400, 300)
            // maps to pixel (200, 150).
            Matrix inverse = new Matrix();
            imageView.getImageMatrix().invert(inverse);
            float[] touchPoint =
                    new float[]{motionEvent.getX(), motionEvent.getY()};
            inverse.mapPoints(touchPoint);
            this.touchPoint.x = (int) touchPoint[0];
            this.touchPoint.y = (int) touchPoint[1];
            // setImageBitmap gives the view a BitmapDrawable, which this cast needs.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null
                    && this.touchPoint.y < bitmap.getHeight()
                    && this.touchPoint.x < bitmap.getWidth()) {
                // Only pixels with both coordinates above 0 and inside the bitmap are sampled;
                // otherwise the previous defaultColor is posted again.
                if (this.touchPoint.y > 0
                        && this.touchPoint.x > 0) {
                    defaultColor =
                            bitmap.getPixel(
                                    this.touchPoint.x,
                                    this.touchPoint.y);
                }
            }
            EventBus.getDefault().post(new Level(defaultColor));
        }
        if (motionEvent.getActionMasked() ==
                MotionEvent.ACTION_UP && viewType == 0) {
            float scale = imageView.getCurrentZoom();
            PointF center = imageView.getScrollPosition();
            ZoomState zoom = new ZoomState();
            zoom.setZoom(scale);
            zoom.setCenter(center);
            viewState.setStartZoom(zoom);
        }
        return true;
    }

    /**
     * Zoom is saved before the layout changes so the redraw in resizeView can put it back.
     */
    private void onImmersiveClick (View view) {
        saveZoomState();
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics measuredMetrics = context.getResources().getDisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The arguments are the real display size minus the usable size in each direction, plus
        // the combined bar heights. For example, a real height of 2400 with 2274 usable passes 126
        // as navHeight.
        setImmersive(
                metrics.heightPixels - measuredMetrics.heightPixels,
                metrics.widthPixels - measuredMetrics.widthPixels,
                (navigationBarHeight(context, orientation) + statusBarHeight()));
    }

    /**
     * Precedence reads as (!busy && autoFit) || hasTempPalette: busy with a temporary palette
     * still toggles, busy without one leaves showPalette unchanged.
     */
    private void onPaletteClick (View view) {
        if (!busy && autoFit || hasTempPalette) {
            showPalette = !showPalette;
        }
        if (showPalette) {
            imageView.setVisibility(View.GONE);
            // A cached composite is reused; otherwise busy stays set until showPalette clears it
            // when the filter result arrives.
            if (hasTempPalette) {
                Bitmap b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.getPaletteBitmapTemp"
                            , "paletteBitmapTemp");
                } else {
                    showSourceBitmap(b);
                    currentSource = "palette";
                }
            } else {
                busy = true;
                makePaletteBitmap();
            }
            // The active button gets accent text on the dark colour and the other three go back to
            // white on the primary colour.
            imageButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            imageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            imageButton.invalidate();
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPhotoButton.setTextColor(Color.rgb(255, 255, 255));
            showPhotoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
            showPaletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showSortOptions = false;
            showPoster = false;
            showPhotoEdit = false;
            showLayoutPanel = false;
        } else {
            imageButton.setTextColor(Color.rgb(255, 255, 255));
            imageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        }
    }

    /**
     * Toggles poster mode; with no palette colours it warns and shows the palette image instead,
     * otherwise it reuses the cached poster when hasPoster is set or renders a new one.
     */
    private void onPhotoPaletteClick (View view) {
        if (!busy) {
            showPoster = !showPoster;
        }
        Bitmap b;
        if (showPoster) {
            imageView.setVisibility(View.GONE);
            if (palettes.size() == 0) {
                Toast.makeText(context, R.string.palette_no_palette,
                        Toast.LENGTH_LONG).show();
                if (hasTempPalette) {
                    b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                    if (b  == null) {
                        paletteHistory.load("PaletteFragment.getPaletteBitmapTemp"
                                , "paletteBitmapTemp");
                    } else {
                        showSourceBitmap(b);
                        currentSource = "palette";
                    }
                } else {
                    busy = true;
                    makePaletteBitmap();
                }
            } else {
                // A cached poster is reused only while hasPoster holds, which palette saves and
                // resets clear.
                if (hasPoster) {
                    b = retainedBitmaps.getBitmap("posterBitmap");
                    if (b  == null) {
                        paletteHistory.load("PaletteFragment.getPosterBitmap"
                                , "posterBitmap");
                    } else {
                        showSourceBitmap(b);
                        currentSource = "poster";
                    }
                } else {
                    busy = true;
                    makePosterBitmap();
                }
            }
            paletteButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            paletteButton.setBackgroundColor(Color.rgb(13, 71, 161));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            paletteButton.invalidate();
            imageButton.setTextColor(Color.rgb(255, 255, 255));
            imageButton.setBackgroundColor(Color.rgb(33, 150, 243));
            imageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPhotoButton.setTextColor(Color.rgb(255, 255, 255));
            showPhotoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
            showPaletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showSortOptions = false;
            showPalette = false;
            showPhotoEdit = false;
            showLayoutPanel = false;
        } else {
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        }
    }

    /**
     * Opens or closes the palette popups in steps: a press with both popups open closes only the
     * colour picker, a press with just the palette popup closes it, and a press with neither opens
     * the two-item menu.
     */
    private void onPaletteMenuClick (View view) {
        if (!busy) {
            showSortOptions = !showSortOptions;
        }
        if (showSortOptions) {
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            imageButton.setTextColor(Color.rgb(255, 255, 255));
            imageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPhotoButton.setTextColor(Color.rgb(255, 255, 255));
            showPhotoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPalette = false;
            showPhotoEdit = false;
            showPoster = false;
            showPaletteButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            showPaletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            // Both popups open: only the colour picker closes, and the early return keeps
            // showSortOptions true.
            if (colorPopup != null && sortDialog != null) {
                colorPopup.dismiss();
                colorPopup = null;
                showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
                showPaletteButton.setBackgroundColor(
                        ContextCompat.getColor(context, R.color.primaryColor));
                return;
            } else {
                // Palette popup alone: it closes and the flag flips back, so the next press opens
                // the menu again.
                if (sortDialog != null) {
                    sortDialog.dismiss();
                    sortDialog = null;
                    showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
                    showPaletteButton.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.primaryColor));
                    showSortOptions = !showSortOptions;
                } else {
                    showPaletteButton.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.primaryColorDark));
                    showPaletteButton.invalidate();
                    // Item ids 1 and 2 are the cases handled by onPaletteMenuItem.
                    ContextThemeWrapper ctw =
                            new ContextThemeWrapper(context, R.style.BluePopup);
                    popupMenu = new PopupMenu(ctw, showPaletteButton);
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE,
                            R.string.palette_menu_show);
                    popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE,
                            R.string.palette_menu_generate);
                    popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
                        return onPaletteMenuItem(item);
                    });
                    popupMenu.show();
                }
            }
        } else {
            // The colour picker closes first; a later press with only the palette popup left
            // closes it and returns to the palette image through a palette button click.
            if (colorPopup != null && sortDialog != null) {
                colorPopup.dismiss();
                colorPopup = null;
                return;
            } else {
                if (colorPopup == null && sortDialog != null) {
                    sortDialog.dismiss();
                    sortDialog = null;
                    showSortOptions = !showSortOptions;
                    // palette button pressed, so jump back to palette bitmap
                    paletteButton.performClick();
                }
            }
            showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
            showPaletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        }
    }

    /**
     * loadSourcePhoto runs before the button styling, and showSourceBitmap clears showPhotoEdit
     * once the photo is displayed.
     */
    private void onPhotoClick (View view) {
        if (!busy) {
            showPhotoEdit = !showPhotoEdit;
        }
        if (showPhotoEdit) {
            loadSourcePhoto();
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            imageButton.setTextColor(Color.rgb(255, 255, 255));
            imageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPaletteButton.setTextColor(Color.rgb(255, 255, 255));
            showPaletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            showPhotoButton.setTextColor(Color.rgb(248, 187, 208));
            showPhotoButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            showPhotoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            showPhotoButton.invalidate();
            showSortOptions = false;
            showPalette = false;
            showPoster = false;
            showLayoutPanel = false;
        } else {
            showPhotoButton.setTextColor(Color.rgb(255, 255, 255));
            showPhotoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        }
    }

    /**
     * For shift types 1 and 2 the panel stays open and each click rolls a new random shift; other
     * types toggle it. Closing redisplays the unshifted cached image for currentSource, since
     * shift results are stored only as paletteBitmap.
     */
    private void onHuesatClick (View view) {
        if (hueShiftType == 1 || hueShiftType == 2) {
            showLayoutPanel = true;
            randHueLayout.setVisibility(View.VISIBLE);
        } else {
            showLayoutPanel = !showLayoutPanel;
            randHueLayout.setVisibility(View.GONE);
        }
        if (showLayoutPanel) {
            huesatFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.materialDarkRed)));
            runColorShift(true);
        } else {
            showPhotoButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColor));
            huesatFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.colorAccent)));
            // There is no case for an empty currentSource, so nothing is redisplayed before the
            // first image.
            switch (currentSource) {
                case "poster":
                    Bitmap b = retainedBitmaps.getBitmap("posterBitmap");
                    if (b  == null) {
                        paletteHistory.load("PaletteFragment.getPosterBitmap"
                                , "posterBitmap");
                    } else {
                        showSourceBitmap(b);
                    }
                    break;
                case "photo":
                    b = retainedBitmaps.getBitmap("sourceBitmap");
                    if (b  == null) {
                        paletteHistory.load("PaletteFragment.getSourcePhoto"
                                , "sourceBitmap");
                    } else {
                        showSourceBitmap(b);
                    }
                    break;
                case "palette":
                    b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                    if (b  == null) {
                        paletteHistory.load("PaletteFragment.getPaletteBitmapTemp"
                                , "paletteBitmapTemp");
                    } else {
                        showSourceBitmap(b);
                    }
                    break;
            }
        }
    }

    /**
     * Reads every setting from myAppPrefs; onCreate calls it before computing aspectRatio from the
     * canvas size.
     */
    private void loadPreferences(){
        SharedPreferences prefs =
                context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        canvasHeight =
                prefs.getFloat("p-canvas_f_height", 11.0F);
        canvasWidth =
                prefs.getFloat("p-canvas_f_width", 14.0F);
        pointSize =
                prefs.getInt("p-point_size", 9);
        facetSize =
                prefs.getInt("p-facet_size", 3);
        colorZones =
                prefs.getInt("p-color_zones", 16);
        maxZoom =
                prefs.getInt("p-zoom", 5);
        valueRange =
                (int) (prefs.getInt("p-value_range", 20) * 2.56F);
        hueRange =
                (int) (prefs.getInt("p-hue_range", 25) * 1.8F);
        satRange =
                (int) (prefs.getInt("p-sat_range", 30) * 2.56F);
        // A layout-specific resolution, when flagged, takes priority over the general one.
        if (prefs.getBoolean("p-has_layout_resolution", false)) {
            resolution = prefs.getFloat("p-layout_view_resolution", 0.75F);
        } else {
            resolution = prefs.getFloat("p-view-resolution", 0.75F);
        }
        colorSource = prefs.getString("p-color_source", "palette");
        photoStyle = prefs.getString("p-photo_style", "pixelmatch");
        posterBrushSize = prefs.getInt("p-poster_brush_size", 5);
        renderPasses = prefs.getInt("p-render_passes", 1);
        hueShiftType = prefs.getInt("p-colorshift-hue-shift-type", 0);
        fixedHueShift = prefs.getInt("p-colorshift-fixed-hue-shift", 180);
        // The stored index must be 0 to 10; the default 4 selects 8 segments.
        int idx = prefs.getInt("p-colorshift-hue-segments-idx", 4);
        int[] segmentCounts = new int[] { 3, 4, 5, 6, 8, 12, 15, 20, 24, 30, 36};
        hueSegments = segmentCounts[idx];
        maxRandShift = prefs.getInt("p-colorshift-hue-max-rand-shift", 20);
        satShift = prefs.getInt("p-colorshift-sat-shift", 0);
        lumShift = prefs.getInt("p-colorshift-lum-shift", 0);
        bidirectionalShift = prefs.getBoolean("p-colorshift-bidirectional", false);
        valueBasedShift = prefs.getBoolean("p-colorshift-value-based", false);
        notanLevels = prefs.getInt("p-notan-levels", 3);
        String colorShiftsInit = " ,100,100,100,100,100,100,100,100,100";
        String output = prefs.getString("p-colorshift-hueshifts-by-value", colorShiftsInit);
        if (output != null) {
            String[] colorcounts = output.split(",");
            for (int i = 1; i < colorcounts.length; i++) {
                hueShifts[i - 1] = Integer.parseInt(colorcounts[i]);
            }
        }
        String hueSegmentInit
                = " ,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        String huesegments = prefs.getString("p-colorshift-huesegment-shifts", hueSegmentInit);
        if (huesegments != null) {
            String[] splits = huesegments.split(",");
            for (int i = 1; i < splits.length; i++) {
                segmentShifts[i - 1] = Integer.parseInt(splits[i]);
            }
        }
    }

    /**
     * Scales the source to resolution times 0.75 and starts the filter chosen by photoStyle; on a
     * memory miss the makePaletteBitmap case of onEvent(BitmapEvent) repeats the same scaling.
     */
    private void makePaletteBitmap() {
        if (isLowMemory()) {
            return;
        }
        Bitmap b = retainedBitmaps.getBitmap("sourceBitmap");
        if (b  != null) {
            Bitmap scaledBitmap = b;
            // With resolution 0.75 the factor is 0.5625, so a 4000 by 3000 source becomes 2250 by
            // 1688 after roundToEven; a factor of 1 or more passes the source unscaled.
            float resScale = resolution * 0.75F;
            if (resScale < 1.0F) {
                float targetWidth = resScale * b.getWidth();
                float targetHeight = resScale * b.getHeight();
                // With several passes the target is also fitted to the screen: on 1080 by 2340 the
                // 2250-wide target gets minScale 0.48 and becomes 1080 by 810.
                if (renderPasses > 1) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    if (targetWidth > metrics.widthPixels || targetHeight > metrics.heightPixels) {
                        float minScale = 1.0F;
                        if (targetWidth > metrics.widthPixels) {
                            minScale = metrics.widthPixels / targetWidth;
                        }
                        if (targetHeight > metrics.heightPixels) {
                            minScale = Math.min(minScale, metrics.heightPixels / targetHeight);
                        }
                        targetWidth = minScale * targetWidth;
                        targetHeight = minScale * targetHeight;
                    }
                }

                scaledBitmap = Bitmap.createScaledBitmap(b,
                        roundToEven(targetWidth),
                        roundToEven(targetHeight),
                        true);
            }
            runFilter(scaledBitmap);
        } else {
            paletteHistory.load("PaletteFragment.makePaletteBitmap"
                    , "sourceBitmap");
        }
    }

    /**
     * Scales the source by resolution, truncating, e.g. 4000 by 3000 at 0.75 gives 3000 by 2250;
     * this path scales even at 1 or more, whereas the disk-load path scales only below 1.
     */
    private void makePosterBitmap() {
        if (isLowMemory()) {
            return;
        }
        Bitmap b = retainedBitmaps.getBitmap("sourceBitmap");
        if (b  != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(b,
                    (int) (b.getWidth() * resolution),
                    (int) (b.getHeight() * resolution), true);
            makePoster(scaledBitmap);
        } else {
            paletteHistory.load("PaletteFragment.makePosterBitmap"
                    , "sourceBitmap");
        }

    }

    /**
     * Halves, rounds and doubles: 301.5 → 150.75 → 151 → 302, and 301 → 150.5 → 151 → 302 since
     * Math.round rounds half up.
     */
    private int roundToEven(float num) {
        float d = num /2;
        return Math.round(d) * 2;
    }

    /**
     * onCreate reads the id back as viewType, where 1 means locked and 0 unlocked.
     */
    public static PaletteFragment newInstance(int viewTypeId) {
        PaletteFragment fragmentFirst = new PaletteFragment();
        Bundle args = fragmentFirst.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("view_type_id", viewTypeId);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * Fills all 36 segment shifts with values from 0 to maxRandShift - 1; without bidirectional
     * one coin flip signs every segment, with it each segment flips its own. maxRandShift must be
     * positive or nextInt throws IllegalArgumentException.
     */
    private void randomizeShifts (boolean bidirectional) {
        Random rand = new Random();
        if (!bidirectional) {
            boolean bidirectionalShift =
                    rand.nextBoolean();
            for (int i = 0; i < 36; i++) {
                int nextShift = rand.nextInt(maxRandShift);
                if (bidirectionalShift) {
                    segmentShifts[i] = nextShift;
                } else {
                    segmentShifts[i] = -nextShift;
                }
            }
        }
        else {
            for (int i = 0; i < 36; i++) {
                int nextShift = rand.nextInt(maxRandShift);
                if (rand.nextBoolean()) {
                    segmentShifts[i] = nextShift;
                } else {
                    segmentShifts[i] = -nextShift;
                }
            }
        }
    }

    /**
     * Refits the view with margins for the system bars and redraws the currentSource image with
     * savedMatrix; a cache miss finishes in the resizeView case of onEvent(BitmapEvent).
     */
    private void resizeView (
            int navHeight,
            int navWidth,
            int barsHeight){
        FittedSizeWithMargins fittedSizeWithMargins =
                new FittedSizeWithMargins(navHeight,
                        navWidth,
                        barsHeight,
                        aspectRatio,
                        orientation,
                        context,
                        fullscreen);
        int[] sizes = fittedSizeWithMargins.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = sizes[2];
        params.height = sizes[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;
        Bitmap b;
        switch (currentSource) {
            case "poster":
                b = retainedBitmaps.getBitmap("posterBitmap");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.resizeView",
                            "posterBitmap");
                } else {
                    showBitmapWithMatrix(b);
                }
                break;
            case "palette":
                b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.resizeView",
                            "paletteBitmapTemp");
                } else {
                    showBitmapWithMatrix(b);
                }
                break;
            default:
                b = retainedBitmaps.getBitmap("sourceBitmap");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.resizeView",
                            "sourceBitmap");
                } else {
                    showBitmapWithMatrix(b);
                }
        }
    }

    /**
     * Redisplays the currentSource image through showTouchBitmap, which refits only when callers
     * have cleared sizeApplied beforehand.
     */
    private void restoreTouchView () {
        Bitmap b;
        switch (currentSource) {
            case "poster":
                b = retainedBitmaps.getBitmap("posterBitmap");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.restoreTouchView",
                            "posterBitmap");
                } else {
                    showTouchBitmap(b);
                }
                break;
            case "palette":
                b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.restoreTouchView",
                            "paletteBitmapTemp");
                } else {
                    showTouchBitmap(b);
                }
                break;
            default:
                b = retainedBitmaps.getBitmap("sourceBitmap");
                if (b  == null) {
                    paletteHistory.load("PaletteFragment.restoreTouchView",
                            "sourceBitmap");
                } else {
                    showTouchBitmap(b);
                }
                break;
        }
    }

    /**
     * Starts the render task for photoStyle; each task posts a TaskResult whose tag selects its
     * compositing branch in onEvent(TaskResult). A null bitmap or unknown style starts no task.
     */
    private void runFilter (Bitmap bitmap) {

        if (bitmap != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            // The screen stays on while rendering; the TaskResult handler clears the flag.
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            switch (photoStyle) {
                case "pixelmatch":
                    BlurParams halfParams =
                            new BlurParams(weakContext, bitmap,
                                    pointSize, hueRange, satRange, valueRange, colorZones,
                                    renderPasses);
                    new TaskRunner().execute(
                            new HalfStripFilterTask(halfParams), "RunPixelMatch");
                    break;
                case "edgefind":
                    BlurParams blurParams =
                            new BlurParams(weakContext, bitmap, facetSize,
                                    hueRange, satRange, valueRange, colorZones, renderPasses);
                    new TaskRunner().execute(
                            new ColumnBlurTask(blurParams), "RunEdgeFind");
                break;
                case "hueshift1":
                    HueShiftParams stripParams =
                            new HueShiftParams(weakContext, bitmap, facetSize, colorZones,
                                    renderPasses);
                    new TaskRunner().execute(
                            new SplitStripFilterTask(stripParams), "RunHueShift1");
                    break;
                case "hueshift2":
                    HueShiftParams split2StripParams =
                            new HueShiftParams(weakContext, bitmap, facetSize, colorZones,
                                    renderPasses);
                    new TaskRunner().execute(
                            new SplitStripFilterAltTask(split2StripParams), "RunHueShift2");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts each palette colour to HSV indices and starts the poster task with them and the
     * brush size; brush sizes 7 to 9 get the processing toast and sizes above 10 the large-image
     * one.
     */
    private void makePoster(Bitmap bitmap) {
        if (bitmap != null) {
            // A sorted copy puts the colours in hue order before the arrays are filled, so index i
            // of lights, hues and sats always describes the same color. The user's palette keeps
            // its order.
            ArrayList<PaletteColor> sorted = new ArrayList<>(palettes);
            Collections.sort(sorted, PaletteColor.hueOrder);
            int[] lights = new int[sorted.size()];
            int[] hues = new int[sorted.size()];
            int[] sats = new int[sorted.size()];
            for (int i = 0; i < sorted.size(); i++) {
                HsvColor hsv = new HsvColor(sorted.get(i).getColor());
                lights[i] = hsv.getValueIndex();
                hues[i] = hsv.getHueIndex();
                sats[i] = hsv.getSaturationIndex();
            }
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PosterParams params =
                    new PosterParams(weakContext, bitmap,
                            palettes.size(), hues, sats, lights, posterBrushSize);
            new TaskRunner().execute(
                                new IntArrayFilterTask(params), "RunMakePoster");
            if (posterBrushSize > 6 && posterBrushSize < 10) {
                Toast.makeText(context, R.string.palette_proc_image,
                        Toast.LENGTH_SHORT).show();
            } else if (posterBrushSize > 10) {
                Toast.makeText(context, R.string.palette_proc_large_image,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks toolbar text size from the smaller screen side in dp and viewType, locked sizes being
     * about 1 sp smaller; e.g. 411 dp gives 11.3 sp unlocked and 10.3 sp locked, and other
     * viewType values keep 12 sp.
     */
    private void updateTextSize (float minDimension, boolean isLocked) {
        float textSize = 12.0F;
        if (viewType == 0) {
            if (minDimension > 600) {
                textSize = 14.0F;
            } else if (minDimension > 450 && minDimension <= 600) {
                textSize = 12.6F;
            } else if (minDimension > 400 && minDimension <= 450) {
                textSize = 11.3F;
            } else if (minDimension <= 400) {
                textSize = 9.0F;
            } else {
                textSize = 12.0F;
            }
        } else if (viewType == 1) {
            if (minDimension > 600) {
                textSize = 13.0F;
            } else if (minDimension > 450 && minDimension <= 600) {
                textSize = 11.6F;
            } else if (minDimension > 400 && minDimension <= 450) {
                textSize = 10.3F;
            } else if (minDimension <= 400) {
                textSize = 8.0F;
            } else {
                textSize = 12.0F;
            }
        }
        imageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        paletteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        showPaletteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        showPhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        saveRandHueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        applyRandHueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Saves zoom, optionally rolls new segment shifts, and starts a colour-shift job on the cached
     * bitmap for currentSource; a miss finishes in the runColorShift case of onEvent(BitmapEvent),
     * and the result arrives tagged RunColorShift.
     */
    private void runColorShift (boolean newValues) {
        saveZoomState();
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        // randomizeShifts writes into segmentShifts in place, so the job built below sees the new
        // values.
        if (newValues) randomizeShifts(bidirectionalShift);
        Bitmap b;
        switch (currentSource) {
            case "palette":
                b = retainedBitmaps.getBitmap("paletteBitmapTemp");
                if (b  != null) {
                    ImageJob colorShiftJob = new ImageJob(weakContext,
                            b, hueShiftType, fixedHueShift,
                            hueSegments, valueBasedShift,
                            notanLevels, hueShifts, segmentShifts,
                            satShift, lumShift);
                    new TaskRunner().execute(new ColorMatrixTask(colorShiftJob),
                            "RunColorShift");
                } else {
                    paletteHistory.load("PaletteFragment.runColorShift"
                            , "paletteBitmapTemp");
                }
                break;
            case "photo":
                b = retainedBitmaps.getBitmap("sourceBitmap");
                if (b  != null) {
                    ImageJob colorShiftJob = new ImageJob(weakContext,
                            b, hueShiftType, fixedHueShift,
                            hueSegments, valueBasedShift,
                            notanLevels, hueShifts, segmentShifts,
                            satShift, lumShift);
                    new TaskRunner().execute(new ColorMatrixTask(colorShiftJob),
                            "RunColorShift");
                } else {
                    paletteHistory.load("PaletteFragment.runColorShift"
                            , "sourceBitmap");
                }
                break;
            case "poster":
                b = retainedBitmaps.getBitmap("posterBitmap");
                if (b  != null) {
                    ImageJob colorShiftJob = new ImageJob(weakContext,
                            b, hueShiftType, fixedHueShift,
                            hueSegments, valueBasedShift,
                            notanLevels, hueShifts, segmentShifts,
                            satShift, lumShift);
                    new TaskRunner().execute(new ColorMatrixTask(colorShiftJob),
                            "RunColorShift");
                } else {
                    paletteHistory.load("PaletteFragment.runColorShift"
                            , "posterBitmap");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows an image like showPalette but stores nothing and leaves busy and currentSource to the
     * caller; it also ends photo-edit mode by resetting that flag and its button.
     */
    private void showSourceBitmap(Bitmap b) {
        imageView.setImageBitmap(b);
        ZoomState zoom = viewState.getStartZoom();
        // No zoom state is stored before the first gesture or bitmap swap, as applyZoom checks.
        float scale = zoom == null ? 1.0F : zoom.getZoom();
        PointF center = zoom == null ? null : zoom.getCenter();
        if (center != null) {
            imageView.setZoom(scale, center.x,
                    center.y);
        }
        imageView.setMinZoom(1.0F);
        imageView.setMaxZoom(maxZoom);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setVisibility(View.VISIBLE);
        if (viewType == 0) {
            imageView.unlockZoom();
            lockIcon.setVisibility(View.GONE);
        } else if (viewType == 1) {
            imageView.lockZoom();
            lockIcon.setVisibility(View.VISIBLE);
        }
        if (showPhotoEdit) {
            showPhotoEdit = false;
            showPhotoButton.setTextColor(Color.rgb(255, 255, 255));
            showPhotoButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColor));
        }
    }

    private void setImmersive(int navHeight, int navWidth, int barsHeight) {
        // Toggles sticky immersive mode and hides or shows the action bar.
        View decorView = requireActivity().getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Immersive counts as on when the sticky flag is already present in the current
        // visibility.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        // Fullscreen state, the action bar and the view size change only when the activity toolbar
        // exists, but the flags below are toggled either way.
        if (isImmersiveModeEnabled) {
            if (toolbar != null) {
                fullscreen = false;
                imageView.setKeepScreenOn(false);
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    ActionBar actionbar =
                            ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    Objects.requireNonNull(actionbar).show();
                }
                resizeView(navHeight, navWidth, barsHeight);
                immersiveFab.setImageResource(R.drawable.ic_fullscreen_white);
            }
        } else {
            if (toolbar != null) {
                // Captured before resizing so resizeView can restore pan and zoom once the view
                // has its new size.
                savedMatrix = imageView.getImageMatrix();
                fullscreen = true;
                imageView.setKeepScreenOn(true);
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    ActionBar actionbar =
                            ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    Objects.requireNonNull(actionbar).hide();
                }
                resizeView(navHeight, navWidth, barsHeight);
                immersiveFab.setImageResource(R.drawable.ic_fullscreen_exit_white);
            }
        }
        // XOR flips all three flags together, entering or leaving immersive mode in one call.
        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Does nothing until a start zoom has been saved; otherwise reapplies it with the zoom limits.
     */
    private void applyZoom() {
        ZoomState zoom = viewState.getStartZoom();
        if (zoom != null) {
            float scale = zoom.getZoom();
            PointF center = zoom.getCenter();
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setVisibility(View.VISIBLE);
            imageView.setZoom(scale, center.x,
                    center.y);
            imageView.setMinZoom(1.0F);
            imageView.setMaxZoom(maxZoom);
        }
    }

    // Lowers the resolution when memory runs short; only a very low reserve stops the caller.
    private boolean isLowMemory() {
        // Free share is measured against allocated heap: e.g. 230 of 256 MB allocated is about
        // 10.2% free, which warns, lowers resolution by 0.75 and returns false, while 10% or less
        // halves it and returns true.
        boolean result = true;
        long maxMemory = Runtime.getRuntime().maxMemory();
        float reservedMemory =  Runtime.getRuntime().totalMemory();
        float percentFree = (1.0F - (reservedMemory / maxMemory)) * 100;
        if (percentFree > 10F && percentFree < 20F) {
            Toast.makeText(context, R.string.palette_low_mem, Toast.LENGTH_LONG).show();
            resolution = resolution * 0.75F;
        }
        if (percentFree <= 10F) {
            Toast.makeText(context, R.string.palette_very_low_mem, Toast.LENGTH_LONG).show();
            resolution = resolution * 0.5F;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * onCreate already registered on first start and onPause unregisters, so the check avoids the
     * exception EventBus throws on a second registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * viewType and headerHeight go to the bundle for onCreateView; the lock state goes to the
     * retained store, 0 as source and 1 as locked.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (viewType == 0) {
            viewState.setLockState("source");
        } else {
            if (viewType == 1) {
                viewState.setLockState("locked");
            }
        }
        if (headerHeight != 0) {
            savedInstanceState.putFloat("header-height", headerHeight);
        }
        savedInstanceState.putInt("image-type", viewType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requireActivity().getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener((int visibility) -> {
                });
    }

    /**
     * Reads the view type, loads preferences, derives aspectRatio and builds the touch listener
     * before onCreateView attaches it; context is the host activity until onDestroy nulls it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            viewType = args.getInt("view_type_id");
        } else {
            viewType = 0;
        }
        context = getActivity();
        weakContext = new WeakReference<>(this
                .context);
        loadPreferences();
        // With default preferences this is 14 / 11 ≈ 1.27.
        aspectRatio  = (canvasWidth / canvasHeight);
        touchPoint = new Point(0,0);
        touchListener = (view, motionEvent) -> {
            return pickColor(view, motionEvent);
        };
        EventBus.getDefault().register(this);

    }

    /**
     * Locking sets viewType through a posted lockView, so it changes only when the view's message
     * queue runs it, while unlocking sets it at once.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            imageView.lockZoom();
            imageView.post(() -> {
                lockView();
            });
            viewState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);
            updateTextSize(minDimension, true);
            toolbarView.invalidate();
            HorizontalScrollView scrollView =
                    toolbarView.findViewById(R.id.paletteToolbarScrollView);
            scrollView.scrollTo(0, scrollView.getBottom());
        } else {
            imageView.unlockZoom();
            viewType = 0;
            viewState.setLockState("source");
            lockIcon.setVisibility(View.GONE);
            updateTextSize(minDimension, false);
            toolbarView.invalidate();
        }
        toolbarView.requestLayout();
    }

    /**
     * Wires the views, takes the shared caches from the retained fragment, attaches the palette
     * toolbar, fits the image view and starts the first render.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_palette, container, false);

        imageView = view.findViewById(R.id.touchPaletteView);
        imageContainer = (ViewGroup) imageView.getParent();
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setSaveEnabled(true);
        // touchListener was built in onCreate, which runs before this method.
        imageView.setOnTouchListener(touchListener);
        progressBar = view.findViewById(R.id.paletteProgressBar);
        huesatFab = view.findViewById(R.id.huesat_icon);
        randHueLayout = view.findViewById(R.id.randHue_save_apply_layout);
        saveRandHueButton = randHueLayout.findViewById(R.id.saveRandHueshift);
        applyRandHueButton = randHueLayout.findViewById(R.id.applyRandHueshift);
        immersiveFab = view.findViewById(R.id.immersive_icon);
        orientation = context.getResources().getConfiguration().orientation;
        // The retained fragment must already be added under this tag; requireNonNull throws
        // otherwise.
        retainedBitmaps = (ImageCacheFragment) requireActivity().getSupportFragmentManager()
                .findFragmentByTag("retainedBitmaps");
        viewState = Objects.requireNonNull(retainedBitmaps).getStore();
        paletteHistory = retainedBitmaps.getDiskCache();
        palettes = retainedBitmaps.getItems();
        paletteStore = new PaletteStore(
                weakContext, retainedBitmaps, "palette");
        toolbar = requireActivity().findViewById(R.id.toolbar);
        huesatFab.show();
        immersiveFab.show();
        // On recreation these bundle values override the viewType read from arguments in onCreate.
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt("image-type");
            headerHeight = savedInstanceState.getFloat("header-height");
        } else {
            toolbar = requireActivity().findViewById(R.id.toolbar);
            float headerImageRatio = 1.5F;
            // Truncated to an int; it is 0 if the toolbar has not been measured yet.
            headerHeight = (int) (toolbar.getMeasuredHeight() * headerImageRatio);
        }
        toolbarView =
                inflater.inflate(R.layout.palette_toolbar, container, false);
        lockIcon = toolbarView.findViewById(R.id.paletteToolbarLockIcon);
        if (viewType == 0) {
            viewState.setLockState("source");
            lockIcon.setVisibility(View.GONE);
        } else if (viewType == 1) {
            viewState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);
        }
        imageButton = toolbarView.findViewById(R.id.tb_palette_toolbar_image);
        paletteButton =
                toolbarView.findViewById(R.id.tb_palette_toolbar_palette);
        showPaletteButton =
                toolbarView.findViewById(R.id.tb_palette_toolbar_show_palette);
        showPhotoButton =
                toolbarView.findViewById(R.id.tb_palette_toolbar_show_photo);
        Toolbar.LayoutParams lp =
                new Toolbar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // The palette toolbar is added to the activity toolbar here and removed in onDestroyView. Skipping
        // the removal would stack copies.
        toolbar.addView(toolbarView, lp);
        randHueLayout.setVisibility(View.GONE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;
        // E.g. 1080 px at density 2.625 is about 411 dp.
        minDimension = Math.min(dpWidth, dpHeight);
        updateTextSize(minDimension, viewType == 1);
        imageButton.setOnClickListener((View v) -> {
            onPaletteClick(v);
        });
        paletteButton.setOnClickListener((View v) -> {
            onPhotoPaletteClick(v);
        });
        showPaletteButton.setOnClickListener((View v) -> {
            onPaletteMenuClick(v);
        });
        showPhotoButton.setOnClickListener((View v) -> {
            onPhotoClick(v);
        });
        huesatFab.setOnClickListener((View v) -> {
            onHuesatClick(v);
        });
        immersiveFab.setOnClickListener((View v) -> {
            onImmersiveClick(v);
        });
        // The save and apply buttons can be shown by a colour shift from the drawer before any
        // hue/sat click, so they get their listeners here.
        saveRandHueButton
                .setOnClickListener((View v) -> {
                    saveColorShift(v);
                });
        applyRandHueButton.setOnClickListener((View v) -> {
            loadColorShift(v);
        });

        FittedSize fittedSize =
                new FittedSize(headerHeight, aspectRatio, orientation, context);
        int[] sizes = fittedSize.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = sizes[2];
        params.height = sizes[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;

        // A photo source or an empty palette starts the palette filter; a palette source with
        // colours starts a poster instead.
        if (colorSource.equals("photo") || palettes.size() == 0) {
            imageButton.setTextColor(
                    ContextCompat.getColor(context, R.color.colorAccent));
            imageButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColorDark));
            showPalette = true;
            showPoster = false;
            if (palettes.size() == 0 && colorSource.equals("palette")) {
                Toast.makeText(context, R.string.palette_no_palette,
                        Toast.LENGTH_LONG).show();
            }
            if (photoStyle.equals("pixelmatch")) {
                // pointSize below 10 or facetSize below 5 gets the processing toast, above gets
                // the large-image toast, and exactly 10 or 5 gets none.
                if (pointSize < 10) {
                    Toast.makeText(context, R.string.palette_proc_image,
                            Toast.LENGTH_SHORT).show();
                } else if (pointSize > 10) {
                    Toast.makeText(context, R.string.palette_proc_large_image,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (photoStyle.equals("edgefind")){
                if (facetSize < 5) {
                    Toast.makeText(context, R.string.palette_proc_image,
                            Toast.LENGTH_SHORT).show();
                } else if (facetSize > 5) {
                    Toast.makeText(context, R.string.palette_proc_large_image,
                            Toast.LENGTH_SHORT).show();
                }
            }
            makePaletteBitmap();
        } else if (colorSource.equals("palette")){
            paletteButton.setTextColor(
                    ContextCompat.getColor(context, R.color.colorAccent));
            paletteButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColorDark));
            showPalette = false;
            showPoster = true;
            makePosterBitmap();
        }
        viewState.setSourceType("palette");
        EventBus.getDefault().post(new Amount(2));
        return view;
    }

    @Override
    public void onDestroy() {
        // Every later use of context, including onDestroyView's preference write, must happen
        // before this point.
        context = null;
        super.onDestroy();
    }

    /**
     * Resets the palette sort preference, detaches and clears the drawable, removes the palette
     * toolbar and the container's children, and nulls imageView until the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        super.onDestroyView();
        SharedPreferences prefs =
                context.getSharedPreferences("myAppPrefs", Context
                        .MODE_PRIVATE);
        prefs.edit().putString("p-palette-sort", "none").apply();
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // Clearing the callback keeps the drawable from holding the view after it is removed.
            drawable.setCallback(null);
        }
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        if (toolbarView != null) {
            toolbar.removeView(toolbarView);
        }
        imageContainer.removeAllViews();
        imageView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // While busy the change is ignored entirely, including the super call; on an orientation
        // change the view is refitted, fullscreen margins are recomputed and open popups are
        // rebuilt, with any exception caught and dropped.
        if (!busy) {
            super.onConfigurationChanged(newConfig);
            try {
                if (orientation != newConfig.orientation) {
                    orientation = newConfig.orientation;
                    sizeApplied = false;
                    restoreTouchView();
                    if (fullscreen) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        DisplayMetrics measuredMetrics =
                                context.getResources().getDisplayMetrics();
                        requireActivity().getWindowManager()
                                .getDefaultDisplay().getRealMetrics(metrics);
                        resizeView(metrics.heightPixels - measuredMetrics.heightPixels,
                                metrics.widthPixels - measuredMetrics.widthPixels,
                                navigationBarHeight(context, orientation)
                                        + statusBarHeight());
                    }
                    if (showSortOptions) {
                        sortDialog.release();
                        sortDialog = new PalettePopup(
                                context, imageContainer, paletteStore, false);
                        // colorPopup is dereferenced here as well as sortDialog; a null one throws
                        // into the catch below, skipping the rest of the block.
                        colorPopup.destroy();
                        colorPopup = new ColorPickerPopup(
                                context, imageContainer,
                                defaultColor, paletteStore);
                    }
                }
            } catch (Exception e) {
                // pass
            }
        }
    }

    /**
     * Runs on the posting thread; resumes the step whose disk load used the event's key, or shows
     * the retrieval error dialog when no bitmap came back.
     */
    public void onEvent(BitmapEvent event){
        Bitmap bitmap;
        String key = event.getKey();
        if ((bitmap = event.getBitmap()) != null) {
            switch (key) {
                case "PaletteFragment.makePaletteBitmap":
                    // Same scaling as makePaletteBitmap; both copies must change together.
                    float resScale = resolution * 0.75F;
                    if (resScale < 1.0F) {
                        float targetWidth = resScale * bitmap.getWidth();
                        float targetHeight = resScale * bitmap.getHeight();
                        if (renderPasses > 1) {
                            DisplayMetrics metrics =
                                    context.getResources().getDisplayMetrics();
                            if (targetWidth > metrics.widthPixels ||
                                    targetHeight > metrics.heightPixels) {
                                float minScale = 1.0F;
                                if (targetWidth > metrics.widthPixels) {
                                    minScale = metrics.widthPixels / targetWidth;
                                }
                                if (targetHeight > metrics.heightPixels) {
                                    minScale =
                                            Math.min(minScale,
                                                    metrics.heightPixels / targetHeight);
                                }
                                targetWidth = minScale * targetWidth;
                                targetHeight = minScale * targetHeight;
                            }
                        }
                        Bitmap scaledBitmap =
                                Bitmap.createScaledBitmap(bitmap,
                                        roundToEven(targetWidth),
                                        roundToEven(targetHeight),
                                        true);
                        runFilter(scaledBitmap);
                    } else {
                        runFilter(bitmap);
                    }
                    break;
                case "PaletteFragment.runColorShift":
                    ImageJob colorShiftJob = new ImageJob(weakContext,
                            bitmap, hueShiftType, fixedHueShift,
                            hueSegments, valueBasedShift,
                            notanLevels, hueShifts,
                            segmentShifts, satShift, lumShift);
                    new TaskRunner().execute(new ColorMatrixTask(colorShiftJob),
                            "RunColorShift");
                    break;
                case "PaletteFragment.makePosterBitmap":
                    // Scaled only when resolution is below 1, with the size truncated.
                    if (resolution < 1) {
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int) (bitmap.getWidth() * resolution),
                                (int) (bitmap.getHeight() * resolution),
                                true);
                        makePoster(bitmap);
                    } else {
                        makePoster(bitmap);
                    }
                    break;
                case "PaletteFragment.restoreTouchView":
                    showTouchBitmap(bitmap);
                    break;
                case "PaletteFragment.applySavedLayoutZoom":
                    showBitmap(bitmap);
                    break;
                case "PaletteFragment.getSourcePhoto":
                    showSourceBitmap(bitmap);
                    currentSource = "photo";
                    break;
                case "PaletteFragment.getPaletteBitmapTemp":
                    showSourceBitmap(bitmap);
                    currentSource = "palette";
                    break;
                case "PaletteFragment.getPosterBitmap":
                    showSourceBitmap(bitmap);
                    currentSource = "poster";
                    break;
                case "PaletteFragment.resizeView":
                    showBitmapWithMatrix(bitmap);
                    break;
                case "PaletteFragment.showMakePalette":
                    generatedPaletteDialog =
                            new GeneratePalettePopup(context, imageContainer,
                                    paletteStore, bitmap, true);
                    break;
                // Reached only when the event also carries a bitmap, since the null check comes
                // first.
                case "disk_cache_save_error":
                    progressBar.setVisibility(View.GONE);
                    String title =
                            context.getString(R.string.palette_cache_error);
                    String message =
                            context.getString(R.string.palette_cache_error_msg);
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    MessageDialog.newInstance(title, message).show(ft, "dialog");
                    break;
            }
        } else {
            progressBar.setVisibility(View.GONE);
            String title =
                    context.getString(R.string.palette_cache_retieve_error);
            String message =
                    context.getString(R.string.palette_cache_error_msg);
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            MessageDialog.newInstance(title, message).show(ft, "dialog");
        }
    }

    /**
     * Runs on the main thread; a visible view keeps its image through showTouchBitmap(null), a
     * hidden one reloads the currentSource image.
     */
    public void onEventMainThread(Ratio ratio) {
        aspectRatio = ratio.getRatio();
        imageView.unlockZoom();
        sizeApplied = false;
        if (imageView.isShown()) {
            showTouchBitmap(null);
        } else {
            restoreTouchView();
        }
    }

    /**
     * Captures what the view shows, zoom and background included, and hands it to ImageSaver with
     * the menu tag.
     */
    void shareImage () {
        Bitmap shareBitmap = captureView(imageView);
        if (shareBitmap != null) {
            new ImageSaver(context, shareBitmap, "menu");
        }
    }

    /**
     * showPalette, showSourceBitmap and applyZoom read this start zoom back after the image is
     * swapped.
     */
    public void saveZoomState() {
        float scale = imageView.getCurrentZoom();
        PointF center = imageView.getScrollPosition();
        ZoomState zoom = new ZoomState();
        zoom.setZoom(scale);
        zoom.setCenter(center);
        viewState.setStartZoom(zoom);
    }

    /**
     * Zoom is saved only when a scroll position exists; unregistering stops events while paused
     * and onResume registers again.
     */
    @Override
    public void onPause() {
        super.onPause();
        float scale = imageView.getCurrentZoom();
        PointF center = imageView.getScrollPosition();
        if (center != null) {
            ZoomState zoom = new ZoomState();
            zoom.setZoom(scale);
            zoom.setCenter(center);
            viewState.setStartZoom(zoom);
        }
        viewState.setSourceType("palette");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clearing sizeApplied makes restoreTouchView refit to the new ratio.
     */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        sizeApplied = false;
        restoreTouchView();
    }

    /**
     * Refits at once for the given ratio and shows paletteBitmap, the last stored render, rather
     * than the currentSource image; a miss finishes in the applySavedLayoutZoom case.
     */
    public void applySavedLayoutZoom (float ratio) {
        aspectRatio = ratio;
        FittedSize fittedSize =
                new FittedSize(headerHeight, aspectRatio, orientation, context);
        int[] sizes = fittedSize.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = sizes[2];
        params.height = sizes[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;
        Bitmap b = retainedBitmaps.getBitmap("paletteBitmap");
        if (b  == null) {
            paletteHistory.load("PaletteFragment.applySavedLayoutZoom",
                    "paletteBitmap");
        } else {
            showBitmap(b);
        }
    }

    /**
     * Receives render results by tag, composites the multi-bitmap filter outputs, shows and caches
     * them, then ends the progress bar and keep-screen-on.
     */
    public void onEvent(TaskResult taskResults) {
        switch (taskResults.getTag()) {
            case "RunColorShift":
                // A shift result is shown and stored as "paletteBitmap" only. The temporary
                // palette and poster caches keep their unshifted images. A failed task posts no
                // bitmap: the progress ends and the last image stays.
                if (taskResults.getValue() != null) {
                    showPalette((Bitmap) taskResults.getValue());
                }
                progressBar.setVisibility(View.GONE);
                requireActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Each finished task sets the requested orientation back to sensor-driven, unless
                // the user locked it in App preferences.
                if (!userLockedOrientation()) {
                    requireActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case "RunHueShift1":
            case "RunHueShift2":
            case "RunPixelMatch":
            case "RunEdgeFind":
                ArrayList<Bitmap> bitmaps =
                        (ArrayList<Bitmap>) taskResults.getValue();
                Bitmap compositeBitmap;
                if (bitmaps == null) {
                    // A failed task posts no list: the progress ends and the last image stays.
                    compositeBitmap = null;
                } else if (taskResults.getTag().equals("RunPixelMatch")) {
                    // RunPixelMatch returns two bitmaps
                    Bitmap discretizedBitmap = bitmaps.get(0);
                    Bitmap highlightedBitmap = bitmaps.get(1);
                    // E.g. a 500-wide discretized image with pointSize 9 and a 500-wide highlight
                    // give 991; the discretized image minus its last 9 columns is stretched into
                    // the left 495 pixels.
                    int compositeWidth = discretizedBitmap.getWidth() - pointSize +
                            highlightedBitmap.getWidth();
                    compositeBitmap = Bitmap.createBitmap(
                            compositeWidth, discretizedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(compositeBitmap);
                    canvas.drawColor(Color.LTGRAY);
                    Rect srcRect =
                            new Rect(0,0,discretizedBitmap.getWidth() - pointSize,
                                    discretizedBitmap.getHeight());
                    Rect destRect =
                            new Rect(0, 0, compositeBitmap.getWidth() / 2,
                                    compositeBitmap.getHeight());
                    Rect srcRect2 =
                            new Rect(0,0,highlightedBitmap.getWidth(),
                                    highlightedBitmap.getHeight());
                    Rect destRect2 =
                            new Rect(compositeBitmap.getWidth() / 2, 0,
                                    compositeBitmap.getWidth(),
                                    compositeBitmap.getHeight());
                    canvas.drawBitmap(discretizedBitmap, srcRect, destRect, null);
                    canvas.drawBitmap(highlightedBitmap, srcRect2, destRect2, null);
                } else {
                    // the other tasks return four bitmaps, placed side by side
                    Bitmap b1 = bitmaps.get(0);
                    Bitmap b2 = bitmaps.get(1);
                    Bitmap b3 = bitmaps.get(2);
                    Bitmap b4 = bitmaps.get(3);
                    // Three facet-wide strips are dropped: four 300-wide images with facetSize 3
                    // give 1191, with quarters starting at 297, 595 and 893; only the last image
                    // keeps its full width.
                    int compositeWidth = b1.getWidth() + b2.getWidth() + b3.getWidth() + b4.getWidth() - 3 * facetSize;
                    compositeBitmap = Bitmap.createBitmap(
                            compositeWidth, b1.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(compositeBitmap);
                    canvas.drawColor(Color.LTGRAY);
                    Rect srcRect =
                            new Rect(0,0,b1.getWidth() - facetSize, b1.getHeight());
                    Rect destRect =
                            new Rect(0, 0, compositeBitmap.getWidth() / 4,
                                    compositeBitmap.getHeight());
                    Rect srcRect2 =
                            new Rect(0,0,b2.getWidth() - facetSize, b2.getHeight());
                    Rect destRect2 =
                            new Rect(compositeBitmap.getWidth() / 4, 0,
                                    compositeBitmap.getWidth() / 2,
                                    compositeBitmap.getHeight());
                    Rect srcRect3 =
                            new Rect(0,0,b3.getWidth() - facetSize, b3.getHeight());
                    Rect destRect3 =
                            new Rect(compositeBitmap.getWidth() / 2, 0,
                                    compositeBitmap.getWidth() * 3 / 4,
                                    compositeBitmap.getHeight());
                    Rect srcRect4 =
                            new Rect(0,0,b4.getWidth(),
                                    b4.getHeight());
                    Rect destRect4 =
                            new Rect(compositeBitmap.getWidth() * 3 / 4, 0,
                                    compositeBitmap.getWidth(),
                                    compositeBitmap.getHeight());
                    canvas.drawBitmap(b1, srcRect, destRect, null);
                    canvas.drawBitmap(b2, srcRect2, destRect2, null);
                    canvas.drawBitmap(b3, srcRect3, destRect3, null);
                    canvas.drawBitmap(b4, srcRect4, destRect4, null);
                }
                if (compositeBitmap != null) {
                    // Besides paletteBitmap from showPalette, the composite is stored as
                    // paletteBitmapTemp, the key the palette and colour-shift paths read.
                    hasTempPalette = true;
                    showPalette(compositeBitmap);
                    retainedBitmaps.putBitmap("paletteBitmapTemp", compositeBitmap);
                    paletteHistory.save("paletteBitmapTemp", compositeBitmap);
                }
                progressBar.setVisibility(View.GONE);
                requireActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (!userLockedOrientation()) {
                    requireActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case "RunMakePoster":
                // A failed task posts no bitmap: the progress ends and the last image stays.
                if (taskResults.getValue() != null) {
                    showPalette((Bitmap) taskResults.getValue());
                    // posterBitmap and hasPoster let later poster clicks skip rendering.
                    retainedBitmaps.putBitmap("posterBitmap", (Bitmap) taskResults.getValue());
                    paletteHistory.save("posterBitmap", (Bitmap) taskResults.getValue());
                    hasPoster = true;
                }
                progressBar.setVisibility(View.GONE);
                requireActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (!userLockedOrientation()) {
                    requireActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    /**
     * Read fresh from preferences on every call, so a change applies to the next finished task.
     */
    private boolean userLockedOrientation() {
        return context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE)
                .getBoolean("p-orientation-lock-enabled", false);
    }

    /**
     * Copies the render settings as given, without the scaling loadPreferences applies; the reset
     * flags clear the cached-image markers and button highlights so the next click renders again.
     */
    public void onEvent(PaletteChangedEvent paletteChangedEvent) {
        pointSize = paletteChangedEvent.getPointSize();
        facetSize = paletteChangedEvent.getFacetSize();
        colorZones = paletteChangedEvent.getColorZones();
        valueRange = paletteChangedEvent.getValueRange();
        hueRange = paletteChangedEvent.getHueRange();
        satRange = paletteChangedEvent.getSatRange();
        if (posterBrushSize != paletteChangedEvent.getPosterBrushSize()) {
            posterBrushSize = paletteChangedEvent.getPosterBrushSize();
        }
        if (paletteChangedEvent.isPaletteReset()) {
            hasTempPalette = false;
            autoFit = true;
            showPalette = false;
            imageButton.setTextColor(Color.rgb(255, 255, 255));
            imageButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColor));
        }
        if (paletteChangedEvent.isPosterReset()) {
            hasPoster = false;
            showPoster = false;
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primaryColor));
        }
        photoStyle = paletteChangedEvent.getPhotoStyle();
        renderPasses = paletteChangedEvent.getRenderPasses();
    }

    /**
     * A new resolution makes both cached renders stale, so both markers and button highlights are
     * cleared and the next click renders at the new scale.
     */
    public void onEvent(WeightHolder weightHolder){
        resolution = weightHolder.getWeight();
        hasTempPalette = false;
        hasPoster = false;
        autoFit = true;
        showPalette = false;
        showPoster = false;
        imageButton.setTextColor(Color.rgb(255, 255, 255));
        imageButton.setBackgroundColor(
                ContextCompat.getColor(context, R.color.primaryColor));
        paletteButton.setTextColor(Color.rgb(255, 255, 255));
        paletteButton.setBackgroundColor(
                ContextCompat.getColor(context, R.color.primaryColor));
    }

    /**
     * After the save the visible colours become the palette, and the poster is marked stale
     * because it was built from the old colours.
     */
    public void onEvent(SavePaletteEvent savePaletteEvent) {
        if (paletteStore != null) {
            paletteStore.saveColors();
        }
        EventBus.getDefault().post(new LimitDefault());
        palettes = paletteStore.getVisibleColors();
        hasPoster = false;
        showPoster = false;
    }

    public void onEvent(LayoutConfig layoutConfig){
        // LayoutConfig fields carry the color-shift settings.
        hueShiftType = layoutConfig.getHueShiftType();
        // Types 1 and 2 show the save and apply buttons for random shifts.
        if (hueShiftType == 1 || hueShiftType == 2 ) {
            randHueLayout.setVisibility(View.VISIBLE);
        } else {
            randHueLayout.setVisibility(View.GONE);
        }
        fixedHueShift = layoutConfig.getFixedHueShift();
        hueSegments = layoutConfig.getHueSegments();
        maxRandShift = layoutConfig.getMaxRandShift();
        bidirectionalShift = layoutConfig.isBidirectional();
        valueBasedShift = layoutConfig.isValueBased();
        notanLevels = layoutConfig.getNotanLevels();
        // The fields take whatever arrays the getters return; runColorShift(true) below rolls new
        // segment shifts in place, so the segment values received here are replaced before the job
        // runs.
        hueShifts = layoutConfig.getHueShifts();
        segmentShifts = layoutConfig.getSegmentShifts();
        satShift = layoutConfig.getSatShift();
        lumShift = layoutConfig.getLumShift();
        runColorShift(true);
    }

    /**
     * For the generate/show_palette pair, closes the generate dialog and any palette popup, then
     * opens a fresh palette popup.
     */
    public void onEvent (StringPair stringPair) {
        if (stringPair.getFirst().equals("generate") &&
                stringPair.getSecond().equals("show_palette")) {
            if (generatedPaletteDialog != null) {
                generatedPaletteDialog.dismiss();
                generatedPaletteDialog = null;
            }
            if (sortDialog != null) {
                sortDialog.dismiss();
                sortDialog = null;
            }
            sortDialog =
                    new PalettePopup(context, imageContainer, paletteStore, false);
        }
    }

}

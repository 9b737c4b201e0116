/*
 * Renders and shows a notan of the current picture: the source or palette bitmap is split into a
 * set number of brightness levels by a background render, and the result is shown in a zoomable
 * TouchImageView under a row of toolbar toggles. Bitmaps come from a retained ImageCacheFragment
 * in memory or, on a miss, from DiskBitmapCache, whose answers arrive as BitmapEvents keyed by the
 * asking method's tag and are routed back in onEventMainThread. Preferences and EventBus events
 * (levels, tone range, colours, resolution, ratio) update fields and call makeNotanBitmap, which
 * starts BlurRenderTask; its TaskResult tagged "MakeNotan" reaches onNotanResult, which shows and
 * caches the bitmap and restores the stored zoom. A long press picks a pixel, finds its level,
 * toggles that level's flag and re-renders, and the pickPending and pickRequest flags let the next
 * result finish the pick. The shared SceneInfo store carries zoom and lock state.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.velvitra.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Objects;

import de.greenrobot.event.EventBus;
import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.dialogs.ColorPopup;
import velvitra.com.dialogs.ImageSaver;
import velvitra.com.dialogs.LevelsPopup;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.dialogs.PalettePopup;
import velvitra.com.events.Amount;
import velvitra.com.events.AnimationFrame;
import velvitra.com.events.Level;
import velvitra.com.events.LabelledFlags;
import velvitra.com.events.LimitDefault;
import velvitra.com.events.MixedSettings;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.Ratio;
import velvitra.com.events.ValuesHolder;
import velvitra.com.events.WeightHolder;
import velvitra.com.palette.PaletteStore;
import velvitra.com.render.BlurRenderTask;
import velvitra.com.render.RenderParams;
import velvitra.com.render.TaskResult;
import velvitra.com.render.TaskRunner;

/**
 * Implements PickListener, but its own onPick has an empty body; long-press picks go through the
 * separate pickListener field, which onCreateView hands to LongPressListener. Much of the
 * behaviour is driven by EventBus: the fragment registers in onCreate and onResume and unregisters
 * in onPause, so events posted while it is paused do not reach it.
 */
public class NotanImageFragment extends Fragment implements PickListener {

    private TouchImageView imageView = null;
    private ToggleButton levelsButton;
    private ToggleButton chooseButton;
    private ToggleButton saveButton;
    private ToggleButton paletteButton;
    private FloatingActionButton immersiveButton;

    private ProgressBar progressBar;
    /**
     * Set when a render starts and cleared when its TaskResult arrives, whether or not a bitmap
     * came back; while it is set the touch listener keeps events from the gesture detector, so no
     * new long-press pick can start in the middle of a render.
     */
    private boolean processing;
    private PopupMenu savePopup;
    private ColorPopup choosePopup;
    private PaletteStore levelsController;
    private ViewGroup parentLayout;
    private LevelsPopup levelsPopup;
    /**
     * Image matrix captured on entering fullscreen; showBitmapWithMatrix sets it on the view after
     * each resize, before restoreZoom applies any stored zoom.
     */
    private Matrix savedMatrix;
    private PalettePopup palettePopup;
    private View toolbarView;
    /**
     * Position in bitmap pixels: written by the touch listener through the inverse image matrix,
     * or replaced by the PickResult's point in pickListener, and read back by onNotanResult to
     * sample the freshly rendered colour.
     */
    private Point touchPoint;
    /**
     * Bottom and top of the brightness range as fractions of 1, over which computeLevelRanges
     * spreads the levels; both are set by loadPreferences or by an AnimationFrame event.
     */
    private float toneMin;
    private float tintMax;
    /**
     * Open state of the four toolbar toggles; the toggle methods flip their own flag, and a
     * DismissEvent clears all four without dismissing the popups themselves.
     */
    private boolean paletteOpen;
    private boolean colorOpen;
    private boolean saveOpen;
    private boolean levelsOpen;
    private boolean fullscreen;
    /**
     * pickPending makes the next render result sample the picked colour and show the level toast;
     * pickRequest, set alongside it, makes that result post the level flags back over EventBus.
     */
    private boolean pickPending;
    private boolean pickRequest;
    private boolean showHalftones;
    /**
     * Smaller of the screen's width and height in dp, computed in onCreateView; updateTextSizes
     * picks a font band from it.
     */
    private float minScreenDp;
    private Boolean sizeApplied; //has fitted bitmap been resized at least once to fit current layout
    /**
     * Height passed to FittedSize when fitting the view; set from the toolbar on first creation
     * and restored from the saved state bundle afterwards.
     */
    private float headerHeight;
    private int pickedLevel; //user touched level
    private int pickedColor; //user touched color
    private int colorCount;  //number of selected colors
    private int colorSpread; //mixed color spread

    /**
     * Number of brightness levels; it sizes the arrays built by computeLevelRanges, and picks
     * index coloredLevels up to levels minus one, so it cannot exceed the ten flags that array
     * holds.
     */
    private int levels;
    private Context context;
    /**
     * Width-to-height ratio handed to FittedSize; it starts as canvas width over height, 14 / 11 ≈
     * 1.27 with default preferences, and is replaced by Ratio events, setAspectRatio and
     * applySavedLayoutZoom.
     */
    private float layoutZoom;
    private boolean upgraded;
    private float blurStrength;
    /**
     * Scale passed to the render; checkMemory shrinks it under memory pressure, and WeightHolder
     * and AnimationFrame events replace it.
     */
    private float resolution;
    private boolean orientationLocked;
    private boolean showHint;
    private boolean hasSelection;
    private boolean showSpread;
    /**
     * Visible while viewType is 1 (locked) and gone while it is 0.
     */
    ImageView lockIcon;
    private float canvasWidth;
    private float canvasHeight;

    private Toolbar toolbar;

    /**
     * Handed unchanged to RenderParams; this fragment does not branch on it.
     */
    private int colorType;
    //custom hues
    private float customHue;
    //custom saturation
    private float customSat;

    //colors for each level
    private float[] levelRed;
    /**
     * Per-level colours, levelRed through levelBlue, as 0–1 fractions indexed by level; rebuilt on
     * every computeLevelRanges call and also read by pickListener to match a picked pixel to its
     * level.
     */
    private float[] levelGreen;
    private float[] levelBlue;

    //halftone values if enabled
    private float[] lowerRed;
    /**
     * Lower and upper halftone colours per level as 0–1 fractions; computeLevelRanges sizes them
     * to levels on every call but fills them only when showHalftones is set, otherwise they hold
     * Java's default zeros.
     */
    private float[] lowerGreen;
    private float[] lowerBlue;
    private float[] upperRed;
    private float[] upperGreen;
    private float[] upperBlue;

    //user selected colors
    private float[] redValues;
    /**
     * Channel values 0–255 of the chosen colours, colorCount entries each; a touch pick or a
     * picked MixedSettings resets them to one entry, and a ValuesHolder replaces them with its
     * whole list.
     */
    private float[] greenValues;
    private float[] blueValues;

    //brightness level boundaries by level, in percent
    private float[] levelStarts;
    /**
     * Level i covers levelStarts[i] to levelEnds[i]; neighbouring levels share a boundary, so the
     * end of one is the start of the next.
     */
    private float[] levelEnds;

    /**
     * 0 is the unlocked source view, 1 the locked view; it picks font sizes, whether zoom is
     * locked after a render and whether touches store the zoom state.
     */
    private int viewType = 0;
    private int orientation = 0;
    private int maxZoom;


    private WeakReference<Context> contextRef;
    private GestureDetectorCompat gestureDetector;

    /**
     * "palette" makes the palette bitmap the render source and any other value the source bitmap;
     * "unchanged" is swapped for the stored preference in loadPreferences.
     */
    private String imageState;

    /**
     * One selection flag per possible level, passed to the render as 0/1 shorts and toggled by
     * picks; entries at or beyond levels are cleared before each render.
     */
    private boolean[] coloredLevels;


    /**
     * Memory store, shared view state and disk cache, all obtained in onCreateView from the
     * fragment tagged retainedBitmaps; the display and render paths rely on them being set.
     */
    private ImageCacheFragment retainedBitmaps = null;
    private SceneInfo viewState = null;
    private DiskBitmapCache diskCache = null;

    /**
     * Start values; loadPreferences overwrites the tone range, colour type, custom hue and
     * saturation, spread, halftone flag and zoom limit in onCreate, so those defaults here only
     * hold until then. The selection starts as one mid-gray colour, 128 in each channel.
     */
    public NotanImageFragment() {
        processing = false;
        maxZoom = 5;
        pickedLevel = 0;
        pickedColor = Color.GRAY;
        colorCount = 1;
        redValues = new float[]{128};
        greenValues = new float[]{128};
        blueValues = new float[]{128};
        paletteOpen = false;
        levelsOpen = false;
        colorOpen = false;
        saveOpen = false;
        pickRequest = false;
        fullscreen = false;
        sizeApplied = Boolean.FALSE;
        toneMin = 0.001f;
        tintMax = 0.999f;
        colorType = 0;
        customHue = 12;
        customSat = 38;
        hasSelection = false;
        colorSpread = 0;
        showSpread = true;
        showHalftones = false;
    }

    /**
     * Packs the four start values under the keys onCreate reads back; a fragment made with the
     * plain constructor has no arguments and takes the defaults there.
     */
    public static NotanImageFragment newInstance(int viewType, String imageState, boolean upgraded, int orientation) {
        NotanImageFragment f = new NotanImageFragment();
        Bundle args = f.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("view_type_id", viewType);
        args.putString("image_state", imageState);
        args.putBoolean("upgraded", upgraded);
        args.putInt("orientation", orientation);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate registers first and onPause unregisters, so this check keeps a resume right
        // after creation from registering the fragment a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records the lock state in the shared store so it outlives this instance; a viewType
        // other than 0 or 1 leaves the stored state as it was.
        if (viewType == 0) {
            viewState.setLockState("source");
        } else if (viewType == 1) {
            viewState.setLockState("locked");
        }

        // Zero means no height was set, so nothing is stored; onCreateView then reads 0 back from
        // the bundle, as Bundle.getFloat does for a missing key.
        if (headerHeight != 0) {
            outState.putFloat("header-height", headerHeight);
        }
        outState.putInt("image-type", viewType);
        outState.putBooleanArray("colored-levels", coloredLevels);

        // The source choice goes to preferences so that a later instance created with the state
        // "unchanged" resumes with it.
        SharedPreferences prefs = context.getSharedPreferences(
                "myAppPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("p-notan-source", imageState).apply();

        super.onSaveInstanceState(outState);
    }

    public void setImageLocked(boolean locked) {

        // Zoom is locked at once, but viewType becomes 1 only when the posted runnable runs, after
        // this method returns, so the updateTextSizes call below still sees the previous viewType.
        if (locked) {
            imageView.lockZoom();
            // Post Runnable to run after any pending Layout & Draw ops.
            imageView.post(this::setLockedView);
            viewState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);

            updateTextSizes(minScreenDp);
            toolbarView.invalidate();

            HorizontalScrollView scrollView = toolbarView.findViewById(R.id.notanToolbarScrollView);
            // Scroll to the end by default
            scrollView.scrollTo(0, scrollView.getBottom());

        } else {
            // Unlocking sets viewType to 0 straight away, so the font sizes below already use the
            // unlocked bands.
            imageView.unlockZoom();
            viewType = 0;
            viewState.setLockState("source");
            lockIcon.setVisibility(View.GONE);

            updateTextSizes(minScreenDp);
            toolbarView.invalidate();
        }

        // Re-measures the toolbar row after its font sizes and lock icon changed.
        toolbarView.requestLayout();
    }

    /**
     * Saves what the view currently draws, at its current zoom and crop, rather than the full
     * cached notan bitmap; captureView needs the view laid out.
     */
    void shareNotan() {
        Bitmap bitmap = captureView(imageView);
        if (bitmap != null) {
            new ImageSaver(context, bitmap, "menu");
        }
    }

    /**
     * Stores the current zoom and scroll centre in the shared store, where restoreZoom and
     * onNotanResult read it back after the view is refitted or the image is re-rendered.
     */
    public void saveViewState() {
        float currentZoom = imageView.getCurrentZoom();
        PointF currentCenter = imageView.getScrollPosition();
        ZoomState currentZoomState = new ZoomState();
        currentZoomState.setZoom(currentZoom);
        currentZoomState.setCenter(currentCenter);
        viewState.setStartZoom(currentZoomState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets a system UI visibility listener with an empty body, so visibility changes trigger
        // no action in this fragment.
        requireActivity().getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(visibility -> {
                });
    }

    /**
     * sets a new layout zoom and reloads the cached notan bitmap
     */
    public void setAspectRatio(float ratio) {
        // Clearing sizeApplied makes applyTouchBitmap refit the view to the new ratio once the
        // notan bitmap is at hand, from memory at once or after a disk load.
        layoutZoom = ratio;
        sizeApplied = false;
        restoreTouchView();
    }


    /**
     * refits the view to the given layout zoom and shows the cached notan bitmap
     *
     * @param ratio layout zoom
     */
    public void applySavedLayoutZoom(float ratio) {
        layoutZoom = ratio;
        // fitBounds[2] and fitBounds[3] are the width and height applied to the view, as in onCreateView,
        // resizeView and applyTouchBitmap.
        FittedSize fitSize = new FittedSize(headerHeight, layoutZoom, orientation, context);
        int[] fitBounds = fitSize.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = fitBounds[2];
        params.height = fitBounds[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;
        // A memory miss defers display: the disk load answers with a BitmapEvent whose key sends
        // the bitmap to showBitmapWithZoom.
        Bitmap cachedBitmap = retainedBitmaps.getBitmap("notanBitmap");
        if (cachedBitmap == null) {
            diskCache.load("NotanImageFragment.applySavedLayoutZoom", "notanBitmap");
            return;
        }
        showBitmapWithZoom(cachedBitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            viewType = args.getInt("view_type_id");
            imageState = args.getString("image_state");
            upgraded = args.getBoolean("upgraded");
            orientation = args.getInt("orientation");
        } else {
            // Without arguments, upgraded stays false and orientation stays 0, so the first
            // orientation change always counts as a change.
            viewType = 0;
            imageState = "color";
        }
        // Context must be set before loadPreferences, which reads SharedPreferences through it,
        // and loadPreferences must run before computeLevelRanges, which sizes its arrays by the
        // level count and uses the tone range it loads.
        context = getActivity();
        contextRef = new WeakReference<>(context);

        loadPreferences();
        computeLevelRanges();

        //save layout default ratio
        layoutZoom = canvasWidth / canvasHeight;
        // Ten flags, as many as LevelsPopup posts, one per possible level; all start unselected.
        coloredLevels = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        touchPoint = new Point(0, 0);

        // Registered here so events posted while the view is built reach the fragment; onResume
        // skips registering when this has already happened.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notan, container, false);

        imageView = rootView.findViewById(R.id.touchNotanView);
        parentLayout = (ViewGroup) imageView.getParent();
        imageView.setOnTouchListener(touchListener);
        // Software layering is set on the image view here, again before each display in
        // restoreZoom and onNotanResult, and on teardown.
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setSaveEnabled(true);

        progressBar = rootView.findViewById(R.id.notanProgressBar);
        immersiveButton = rootView.findViewById(R.id.immersive_icon);

        // The retained fragment tagged retainedBitmaps must already exist in the activity; if it
        // does not, requireNonNull throws before the store and disk cache are taken from it.
        ImageCacheFragment retainedBitmapFragment =
                (ImageCacheFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        retainedBitmaps = retainedBitmapFragment;
        Objects.requireNonNull(retainedBitmapFragment);
        viewState = retainedBitmapFragment.getStore();
        diskCache = retainedBitmaps.getDiskCache();

        toolbar = requireActivity().findViewById(R.id.toolbar);
        levelsController = new PaletteStore(contextRef, retainedBitmaps, "notan");
        levelsController.setBinCount(levels);

        // On recreation the lock type, header height and level flags come from the bundle written
        // by onSaveInstanceState and override what the arguments gave.
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt("image-type");
            headerHeight = savedInstanceState.getFloat("header-height");
            coloredLevels = savedInstanceState.getBooleanArray(("colored-levels"));
        } else {
            // First creation: the header is 1.5 times the toolbar's measured height, cut to whole
            // pixels, so a 147 px toolbar gives 220.
            headerHeight = (int) (toolbar.getMeasuredHeight() * 1.5f);
        }

        // The fragment's button row is inflated on its own and added to the activity's toolbar,
        // outside this fragment's view; onDestroyView removes it again.
        toolbarView = inflater.inflate(R.layout.notan_toolbar, container, false);
        lockIcon = toolbarView.findViewById(R.id.notanToolbarLockIcon);
        if (viewType == 0) {
            viewState.setLockState("source");
            lockIcon.setVisibility(View.GONE);
        } else if (viewType == 1) {
            viewState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);
        }

        levelsButton = toolbarView.findViewById(R.id.tb_notan_levels);
        chooseButton = toolbarView.findViewById(R.id.tb_notan_choose);
        paletteButton = toolbarView.findViewById(R.id.tb_notan_palette);
        saveButton = toolbarView.findViewById(R.id.tb_notan_save);
        // Save looks disabled when not upgraded, and toggleSave ignores clicks in that case.
        if (!upgraded) {
            saveButton.setTextColor(Color.DKGRAY);
        } else {
            saveButton.setTextColor(Color.rgb(255, 255, 255));
        }
        Toolbar.LayoutParams toolbarParams =
                new Toolbar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        toolbar.addView(toolbarView, toolbarParams);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Screen size in dp: 1080 by 2340 px at density 2.75 gives about 393 by 851 dp, so
        // minScreenDp is 393 and the unlocked view uses the 9 sp band.
        float screenWDp = metrics.widthPixels / metrics.density;
        float screenHDp = metrics.heightPixels / metrics.density;
        minScreenDp = Math.min(screenWDp, screenHDp);

        updateTextSizes(minScreenDp);

        // The save menu is anchored to the save button and holds one item with id 1, which
        // onMenuItemClick handles.
        savePopup = new PopupMenu(context, toolbar.findViewById(R.id.tb_notan_save));
        savePopup.getMenu().add(0, 1, 0, R.string.notan_menu_savelayout);
        savePopup.setOnMenuItemClickListener(this::onMenuItemClick);

        levelsButton.setOnClickListener(this::toggleLevels);
        chooseButton.setOnClickListener(this::toggleChoose);
        paletteButton.setOnClickListener(this::togglePalette);
        saveButton.setOnClickListener(this::toggleSave);
        immersiveButton.setOnClickListener(this::onFullscreenClick);

        // Sizing the view before the first render sets sizeApplied, so applyTouchBitmap does not
        // refit again until a ratio or orientation change clears it.
        FittedSize fitSize = new FittedSize(headerHeight, layoutZoom, orientation, context);
        int[] fitBounds = fitSize.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = fitBounds[2];
        params.height = fitBounds[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;

        //render the notan bitmap, result arrives by event
        makeNotanBitmap();

        // LongPressListener receives viewType as an int copy, so later lock changes through
        // setImageLocked do not reach it.
        LongPressListener longPressListener = new LongPressListener(imageView, pickListener, viewType);
        gestureDetector = new GestureDetectorCompat(context, longPressListener);
        viewState.setSourceType("notan");

        if (showHint) {
            //hint snackbar until the user dismisses it
            Snackbar snack = Snackbar.make(rootView.findViewById(R.id.snackbarPosition),
                    R.string.notan_snackbar, Snackbar.LENGTH_INDEFINITE);
            snack.setAction("GOT IT", this::dismissHint);
            snack.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    //dismissed through the action button
                    if (event == DISMISS_EVENT_ACTION) {
                        // The layout zoom is reapplied only when the fragment tagged notan is
                        // visible when the user taps the hint's action.
                        Fragment notanFragment = getParentFragmentManager().findFragmentByTag("notan");
                        if (notanFragment != null) {
                            if (notanFragment.isVisible()) {
                                applySavedLayoutZoom(layoutZoom);
                            }
                        }
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                }
            });
            snack.show();
        }

        EventBus.getDefault().post(new Amount(2));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // onDestroyView runs earlier in the lifecycle, so its use of context still finds it set;
        // nothing here should read context after this.
        context = null;
        gestureDetector = null;
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        super.onDestroyView();
        // Resets the palette sort preference to none each time this view is torn down.
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("p-palette-sort", "none").apply();

        // Clearing the drawable callback, bitmap, drawable and background drops the view's
        // references to the notan bitmap before the view itself is released.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) drawable.setCallback(null);
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        imageView.setImageDrawable(null);
        imageView.setBackground(null);

        // The button row lives in the activity's toolbar, so it must be removed here; otherwise a
        // recreated view would add a second row beside it.
        if (toolbarView != null) {
            toolbar.removeView(toolbarView);
        }
        parentLayout.removeAllViews();

        imageView = null;
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change acts; other configuration changes leave the view and
        // popups alone.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            //need to repeat load and size here
            sizeApplied = false;
            // Clearing sizeApplied before restoreTouchView makes applyTouchBitmap refit the view
            // with FittedSize for the new orientation.
            restoreTouchView();
            //need to refit screen if in fullscreen
            if (fullscreen) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Activity activity = requireActivity();
                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                display.getRealMetrics(realMetrics);

                //taskbar offset adjusted for current orientation
                int heightOffset = realMetrics.heightPixels - metrics.heightPixels;
                int widthOffset = realMetrics.widthPixels - metrics.widthPixels;
                int barHeight = getNavigationBarHeight(context, orientation) + getStatusBarHeight();

                resizeView(heightOffset, widthOffset, barHeight);
            }

            // Open popups are rebuilt for the new layout rather than moved; the levels popup only
            // refreshes its layout.
            if (paletteOpen) {
                palettePopup.release();
                palettePopup = new PalettePopup(context, parentLayout, levelsController, true);
            }
            // The colour chooser is rebuilt around pickedColor, and the selection is reset to that
            // single colour, dropping any list from a ValuesHolder.
            if (colorOpen) {
                choosePopup.dismissAll();
                choosePopup = new ColorPopup(context, parentLayout, pickedColor, false);
                colorCount = 1;
                redValues = new float[]{Color.red(pickedColor)};
                greenValues =  new float[]{Color.green(pickedColor)};
                blueValues =  new float[]{Color.blue(pickedColor)};
            }
            if (levelsOpen) {
                levelsPopup.refreshLayout();
            }
        }
    }

    private void dismissHint(View v) {
        // The hint flag is stored as false, so later loads of preferences keep the snackbar
        // hidden.
        showHint = false;
        context.getSharedPreferences(
                "myAppPrefs", Context.MODE_PRIVATE).edit().
                putBoolean("p-show-notan-hint", showHint).apply();

    }

    private void loadPreferences() {

        SharedPreferences prefs = context.getSharedPreferences(
                "myAppPrefs", Context.MODE_PRIVATE);
        canvasHeight = prefs.getFloat("p-canvas_f_height", 11);
        canvasWidth = prefs.getFloat("p-canvas_f_width", 14);
        levels = prefs.getInt("p-notan-levels", 3);

        //depending on activity called
        boolean storedResolution = prefs.getBoolean("p-has_layout_resolution", false);
        if (storedResolution) {
            resolution = prefs.getFloat("p-layout_view_resolution", 0.75f);
        } else {
            resolution = prefs.getFloat("p-view-resolution", 0.75f);
        }
        int blurPosition = prefs.getInt("p-notan-blur-index", 10);
        blurStrength = computeBlurStrength(blurPosition);

        maxZoom = prefs.getInt("p-zoom", 5);

        orientationLocked = prefs.getBoolean("p-orientation-lock-enabled", false);
        // imageState must already be set from the arguments or defaults, as onCreate does before
        // calling this.
        if (imageState.equals("unchanged")) {
            imageState = prefs.getString("p-notan-source", "color");
        }

        showHint = prefs.getBoolean("p-show-notan-hint", true);

        int toneBar = prefs.getInt("p-notan-tonebar-index", 80);
        // toneMin falls from 0.5 at bar 0 to 0 at bar 100, so a larger bar index lowers the bottom
        // of the range.
        toneMin = 0.5f - (((float) toneBar * 0.5f)/ 100f);
        int tintBar = prefs.getInt("p-notan-tintbar-index", 20);
        // tintMax falls from 1.0 at bar 0 to 0.5 at bar 100; bar 20 gives 0.9. The defaults, 80 and
        // 20 as the app's first run writes them, give toneMin 0.1 and tintMax 0.9.
        tintMax = 1f - (((float) tintBar * 0.5f)/ 100f);
        colorType = prefs.getInt("p-notan-color-type", 0);
        customHue = prefs.getFloat("p-custom-hue", 12);
        customSat = prefs.getFloat("p-custom-sat", 38);

        int spread = prefs.getInt("p-color-spread-position", 50);
        // The same spread the colour popup computes for this position.
        colorSpread = ColorPopup.computeSpread(spread);

        // Halftones default to on here, unlike the constructor's false, so with no stored
        // preference they are drawn.
        showHalftones = prefs.getBoolean("p-notan-show-halftones", true);

    }


    /**
     * renders the notan from the palette or source bitmap, loading it from the disk cache if needed
     */

    private void makeNotanBitmap() {
        // A very low memory result skips the render entirely and leaves the current image and zoom
        // lock as they are; milder pressure only lowers resolution and carries on.
        if (checkMemory()) {
            return;
        }
        // The palette bitmap is the input when imageState is palette, the source bitmap otherwise;
        // on a memory miss the disk load's BitmapEvent carries the bitmap to showNotanBitmap.
        if (imageState.equals("palette")) {
            Bitmap cachedBitmap = retainedBitmaps.getBitmap("paletteBitmap");
            if (cachedBitmap == null) {
                diskCache.load("NotanImageFragment.makeNotanBitmap", "paletteBitmap");
            } else {
                showNotanBitmap(cachedBitmap);
            }
        } else {
            Bitmap cachedBitmap = retainedBitmaps.getBitmap("sourceBitmap");
            if (cachedBitmap == null) {
                diskCache.load("NotanImageFragment.makeNotanBitmap", "sourceBitmap");
            } else {
                showNotanBitmap(cachedBitmap);
            }
        }
        // Zoom is locked during rendering and unlocked again by onNotanResult for the unlocked
        // view; after a disk miss this runs before the load has answered.
        imageView.lockZoom();

    }

    /**
     * starts the background notan render of the given bitmap
     *
     * @param bitmap the bitmap to partition into levels
     */

    private void startNotanTask(Bitmap bitmap) {
        // A null bitmap starts nothing and leaves processing and the progress bar unchanged.
        if (bitmap == null) {
            return;
        }
        processing = true;
        // Clearing flags beyond the current level count comes first, so the selection handed to
        // the render holds no stale levels.
        clearUnusedLevels();
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // Each entry of coloredLevels becomes 1 or 0.
        short[] selectedLevels = new short[coloredLevels.length];
        //capture levels in short holder array
        for (int i=0; i < coloredLevels.length; ++i) {
            if (coloredLevels[i]) {
                selectedLevels[i] = 1;
            } else {
                selectedLevels[i] = 0;
            }
        }
        // RenderParams takes its values by position, so this order must match its constructor; the
        // halftone arrays go in as lower, upper pairs per channel.
        RenderParams params = new RenderParams(contextRef, bitmap, resolution,
                levels, blurStrength, selectedLevels, toneMin, tintMax, colorType,
                levelRed, levelGreen, levelBlue, hasSelection, colorSpread, showSpread,
                showHalftones, lowerRed, upperRed, lowerGreen, upperGreen, lowerBlue, upperBlue,
                colorCount, redValues, greenValues, blueValues);
        BlurRenderTask task = new BlurRenderTask(params);
        TaskRunner runner = new TaskRunner();
        // The tag MakeNotan is what onEvent(TaskResult) matches to take the rendered bitmap.
        runner.execute(task, "MakeNotan");
    }

    /**
     * Drops flags left from a larger level count: with levels 3, entries 3 to 9 are cleared and
     * only 0 to 2 stay as they were.
     */
    private void clearUnusedLevels() {
        //clean-up check levels unused in current rendering
        for (int r = levels; r < coloredLevels.length; r++) {
            coloredLevels[r] = false;
        }
    }

    /**
     * sets toolbar button font sizes from the smallest screen dimension
     *
     * @param screenMin the smallest dimension of screen in dp
     */
    private void updateTextSizes(float screenMin) {
        // The locked view (viewType 1) uses fonts 1 sp smaller in each band: above 600 dp 14
        // against 13, 450 to 600 dp 12.6 against 11.6, 400 to 450 dp 11.3 against 10.3, up to 400
        // dp 9 against 8; any other viewType keeps 12.
        float fontSizePts = 12f;
        if (viewType == 0) {
            if (screenMin > 600) {
                fontSizePts = 14;
            } else if ((screenMin > 450) && (screenMin <= 600)) {
                fontSizePts = 12.6f;
            } else if ((screenMin > 400) && (screenMin <= 450)) {
                fontSizePts = 11.3f;
            } else if (screenMin <= 400) {
                fontSizePts = 9;
            }
        } else if (viewType == 1) {
            if (screenMin > 600) {
                fontSizePts = 13;
            } else if ((screenMin > 450) && (screenMin <= 600)) {
                fontSizePts = 11.6f;
            } else if ((screenMin > 400) && (screenMin <= 450)) {
                fontSizePts = 10.3f;
            } else if (screenMin <= 400) {
                fontSizePts = 8;
            }
        }
        levelsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePts);
        chooseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePts);
        paletteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePts);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePts);

    }

    /**
     * show user selected partition number briefly after click
     */
    private void showTouchToast() {
        // The toast uses a custom view that shows the text on the picked colour itself, with the
        // level 1-based, so pickedLevel 0 of 3 levels reads as level 1 of 3.
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);

        int selectedLevel = pickedLevel + 1;
        String string = String.format(context.getString(R.string.notan_touch_toast),
                selectedLevel, levels);
        text.setText(string);
        if (Build.VERSION.SDK_INT < 23) {
            text.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            text.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        text.setBackgroundColor(pickedColor);
        text.setPadding(15, 8, 15, 8);
        //text color
        HsvColor hsvColor = new HsvColor(pickedColor);
        float value = hsvColor.getValue();
        // Text brightness moves away from the background's HSV value: value 30 gives 70, while
        // value 80 gives 60 − 80 = −20, clamped to 0.001, so dark backgrounds get light text and
        // light ones dark text.
        if (value <= 50) {
            text.setTextColor(hsvColor.withValue(clampPercent((value + 40.0f))));
        } else {
            text.setTextColor(hsvColor.withValue(clampPercent(60.0f - value)));
        }

        layout.addView(text);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }


    private void toggleImmersive(int heightOffset, int widthOffset, int barHeight) {
        View view = requireActivity().getWindow().getDecorView();
        // Find the current visibility state
        int uiOptions = view.getSystemUiVisibility();
        // sticky immersive flag set means fullscreen is currently on
        boolean immersiveOn = ((uiOptions |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        if (immersiveOn) {
            if (toolbar != null) {
                // fullscreen must change before resizeView, which passes it to FittedSizeWithMargins.
                fullscreen = false;
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    Objects.requireNonNull(actionBar);
                    actionBar.show();
                }
                resizeView(heightOffset, widthOffset, barHeight);
                immersiveButton.setImageResource(R.drawable.ic_fullscreen_white);
            }
        } else {
            if (toolbar != null) {
                // The matrix is captured before the resize so showBitmapWithMatrix can reapply it
                // to the refitted view.
                savedMatrix = imageView.getImageMatrix();
                fullscreen = true;
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    Objects.requireNonNull(actionBar);
                    actionBar.hide();
                }
                resizeView(heightOffset, widthOffset, barHeight);
                immersiveButton.setImageResource(R.drawable.ic_fullscreen_exit_white);
            }
        }
        int newUiOptions = uiOptions;
        // toggle hidden navigation, fullscreen and sticky immersive together
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        view.setSystemUiVisibility(newUiOptions);
    }

    /**
     * refits the view for the given screen offsets and shows the cached notan bitmap
     */
    private void resizeView(int heightOffset, int widthOffset, int barHeight) {
        // FittedSizeWithMargins gets the screen offsets and the current fullscreen flag; on a
        // memory miss the key NotanImageFragment.View routes the loaded bitmap to
        // showBitmapWithMatrix.
        FittedSizeWithMargins fullSize = new FittedSizeWithMargins(heightOffset, widthOffset, barHeight,
                layoutZoom, orientation, context, fullscreen);
        int[] fitBounds = fullSize.getSize();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = fitBounds[2];
        params.height = fitBounds[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        sizeApplied = true;
        Bitmap cachedBitmap = retainedBitmaps.getBitmap("notanBitmap");
        if (cachedBitmap == null) {
            diskCache.load("NotanImageFragment.View", "notanBitmap");
        } else {
            showBitmapWithMatrix(cachedBitmap);
        }
    }

    /**
     * applies the saved zoom state to the view
     */

    private void restoreZoom() {
        // Without a stored zoom state the view is left as it is, including its visibility and zoom
        // limits.
        ZoomState zoomState = viewState.getStartZoom();
        if (zoomState != null) {
            float currentZoom = zoomState.getZoom();
            PointF currentCenter = zoomState.getCenter();
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setVisibility(View.VISIBLE);
            imageView.setZoom(currentZoom, currentCenter.x, currentCenter.y);
            imageView.setMinZoom(1.0f);
            imageView.setMaxZoom(maxZoom);
        }
    }

    private float computeBlurStrength(int position) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float pixels = metrics.heightPixels * metrics.widthPixels;
        // Scale grows with screen pixel count: a screen of 4.096E06 pixels gives 26, the cap, and
        // smaller screens less, never below 1. The radius is then blur raised to position / 100,
        // minus 1. A 1080 by 1920 screen gives blur 13.16; position 10 gives 13.16^0.1 − 1 ≈ 0.29,
        // position 100 gives 12.16, position 0 gives 0.
        float blur = pixels * 26.0f / 4.096E06f;
        if (blur > 26.0f) {
            blur = 26.0f;
        } else if (blur < 1) {
            blur = 1;
        }
        float radius = (float) Math.exp(Math.log(blur) / 100.0 * position) - 1.0f;
        return radius;
    }


    //returns true if low memory
    private boolean checkMemory() {
        //check current memory status
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // Compares the heap the runtime has allocated with its maximum: 220 MB of 256 MB is about
        // 14% free, which warns and cuts resolution to three quarters but still renders; 10% or
        // less halves it and skips the render. Cuts compound across calls and are undone only when
        // an event or preference sets resolution again.
        float percentFree = (1.0f - ((float) totalMemory / (float) maxMemory)) * 100f;
        if ((percentFree > 10.0f) && (percentFree < 20.0f)) {
            Toast.makeText(context, R.string.notan_low_mem,
                    Toast.LENGTH_LONG).show();
            resolution = 0.75f * resolution;
        }
        if (percentFree <= 10.0f) {
            Toast.makeText(context, R.string.notan_very_low_mem,
                    Toast.LENGTH_LONG).show();
            resolution = 0.5f * resolution;
            return true;
        }
        return false;
    }

    private static float clampPercent(float value) {
        // Keeps the value within 0.001–99.99, so withValue always gets a positive percent
        // below 100.
        return Math.max(0.001f, Math.min(99.99f, value));
    }


    /**
     * computes the brightness boundaries of each level and the level and halftone colors
     * from the tone / tint range and the custom hue and saturation
     */
    private void computeLevelRanges() {

        //clean-out previous settings
        levelStarts = null;
        // Fresh arrays are built on each call, so arrays handed to an earlier RenderParams are not
        // written over by this method.
        levelEnds = null;
        lowerRed = null;
        levelRed = null;
        upperRed = null;
        lowerGreen = null;
        levelGreen = null;
        upperGreen = null;
        lowerBlue = null;
        levelBlue = null;
        upperBlue = null;

        // step splits the range into equal brightness bands, while incr spaces the level colours
        // so the first sits at toneMin and the last at tintMax. With 0.1, 0.9 and 3 levels: diff
        // 80, step 26.67, incr 40, bands 10–36.67, 36.67–63.33 and 63.33–90, colour values 10, 50
        // and 90.
        float diff = (tintMax - toneMin) * 100f;
        float tone = toneMin * 100f;
        float step = diff / (float) levels;
        float incr = diff / (levels - 1);
        levelStarts = new float[levels];
        levelEnds = new float[levels];
        //level colors in RGB scaled as float values
        levelRed = new float[levels];
        levelGreen = new float[levels];
        levelBlue = new float[levels];

        lowerRed = new float[levels];
        upperRed = new float[levels];
        lowerGreen = new float[levels];
        upperGreen = new float[levels];
        lowerBlue = new float[levels];
        upperBlue = new float[levels];

        float[] midColor = new float[3];
        float[] lowerColor = new float[3];
        float[] upperColor = new float[3];

        for (int i = 0; i < levels; i++) {
            levelStarts[i] = roundToScale(((float) i * (step) + tone), 2);
            levelEnds[i] = roundToScale(((float) (i + 1) * step + tone), 2);
            midColor[0] = customHue;
            midColor[1] = customSat;
            // Each level colour keeps the custom hue and saturation and varies only the HSV value,
            // given in percent.
            midColor[2] = roundToScale(((float) i * incr + tone), 4);
            HsvColor levelColor = new HsvColor(midColor);
            //value scaled 0-1
            levelRed[i] = (float) levelColor.getRed() / 255.0f;
            levelGreen[i] = (float) levelColor.getGreen() / 255.0f;
            levelBlue[i] = (float) levelColor.getBlue() / 255.0f;

            if (showHalftones) {
                lowerColor[0] = customHue;
                lowerColor[1] = customSat;
                // Halftones sit a quarter of incr either side of the level colour: with incr 40
                // that is ±10, so the level at value 50 gets halftones at 40 and 60.
                float quarter = 0.25f * incr;
                lowerColor[2] = roundToScale(((float) i * incr + tone - quarter), 4);
                upperColor[0] = customHue;
                upperColor[1] = customSat;
                upperColor[2] = roundToScale(((float) i * incr + tone + quarter), 4);

                HsvColor lowerHalftone = new HsvColor(lowerColor);
                HsvColor upperHalftone = new HsvColor(upperColor);

                lowerRed[i] = (float) lowerHalftone.getRed() / 255.0f;
                lowerGreen[i] = (float) lowerHalftone.getGreen() / 255.0f;
                lowerBlue[i] = (float) lowerHalftone.getBlue() / 255.0f;

                upperRed[i] = (float) upperHalftone.getRed() / 255.0f;
                upperGreen[i] = (float) upperHalftone.getGreen() / 255.0f;
                upperBlue[i] = (float) upperHalftone.getBlue() / 255.0f;
            }
        }

    }

    /**
     * Shows the bitmap and reapplies the stored zoom; with no stored zoom the view keeps whatever
     * zoom it had.
     */
    private void showBitmapWithZoom(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        restoreZoom();
    }

    private void showNotanBitmap(Bitmap bitmap) {
        // A non-null bitmap goes to the render; null shows a cache error dialog and nothing is
        // rendered.
        if (bitmap != null) {
            startNotanTask(bitmap);
        } else {
            String title = context.getString(R.string.notan_cache_error2);
            String message = context.getString(R.string.notan_cache_error_msg2);
            androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            MessageDialog notice = MessageDialog.newInstance(title, message);
            notice.show(ft, "dialog");
        }
    }

    /**
     * Rounds through Float.toString, so the decimal digits Java prints are rounded rather than the
     * float's binary expansion: 36.666668 becomes 36.67 at scale 2, and 0.125 becomes 0.13 under
     * HALF_UP.
     */
    private static float roundToScale(float value, int scale) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        return (bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue());
    }

    /**
     * Memory first, then disk; the load key NotanImageFragment.restoreTouchView routes the bitmap
     * to applyTouchBitmap, so the refit waits for the bitmap either way.
     */
    private void restoreTouchView() {
        Bitmap cachedBitmap = retainedBitmaps.getBitmap("notanBitmap");
        if (cachedBitmap == null) {
            diskCache.load("NotanImageFragment.restoreTouchView", "notanBitmap");
        } else {
            applyTouchBitmap(cachedBitmap);
        }

    }

    private void showBitmapWithMatrix(Bitmap bitmap) {
            //apply saved matrix on return (from fullscreen)
            imageView.setImageBitmap(bitmap);
            // The saved matrix is set first and restoreZoom then applies any stored zoom and
            // centre on top of it.
            imageView.setImageMatrix(savedMatrix);
            restoreZoom();
    }
    /**
     * refits the view if needed and shows the given bitmap, if any
     */
    private void applyTouchBitmap(Bitmap bitmap) {
        // The view is refitted only when sizeApplied is cleared, which setAspectRatio, orientation
        // changes and ratio changes do.
        if (!sizeApplied) {
            FittedSize fitSize = new FittedSize(headerHeight, layoutZoom, orientation, context);
            int[] fitBounds = fitSize.getSize();
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = fitBounds[2];
            params.height = fitBounds[3];
            imageView.setLayoutParams(params);
            imageView.setBackgroundColor(Color.rgb(192, 192, 192));
            sizeApplied = true;
        }
        // A null bitmap, as the Ratio event passes while the view is shown, keeps the current
        // image and only refits and re-zooms.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        restoreZoom();
    }

    private Bitmap captureView(View view) {
        // Draws the background, or white when there is none, and then the view into a new
        // ARGB_8888 bitmap of the view's current size; createBitmap rejects a zero width or
        // height, so the view must have been laid out.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        //get the background
        Drawable backDrawable = view.getBackground();
        if (backDrawable != null) {
            backDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }


    /**
     * @param context
     * @param orientation
     * @return navBarHeight in px
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();

        // Looks up the system dimension named for the given orientation; a result of 0 means the
        // platform has no such resource.
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        // Fallbacks read the orientation field, not the parameter, and truncate density to an int:
        // at density 2.75 that gives 48 × 2 = 96 px, or 84 px for the landscape fullscreen case.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 48 * (int) Resources.getSystem().getDisplayMetrics().density;
        } else if (fullscreen) {
            return 42 * (int) Resources.getSystem().getDisplayMetrics().density;
        }
        return 48 * (int) Resources.getSystem().getDisplayMetrics().density;
    }

    private int getStatusBarHeight() {
        int result;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            // Same fallback rule as the navigation bar: at density 2.75 the status bar counts as
            // 24 × 2 = 48 px.
            result = 24 * (int) Resources.getSystem().getDisplayMetrics().density;
        }
        return result;
    }


    private void onNotanResult(Bitmap bitmap) {
        //returned from background
        imageView.setImageBitmap(bitmap);
        // Zoom is reset to 0.99 first; a stored start zoom with a centre replaces it further down.
        imageView.setZoom(0.99f);

        if (pickPending) {
            // Samples the new render at the pick point, so the toast and the chooser get the
            // level's rendered colour, not the source pixel.
            pickedColor = bitmap.getPixel(touchPoint.x, touchPoint.y);
            if (colorOpen) {
                EventBus.getDefault().post((new Level(pickedColor)));
            }
            showTouchToast();
            pickPending = false;
        }
        if (pickRequest) {
            //an unrendered (gray) level is unselected again
            boolean[] selectedList = coloredLevels;

            float red = (float) Color.red(pickedColor) / 256f;
            float green = (float) Color.green(pickedColor) / 256f;
            float blue = (float) Color.blue(pickedColor) / 256f;
            float redGreen = Math.abs(red - green);
            float redBlue = Math.abs(red - blue);
            float greenBlue = Math.abs(green - blue);
            // Channels above 0.05 (13 of 256 or more) and within 0.01 (2 of 256) of one another
            // count as unrendered gray: 128,128,128 unselects the level, while 10,10,10 is too
            // dark and 128,131,128 too coloured.
            if (red > 0.05f && green > 0.05f && blue > 0.05f && redGreen < 0.01f && greenBlue < 0.01f && redBlue < 0.01f) {
                selectedList[pickedLevel] = false;
            }
            // This fragment's own LabelledFlags handler reacts only to the LevelsPopup label, so
            // posting under this label does not start another render here.
            EventBus.getDefault().post(new LabelledFlags("NotanImageFragment", selectedList));
            pickRequest = false;
        }

        ZoomState savedZoom = viewState.getStartZoom();
        // Without a stored start zoom, or with a null center, the zoom is left as it is.
        if (savedZoom != null && savedZoom.getCenter() != null) {
            PointF currentCenter = savedZoom.getCenter();
            imageView.setZoom(savedZoom.getZoom(), currentCenter.x, currentCenter.y);
        }

        imageView.setMinZoom(1.0f);
        imageView.setMaxZoom(maxZoom);

        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setVisibility(View.VISIBLE);

        //save current bitmap to the memory and disk caches
        retainedBitmaps.putBitmap("notanBitmap", bitmap);
        diskCache.save("notanBitmap", bitmap);
        //don't change zoom while locked
        if (viewType == 0) {
            imageView.unlockZoom();
            lockIcon.setVisibility(View.GONE);
        } else if (viewType == 1) {
            imageView.lockZoom();
            lockIcon.setVisibility(View.VISIBLE);
        }
        // With the orientation lock preference on, the requested orientation is left as it is.
        if (!orientationLocked) {
            //unlock orientation - offscreen rendering no longer in progress
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Rendering is done, so touches reach the gesture detector again, and the palette
        // controller gets the current level count and flags.
        processing = false;
        levelsController.setBinCount(levels);
        levelsController.setActiveBins(coloredLevels);
    }

    private void setLockedView() {
        // Runs after pending layout and draw, as setImageLocked posts it.
        viewType = 1;
    }

    /**
     * enter / exit full screen
     */
    private void onFullscreenClick(View item) {
        // Zoom is stored first so restoreZoom can put it back after toggleImmersive resizes the
        // view.
        saveViewState();
        DisplayMetrics realMetrics = new DisplayMetrics();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Activity activity = requireActivity();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(realMetrics);

        //taskbar offset adjusted for current orientation
        int heightOffset = realMetrics.heightPixels - metrics.heightPixels;
        int widthOffset = realMetrics.widthPixels - metrics.widthPixels;
        int barHeight = getNavigationBarHeight(context, orientation) + getStatusBarHeight();
        toggleImmersive(heightOffset, widthOffset, barHeight);


    }

    /**
     * open levels popup - destroy when closed
     */
    private void toggleLevels(View view) {
        // Closing dismisses and drops the popup; reopening builds a new one from the current
        // coloredLevels.
        levelsOpen = !levelsOpen;
        if (levelsOpen) {
            levelsPopup = new LevelsPopup(context,
                    parentLayout, coloredLevels);
            levelsButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            levelsButton.setBackgroundColor(Color.rgb(13, 71, 161));
            levelsButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));

        } else {
            levelsButton.setTextColor(Color.rgb(255, 255, 255));
            levelsButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColor));
            if (levelsPopup != null) {
                levelsPopup.dismiss();
                levelsPopup = null;
            }
        }
    }

    /**
     * open color chooser - destroy when closed
     */
    private void toggleChoose(View view) {
        colorOpen = !colorOpen;
        if (colorOpen) {
            choosePopup = new ColorPopup(context, parentLayout, pickedColor, false);
            chooseButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            chooseButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColorDark));

        } else {
            chooseButton.setTextColor(Color.rgb(255, 255, 255));
            chooseButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColor));
            if (choosePopup != null) {
                choosePopup.dismiss();
                choosePopup = null;
            }
        }
        // The save button is restyled as closed whenever the chooser toggles, while saveOpen
        // itself keeps its value.
        if (upgraded) {
            saveButton.setTextColor(Color.rgb(255, 255, 255));
        } else {
            saveButton.setTextColor(Color.DKGRAY);
        }
        saveButton.setBackgroundColor(ContextCompat.getColor(context,
                R.color.primaryColor));
    }

    /**
     * open palette - destroy when closed
     */
    private void togglePalette(View view) {
        // Closing dismisses and drops the palette popup; reopening builds a new one over the
        // shared levelsController.
        paletteOpen = !paletteOpen;
        if (paletteOpen) {
            palettePopup = new PalettePopup(context, parentLayout, levelsController, true);
            paletteButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            paletteButton.setBackgroundColor(Color.rgb(13, 71, 161));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColorDark));
        } else {
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColor));
            if (palettePopup != null) {
                palettePopup.dismiss();
                palettePopup = null;
            }
        }
        if (upgraded) {
            saveButton.setTextColor(Color.rgb(255, 255, 255));
        } else {
            saveButton.setTextColor(Color.DKGRAY);
        }
        saveButton.setBackgroundColor(ContextCompat.getColor(context,
                R.color.primaryColor));
    }

    /**
     * toggles the save button and shows the save menu in upgraded mode
     */
    private void toggleSave(View view) {
        // Ignored unless upgraded. The menu is shown on both the opening and the closing click,
        // and the chooser and palette buttons are restyled as closed while their flags and popups
        // stay as they are.
        if (upgraded) {
            saveOpen = !saveOpen;
            if (saveOpen) {
                saveButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                saveButton.setBackgroundColor(Color.rgb(13, 71, 161));
                saveButton.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.primaryColorDark));
            } else {
                saveButton.setTextColor(Color.rgb(255, 255, 255));
                saveButton.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.primaryColor));
            }
            chooseButton.setTextColor(Color.rgb(255, 255, 255));
            chooseButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.primaryColor));
            paletteButton.setTextColor(Color.rgb(255, 255, 255));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));

            savePopup.show();
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        //use button id
        int id = item.getItemId();
        // Id 1 is the single item the save menu holds; it saves the palette colours and posts
        // LimitDefault.
        if (id == 1) {
            if (levelsController != null) {
                levelsController.saveColors();
            }
            EventBus.getDefault().post(new LimitDefault());
            return true;
        } else {
            return false;
        }

    }

    public void onEvent(LabelledFlags labelledFlags) {
        //coloredLevels from the levels popup
        if (labelledFlags.getLabel().equals("LevelsPopup")) {
            coloredLevels = labelledFlags.getFlags();
            saveViewState();
            hasSelection = false;
            makeNotanBitmap();
            pickRequest = false;
        }
    }

    public void onEventMainThread(BitmapEvent bitmapEvent) {
        // Keys are the tags passed to diskCache.load; each case routes the loaded bitmap back to
        // the method that asked for it.
        String key = bitmapEvent.getKey();
        Bitmap cachedBitmap = bitmapEvent.getBitmap();
        switch (key) {
            case "NotanImageFragment.View":
                showBitmapWithMatrix(cachedBitmap);
                break;
            case "NotanImageFragment.restoreTouchView":
                applyTouchBitmap(cachedBitmap);
                break;
            case "NotanImageFragment.makeNotanBitmap":
                showNotanBitmap(cachedBitmap);
                break;
            case "NotanImageFragment.applySavedLayoutZoom":
                showBitmapWithZoom(cachedBitmap);
                break;
            // This key carries no bitmap to route; it shows the cache error dialog instead.
            case "disk_cache_save_error":
                String title = context.getString(R.string.notan_cache_error);
                String message = context.getString(R.string.notan_cache_error_msg);
                androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                MessageDialog notice = MessageDialog.newInstance(title, message);
                notice.show(ft, "dialog");
                break;
            default:
                break;
        }
    }

    public String getImageState() {
        return imageState;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores zoom and centre so restoreZoom and onNotanResult can put them back later; the
        // zoom is stored even for the locked view.
        if (viewState != null) {
            float currentZoom = imageView.getCurrentZoom();
            PointF currentCenter = imageView.getScrollPosition();
            ZoomState currentZoomState = new ZoomState();
            currentZoomState.setZoom(currentZoom);
            currentZoomState.setCenter(currentCenter);
            viewState.setStartZoom(currentZoomState);
            viewState.setSourceType("notan");
        }

        // The levels popup is dismissed here, while levelsOpen keeps its value.
        if (levelsPopup != null) {
            levelsPopup.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AnimationFrame animationFrame) {

        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        SharedPreferences prefs = activity.getSharedPreferences(
                "myAppPrefs", Context.MODE_PRIVATE);
        // Resolution is read from the general p-view-resolution key here, not the layout key
        // loadPreferences may use.
        resolution = prefs.getFloat("p-view-resolution", 0.75f);

        blurStrength = animationFrame.getBlurRadius();
        levels = animationFrame.getLevels();
        toneMin = animationFrame.getToneMin();
        tintMax = animationFrame.getTintMax();
        colorType = animationFrame.getColorType();
        customHue = animationFrame.getCustomHue();
        customSat = animationFrame.getCustomSaturation();
        showHalftones = animationFrame.isShowHalftones();

        // Bin count and level ranges are updated before makeNotanBitmap, since the render reads
        // the arrays computeLevelRanges sizes by the new level count.
        levelsController.setBinCount(levels);
        computeLevelRanges();
        makeNotanBitmap();
    }

    public void onEventMainThread(Ratio ratio) {
        //layout ratio was changed, rebuild views
        layoutZoom = ratio.getRatio();
        // Clearing sizeApplied makes the next applyTouchBitmap refit: while the view is shown it
        // refits around the current image, otherwise restoreTouchView fetches the cached notan
        // first.
        sizeApplied = false;
        imageView.unlockZoom();

        if (imageView.isShown()) {
            applyTouchBitmap(null);
        } else {
            restoreTouchView();
        }
    }

    /**
     * unselect toolbar buttons
     */
    public void onEvent(DismissEvent toolbarReset) {
        // Resets the flags and the button colours, but leaves the popups and the save button's
        // text colour as they are.
        levelsOpen = false;
        paletteOpen = false;
        colorOpen = false;
        saveOpen = false;
        levelsButton.setTextColor(Color.rgb(255, 255, 255));
        levelsButton.setBackgroundColor(ContextCompat.getColor(context,
                R.color.primaryColor));
        chooseButton.setTextColor(Color.rgb(255, 255, 255));
        chooseButton.setBackgroundColor(ContextCompat.getColor(context,
                R.color.primaryColor));
        paletteButton.setTextColor(Color.rgb(255, 255, 255));
        paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        saveButton.setBackgroundColor(ContextCompat.getColor(context,
                R.color.primaryColor));
    }

    /**
     * on return from threaded processing
     */
    public void onEvent(TaskResult taskResult) {
        // Results with other tags are ignored and leave the progress bar and processing flag
        // untouched.
        String label = taskResult.getTag();

        if (label.equals("MakeNotan")) {
            //called with result object from concurrent rendering
            Bitmap resultBitmap = (Bitmap) taskResult.getValue();
            // A failed render posts no bitmap: the last image stays and touches work again.
            if (resultBitmap != null) {
                onNotanResult(resultBitmap);
            } else {
                processing = false;
            }
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void onEvent(WeightHolder resolutionEvent) {
        // A new resolution re-renders at once with the other settings unchanged.
        resolution = resolutionEvent.getWeight();
        makeNotanBitmap();
    }

    public void onEvent(MixedSettings mixedSettings) {
        // Spread settings always apply; the single picked colour replaces the selection only when
        // the event says a colour was picked.
        hasSelection = mixedSettings.hasSelection();
        colorSpread = mixedSettings.getColorSpread();
        showSpread = mixedSettings.isShowSpread();
        if (mixedSettings.isColorPicked()) {
            pickedColor = mixedSettings.getPickedColor();
            colorCount = 1;
            redValues = new float[]{Color.red(pickedColor)};
            greenValues = new float[]{Color.green(pickedColor)};
            blueValues = new float[]{Color.blue(pickedColor)};
        }
        makeNotanBitmap();
    }

    public void onEvent(ValuesHolder valuesHolder) {
        // An empty list sets colorCount to 0, clears hasSelection and leaves empty channel arrays.
        int[] colors = valuesHolder.getValues();
        redValues = new float[colors.length];
        greenValues = new float[colors.length];
        blueValues = new float[colors.length];
        colorCount = colors.length;
        hasSelection = colorCount > 0;
        for (int i = 0; i < colors.length; i++) {
            redValues[i] = Color.red(colors[i]);
            greenValues[i] = Color.green(colors[i]);
            blueValues[i] = Color.blue(colors[i]);
        }
        makeNotanBitmap();
    }


    /**
     * Left empty on purpose of the interface only; picks arrive through the pickListener field.
     */
    @Override
    public void onPick(PickResult pickResult) {
        //do nothing
    }

    /**
     * picks a color while the color chooser is open, otherwise passes touches to the gesture detector
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // With the chooser open, a touch samples the displayed bitmap instead of reaching the
            // gesture detector.
            if (colorOpen) {
                //color is requested from image
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        // Maps the touch from view to bitmap pixels: with the image scaled by 2
                        // and no translation, a touch at 300,400 samples pixel 150,200.
                        Matrix inverse = new Matrix();
                        imageView.getImageMatrix().invert(inverse);
                        float[] point = new float[]{event.getX(), event.getY()};
                        inverse.mapPoints(point);
                        touchPoint.x = (int) point[0];
                        touchPoint.y = (int) point[1];

                        // The strict > 0 tests leave out row 0 and column 0; outside the bitmap
                        // pickedColor and the selection stay as they were, but a Level with the
                        // previous colour is still posted below.
                        if (touchPoint.y < bitmap.getHeight() &&
                                touchPoint.x < bitmap.getWidth() &&
                                touchPoint.y > 0 &&
                                touchPoint.x > 0) {
                            pickedColor = bitmap.getPixel(touchPoint.x, touchPoint.y);
                            colorCount = 1;
                            redValues = new float[1];
                            greenValues = new float[1];
                            blueValues = new float[1];
                            redValues[0] = Color.red(pickedColor);
                            greenValues[0] = Color.green(pickedColor);
                            blueValues[0] = Color.blue(pickedColor);
                        }
                    }
                    EventBus.getDefault().post(new Level(pickedColor));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    saveViewState();
                }
            } else {
                //inform the detector of the event
                if (!processing) {
                    gestureDetector.onTouchEvent(event);
                    gestureDetector.setIsLongpressEnabled(true);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Only the unlocked view stores zoom when the finger lifts; the locked view
                    // keeps its stored state.
                    if (viewType == 0) {
                        float currentZoom = imageView.getCurrentZoom();
                        PointF currentCenter = imageView.getScrollPosition();
                        ZoomState currentZoomState = new ZoomState();
                        currentZoomState.setZoom(currentZoom);
                        currentZoomState.setCenter(currentCenter);
                        viewState.setStartZoom(currentZoomState);
                    }
                }

            }
            return true;
        }
    };

    //toggles the level of the picked pixel and re-renders
    private final PickListener pickListener = new PickListener() {
        @Override
        public void onPick(PickResult pickResult) {

            int itemColor = pickResult.getColor();
            ZoomState zoomState;
            // Only the unlocked view takes the pick's zoom; both take its point.
            touchPoint = pickResult.getPoint();
            if (viewType == 0) {
                zoomState = pickResult.getZoomState();
                viewState.setStartZoom(zoomState);
            }

            //detection for all picked color types
            float step = 1.0f / (float) levels;
            float red = Color.red(itemColor);
            float green = Color.green(itemColor);
            float blue = Color.blue(itemColor);
            // Luminance uses the standard luma weights on 0–1 channels: mid-gray 128,128,128 gives
            // about 0.502.
            float luminance = (0.299f * (red / 255f)) + (0.587f * (green / 255f)) + (0.114f * (blue / 255f));
            int selectedType;
            boolean noColor = isGrayPixel(itemColor);
            boolean foundLevel;

            // Gray pixels are matched by brightness against the level bands, palette-like pixels
            // by colour against the level colours, and the rest by dividing their luminance by the
            // band width.
            if (noColor) {
                selectedType = 0;
            } else if (isInPaletteRange(itemColor)) {
                selectedType = 1;
            } else {
                selectedType = 2;
            }
            pickedLevel = 0;
            switch (selectedType) {
                case 0:
                    //luminance in percent, matched against the level boundaries
                    luminance = roundToScale(luminance * 100f, 2);
                    for (int i = 0; i < levels; i++) {
                        foundLevel = false;
                        if (i == 0) {
                            if (luminance <= levelEnds[i]) {
                                foundLevel = true;
                                pickedLevel = i;
                            }
                        } else if (i == (levels - 1)) {
                            if (luminance > levelStarts[i]) {
                                foundLevel = true;
                                pickedLevel = i;
                            }
                        } else {
                            if ((luminance >= levelStarts[i]) && (luminance <= levelEnds[i])) {
                                foundLevel = true;
                                pickedLevel = i;
                            }
                        }
                        if (foundLevel) {
                            break;
                        }
                    }
                    if (pickedLevel >= levels) {
                        pickedLevel = levels - 1;
                    }
                    break;
                case 1:
                    //first level whose color matches this pixel
                    int closestMatch = 0;
                    // A level matches when each channel is within 0.02, about 5 of 255, of its
                    // colour; the first match wins, and with no match pickedLevel stays 0.
                    float matchPercent = 0.02f;
                    int matchIdx = 0;
                    for (int i = 0; i < levels; i++) {
                        float rDiff = Math.abs(red /255f - levelRed[i]);
                        float bDiff = Math.abs(blue /255f - levelBlue[i]);
                        float gDiff = Math.abs(green /255f - levelGreen[i]);
                        if (rDiff < matchPercent && gDiff < matchPercent && bDiff < matchPercent) {
                            closestMatch = i;
                            matchIdx = i;
                            break;
                        }
                    }
                    //default pixel level is 0
                    if (closestMatch >= 0) {
                        pickedLevel = matchIdx;
                    }
                    if (pickedLevel >= levels) {
                        pickedLevel = levels - 1;
                    }
                    break;
                default:
                    // With 3 levels the step is 0.333: luminance 0.5 gives floor(1.5) = 1, and
                    // luminance 1.0 gives 3, which the check below brings down to 2.
                    pickedLevel = (int) Math.floor(luminance / step);
                    if (pickedLevel > levels) {
                        pickedLevel = levels;
                    }

            }

            if (pickedLevel > (levels - 1)) {
                pickedLevel = levels - 1;
            }
            //toggle levels on each pick
            coloredLevels[pickedLevel] = !coloredLevels[pickedLevel];

            // Both flags are consumed by onNotanResult when the render started here returns.
            pickPending = true;
            pickRequest = true;
            makeNotanBitmap();

        }
    };

    private boolean isGrayPixel(int foundColor) {
        float red = Color.red(foundColor);
        float green = Color.green(foundColor);
        float blue = Color.blue(foundColor);
        float range = 2;
        float redGreen = Math.abs(red - green);
        float redBlue = Math.abs(red - blue);
        float greenBlue = Math.abs(green - blue);
        // Channels may differ by at most 1: 128,129,128 counts as gray, 128,130,128 does not.
        return (redGreen < range && greenBlue < range && redBlue < range);
    }

    private boolean isInPaletteRange(int foundColor) {
        float red = Color.red(foundColor);
        float green = Color.green(foundColor);
        float blue = Color.blue(foundColor);
        float[] levelColor = new float[3];
        levelColor[0] = customHue;
        levelColor[1] = customSat;
        // Builds the colour the custom hue and saturation would have at this pixel's luma, as a
        // value in percent, and compares each channel of the pixel with it.
        levelColor[2] = ((0.299f * (red / 255f)) + (0.587f * (green / 255f)) + (0.114f * (blue / 255f))) * 100f;
        HsvColor correctedColor = new HsvColor(levelColor);
        int redMax = correctedColor.getRed();
        int greenMax = correctedColor.getGreen();
        int blueMax = correctedColor.getBlue();
        float redScaled = red / redMax;
        float greenScaled = green / greenMax;
        float blueScaled = blue / blueMax;

        // Ratios must lie strictly between 1 − 1/levels and 1 + 1/levels, so with 3 levels between
        // 0.667 and 1.333; a reference channel of 0 gives an infinite or NaN ratio, which fails
        // the test.
        float minMatch = 1f - (1f / levels);
        float maxMatch = 1f / levels + 1f;
        return (minMatch < redScaled && maxMatch > redScaled) &&
                (minMatch < greenScaled && maxMatch > greenScaled) &&
                (minMatch < blueScaled && maxMatch > blueScaled);
    }

}

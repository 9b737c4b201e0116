/*
 * Lets the user pick a photo from a document picker, a content picker or the camera, then shows it
 * in a zoomable TouchImageView sized to the canvas aspect ratio, with a toolbar for rotation,
 * color picking, palettes and saving a layout, plus fullscreen and poster buttons. Loading goes in
 * steps: onActivityResult routes the URI to startLayoutTask, the "GetLayout" result starts a
 * "SetSelectedBitmap" decode, and that result reaches applySourceBitmap, which stores the bitmap
 * and calls showBitmap. Bitmaps and the session store live in a retained ImageCacheFragment and a
 * disk cache, so a rebuilt view restores from them through restoreView. Background tasks, popups
 * and the disk cache report back over EventBus, and their results are matched by tag or key
 * strings in the onEvent handlers.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvitra.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import de.greenrobot.event.EventBus;

import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.dialogs.ColorPickerPopup;
import velvitra.com.dialogs.GeneratePalettePopup;
import velvitra.com.dialogs.ImageSaver;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.dialogs.PalettePopup;
import velvitra.com.dialogs.RotationPopup;
import velvitra.com.events.Amount;
import velvitra.com.events.BoolHolder;
import velvitra.com.events.FlagHolder;
import velvitra.com.events.FlagPair;
import velvitra.com.events.LimitDefault;
import velvitra.com.events.Level;
import velvitra.com.events.Ratio;
import velvitra.com.events.ScaledFlags;
import velvitra.com.events.StringPair;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.WeightHolder;
import velvitra.com.palette.PaletteColor;
import velvitra.com.palette.PaletteStore;
import velvitra.com.render.BitmapLoader;
import velvitra.com.render.BitmapRequest;
import velvitra.com.render.IntArrayFilterTask;
import velvitra.com.render.LayoutLoader;
import velvitra.com.render.LayoutResult;
import velvitra.com.render.LoadRequest;
import velvitra.com.render.PosterParams;
import velvitra.com.render.TaskResult;
import velvitra.com.render.TaskRunner;

public class ImageOpenFragment extends Fragment {

    private boolean imageLoaded = false;
    /**
     * Picks what onCreateView opens on a fresh start: 0 the camera, 1 openGallery, 2 the plain
     * content picker. Comes from the arguments and falls back to 1 when none were set.
     */
    private int sourceId = 1;
    private TouchImageView imageView = null;
    private Toolbar toolbar;
    private View toolbarView;
    /**
     * 0 starts a new pick; 1 rebuilds the view from retained bitmaps and disables the rotate
     * button. onCreateView forces it to 1 while any dialog fragment is attached.
     */
    private int restoreMode = 0;
    /**
     * Last orientation seen; onConfigurationChanged rebuilds the view only when the new one
     * differs from it.
     */
    private int orientation = 0;
    private ViewGroup container;
    /**
     * True from the moment a picker is launched until a result or a bitmap arrives. It is saved in
     * the instance state so a recreated fragment does not launch the picker a second time.
     */
    private boolean galleryInProcess = false;
    /**
     * Retained fragment found by the tag "retainedBitmaps". It holds bitmaps by key
     * ("sourceBitmap", "paletteBitmap", "posterBitmap" and others), the palette items, the session
     * store and the disk cache, so it must be added to the activity before onCreateView runs.
     */
    private ImageCacheFragment retainedBitmaps = null;
    /**
     * Session store taken from retainedBitmaps; it carries the start zoom and scroll, the lock
     * state, the layers and the image URI across view rebuilds.
     */
    private SceneInfo sessionState = null;
    private ProgressBar progressBar;
    private DiskBitmapCache cacheStore = null;
    /**
     * Preference "p-image_scale" (default 1), passed to every load request. A value of 0 makes
     * onCreateView show the maximum-size toast.
     */
    private int imageScale = 1;
    /**
     * Factor below 1 shrinks the source before a poster is made, e.g. 0.75 turns 4000x3000 into
     * 3000x2250. Read from preferences and replaced by WeightHolder events.
     */
    private float viewResolution = 0.75f;
    /**
     * Resolution read from a saved layout in the "GetLayout" result and handed on to
     * restoreSourceBitmap.
     */
    private float layoutResolution;
    private PointF savedScroll;
    /**
     * Canvas width and height from preferences, 14 and 11 by default, giving a starting
     * aspectRatio of about 1.273.
     */
    private float canvasWidth;
    private float canvasHeight;
    private @SuppressWarnings("FieldCanBeLocal") String imagePath;
    private PopupMenu layoutMenu;
    private String galleryName;
    private float screenDp;
    private Uri imageUri = null;
    private boolean upgraded = false;
    private ToggleButton rotateButton, paletteButton, colorButton, saveButton;
    /**
     * Height reserved above the image when fitting it: 1.5 times the measured toolbar height on a
     * fresh start, or the saved value after recreation. It is the first FittedSize argument.
     */
    private float headerHeight;
    /**
     * Entries 0 and 1 of the last FittedSize result; they are passed to BitmapRequest as the
     * target decode size.
     */
    private float viewWidth, viewHeight;
    private ImageView lockIcon;
    /**
     * Last pixel color picked from the image, gray until a pick lands inside the bitmap. Posted as
     * a Level event and given to each new ColorPickerPopup.
     */
    private int selectedColor = Color.GRAY;
    /**
     * These four flags mirror the highlighted state of the rotate, palette, color and save
     * buttons; each button handler clears the others so only one tool stays active.
     */
    private boolean rotateActive = false;
    private boolean paletteActive = false;
    private boolean colorActive = false;
    private boolean saveActive = false;
    /**
     * True while the poster button shows the poster instead of the photo; an orientation change
     * rebuilds whichever is showing.
     */
    private boolean posterActive = false;
    private boolean fullscreen = false;
    /**
     * Set when "GetLayout" finds a saved layout. For upgraded users applySourceBitmap then keeps
     * the existing layers and palette instead of clearing them.
     */
    private boolean layoutApplied = false;
    /**
     * 0 means the zoom is free and the lock state is "source"; 1 means the zoom is locked and the
     * lock icon shows. It also selects the toolbar text size table.
     */
    private int visibleView;
    private PalettePopup palettePopup;
    private ColorPickerPopup colorPopup;
    private GeneratePalettePopup generatedPalettePopup;
    private PopupMenu colorMenu;
    /**
     * Reused point holding the last touch mapped into bitmap pixel coordinates.
     */
    private Point pickPoint;
    private View.OnTouchListener touchListener;
    /**
     * Rotated and cropped preview built from originalBitmap. Accepting makes it the new source; a
     * reopen sets it to null.
     */
    private Bitmap rotatedBitmap;
    private FloatingActionButton immersiveFab, posterFab;
    /**
     * Preference "p-zoom" (default 5), applied as the maximum zoom each time a bitmap is shown.
     */
    private int maxZoom;
    /**
     * Palette model built on the retained fragment; it is created anew in restoreView and
     * applySourceBitmap, and the palette, color and poster code reads its visible colors.
     */
    private PaletteStore layoutModel;
    private float aspectRatio;
    public Bitmap sourceBitmap;
    private Bitmap originalBitmap;
    /**
     * Angle in degrees from the last rotation update event, used when the preview bitmap is built.
     */
    private float rotation;
    private RotationPopup rotatePopup;
    private BitmapRequest bitmapTask;
    /**
     * Image matrix captured on entering fullscreen; showBitmapWithMatrix puts it back after a
     * resize.
     */
    private Matrix savedMatrix;
    /**
     * Captured once in onCreate and cleared in onDetach; the weak reference is what background
     * tasks receive.
     */
    private Context context;
    private WeakReference<Context> contextRef;

//************************************************************************************************
//  New Fragment
//************************************************************************************************

    public static ImageOpenFragment newInstance(int source, int restore, boolean upgrade) {
        // A freshly built fragment has no arguments, so the null check always creates a new Bundle
        // here.
        ImageOpenFragment frag = new ImageOpenFragment();
        Bundle args = frag.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // These three keys are read back in onCreate.
        args.putInt("image_source_id", source);
        args.putInt("new_restore", restore);
        args.putBoolean("upgraded", upgrade);
        frag.setArguments(args);
        return frag;
    }

//************************************************************************************************
//  Activity & Fragment Creation and Destruction
//************************************************************************************************

    @SuppressLint("ClickableViewAccessibility")  // Suppresses lint warning 'must call View.performClick() when clicked'.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments the source falls back to the gallery and a fresh start; upgraded keeps
        // its false default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            sourceId = bundle.getInt("image_source_id");
            restoreMode = bundle.getInt("new_restore");
            upgraded = bundle.getBoolean("upgraded");
        } else {
            sourceId = 1;
            restoreMode = 0;
        }

        context = getContext();
        contextRef = new WeakReference<>(context);
        // Preferences must load before the ratio is taken, because canvasWidth and canvasHeight
        // come from them.
        loadPreferences();
        aspectRatio = canvasWidth / canvasHeight;
        pickPoint = new Point(0, 0);

        // While the color tool is active, a touch down is mapped through the inverse of the image
        // matrix into bitmap pixels. For example, at zoom 2 with no translation, a touch at (300,
        // 200) maps to pixel (150, 100), whose color becomes selectedColor.
        touchListener = (view, event) -> {
            if (imageLoaded && colorActive) {

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Matrix inverted = new Matrix();
                    imageView.getImageMatrix().invert(inverted);
                    float[] touchPoint = new float[]{event.getX(), event.getY()};

                    inverted.mapPoints(touchPoint);
                    pickPoint.x = (int) touchPoint[0];
                    pickPoint.y = (int) touchPoint[1];
                    @SuppressWarnings("ConstantConditions") Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // A point outside the bitmap, or on its first row or column, keeps the
                    // previous color, but a Level event is still posted with it.
                    if (bitmap != null && (pickPoint.y < bitmap.getHeight() && pickPoint.x < bitmap.getWidth())) {
                        if (pickPoint.y > 0 && pickPoint.x > 0) {
                            selectedColor = bitmap.getPixel(pickPoint.x, pickPoint.y);
                        }
                    }
                    EventBus.getDefault().post(new Level(selectedColor));
                }
            }
            // Each finger lift while unlocked stores the current zoom and scroll as the start
            // zoom, so a rebuilt view reopens at the same spot.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && visibleView == 0) {
                float currentZoom = imageView.getCurrentZoom();
                PointF currentScroll = imageView.getScrollPosition();
                /// save new zoom & scroll position
                ZoomState endPoints = new ZoomState();
                endPoints.setZoom(currentZoom);
                endPoints.setCenter(currentScroll);
                sessionState.setStartZoom(endPoints);
            }
            // Returning true reports every event as consumed by this listener.
            return true;
        };

        // Registration is dropped in onPause and renewed in onStart and onActivityResult, so bus
        // events only reach a started fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // An attached dialog means the user is mid-flow, so the view is rebuilt from retained
        // bitmaps instead of opening a picker again.
        if (hasOpenDialog()) {
            restoreMode = 1;
        }

        /// instantiate views & set up the UI of this fragment
        View view = inflater.inflate(R.layout.fragment_imageopen, container, false);
        imageView = view.findViewById(R.id.touchView);
        // Software layer type is set here and again after each bitmap is shown.
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageView.setSaveEnabled(true);
        imageView.unlockZoom();
        imageView.setOnTouchListener(touchListener);
        progressBar = view.findViewById(R.id.imageOpenProgressBar);
        // The image's parent view is the anchor for the palette and color popups and is emptied in
        // onDestroyView.
        this.container = (ViewGroup) imageView.getParent();
        orientation = context.getResources().getConfiguration().orientation;
        // requireNonNull throws if the retained fragment has not been added to the activity yet.
        retainedBitmaps = (ImageCacheFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        sessionState = Objects.requireNonNull(retainedBitmaps).getStore();
        cacheStore = retainedBitmaps.getDiskCache();
        // The toolbar belongs to the activity; toolbarView is added to it below and removed in
        // onDestroyView so views do not pile up across rebuilds.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        toolbar.setContentInsetsRelative(0,0);
        immersiveFab = view.findViewById(R.id.immersive_icon);
        posterFab = view.findViewById(R.id.posterview_icon);
        posterFab.setVisibility(View.INVISIBLE);

//************************************************************************************************
// restore from saved state
//************************************************************************************************

        if (savedInstanceState != null) {
            galleryInProcess = savedInstanceState.getBoolean("gallery-in-process");
            imageUri = savedInstanceState.getParcelable("image-uri");
            imagePath = savedInstanceState.getString("image-path");

            // Only a loaded image is restored; otherwise the fragment waits for whatever result is
            // pending.
            if (savedInstanceState.getBoolean("image-loaded")) {
                imageLoaded = true;
                toolbar.setTitle(" ");
                immersiveFab.show();
                headerHeight = savedInstanceState.getFloat("header-height");
                visibleView = savedInstanceState.getInt("visible-view");
                restoreView("photo");
            }

//************************************************************************************************
// initialize show image
//************************************************************************************************

        } else {
            immersiveFab.hide();
            // If the toolbar has not been measured yet, this is 0 and the image gets the full
            // height.
            headerHeight = (int) ((toolbar.getMeasuredHeight()) * 1.5f);

            // A fresh start opens the source chosen by sourceId; a restore shows the retained
            // bitmap instead.
            if (restoreMode == 0) {
                PackageManager packageManager = context.getPackageManager();
                if (imageScale == 0) {
                    Toast.makeText(context, R.string.image_open_max_image_size, Toast.LENGTH_LONG).show();
                }
                // Both picker paths skip the launch when one is already running or a dialog is up,
                // which avoids a second picker after recreation.
                if (sourceId == 1) {
                    if (!galleryInProcess) {
                        if (!hasOpenDialog()) {
                            openGallery();
                        }
                    }
                } else if (sourceId == 2) {
                    if (!galleryInProcess) {
                        if (!hasOpenDialog()) {
                            openGetContentPicker();
                        }
                    }
                } else if (sourceId == 0) {
                    // Without a camera feature nothing is launched. Below Android 10 the photo
                    // goes to a file shared through FileProvider; from Android 10 it goes to a new
                    // MediaStore entry.
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            captureToFile();
                        } else {
                            captureToMediaStore();
                        }
                    }
                }
            } else if (restoreMode == 1) {
                restoreView("photo");
                imageLoaded = true;
                toolbar.setTitle(" ");
                immersiveFab.show();
            }
            // Tells listeners whether an image is showing; a fresh pick posts false here and
            // applySourceBitmap posts true later.
            EventBus.getDefault().post(new BoolHolder(imageLoaded));
        }

        // Calculate image size
        FittedSize resize = new FittedSize(headerHeight, aspectRatio, orientation, context);
        int[] dimensions = resize.getSize();
        viewWidth = dimensions[0];
        viewHeight = dimensions[1];
        /// set layout size
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = dimensions[2];
        params.height = dimensions[3];
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));

//************************************************************************************************
// set up toolbar options
//************************************************************************************************

        toolbarView = inflater.inflate(R.layout.image_toolbar, container, false);
        HorizontalScrollView scrollPane = toolbarView.findViewById(R.id.imageToolbarScrollView);
        rotateButton = toolbarView.findViewById(R.id.tb_image_rotate);
        colorButton = toolbarView.findViewById(R.id.tb_image_choose_color);
        paletteButton = toolbarView.findViewById(R.id.tb_image_palette);
        saveButton = toolbarView.findViewById(R.id.tb_image_save);
        // A dark gray save label marks the feature as unavailable; the save click handler does
        // nothing unless upgraded.
        if (!upgraded) {
            saveButton.setTextColor(Color.DKGRAY);
        } else {
            saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        Toolbar.LayoutParams tbParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        lockIcon = scrollPane.findViewById(R.id.imageToolbarLockIcon);

        // The lock state written to the session store must match visibleView, which may have come
        // from the saved state.
        if (visibleView == 0) {
            sessionState.setLockState("source");
            lockIcon.setVisibility(View.GONE);
        } else if (visibleView == 1) {
            sessionState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);
        }
        // In restore mode rotation is blocked both by this disabled look and by the early return
        // in the click handler.
        if (restoreMode == 1) {
            rotateButton.setEnabled(false);
            rotateButton.setClickable(false);
            rotateButton.setAlpha(0.5f);
        }

        toolbar.setTitle(" ");
        toolbar.addView(toolbarView, tbParams);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // The smaller screen side in dp picks the toolbar text size, e.g. 1080x2340 pixels at
        // density 2.75 gives about 392.7 dp and a size of 9.
        screenDp = Math.min(metrics.widthPixels / density, metrics.heightPixels / density);
        updateToolbarTextSize(screenDp);

        layoutMenu = new PopupMenu(context, saveButton);
        layoutMenu.getMenu().add(Menu.NONE,1,Menu.NONE,R.string.draw_menu_savelayout);
        // Every dismiss, whether from a choice, a tap outside or another button, flips saveActive
        // and restyles the save button.
        layoutMenu.setOnDismissListener(menu -> {

            saveActive = !saveActive;
            if (!upgraded) {
                saveButton.setTextColor(Color.DKGRAY);
            } else {
                saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        });
        layoutMenu.setOnMenuItemClickListener(item -> {

            // Item 1 saves the current palette colors when a model exists and posts LimitDefault
            // either way.
            if (item.getItemId() == 1) {
                if (layoutModel != null) {
                    layoutModel.saveColors();
                }
                EventBus.getDefault().post(new LimitDefault());
                return true;
            } else {
                return false;
            }
        });

//************************************************************************************************
//  Rotate Button
//************************************************************************************************

        rotateButton.setOnClickListener(v -> {

            // Restore mode has no decoded source to rotate, so the handler returns at once.
            if (restoreMode == 1) return;

            if (imageLoaded && sourceBitmap != null) {

                rotateActive = !rotateActive;

                // Turning rotation on closes the color menu, the palette popup and the layout menu
                // and clears their flags, since only one tool is active at a time.
                if (rotateActive) {

                    if (colorMenu != null) {
                        colorMenu.dismiss();
                        colorMenu = null;
                    }
                    //noinspection ResourceAsColor
                    colorButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    colorActive = false;

                    if (palettePopup != null) {
                        palettePopup.dismiss();
                        palettePopup = null;
                    }
                    paletteButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    paletteActive = false;

                    if (layoutMenu != null) {
                        layoutMenu.dismiss();
                    }
                    if (!upgraded) {
                        saveButton.setTextColor(Color.DKGRAY);
                    } else {
                        saveButton.setTextColor(ContextCompat.getColor(context,R.color.white));
                    }
                    saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    saveActive = false;

                    // save latest zoom and scroll position
                    saveZoomState();

                    // The copy is made once per source and is mutable. It is what every rotation
                    // preview starts from; applySourceBitmap renews it and resetState recycles it.
                    if (originalBitmap == null) {
                        originalBitmap = sourceBitmap.copy(sourceBitmap.getConfig(),true);  // save for resetting
                    }

                    // Check whether fragment is added
                    Fragment fragment = getParentFragmentManager().findFragmentByTag("image");
                    // The popup is built only while the fragment tagged "image" is added, so a
                    // click during a transaction opens nothing.
                    if (fragment != null && fragment.isAdded()) {
                        rotatePopup = new RotationPopup(context, rotateButton);
                    }
                    rotateButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));

                } else {  // if rotate not active
                    // Turning rotation off only closes the popup; the preview stays on screen
                    // until a Set or Reopen event arrives.
                    rotateButton.setTextColor(Color.rgb(255, 255, 255));
                    rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    if (rotatePopup != null) {
                        rotatePopup.dismiss();
                    }
                }
                // The save button is restyled on every rotate click, because closing the layout
                // menu may have left it highlighted.
                if (upgraded) {
                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    saveButton.setTextColor(Color.DKGRAY);
                }
                saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            }
        });

//************************************************************************************************
// Color Menu
//************************************************************************************************

        colorButton.setOnClickListener(v -> {

            // Requires a loaded image. Activating opens a two-item menu handled by
            // onColorMenuItemClick: 1 opens the picker and 2 generates a palette.
            if (imageLoaded) {

                colorActive = !colorActive;

                if (colorActive) {

                    if (rotatePopup != null) {
                        rotatePopup.dismiss();
                        rotatePopup = null;
                    }
                    //noinspection ResourceAsColor
                    rotateButton.setTextColor(Color.rgb(255, 255, 255));
                    rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    rotateActive = false;

                    if (layoutMenu != null) {
                        layoutMenu.dismiss();
                    }
                    if (upgraded) {
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        saveButton.setTextColor(Color.DKGRAY);
                    }
                    saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    saveActive = false;

                    ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.BluePopup);
                    colorMenu = new PopupMenu(ctw, colorButton);
                    colorMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.popup_menu_color_choose);
                    colorMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.popup_menu_color_generate);
                    colorMenu.setOnMenuItemClickListener(this::onColorMenuItemClick);
                    colorMenu.show();

                    colorButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
                }
                else {
                    // The button colors reset only when the picker popup was open. The color menu
                    // alone keeps its own styling until DismissEvent or another button.
                    if (colorPopup != null) {
                        colorPopup.dismiss();
                        colorPopup = null;
                        //noinspection ResourceAsColor
                        colorButton.setTextColor(Color.rgb(255, 255, 255));
                        colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    }
                }
                if (upgraded) {
                    saveButton.setTextColor(ContextCompat.getColor(context,R.color.white));
                } else {
                    saveButton.setTextColor(Color.DKGRAY);
                }
                saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            }
        });
        
//************************************************************************************************
// Palette Button
//************************************************************************************************

        paletteButton.setOnClickListener(v -> {

            // Turning the palette on closes the rotate popup, the color menu and the layout menu
            // and opens a new PalettePopup over the image.
            if (imageLoaded) {

                paletteActive = !paletteActive;
                if (paletteActive) {

                    if (rotatePopup != null) {
                        rotatePopup.dismiss();
                        rotatePopup = null;
                    }
                    //noinspection ResourceAsColor
                    rotateButton.setTextColor(Color.rgb(255, 255, 255));
                    rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    rotateActive = false;

                    if (colorMenu != null) {
                        colorMenu.dismiss();
                        colorMenu = null;
                    }
                    // While the color picker popup is open the color tool stays active, so the
                    // picker and the palette can be shown together.
                    if (colorPopup == null) {
                        //noinspection ResourceAsColor
                        colorButton.setTextColor(Color.rgb(255, 255, 255));
                        colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                        colorActive = false;
                    }

                    if (layoutMenu != null) {
                        layoutMenu.dismiss();
                    }
                    if (upgraded) {
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        saveButton.setTextColor(Color.DKGRAY);
                    }
                    saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    saveActive = false;

                    palettePopup = new PalettePopup(context, ImageOpenFragment.this.container, layoutModel, false);
                    // The poster button appears only when the palette has at least three visible
                    // colors.
                    if (layoutModel.getVisibleColors().size() > 2) {
                        posterFab.show();
                    }
                    paletteButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));

                } else {
                    paletteButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    if (palettePopup != null) {
                        palettePopup.dismiss();
                        palettePopup = null;
                    }
                }
                if (upgraded) {
                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    saveButton.setTextColor(Color.DKGRAY);
                }
                saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            }
        });

//************************************************************************************************
// Save Button
//************************************************************************************************

        saveButton.setOnClickListener(v -> {

            // Only upgraded users can toggle saving; the layout menu opens only once an image is
            // loaded.
            if (upgraded) {

                saveActive = !saveActive;
                if (saveActive) {

                    if (rotatePopup != null) {
                        rotatePopup.dismiss();
                        rotatePopup = null;
                    }
                    //noinspection ResourceAsColor
                    rotateButton.setTextColor(Color.rgb(255, 255, 255));
                    rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    rotateActive = false;

                    if (colorMenu != null) {
                        colorMenu.dismiss();
                        colorMenu = null;
                    }
                    colorButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    colorActive = false;

                    if (palettePopup != null) {
                        palettePopup.dismiss();
                        palettePopup = null;
                    }
                    paletteButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    ImageOpenFragment.this.paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                    paletteActive = false;

                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));

                    if (imageLoaded) {
                        layoutMenu.show();
                    }
                } else {
                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                }
            }
        });

//************************************************************************************************
// Immersive Fab Button
//************************************************************************************************

        immersiveFab.setOnClickListener(v -> {

            // save latest zoom and scroll position
            saveZoomState();
            // The real display size minus the app's usable size gives the space taken by system
            // bars, e.g. a real height of 2400 and an app height of 2274 gives navHeight 126.
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics activityMetrics = context.getResources().getDisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            int actualHeight = realMetrics.heightPixels;
            int height = activityMetrics.heightPixels;
            int navHeight = actualHeight - height;
            int actualWidth = realMetrics.widthPixels;
            int width = activityMetrics.widthPixels;
            int navWidth = actualWidth - width;
            int navigationHeight = getNavigationBarHeight(context, orientation);
            int statusHeight = getStatusBarHeight();

            toggleFullscreen(navHeight, navWidth, navigationHeight + statusHeight);

        });

//************************************************************************************************
// Poster Fab Button
//************************************************************************************************

        posterFab.setOnClickListener(v -> {

            // The first tap builds a poster from the source, scaled down by viewResolution when it
            // is below 1; the next tap puts the plain source back without any new work.
            posterActive = !posterActive;

            if (posterActive) {
                if (sourceBitmap != null) {
                    if (viewResolution < 1.0f) {
                        int scaledWidth = (int) (sourceBitmap.getWidth() * viewResolution);
                        int scaledHeight = (int) (sourceBitmap.getHeight() * viewResolution);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
                        makePoster(scaledBitmap);
                    } else {
                        makePoster(sourceBitmap);
                    }
                }

            } else {
                if (sourceBitmap != null) {
                    imageView.setImageBitmap(sourceBitmap);
                }
            }
        });

        // Amount(0) is posted each time the view is created.
        EventBus.getDefault().post(new Amount(0));

        return view;
    }

//***************************************************************************************************
//  Results from Activities
//***************************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Request code 1 is the document or content picker; request code 10 is the camera.
            if (requestCode == 1) {
                if (data != null) {
                    // A new pick clears the previous session, the retained bitmaps and the disk
                    // cache before anything is loaded.
                    resetState();
                    imageLoaded = false;
                    imageUri = data.getData();
                    galleryInProcess = false;

                    // A result with no data URI throws here instead of being handled.
                    Objects.requireNonNull(imageUri);
                    // URIs from a fixed set of cloud providers are decoded on this thread by
                    // loadGoogleImage; the layout task starts later, when the matching TextHolder
                    // event arrives.
                    if ("com.google.android.apps.photos.contentprovider".equals(imageUri.getAuthority()) ||
                            "com.google.android.apps.docs.storage".equals(imageUri.getAuthority()) ||
                            "com.dropbox.android.FileCache".equals(imageUri.getAuthority()) ||
                            Objects.requireNonNull(imageUri.getAuthority()).startsWith("com.microsoft.skydrive")) {

                        loadGoogleImage(imageUri);

                    } else if ("com.android.providers.media.documents".equals(imageUri.getAuthority())) {

                        if (imageUri != null) {
                            startLayoutTask();
                        }

                    } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority())) {

                        if (imageUri != null) {
                            startLayoutTask();
                        }

                    } else if ("com.android.externalstorage.documents".equals(imageUri.getAuthority())) {

                        // On devices reporting that system feature, a failure to start the task
                        // shows the external storage message instead of propagating.
                        if (context.getPackageManager().hasSystemFeature("com.sec.android.mdm")) {
                            try {
                                startLayoutTask();
                            } catch (Exception e) {
                                String title = context.getString(R.string.image_open_external_camera);
                                String message = context.getString(R.string.image_open_external_use_memory_stick);
                                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                                MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                                feedbackMessage.show(ft, "dialog");
                            }
                        } else {
                            startLayoutTask();
                        }

                    } else if ("com.android.mtp.documents".equals(imageUri.getAuthority())) {

                        try {
                            startLayoutTask();
                        } catch (Exception e) {
                            String title = context.getString(R.string.image_open_external_camera);
                            String message = context.getString(R.string.image_open_external_use_memory_stick);
                            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                            MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                            feedbackMessage.show(ft, "dialog");
                        }

                    } else if ("fm.clean".equals(imageUri.getAuthority())) {
                        String title = context.getString(R.string.image_open_select_file_app_from_gallery);
                        String message = context.getString(R.string.image_open_use_gallery_app);
                        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                        MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                        feedbackMessage.show(ft, "dialog");

                    } else {
                        if (imageUri != null) {
                            String path = imageUri.getPath();
                            if (path != null) {
                                // URIs whose path starts with this prefix get a message instead of
                                // a load; every other path goes to the layout task.
                                if (path.startsWith("content://com.microsoft.skydrive.content")) {
                                    String title = context.getString(R.string.image_open_one_drive);
                                    String message = context.getString(R.string.image_open_one_drive_widget);
                                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                                    MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                                    feedbackMessage.show(ft, "dialog");

                                } else {
                                    getParentFragmentManager();
                                    startLayoutTask();
                                }
                            }
                        } else {
                            String title = context.getString(R.string.image_open_file_chooser_not_supported);
                            String message = context.getString(R.string.image_open_unsupported_file_widget);
                            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                            MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                            feedbackMessage.show(ft, "dialog");
                        }
                    }
                }
            } else if (requestCode == 10) {
                // A camera result skips the saved layout lookup: the new file is decoded directly
                // with layout use off and zero rotation, then scanned and the saved path shown in
                // a toast.
                FragmentManager fm = getParentFragmentManager();
                bitmapTask = new BitmapRequest(imageUri, contextRef, fm, (int) viewWidth, (int) viewHeight, imageScale,false, imageScale,0);
                TaskRunner taskRunner = new TaskRunner();
                taskRunner.execute(new BitmapLoader(bitmapTask), "SetSelectedBitmap");
                scanMediaFile();
                Toast.makeText(context, context.getString(R.string.image_open_saved_to) + imagePath, Toast.LENGTH_LONG).show();
            }
        }
        // The fragment may have been paused and unregistered while the other activity was in
        // front.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        super.onDestroyView();

        SharedPreferences mPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // The palette sort preference is reset to "none" each time the view is destroyed.
        editor.putString("p-palette-sort", "none");
        editor.apply();

        // The drawable's callback and the image references are dropped so the destroyed view keeps
        // no bitmap alive; the bitmaps themselves stay in the retained fragment.
        if (imageLoaded) {
            sourceBitmap = null;
            @SuppressWarnings("ConstantConditions")
            Drawable current = imageView.getDrawable();
            if (current != null) {
                current.setCallback(null);
            }
            imageView.setImageBitmap(null);
            imageView.destroyDrawingCache();
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }

        // The toolbar outlives this view, so the toolbar row is removed to stop the next
        // onCreateView from adding a second one.
        if (toolbarView != null) {
            toolbar.removeView(toolbarView);
        }

        container.removeAllViews();
        imageView = null;
    }

    @Override
    public void onDetach() {

        context = null;

        super.onDetach();
    }

//************************************************************************************************
//  Configuration changes, restore, and results
//************************************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change rebuilds anything. The current poster or photo is
        // redrawn, a fullscreen view is resized, and any open palette, color or generate popup is
        // recreated for the new layout.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (imageLoaded) {
                if (posterActive) {
                    restoreView("poster");
                } else {
                    restoreView("photo");
                }
                if (fullscreen) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    DisplayMetrics activityMetrics = context.getResources().getDisplayMetrics();
                    requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    int actualHeight = metrics.heightPixels;
                    int height = activityMetrics.heightPixels;
                    int navHeight = (actualHeight - height);
                    int actualWidth = metrics.widthPixels;
                    int width = activityMetrics.widthPixels;
                    int navWidth = (actualWidth - width);
                    int navigationHeight = getNavigationBarHeight(context, orientation);
                    int statusHeight = getStatusBarHeight();
                    resizeView(navHeight, navWidth, navigationHeight + statusHeight);
                }
            }
            // The palette popup is released and built again so it fits the new orientation.
            if (paletteActive) {
                palettePopup.release();
                palettePopup = new PalettePopup(context, container, layoutModel, false);
                if (layoutModel.getVisibleColors().size() > 2) {
                    posterFab.show();
                }
            }
            if (colorActive) {
                if (colorPopup != null) {
                    colorPopup.destroy();
                    colorPopup = new ColorPickerPopup(context, container, selectedColor, layoutModel);
                }
                // A generate popup replaces the palette popup, as when it is first opened from the
                // color menu.
                if (generatedPalettePopup != null) {
                    if (palettePopup != null) {
                        palettePopup.dismiss();
                        palettePopup = null;
                    }
                    generatedPalettePopup = new GeneratePalettePopup(context, container, layoutModel, sourceBitmap, upgraded);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys are read back in onCreateView when the fragment is recreated.
        super.onSaveInstanceState(outState);

        // Saves state in the event of a configuration change
        if (imageLoaded) {
            outState.putBoolean("image-loaded", true);
            // Marks the session as showing the color photo whenever an image is loaded.
            sessionState.setSourceType("color");
        }
        if (visibleView == 0) {
            sessionState.setLockState("source");
        } else if (visibleView == 1) {
            sessionState.setLockState("locked");
        }
        if (headerHeight != 0) {
            outState.putFloat("header-height", headerHeight);
        }
        outState.putBoolean("gallery-in-process", galleryInProcess);
        outState.putInt("visible-view", visibleView);
        // The camera app writes to imageUri, and imagePath is scanned when it returns.
        outState.putParcelable("image-uri", imageUri);
        outState.putString("image-path", imagePath);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the zoom and scroll as the start zoom and hides the toolbar row; applySourceBitmap
        // is what makes it visible again.
        if (imageLoaded) {
            float currentZoom = imageView.getCurrentZoom();
            PointF currentScroll = imageView.getScrollPosition();
            if (currentScroll != null) {
                ZoomState endPoints = new ZoomState();
                endPoints.setZoom(currentZoom);
                endPoints.setCenter(currentScroll);
                sessionState.setStartZoom(endPoints);
            }
            sessionState.setSourceType("color");
        }
        if (toolbarView != null) {
            toolbarView.setVisibility(View.GONE);
        }

        // Unregistering here means results posted while paused are not delivered to this fragment.
        EventBus.getDefault().unregister(this);
    }

    public void saveZoomState() {
        // The zoom is saved only when there is a loaded image and a scroll position to save with
        // it.
        if (imageLoaded) {
            float currentZoom = imageView.getCurrentZoom();
            PointF currentScroll = imageView.getScrollPosition();
            if (currentScroll != null) {
                /// save new zoom & scroll position
                ZoomState endPoints = new ZoomState();
                endPoints.setZoom(currentZoom);
                endPoints.setCenter(currentScroll);
                sessionState.setStartZoom(endPoints);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

//***************************************************************************************************
//  Swap Images From Calling Activity
//***************************************************************************************************

    public void setAspectRatio(float ratio) {

        // A new ratio refits the view and redraws the retained photo.
        aspectRatio = ratio;
        restoreView("photo");
    }

    public void setLocked(boolean locked) {

        // Locking fixes the zoom and posts the visibleView change to run after pending UI work; it
        // also shows the lock icon and scrolls the toolbar row.
        if (locked) {

            imageView.lockZoom();
            imageView.post(this::setLockedView);
            sessionState.setLockState("locked");
            lockIcon.setVisibility(View.VISIBLE);
            updateToolbarTextSize(screenDp);
            toolbarView.invalidate();

            HorizontalScrollView scrollView = toolbarView.findViewById(R.id.imageToolbarScrollView);
            scrollView.scrollTo(0, scrollView.getBottom());

        } else {
            // Unlocking frees the zoom and sets visibleView to 0 at once.
            imageView.unlockZoom();
            visibleView = 0;
            sessionState.setLockState("source");
            lockIcon.setVisibility(View.GONE);
            updateToolbarTextSize(screenDp);
            toolbarView.invalidate();
        }
        toolbarView.requestLayout();
    }

    public void retryLayout() {

        // Starts the saved-layout lookup again for the current imageUri.
        startLayoutTask();
    }

    public void applyLayoutZoom(float ratio) {

        // Refits the view to the given ratio and shows the retained source; if it has been
        // dropped, the disk cache reloads it and replies with the key
        // "ImageOpenFragment.applySavedLayoutZoom".
        aspectRatio = ratio;
        FittedSize resize = new FittedSize(headerHeight, ratio, orientation, context);
        int[] size = resize.getSize();
        /// set the layout of imageView
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        imageParams.width = size[2];
        imageParams.height = size[3];
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
        setProgressVisible(true);
        Bitmap bitmap = retainedBitmaps.getBitmap("sourceBitmap");
        if (bitmap == null) {
            setProgressVisible(true);
            cacheStore.load("ImageOpenFragment.applySavedLayoutZoom", "sourceBitmap");
        } else {
            showBitmap(bitmap);
        }
    }

//***************************************************************************************************
//  Get image resources
//***************************************************************************************************

    private void openGallery() {

        Intent intent;
        // When the media documents provider is present, the system document picker is used with an
        // openable image filter; otherwise a content picker is used.
        if (hasDocumentsProvider()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The result arrives in onActivityResult with request code 1.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        galleryInProcess = true;
        // Holds the current orientation family until applySourceBitmap releases it, so turning the
        // device while picking does not rebuild the fragment mid-result.
        lockOrientation();
    }

    private boolean hasDocumentsProvider() {

        PackageManager packageManager = requireActivity().getPackageManager();
        Intent intent = new Intent("android.content.action.DOCUMENTS_PROVIDER");
        try {
            // Lists content providers that answer the documents provider action and returns true
            // only if one of them has the media documents authority. Any exception, such as a
            // query failure, is taken as no provider.
            List<ResolveInfo> infos = packageManager.queryIntentContentProviders(intent, 0);
            for (ResolveInfo info : infos) {
                if (info != null) {
                    ProviderInfo providerInfo = info.providerInfo;
                    if (providerInfo != null) {
                        Uri uri = Uri.parse("content://" + providerInfo.authority);
                        if (isMediaDocumentUri(uri)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignored, report no provider
        }
        return false;
    }

    private static boolean isMediaDocumentUri(Uri uri) {

        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private void openGetContentPicker() {

        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Always uses a content picker, with the same request code as the document picker.
        startActivityForResult(intent, 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        galleryInProcess = true;
        lockOrientation();
    }

//***************************************************************************************************
//  Capture Image from Camera
//***************************************************************************************************

    // Android 10 and up
    private void captureToMediaStore() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

            // The display name is "JPEG_" followed by a yyyyMMdd_HHmmss stamp and an underscore,
            // and the file goes under DCIM in the gallery folder from preferences.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + galleryName);
            // The new entry's URI is where the camera writes; its file path is looked up now so
            // the media scan and the toast can use it when the camera returns. A failed lookup
            // leaves the path empty.
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri != null) {
                imagePath = getRealPathFromUri(context, imageUri);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The result arrives in onActivityResult with request code 10.
            startActivityForResult(takePictureIntent, 10);
        }
    }

    // old API
    private void captureToFile() {

        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // If the file cannot be created, a toast is shown and the camera is not launched.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Toast.makeText(context, R.string.image_open_save_location_error, Toast.LENGTH_LONG).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app cannot write to a plain file path, so the file is shared
                    // through this FileProvider authority.
                    imageUri = FileProvider.getUriForFile(context,
                            "com.velvitra.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // On Lollipop and older, the URI is also placed in the clip data with read and
                    // write grants so the camera app receives permission for it.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.setClipData(ClipData.newRawUri("", imageUri));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(takePictureIntent, 10);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.image_open_camera_access, Toast.LENGTH_LONG).show();
        }
    }

    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getPicturesDirectory(galleryName);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        // createTempFile puts a generated number between the name prefix and ".jpg", so two
        // captures in the same second still get distinct files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Kept so the media scan and the toast can name the file when the camera returns.
        imagePath = image.getAbsolutePath();
        return image;
    }

    private void scanMediaFile() {

        // Asks the media scanner to index the new photo so gallery apps list it; the completion
        // callback does nothing.
        MediaScannerConnection.scanFile(context, new String[]{imagePath}, null, (path, uri) -> {
        });
    }

//***************************************************************************************************
//  Cloud gallery images
//***************************************************************************************************

    private void loadGoogleImage(Uri selectedImage) {

        Bitmap bitmap = null;

        try {
            // The stream is decoded on the calling thread and then turned upright.
            InputStream imageStream = requireActivity().getContentResolver().openInputStream(selectedImage);
            Bitmap decoded = BitmapFactory.decodeStream(imageStream);
            bitmap = OrientationFixer.correctOrientation(imageUri, decoded, context);
        } catch (Exception e) {
            // A failure leaves the bitmap null, so only the error toast is shown.
            e.printStackTrace();
            Toast.makeText(context, R.string.image_open_google_cloud_gallery_error, Toast.LENGTH_LONG).show();
        }

        if (bitmap != null) {
            // ImageSaver is given the "google" key; the TextHolder event with that text is what
            // starts the layout task.
            new ImageSaver(context, bitmap, "google");
        }
    }

    private void applySourceBitmap() {

        // Called for every new source, whether picked, reopened or rotated. Without a bitmap only
        // the cache error dialog is shown.
        if (sourceBitmap != null) {
            try {
                // Running out of memory or another failure gets a toast, but the steps below still
                // run.
                retainedBitmaps.putBitmap("sourceBitmap", sourceBitmap);
            } catch (OutOfMemoryError e) {
                Toast.makeText(context, R.string.image_open_memory_fail, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                // ignore save error
            } catch (Exception e) {
                Toast.makeText(context, R.string.image_open_please_reopen, Toast.LENGTH_LONG).show();
            }

            // The disk copy lets restoreView and the other load paths recover the source after the
            // retained bitmap is dropped.
            cacheStore.save("sourceBitmap", sourceBitmap);
            // A set rotation or a Reopen brings a new source, so the next preview turns this one.
            if (originalBitmap != null) {
                // A preview copy is renewed only if rotation was already used; otherwise the
                // rotate button makes it on first use.
                originalBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            }

            // Only a fresh pick records its URI in the session; restored views keep the URI
            // already stored.
            if ((sourceId == 0 || sourceId == 1 || sourceId == 2) && restoreMode == 0) {
                if (imageUri != null) {
                    sessionState.setImageUri(imageUri);
                }
            }
            sessionState.setLockState("source");
            imageLoaded = true;

            toolbar.setTitle(" ");
            immersiveFab.show();
            EventBus.getDefault().post(new BoolHolder(imageLoaded));

            /// Reset saved rotation
            SharedPreferences mPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            // A new source starts with no saved rotation.
            editor.putFloat("p-rotation", 0f).apply();

            galleryInProcess = false;

            // Without upgrade, each new source starts with no layers and no palette items. If the
            // view still has no drawable after showing, the retained copy or the disk cache is
            // tried next.
            if (!upgraded) {

                ArrayList<PointPair> layers = new ArrayList<>();
                layers.clear();
                sessionState.setLayers(layers);

                ArrayList<PaletteColor> colors = new ArrayList<>();
                colors.clear();
                retainedBitmaps.setItems(colors);
                showBitmap(sourceBitmap);

                if (imageView.getDrawable() == null) {
                    restoreSourceBitmap(false, layoutResolution, savedScroll);
                }
            } else {
                // For upgraded users a saved layout keeps the layers and palette that were loaded
                // with it, and a toast says the layout was applied.
                if (!layoutApplied) {
                    ArrayList<PointPair> layers = new ArrayList<>();
                    layers.clear();
                    sessionState.setLayers(layers);

                    ArrayList<PaletteColor> colors = new ArrayList<>();
                    colors.clear();
                    retainedBitmaps.setItems(colors);
                    showBitmap(sourceBitmap);

                } else {
                    showBitmap(sourceBitmap);
                    Toast.makeText(context, R.string.layout_applied, Toast.LENGTH_LONG).show();
                }

            }
            // The zoom lock and the lock icon follow visibleView, which a saved layout may have
            // set to 1.
            if (visibleView == 0) {
                imageView.unlockZoom();
                lockIcon.setVisibility(View.GONE);
                sessionState.setLockState("source");
            }
            if (visibleView == 1) {
                imageView.lockZoom();
                lockIcon.setVisibility(View.VISIBLE);
                sessionState.setLockState("locked");
            }
            // Ends the orientation hold set when the picker was opened, unless the user has locked
            // orientation.
            resetOrientation();  // return control to user
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

            sessionState.setSourceType("color");
            // The palette model is rebuilt on the retained fragment, and the toolbar row hidden in
            // onPause becomes visible again.
            layoutModel = new PaletteStore(contextRef, retainedBitmaps, "image");
            toolbarView.setVisibility(View.VISIBLE);
            toolbarView.requestLayout();

        } else {

            String title = context.getString(R.string.image_open_error_creating_cache);
            String message = context.getString(R.string.image_open_please_reopen);
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
            feedbackMessage.show(ft, "dialog");
        }
    }

    private void makePoster(Bitmap editedBitmap) {

        if (editedBitmap != null) {
            /// Set up Generate task to create poster
            ArrayList<PaletteColor> colors = layoutModel.getVisibleColors();
            int[] hues = new int[colors.size()];
            int[] sats = new int[colors.size()];
            int[] lights = new int[colors.size()];

            for (int i = 0; i < colors.size(); i++) {
                HsvColor hsv = new HsvColor(colors.get(i).getColor());
                hues[i] = hsv.getHueIndex();
                sats[i] = hsv.getSaturationIndex();
                lights[i] = hsv.getValueIndex();
            }

            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            // keep the screen on while processing
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The bitmap, color count and three index arrays go to an IntArrayFilterTask tagged
            // "RunMakePoster", handled in onEvent(TaskResult).
            PosterParams taskParams = new PosterParams(contextRef, editedBitmap, colors.size(), hues, sats, lights, 5);
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.execute(new IntArrayFilterTask(taskParams), "RunMakePoster");
        }
    }

    private void showPaletteBitmap(Bitmap posterBitmap) {

        // Puts the poster on screen, stores it under "paletteBitmap" in both caches and applies
        // the lock state from visibleView.
        imageView.setImageBitmap(posterBitmap);
        // The saved zoom is reapplied so the poster appears at the same place as the photo. A
        // fresh open has no saved zoom yet.
        ZoomState startZoom = sessionState.getStartZoom();
        if (startZoom != null) {
            float currentZoom = startZoom.getZoom();
            PointF currentScroll = startZoom.getCenter();
            if (currentScroll != null) {
                imageView.setZoom(currentZoom, currentScroll.x, currentScroll.y);
            }
        }

        imageView.setMinZoom(1f);
        // The zoom range is reset for the new drawable, from 1 up to the preference maximum.
        imageView.setMaxZoom(maxZoom);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        imageView.setVisibility(View.VISIBLE);
        retainedBitmaps.putBitmap("paletteBitmap", posterBitmap);
        cacheStore.save("paletteBitmap", posterBitmap);
        if (visibleView == 0) {
            imageView.unlockZoom();
            lockIcon.setVisibility(View.GONE);
        } else if (visibleView == 1) {
            imageView.lockZoom();
            lockIcon.setVisibility(View.VISIBLE);
        }
    }

    private void startLayoutTask() {

        // The task looks for a saved layout for imageUri and posts a TaskResult tagged
        // "GetLayout".
        FragmentManager fm = getParentFragmentManager();
        LoadRequest loadLayout = new LoadRequest(imageUri, contextRef, fm, sessionState, retainedBitmaps, imageScale, viewResolution);
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.execute(new LayoutLoader(loadLayout), "GetLayout");
    }

//****************************************************************************************************
//  Toolbar options
//****************************************************************************************************

    @SuppressWarnings("unused")
    public void onEvent(StringPair msg) {

        // Messages with the first value "generate" come from the generate palette flow:
        // "reset_toolbar" clears the color tool and "show_palette" swaps the generate popup for
        // the palette popup.
        if (msg.getFirst().equals("generate") && msg.getSecond().equals("reset_toolbar")) {
            //noinspection ResourceAsColor
            colorButton.setTextColor(Color.rgb(255,255,255));
            colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
            colorActive = false;
        }
        if (msg.getFirst().equals("generate") && msg.getSecond().equals("show_palette")) {

            if (generatedPalettePopup != null) {
                generatedPalettePopup.dismiss();
                generatedPalettePopup = null;
            }
            if (palettePopup != null) {
                palettePopup.dismiss();
                palettePopup = null;
            }
            // After generation the palette popup is built from the same model and the palette
            // button is marked active.
            palettePopup = new PalettePopup(context, ImageOpenFragment.this.container, layoutModel, false);
            if (layoutModel.getVisibleColors().size() > 2) {
                posterFab.show();
            }
            paletteButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColorDark));
            paletteActive = true;
        }
    }

    public void onEventMainThread(TextHolder text) {

        // Only the "google" text, sent after a cloud image has been saved, starts the layout
        // lookup.
        if (text.text.equals("google")) {
            startLayoutTask();
        }
    }

    private void updateToolbarTextSize(float screenDp) {

        float tbTextSize;

        // Unlocked sizes are 14 above 600 dp, 12.6 from 450 to 600, 11.3 from 400 to 450 and 9 at
        // 400 or less. Locked sizes are one point smaller, 8 at the low end, leaving room for the
        // lock icon.
        if (visibleView == 0) {
            if (screenDp > 600) {
                tbTextSize = 14;
            } else if (screenDp > 450 && screenDp <= 600) {
                tbTextSize = 12.6f;
            } else if (screenDp > 400 && screenDp <= 450) {
                tbTextSize = 11.3f;
            } else if (screenDp <= 400) {
                tbTextSize = 9;
            } else {
                tbTextSize = 12;
            }
        } else if (visibleView == 1) {
            if (screenDp > 600) {
                tbTextSize = 13;
            } else if (screenDp > 450 && screenDp <= 600) {
                tbTextSize = 11.6f;
            } else if (screenDp > 400 && screenDp <= 450) {
                tbTextSize = 10.3f;
            } else if (screenDp <= 400) {
                tbTextSize = 8;
            } else {
                tbTextSize = 12;
            }
        } else {
            tbTextSize = 12;
        }
        // All four buttons get the same size in scaled pixels, so they follow the user's font
        // scale.
        rotateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tbTextSize);
        colorButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tbTextSize);
        paletteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tbTextSize);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tbTextSize);
    }

    public void saveMenuBitmap() {

        // Captures what the view shows, including zoom and background, at the view's size; it does
        // not save the full source bitmap.
        Bitmap toUse = captureViewBitmap(imageView);
        if (toUse != null) {
            new ImageSaver(context, toUse, "menu");
        }
    }

    // Whether any dialog fragment is currently attached
    private boolean hasOpenDialog() {

        // Only fragments in the activity's own fragment manager are checked, not those nested in
        // child managers.
        List<Fragment> fragments = requireActivity().getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public void onEvent(ScaledFlags msg) {
        if (imageView != null) {
            // The flags are checked in the order update, apply, accept, reopen, and only the first
            // one set is acted on.
            boolean updateRotation = msg.isUpdateRotation();
            boolean applyRotationView = msg.isApplyRotation();
            boolean acceptRotation = msg.isAcceptRotation();
            boolean acceptDelete = msg.isReopen();

            if (updateRotation) {   // update image rotation
                // An update only turns the view itself, as a fast preview; no bitmap is built.
                rotation = msg.getRotation();

                imageView.setRotation(rotation);

            } else if (applyRotationView && sourceBitmap != null && !sourceBitmap.isRecycled()) {

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The unrotated copy is shown first, and the real rotated bitmap is built from it
                // so repeated previews never stack rotations.
                showBitmap(originalBitmap);
                rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, (originalBitmap.getWidth()), (originalBitmap.getHeight()), matrix, true); // rotating bitmap
                if (upgraded) {
                    // Upgraded users have the angle added to the saved rotation preference.
                    saveRotation(rotation);
                }
                /// crop the rotated bitmap to remove the empty corners
                int fixedWidth = rotatedBitmap.getWidth();
                int fixedHeight = rotatedBitmap.getHeight();
                double radians = Math.toRadians(rotation);
                double sine = Math.sin(radians);
                // Crop margins come from the sine of the angle and the rotated bounding box. For
                // example, 4000x3000 rotated by 10 degrees gives a 4460x3649 box, offsetY = 633
                // and offsetX = 774, and the crop is 2912x2383. Math.abs keeps negative angles
                // working.
                int offsetY = Math.abs((int) (sine * fixedHeight));
                int offsetX = Math.abs((int) (sine * fixedWidth));
                // offsetX is the x start and offsetY the y start. Each stays under half of its
                // side while the angle is under 30 degrees; the rotation bar goes to 15.
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, offsetX, offsetY, fixedWidth - offsetX * 2, fixedHeight - offsetY * 2);
                // The view's own rotation is reset, since the rotation is now in the pixels of the
                // bitmap.
                imageView.setRotation(0F);
                imageView.setImageBitmap(rotatedBitmap);
                imageView.setVisibility(View.VISIBLE);
                imageView.invalidate();

            } else if (acceptRotation) {
                // The popup closes itself on Set.
                rotatePopup = null;
                rotateButton.setTextColor(Color.rgb(255, 255, 255));
                rotateButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                rotateActive = false;
                if (rotatedBitmap != null) {
                    // The cropped preview becomes the source, is stored and shown, and any layers
                    // drawn for the old source are cleared.
                    sourceBitmap = rotatedBitmap;
                    applySourceBitmap();
                    // FlagPair(true, false) reports an accepted rotation; the reopen branch posts
                    // FlagPair(false, true).
                    EventBus.getDefault().post(new FlagPair(true, false));
                    ArrayList<PointPair> layers = sessionState.getLayers();
                    if (!layers.isEmpty()) {
                        layers.clear();
                        sessionState.setLayers(layers);
                    }
                }
            } else if (acceptDelete) {

                // Check to see that a URI has already been acquired
                if (sessionState.getImageUri() == null) {
                    String title = context.getString(R.string.image_open_error_opening_file);
                    String message = context.getString(R.string.image_open_error_file_path);
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                    feedbackMessage.show(ft, "dialog");
                } else {
                    // The preview is thrown away, so a later Set finds nothing to apply, and the
                    // photo is decoded again from the file, not the current (maybe set) source.
                    rotatedBitmap = null;
                    imageLoaded = false;
                    startLayoutTask();
                }
                EventBus.getDefault().post(new FlagPair(false, true));
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(DismissEvent data) {
        // A dismissed popup clears the palette, color and save tools; rotation is left as it is.
        paletteActive = false;
        colorActive = false;
        saveActive = false;
        //noinspection ResourceAsColor
        colorButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        colorButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        paletteButton.setTextColor(Color.rgb(255,255,255));
        paletteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
        if (upgraded) {
            saveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            saveButton.setTextColor(Color.DKGRAY);
        }
        saveButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
    }

    public void onEvent(WeightHolder msg) {

        // The new factor applies to the next poster built.
        viewResolution = msg.getWeight();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Ratio data) {

        // A new ratio unlocks the zoom. A visible view is refitted with its current drawable
        // (showBitmap with null keeps it); otherwise the retained photo is redrawn.
        aspectRatio = data.getRatio();

        imageView.unlockZoom();
        if (imageView.isShown()) {
            showBitmap(null);
        } else  {
            restoreView("photo");
        }
    }

//***************************************************************************************************
//  Get Layout
//***************************************************************************************************

    @SuppressWarnings("RedundantIfStatement")
    public void onEvent(TaskResult result) {

        // getTag() carries the task name passed to TaskRunner.execute, which is "GetLayout",
        // "SetSelectedBitmap", "RunMakePoster" or "GeneratePalette". Any other name is ignored.
        // onEvent handlers run on the posting thread and touch views, so these results must be
        // posted from the main thread.
        switch (result.getTag()) {

            case "GetLayout":

                LayoutResult layout = (LayoutResult) result.getValue();
                // A failed read posts no layout and is taken as no saved layout.
                if (layout != null && layout.getHasResolution()) {

                    layoutApplied = true;
                    float ratio = layout.getAspectRatio();
                    // Ratios within 1e-5 count as equal. For example, a saved 1.2727 against a
                    // current 1.3333 refits the view before decoding.
                    if (Math.abs(ratio - aspectRatio) > 1e-5f) {
                        FittedSize resize = new FittedSize(headerHeight, ratio, orientation, context);
                        int[] size = resize.getSize();
                        /// set the layout of imageView
                        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                        imageParams.width = size[2];
                        imageParams.height = size[3];
                        imageView.setLayoutParams(imageParams);
                        imageView.setBackgroundColor(Color.rgb(192, 192, 192));
                        aspectRatio = ratio;
                    }
                    layoutResolution = layout.getViewResolution();
                    savedScroll = layout.getCanvasSize();
                    float layoutRotation = layout.getRotation();
                    int layoutScale = layout.getImageScale();
                    boolean locked = layout.isImageLocked();

                    EventBus.getDefault().post(new FlagHolder(true));

                    // A layout saved as locked opens with the zoom locked.
                    if (locked) {
                        visibleView = 1;
                    } else {
                        visibleView = 0;
                    }
                    FragmentManager fm = getParentFragmentManager();
                    // The bitmap is decoded with the layout's own scale and rotation, and the
                    // layout flag set to true.
                    bitmapTask = new BitmapRequest(imageUri, contextRef, fm, (int) viewWidth, (int) viewHeight, imageScale, true, layoutScale, layoutRotation);
                    TaskRunner taskRunner = new TaskRunner();
                    taskRunner.execute(new BitmapLoader(bitmapTask), "SetSelectedBitmap");

                } else {
                    // With no layout, the current scale, resolution and rotation are written as
                    // the layout preferences and the flag reads false.
                    EventBus.getDefault().post(new FlagHolder(false));
                    SharedPreferences mPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("p-layout_image_scale", imageScale);
                    editor.putFloat("p-layout_view_resolution", viewResolution);
                    editor.putBoolean("p-has_layout_resolution", false).apply();
                    editor.putFloat("p-rotation", rotation);
                    editor.apply();

                    /// proceed to show the saved bitmap
                    if (!imageLoaded) {
                        FragmentManager fm = getParentFragmentManager();
                        bitmapTask = new BitmapRequest(imageUri, contextRef, fm, (int) viewWidth, (int) viewHeight, imageScale, false, imageScale, 1f);
                        TaskRunner taskRunner = new TaskRunner();
                        taskRunner.execute(new BitmapLoader(bitmapTask), "SetSelectedBitmap");
                    } else {
                        showBitmap(sourceBitmap);
                    }
                }
                break;

            case "SetSelectedBitmap":

                // A successful decode shows the progress bar; showBitmap, reached through
                // applySourceBitmap, hides it again.
                setProgressVisible(result.getSuccess());
                result.getTag();
                if (result.getValue() != null) {
                    // The decoded bitmap is turned upright using the URI's orientation data before
                    // it becomes the source.
                    sourceBitmap = OrientationFixer.correctOrientation(imageUri, (Bitmap) result.getValue(), context);
                    applySourceBitmap();
                }
                break;

            case "GeneratePalette":

                // A failed run posts its error, and no poster follows it.
                if (result.getError() == null) {
                    posterFab.show();
                }
                break;

            case "RunMakePoster":

                // A failed run posts no bitmap: the progress ends and the last image stays.
                if (result.getValue() != null) {
                    showPaletteBitmap((Bitmap) result.getValue());
                    retainedBitmaps.putBitmap("posterBitmap", (Bitmap) result.getValue());
                    cacheStore.save("posterBitmap", (Bitmap) result.getValue());
                }
                progressBar.setVisibility(View.GONE);
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // This clears the keep-screen-on flag that makePoster set for the duration of the
                // task, and frees the orientation unless the user locked it.
                if (!userLockedOrientation()) {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }


//***************************************************************************************************
//  Event Bus communication between Activity, Fragments and AsyncTasks (via Event Bus)
//***************************************************************************************************

    public void onEventMainThread(BitmapEvent eventBitmap) {

        // The key is the first argument given to cacheStore.load, or an error key from the disk
        // cache. A non-null bitmap replaces the source before any case runs.
        String from = eventBitmap.getKey();
        if (eventBitmap.getBitmap() != null) {
            sourceBitmap = eventBitmap.getBitmap();
        }

        switch (from) {

            // A disk cache write failure hides the progress bar and asks the user to reopen the
            // photo.
            case "disk_cache_save_error":

                progressBar.setVisibility(View.GONE);
                String title = context.getString(R.string.image_open_error_saving_cache);
                String message = context.getString(R.string.image_open_please_reopen_photo);
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                MessageDialog feedbackMessage = MessageDialog.newInstance(title, message);
                feedbackMessage.show(ft, "dialog");
                break;

            case "ImageOpenFragment.restoreSourceBitmap.noZoom":

                if (sourceBitmap != null) {
                    showBitmap(sourceBitmap);
                }
                break;

            case "ImageOpenFragment.restoreSourceBitmap.hasZoom":

                if (sourceBitmap != null) {
                    showBitmap(sourceBitmap);
                    Toast.makeText(context, R.string.layout_applied, Toast.LENGTH_LONG).show();
                }
                break;

            // A poster rebuild that had to wait for the disk cache continues here, with the same
            // scaling rule as the poster button.
            case "ImageOpenFragment.restorePosterView":

                if (sourceBitmap != null) {
                    setProgressVisible(false);
                    if (viewResolution < 1.0f) {
                        int scaledWidth = (int) (sourceBitmap.getWidth() * viewResolution);
                        int scaledHeight = (int) (sourceBitmap.getHeight() * viewResolution);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
                        makePoster(scaledBitmap);   // will set progressBar to visible
                    } else {
                        makePoster(sourceBitmap);
                    }
                }
                break;

            // Both keys only need the reloaded source shown at the saved zoom.
            case "ImageOpenFragment.restoreTouchView":
            case "ImageOpenFragment.applySavedLayoutZoom":

                if (sourceBitmap != null) {
                    setProgressVisible(false);
                    showBitmap(sourceBitmap);
                }
                break;

            // After a fullscreen resize the reloaded source is shown with the saved matrix.
            case "ImageOpenFragment.resizeView":

                if (sourceBitmap != null) {
                    showBitmapWithMatrix(sourceBitmap);
                }
                break;
        }
    }

//************************************************************************************************
//  Block screen during load and activity result cycles
//************************************************************************************************

    private void setProgressVisible(boolean isVisible) {

        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void lockOrientation() {

        // The SENSOR_ variants keep the current portrait or landscape family while still allowing
        // a 180 degree flip. The user's own lock (App preferences) already holds the orientation.
        if (userLockedOrientation()) {
            return;
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            super.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else
        {
            super.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void resetOrientation() {

        // Hands orientation back to the system unless the user has locked it in the app's
        // preferences.
        if (!userLockedOrientation()) {
            super.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private boolean userLockedOrientation() {

        // Missing preference reads as false, so the lock and release run by default.
        return context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE)
                .getBoolean("p-orientation-lock-enabled", false);
    }

//***************************************************************************************************
//  Restore state from preferences and retained bitmaps
//***************************************************************************************************

    private void loadPreferences() {

        SharedPreferences mPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        canvasHeight = mPrefs.getFloat("p-canvas_f_height", 11.0f);
        canvasWidth = mPrefs.getFloat("p-canvas_f_width", 14.0f);
        // Defaults used when a key is absent: scale 1, resolution 0.75, maximum zoom 5, and a
        // fixed gallery folder name.
        imageScale = mPrefs.getInt("p-image_scale", 1);
        viewResolution = mPrefs.getFloat("p-view-resolution", 0.75f);
        maxZoom = mPrefs.getInt("p-zoom", 5);
        galleryName = mPrefs.getString("p-gallery_name", "PaintThis");
    }

    /**
     * mode "poster" rebuilds a poster; anything else shows the photo. Without a retained source,
     * the disk cache is asked to load it, and the reply key chooses which of the two runs in
     * onEventMainThread(BitmapEvent).
     */
    private void restoreView(String mode) {

        setProgressVisible(true);

        /// restore bitmap
        Bitmap imageBitmap = retainedBitmaps.getBitmap("sourceBitmap");

        if (imageBitmap != null) {
            sourceBitmap = imageBitmap;
        }
        // The palette model is rebuilt every time, whichever mode is restored.
        layoutModel = new PaletteStore(contextRef, retainedBitmaps, "image");

        if (imageBitmap == null) {
            setProgressVisible(true);
            if (mode.equals("photo")) {
                cacheStore.load("ImageOpenFragment.restoreTouchView", "sourceBitmap");
            } else {
                cacheStore.load("ImageOpenFragment.restorePosterView", "sourceBitmap");
            }
        } else {
            if (mode.equals("poster")) {
                if (viewResolution < 1.0f) {
                    int scaledWidth = (int) (sourceBitmap.getWidth() * viewResolution);
                    int scaledHeight = (int) (sourceBitmap.getHeight() * viewResolution);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
                    makePoster(scaledBitmap);
                } else {
                    makePoster(sourceBitmap);
                }
            } else {
                showBitmap(imageBitmap);
            }
        }
    }

    private void restoreSourceBitmap(boolean hasZoom, float zoom, PointF scroll) {

        // The retained source is shown first. If nothing could be drawn, the disk cache is asked
        // for it, and the hasZoom key makes its reply also show the layout-applied toast.
        sourceBitmap = retainedBitmaps.getBitmap("sourceBitmap");
        showBitmap(sourceBitmap);
        if (imageView.getDrawable() == null) {
            if (hasZoom) {
                cacheStore.load("ImageOpenFragment.restoreSourceBitmap.hasZoom", "sourceBitmap");
            } else {
                cacheStore.load("ImageOpenFragment.restoreSourceBitmap.noZoom", "sourceBitmap");
            }
        } else if (hasZoom) {
            Toast.makeText(context, R.string.layout_applied, Toast.LENGTH_LONG).show();
        }
    }

//****************************************************************************************************
//  Show image
//****************************************************************************************************

    private void showBitmap(Bitmap bitmap) {

        // Each call refits the view to the current aspectRatio and header height, and records the
        // new decode size in viewWidth and viewHeight.
        FittedSize resize = new FittedSize(headerHeight, aspectRatio, orientation, context);
        int[] size = resize.getSize();
        viewWidth = size[0];
        viewHeight = size[1];

        /// set the layout of imageView
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        imageParams.width = size[2];
        imageParams.height = size[3];
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));

        // The retained fragment and session store are looked up again on each call rather than
        // relying on the fields.
        retainedBitmaps = (ImageCacheFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        sessionState = Objects.requireNonNull(retainedBitmaps).getStore();
        ZoomState startZoom = sessionState.getStartZoom();

        // A null bitmap keeps the current drawable and only refits and rezooms it.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }

        // A saved start zoom, from an earlier finger lift, pause or tool switch, puts the view
        // back at the same zoom and center.
        if (startZoom != null) {
            float zoom = startZoom.getZoom();
            PointF scroll = startZoom.getCenter();
            imageView.setZoom(zoom, scroll.x, scroll.y);
        }

        imageView.invalidate();
        imageView.setMinZoom(1f);
        imageView.setMaxZoom(maxZoom);
        setProgressVisible(false);
    }


    private void showBitmapWithMatrix(Bitmap bitmap) {

        // The matrix saved on entering fullscreen is reapplied, and the saved start zoom, if any,
        // is then applied over it.
        imageView.setImageBitmap(bitmap);
        imageView.setImageMatrix(savedMatrix);
        updateZoomFromLayout();

        imageView.setVisibility(View.VISIBLE);
        imageView.invalidate();
    }

//**************************************************************************************************
// User interface changes
//**************************************************************************************************

    private void setLockedView() {

        visibleView = 1;
    }

    private void toggleFullscreen(int navHeight, int navWidth, int barsHeight) {

        int uiOptions = requireActivity().getWindow().getDecorView().getSystemUiVisibility();

        // The window counts as immersive when the sticky immersive flag is already set.
        boolean isImmersive = (uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions;

        // Leaving fullscreen shows the action bar again; entering saves the image matrix and hides
        // it. Either way the view is resized before the system UI flags change.
        if (isImmersive) {
            if (toolbar != null) {
                fullscreen = false;
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
                }
                resizeView(navHeight, navWidth, barsHeight);
                immersiveFab.setImageResource(R.drawable.ic_fullscreen_white);
            }
        } else {
            if (toolbar != null) {
                savedMatrix = imageView.getImageMatrix();
                fullscreen = true;
                if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                    Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
                }
                resizeView(navHeight, navWidth, barsHeight);
                immersiveFab.setImageResource(R.drawable.ic_fullscreen_exit_white);
            }
        }

        int newUiOptions = uiOptions;

        // XOR flips the three flags together, so the same code enters and leaves immersive mode:
        // set flags become clear and clear ones become set.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    /**
     * The caller passes the height difference, the width difference and the summed bar height in
     * that order.
     */
    private void resizeView(int navHeight, int navWidth, int barsHeight) {

        // The size accounts for the measured bar sizes and the fullscreen state, and its entries 2
        // and 3 become the layout size.
        FittedSizeWithMargins resize = new FittedSizeWithMargins(navHeight, navWidth, barsHeight, aspectRatio, orientation, context, fullscreen);
        int[] size = resize.getSize();

        /// set the layout of imageView
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        imageParams.width = size[2];
        imageParams.height = size[3];
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(Color.rgb(192, 192, 192));

        Bitmap bitmap = retainedBitmaps.getBitmap("sourceBitmap");
        if (bitmap == null) {
            // A dropped source comes back from the disk cache with the
            // "ImageOpenFragment.resizeView" key.
            cacheStore.load("ImageOpenFragment.resizeView", "sourceBitmap");
        } else {
            showBitmapWithMatrix(bitmap);
        }
    }

    private void updateZoomFromLayout() {

        // Without a saved start zoom, the view keeps whatever zoom it has.
        ZoomState startZoom = sessionState.getStartZoom();
        if (startZoom != null) {
            float zoom = startZoom.getZoom();
            PointF scroll = startZoom.getCenter();
            imageView.setVisibility(View.VISIBLE);
            imageView.setZoom(zoom, scroll.x, scroll.y);
            imageView.setMinZoom(1f);
            imageView.setMaxZoom(maxZoom);
            imageView.invalidate();
        }
    }

//***************************************************************************************************
//  Reset state
//***************************************************************************************************

    private void resetState() {

        // Clears everything tied to the last photo: session zoom, order, layers, label and URI,
        // four retained bitmaps, the disk cache and the rotation copy, before a new pick is
        // loaded.
        sessionState.setEndZoom(null);
        sessionState.setOrder(0);
        sessionState.setLayers(null);
        sessionState.setStartZoom(null);
        sessionState.setLabel(null);
        sessionState.setImageUri(null);
        retainedBitmaps.removeBitmap("sourceBitmap");
        retainedBitmaps.removeBitmap("notanBitmap");
        retainedBitmaps.removeBitmap("paletteBitmap");
        retainedBitmaps.removeBitmap("drawnBitmap");
        imageLoaded = false;
        cacheStore.clearCache();
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        System.gc();
    }

    @SuppressWarnings("UnregisteredNamedColor")
    private boolean onColorMenuItemClick(@NonNull MenuItem item) {

        switch (item.getItemId()) {

            case 1:
                // Item 1 replaces any open picker with a new one seeded with selectedColor, and
                // opens the palette by clicking its button when no palette popup is showing.
                if (colorPopup != null) { // dismiss previous
                    colorPopup.dismiss();
                    colorPopup = null;
                }
                colorPopup = new ColorPickerPopup(context, container, selectedColor, layoutModel);
                if (palettePopup == null) {
                    paletteButton.performClick();
                }
                return true;

            case 2:
                // Item 2 closes the palette and opens the generate popup on the current source;
                // its "show_palette" message brings the palette back later.
                if (palettePopup != null) {
                    palettePopup.dismiss();
                    palettePopup = null;
                }
                paletteActive = false;
                generatedPalettePopup = new GeneratePalettePopup(context, container, layoutModel, sourceBitmap, upgraded);
                return true;

            default:
                return false;
        }
    }

    private Bitmap captureViewBitmap(View v) {

        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable bgDrawable = v.getBackground();

        // The background is drawn first, or white when there is none, so transparent parts of the
        // image are not left clear.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return bmp;
    }

    private void saveRotation(float rotationUpdate) {

        SharedPreferences mPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // Angles add up across calls, e.g. a stored 5 plus a new -3 gives 2.
        rotationUpdate = mPrefs.getFloat("p-rotation",0f) + rotationUpdate;
        mPrefs.edit().putFloat("p-rotation", rotationUpdate).apply();
    }

    private int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();
        // The system dimension for the current orientation is used when it exists.
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }

        // The fallback casts density to int before multiplying, so density 2.75 gives 2 × 48 = 96
        // pixels in portrait, or 84 in fullscreen landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return (int) Resources.getSystem().getDisplayMetrics().density * 48;
        } else {
            if (fullscreen) {
                return (int) Resources.getSystem().getDisplayMetrics().density * 42;
            } else {
                return (int) Resources.getSystem().getDisplayMetrics().density * 48;
            }
        }
    }

    private File getPicturesDirectory(String album) {
        // The album folder sits under the shared Pictures directory and is created if missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        file.mkdirs();
        return file;
    }

    private String getRealPathFromUri(Context context, Uri contentUri) {

        Cursor cursor = null;
        try {
            // Returns the file path column from the first row, or an empty string when the query
            // returns no cursor or any other step fails.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            Objects.requireNonNull(cursor);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Uses the system dimension when it exists; otherwise it falls back to 24 times the
        // density truncated to int, e.g. 2 × 24 = 48 at density 2.75.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = (int) Resources.getSystem().getDisplayMetrics().density * 24;
        }
        return result;
    }
}

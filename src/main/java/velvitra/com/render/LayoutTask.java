/*
 * Turns one requested view action into either a new Fragment to show or a side effect, choosing by
 * the numeric mode it is constructed with. The constructor copies the mode, tool name, visibility
 * flags and fragment manager from a FragmentRunnerTask, and call() runs exactly one branch for
 * that mode: open the notan view, step back from the current tool, lock or unlock the source, save
 * the layout to a JSON file, load a layout file, or switch to drawing. Branches find live
 * fragments by their tags ("image", "notan", "palette", "draw", "retainedBitmaps") and read or
 * change the shared SceneInfo kept by the "retainedBitmaps" fragment. Changes to visible
 * fragments, and every toast, are posted to the main looper. Each branch that returns a fragment
 * first posts a TextHolder with the new tool name on the EventBus.
 */
package velvitra.com.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;

import velvitra.com.NotanImageFragment;
import velvitra.com.PaletteFragment;
import velvitra.com.ImageCacheFragment;
import velvitra.com.ZoomState;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.DrawFragment;
import velvitra.com.SceneInfo;
import velvitra.com.SketchSettings;
import velvitra.com.ImageOpenFragment;
import velvitra.com.PointPair;
import velvitra.com.events.FlagHolder;
import velvitra.com.events.TextHolder;
import velvitra.com.palette.PaletteColor;

/**
 * Used as a Callable whose result is the fragment to display next, or null when the action changes
 * nothing on screen or fails. Each instance reads its inputs once and handles a single mode.
 */
public class LayoutTask implements Callable<Fragment> {

    /**
     * Selects the branch in call(): 11 notan view, 12 step back, 13 lock, 14 unlock, 15 save
     * layout, 16 open layout, 17 draw. Any other value falls through to a null result.
     */
    final int mode;
    final Context context;
    /**
     * Kept so that the save and open error paths can build their dialog transaction from the same
     * fragment manager that the arguments supplied.
     */
    final FragmentRunnerTask args;
    final androidx.fragment.app.FragmentManager fragmentManager;
    final boolean interactive;
    final boolean imageVisible;
    final int defaultLineWidth;
    final int currentOrientation;
    /**
     * Not final because the branches that return a fragment overwrite it with the new tool name
     * just before posting it in a TextHolder; the value is one of "image", "notan", "palette" or
     * "draw".
     */
    String currentTool;

    /**
     * Starts from the arguments, is replaced by the derived "<name>.json" during a save, and is
     * replaced by the scene's label before an open.
     */
    String layoutFileName;


    /**
     * Reads every value from the arguments once, at construction, so call() works on this snapshot
     * and does not go back to the arguments except for the fragment manager on error paths.
     */
    public LayoutTask(FragmentRunnerTask args){
        this.args = args;
        context = args.getContextReference().get();
        mode = args.getMode();
        fragmentManager = args.getFragmentManager();
        currentTool = args.getCurrentTool();
        interactive = args.isInteractive();
        imageVisible = args.isImageVisible();
        layoutFileName = args.getLayoutFileName();
        defaultLineWidth = args.getLineWidth();
        currentOrientation = args.getCurrentOrientation();
    }

    /**
     * Runs on the main thread, posted from the open-layout branch. The canvas width over height
     * ratio is first stored as the fragment's aspect ratio and then passed, unchanged, to the zoom
     * step. The fragment must already be attached under the tag "image".
     */
    private void updateImageScale(float canvasWidth, float canvasHeight) {
        ImageOpenFragment imageFrag = (ImageOpenFragment) this.fragmentManager.findFragmentByTag("image");
        assert imageFrag != null;
        imageFrag.setAspectRatio(canvasWidth / canvasHeight);
        imageFrag.applyLayoutZoom(canvasWidth / canvasHeight);
    }

    /**
     * Same pattern as the image version, applied to the fragment tagged "notan": the aspect ratio
     * is set first, then the saved layout zoom is applied with that same ratio.
     */
    private void updateNotanScale(float canvasWidth, float canvasHeight) {
        NotanImageFragment notanFrag = (NotanImageFragment) this.fragmentManager.findFragmentByTag("notan");
        assert notanFrag != null;
        notanFrag.setAspectRatio(canvasWidth / canvasHeight);
        notanFrag.applySavedLayoutZoom(canvasWidth / canvasHeight);
    }

    /**
     * Same pattern for the fragment tagged "palette": aspect ratio first, then the saved layout
     * zoom with the same ratio.
     */
    private void updatePaletteScale(float canvasWidth, float canvasHeight) {
        PaletteFragment paletteFrag = (PaletteFragment) this.fragmentManager.findFragmentByTag("palette");
        assert paletteFrag != null;
        paletteFrag.setAspectRatio(canvasWidth / canvasHeight);
        paletteFrag.applySavedLayoutZoom(canvasWidth / canvasHeight);
    }

    /**
     * Builds a long toast with a custom view, white medium text on black inside a vertical
     * LinearLayout, telling the user to lock the image. The draw branch posts it to the main
     * looper when the scene is not locked.
     */
    private void showLockImageToast() {
        Toast toast = new Toast(context);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(context);
        tv.setText(R.string.main_lock_image);
        // setTextAppearance(int) exists only from API 23 (M); older devices need the overload that
        // also takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            tv.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.BLACK);
        ll.addView(tv);
        toast.setView(ll);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Exactly one mode branch runs. A returned fragment is the next view to show; null means
     * either that the work was done in place (lock, unlock, save, open) or that the needed state
     * was missing.
     */
    @Override
    public Fragment call() {
        // These locals are declared once and reused across branches, so every branch assigns them
        // before reading them.
        String switchTool;
        String lockState;
        ImageCacheFragment retainedBitmaps;
        Uri uri;
        SceneInfo sceneInfo;
        String fileName;
        // switchTool records what the notan view was opened from: "image" becomes "color",
        // "palette" stays "palette", and any other tool becomes "unchanged". Mode 12 later reads
        // this back through getImageState() to decide which view to return to.
        if (mode == 11) { // show the notan view
            if (currentTool.equals("image")) {
                switchTool = "color";
            } else {
                if (currentTool.equals("palette")) {
                    switchTool = "palette";
                } else {
                    switchTool = "unchanged";
                }
            }
            ImageCacheFragment retainedBitmapFragment = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
            assert retainedBitmapFragment != null;
            sceneInfo = retainedBitmapFragment.getStore();
            // Without a stored scene there is nothing to render, so no fragment is created and
            // currentTool is left as it was.
            if (sceneInfo == null) return null;
            boolean lock = false;
            // lock is true only when the lock state is exactly "locked"; a null state or any other
            // value such as "source" leaves it false. The same test recurs in modes 12 and 17.
            if (sceneInfo.getLockState() != null) {
                lockState = sceneInfo.getLockState();
                if (!lockState.equals("source") && lockState.equals("locked"))
                    lock = true;
            }
            currentTool = "notan";
            // The new tool name is posted before the fragment is returned, so subscribers learn of
            // the switch while the fragment is still being shown.
            EventBus.getDefault().post(new TextHolder(currentTool));
            // The lock flag is passed as 1 or 0, followed by the source marker from above and the
            // orientation captured at construction.
            return NotanImageFragment.newInstance(
                    lock ? 1 : 0,
                    switchTool,
                    interactive,
                    currentOrientation
            );
        } else if (mode == 12) { // recreate the view for the current tool
            // Steps back one level from the current tool: notan returns to the source it was
            // opened from, palette returns to the image, and draw returns to whichever source view
            // it was drawing over.
            switch (currentTool) {
                case "notan":
                    NotanImageFragment notanImageFragment = (NotanImageFragment) this.fragmentManager.findFragmentByTag("notan");
                    assert notanImageFragment != null;
                    String bitmapType = notanImageFragment.getImageState();
                    // "palette" and "color" are the markers that mode 11 passed in as switchTool.
                    // Any other state, such as "unchanged", matches neither test, so the break
                    // below is reached and call() returns null.
                    if (bitmapType.equals("palette")) {
                        currentTool = "palette";
                        EventBus.getDefault().post(new TextHolder(currentTool));
                        return PaletteFragment.newInstance(
                                1
                        );
                    } else if (bitmapType.equals("color")) {
                        currentTool = "image";
                        EventBus.getDefault().post(new TextHolder(currentTool));
                        return ImageOpenFragment.newInstance(
                                1, 1,
                                interactive
                        );
                    }
                    // Reached only for a notan state other than "palette" or "color"; control
                    // leaves the switch and call() returns null without touching currentTool.
                    break;
                case "palette":
                    currentTool = "image";
                    EventBus.getDefault().post(new TextHolder(currentTool));
                    return ImageOpenFragment.newInstance(
                            1, 1,
                            interactive
                    );
                // "image" never appears as a case here, so stepping back from the image view ends
                // in the final return null.
                case "draw":
                    DrawFragment drawFragment = (DrawFragment) this.fragmentManager.findFragmentByTag("draw");
                    assert drawFragment != null;
                    // This local shadows the mode field. Its values follow the numbering that mode
                    // 17 used when it opened the draw view: 0 image, 1 notan, 2 palette. Any other
                    // id returns null.
                    int mode = drawFragment.getImageSourceId();
                    switch (mode) {
                        case 0:
                            currentTool = "image";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            return ImageOpenFragment.newInstance(
                                    1, 1,
                                    interactive
                            );
                        case 1:
                            currentTool = "notan";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
                            assert retainedBitmaps != null;
                            sceneInfo = retainedBitmaps.getStore();
                            if (sceneInfo == null) return null;
                            boolean lock = false;
                            if (sceneInfo.getLockState() != null) {
                                lockState = sceneInfo.getLockState();
                                if (!lockState.equals("source") && lockState.equals("locked"))
                                    lock = true;
                            }
                            // Unlike mode 11, which derives the marker from the current tool, this
                            // branch reads it from the scene's stored source type and falls back
                            // to "unchanged" when that type is null.
                            bitmapType = (sceneInfo.getSourceType() != null) ?
                                    sceneInfo.getSourceType() : "unchanged";
                            return NotanImageFragment.newInstance(
                                    lock ? 1 : 0,
                                    bitmapType,
                                    interactive,
                                    currentOrientation
                            );
                        case 2:
                            currentTool = "palette";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            return PaletteFragment.newInstance(
                                    1
                            );
                    }
            }
        } else if (mode == 13) { // lock the current source
            // Locking only changes the visible fragment. The setter is posted to the main looper
            // because it updates a live view, and the branch always returns null. The "draw" tool
            // has no case here.
            switch (currentTool) {
                case "image":
                    // When the image view is hidden no fragment is looked up and nothing is
                    // locked.
                    if (imageVisible) {
                        ImageOpenFragment imageFrag = (ImageOpenFragment) this.fragmentManager.findFragmentByTag("image");
                        // The fragment reference is captured now, but the setter runs later on the
                        // main thread.
                        new Handler(Looper.getMainLooper()).post(() -> imageFrag.setLocked(true));
                    }
                    break;
                case "notan":
                    NotanImageFragment notanFrag = (NotanImageFragment) this.fragmentManager.findFragmentByTag("notan");
                    new Handler(Looper.getMainLooper()).post(() -> notanFrag.setImageLocked(true));
                    break;
                case "palette":
                    PaletteFragment paletteFrag = (PaletteFragment) this.fragmentManager.findFragmentByTag("palette");
                    new Handler(Looper.getMainLooper()).post(() -> paletteFrag.setLocked(true));
                    break;
            }
        } else if (mode == 14) { // unlock the current source
            // Unlock mirrors mode 13 for the three source tools. For "draw" it also removes the
            // drawing fragment and returns the source view stored in the scene, so leaving the
            // draw view is tied to unlocking.
            DrawFragment drawFragment;
            switch (currentTool) {
                case "image":
                    if (imageVisible) {
                        ImageOpenFragment imageFrag = (ImageOpenFragment) this.fragmentManager.findFragmentByTag("image");
                        new Handler(Looper.getMainLooper()).post(() -> imageFrag.setLocked(false));
                    }
                    break;
                case "notan":
                    NotanImageFragment notanFrag = (NotanImageFragment) this.fragmentManager.findFragmentByTag("notan");
                    new Handler(Looper.getMainLooper()).post(() -> notanFrag.setImageLocked(false));
                    break;
                case "palette":
                    PaletteFragment paletteFrag = (PaletteFragment) this.fragmentManager.findFragmentByTag("palette");
                    new Handler(Looper.getMainLooper()).post(() -> paletteFrag.setLocked(false));
                    break;
                // The transaction that removes the draw fragment is committed before the
                // replacement is chosen. The switch reads the source type straight from the store,
                // so a store or source type of null is not handled here.
                case "draw":
                    drawFragment = (DrawFragment) this.fragmentManager.findFragmentByTag("draw");
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    assert drawFragment != null;
                    transaction.remove(drawFragment);
                    transaction.commit();
                    retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
                    assert retainedBitmaps != null;
                    // The stored source type picks the view to return: "notan", "color" or
                    // "palette". Any other value leaves the draw fragment removed and returns
                    // null.
                    switch (retainedBitmaps.getStore().getSourceType()) {
                        case "notan":
                            currentTool = "notan";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            // Returned with the lock flag 0 and the marker "unchanged", because
                            // the source is being unlocked.
                            return
                                    NotanImageFragment.newInstance(
                                            0,
                                            "unchanged",
                                            interactive,
                                            currentOrientation
                                    );
                        case "color":
                            currentTool = "image";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            return ImageOpenFragment.newInstance(
                                    1, 1,
                                    interactive
                            );
                        case "palette":
                            currentTool = "palette";
                            EventBus.getDefault().post(new TextHolder(currentTool));
                            // The palette view is created here with 0, while the other branches in
                            // this method pass 1.
                            return
                                    PaletteFragment.newInstance(
                                            0
                                    );

                    }
            }
        } else if (mode == 15) { // save the layout
            // Collects the scene state and the current preference values into one object, which is
            // then written as JSON under the app's files directory.
            SketchSettings sketchSettings = new SketchSettings();
            // The visible fragment saves its zoom or view state first, presumably into the shared
            // store, before the scene is read below; the image view is skipped when it is hidden.
            switch (currentTool) {
                case "notan":
                    NotanImageFragment notanFrag = (NotanImageFragment) this.fragmentManager.findFragmentByTag("notan");
                    assert notanFrag != null;
                    notanFrag.saveViewState();
                    break;
                case "image":
                    if (imageVisible) {
                        ImageOpenFragment imageFrag = (ImageOpenFragment) this.fragmentManager.findFragmentByTag("image");
                        assert imageFrag != null;
                        imageFrag.saveZoomState();
                    }
                    break;
                case "palette":
                    PaletteFragment paletteFrag = (PaletteFragment) this.fragmentManager.findFragmentByTag("palette");
                    assert paletteFrag != null;
                    paletteFrag.saveZoomState();
                    break;
            }
            // The store is used without a null check here, unlike modes 11, 12 and 17.
            retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
            assert retainedBitmaps != null;
            sceneInfo = retainedBitmaps.getStore();
            uri = sceneInfo.getImageUri();
            boolean fileError = false;
            fileName = "";
            // The file name comes from the image URI's path, and a missing URI or a null path both
            // lead to the error dialog.
            if (uri != null) {
                fileName = uri.getPath();
                if (fileName != null) {
                    // Any character other than a letter, digit, dot or hyphen becomes "_", and
                    // leading underscores are then removed. For example
                    // "/external/images/media/42" becomes "_external_images_media_42" and then
                    // "external_images_media_42".
                    fileName = fileName.replaceAll("[^a-zA-Z0-9.\\-]", "_");
                    fileName = fileName.replaceAll("^_+", "");
                } else fileError = true;
            } else {
                fileError = true;
            }
            // The dialog is shown through a new transaction and null is returned, so no file is
            // written and layoutFileName keeps its old value.
            if (fileError) {
                String title = context.getString(R.string.main_layout_save_error_title);
                String body = context.getString(R.string.main_layout_save_error_body);
                androidx.fragment.app.FragmentTransaction dialogFragmentTransaction =
                        args.getFragmentManager().beginTransaction();
                MessageDialog dialogFragment = MessageDialog.newInstance(title, body);
                dialogFragment.show(dialogFragmentTransaction, "dialog");
                return null;
            }

            // The start zoom is read without a null check and must exist in the scene. Its zoom
            // and center go into the file alongside the end zoom.
            ZoomState sceneFileZoomState = sceneInfo.getStartZoom();
            float dialogZoom = sceneFileZoomState.getZoom();
            PointF dialogCenter = sceneFileZoomState.getCenter();
            PointF center = new PointF(0.5f, 0.5f);
            ArrayList<PointPair> layers = sceneInfo.getLayers();
            // Defaults for a scene with no end zoom: zoom 1.0, center (0.5, 0.5) and color index
            // 1. All three are replaced only when an end zoom is stored.
            float endZoom = 1.0f;
            int colorIndex = 1;
            ZoomState endZoomState = sceneInfo.getEndZoom();
            if (endZoomState != null) {
                endZoom = endZoomState.getZoom();
                center = endZoomState.getCenter();
                colorIndex = sceneInfo.getOrder();
            }
            // The palette colors held by the cache fragment are saved along with the layers.
            ArrayList<PaletteColor> colors = retainedBitmaps.getItems();
            assert fileName != null;
            // The scene label and the field receive the same "<name>.json" value; mode 16 later
            // uses this label to find the file, so a saved scene can be reopened by name.
            sceneInfo.setLabel(layoutFileName = fileName + ".json");

            // Each preference is read with a default, so a key that was never written still yields
            // a value for the file. Mode 16 writes back to exactly these keys.
            SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
            float oldCanvasFHeight = prefs.getFloat("p-canvas_f_height", 11.0f);
            float oldCanvasFWidth = prefs.getFloat("p-canvas_f_width", 14.0f);
            String oldCanvasUnit = prefs.getString("p-canvas_unit", "in");
            boolean hasLayoutResolution = prefs.getBoolean("p-has_layout_resolution", false);
            int layoutImageScale = prefs.getInt("p-layout_image_scale", 1);
            float tmpRotation = prefs.getFloat("p-rotation", 0.0f);
            int savedNotanLevels = prefs.getInt("p-notan-levels", 3);
            float savedLayoutViewResolution = prefs.getFloat("p-layout_view_resolution", 0.75f);
            int savedBlurIndex = prefs.getInt("p-notan-blur-index", 10);
            int colorType = prefs.getInt("p-notan-color-type", 0);
            float tintLuminance = prefs.getFloat("p-notan-tint-luminance", 80.0f);
            float toneLuminance = prefs.getFloat("p-notan-tone-luminance", 20.0f);
            float customTintLuminance = prefs.getFloat("p-custom-tint-luminance", 80.0f);
            float customToneLuminance = prefs.getFloat("p-custom-tone-luminance", 20.0f);
            float customHue = prefs.getFloat("p-custom-hue", 12.0f);
            float customSat = prefs.getFloat("p-custom-sat", 38.0f);
            int tintBarIndex = prefs.getInt("p-notan-tintbar-index", 20);
            int toneBarIndex = prefs.getInt("p-notan-tonebar-index", 80);
            //grid
            int gridRows = prefs.getInt("p-grid-rows", 3);
            int gridCols = prefs.getInt("p-grid-cols", 3);
            int gridMajorLineColor = prefs.getInt("p-grid-major-line-color", Color.BLUE);
            int gridMinorLineColor = prefs.getInt("p-grid-minor-line-color", Color.RED);
            int gridMajorLineWidth = prefs.getInt("p-grid-major-line-width", defaultLineWidth);
            // The minor grid width defaults to half the default line width, truncated by the int
            // cast: a width of 5 gives 2.
            int gridMinorLineWidth = prefs.getInt("p-grid-minor-line-width", (int) (defaultLineWidth * .5));
            int gridAlpha = prefs.getInt("p-grid-alpha", 128);
            float gridSaturation = prefs.getFloat("p-grid-saturation", 1.0f);
            float gridValue = prefs.getFloat("p-grid-value", 1.0f);
            boolean gridShowMinor = prefs.getBoolean("p-grid-show-minor", false);
            int SavedPointSize = prefs.getInt("p-point_size", 9);
            int SavedFacetSize = prefs.getInt("p-facet_size", 3);
            int SavedColorZones = prefs.getInt("p-color_zones", 10);
            int SavedValueRange = prefs.getInt("p-value_range", 20);
            int SavedHueRange = prefs.getInt("p-hue_range", 25);
            int SavedSatRange = prefs.getInt("p-sat_range", 30);
            String SavedColorSource = prefs.getString("p-color_source", "palette");
            String SavedPhotoStyle = prefs.getString("p-photo_style", "pixelmatch");
            int SavedRenderPasses = prefs.getInt("p-render_passes", 1);
            int savedPosterBrushSize = prefs.getInt("p-poster_brush_size", 5);
            // imageLocked is true only when the state is exactly "locked"; a null state counts as
            // unlocked, as in the other branches.
            boolean imageLocked = "locked".equals(sceneInfo.getLockState());

            // color shift settings
            int savedHueShiftType = prefs.getInt("p-colorshift-hue-shift-type", 0);
            int savedFixedHueShift = prefs.getInt("p-colorshift-fixed-hue-shift", 24);
            int savedHueSegmentsIdx = prefs.getInt("p-colorshift-hue-segments-idx", 8);
            int savedMaxRandShift = prefs.getInt("p-colorshift-hue-max-rand-shift", 24);
            int savedSatShift = prefs.getInt("p-colorshift-sat-shift", 0);
            int savedLumShift = prefs.getInt("p-colorshift-lum-shift", 0);
            boolean savedBidirectional = prefs.getBoolean("p-colorshift-bidirectional", false);
            boolean savedUseValue = prefs.getBoolean("p-colorshift-value-based", false);
            // The default is half the notan level count by integer division: 3 levels give 1.
            int savedSelectedLevel = prefs.getInt("p-colorshift-selected-level", savedNotanLevels / 2);
            int savedNotanLevelsForColorShift = prefs.getInt("p-colorshift-saved-notan-levels", 3);
            // Both lists are kept as the comma-separated text found in preferences and saved as-is
            // without parsing.
            String savedHueshiftsByValue = prefs.getString("p-colorshift-saved-hueshifts-by-value", "100,100,100,100,100,100,100,100,100");
            String savedHuesegmentShifts = prefs.getString("p-colorshift-saved-huesegment-shifts",
                "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");

            // Which SketchSettings setter carries which value is set only by its pairing with the
            // getter that mode 16 reads it back from. Changing one side without the other moves a
            // value into the wrong preference when the file is loaded.
            sketchSettings.setFrameHeight(oldCanvasFHeight);
            sketchSettings.setFrameWidth(oldCanvasFWidth);
            sketchSettings.setTitle(oldCanvasUnit);
            sketchSettings.setHidden(hasLayoutResolution);
            sketchSettings.setColor(layoutImageScale);
            sketchSettings.setCanvasRotation(tmpRotation);
            sketchSettings.setBrightness(dialogZoom);
            sketchSettings.setStartCenterX(dialogCenter.x);
            sketchSettings.setStartCenterY(dialogCenter.y);
            sketchSettings.setMaxSize(savedNotanLevels);
            sketchSettings.setHue(savedLayoutViewResolution);
            sketchSettings.setStepCount(savedBlurIndex);
            sketchSettings.setPageIndex(colorType);
            sketchSettings.setShadows(tintLuminance);
            sketchSettings.setHighlights(toneLuminance);
            sketchSettings.setTemperature(customTintLuminance);
            sketchSettings.setCustomToneLuminance(customToneLuminance);
            sketchSettings.setSharpness(customHue);
            sketchSettings.setBlur(customSat);
            sketchSettings.setIterations(tintBarIndex);
            sketchSettings.setRadius(toneBarIndex);
            sketchSettings.setInset(SavedPointSize);
            sketchSettings.setOutset(SavedFacetSize);
            sketchSettings.setDepth(SavedColorZones);
            sketchSettings.setDensity(SavedValueRange);
            sketchSettings.setThickness(SavedHueRange);
            sketchSettings.setPadding(SavedSatRange);
            sketchSettings.setLayerIndex(SavedRenderPasses);
            sketchSettings.setSketchNote(SavedColorSource);
            sketchSettings.setPhotoStyle(SavedPhotoStyle);
            sketchSettings.setCanvasWidth(savedPosterBrushSize);
            // grid settings
            sketchSettings.setBrushSize(gridRows);
            sketchSettings.setTopMargin(gridCols);
            sketchSettings.setLeftMargin(gridMajorLineColor);
            sketchSettings.setBottomMargin(gridMinorLineColor);
            sketchSettings.setRightMargin(gridMajorLineWidth);
            sketchSettings.setCropLeft(gridMinorLineWidth);
            sketchSettings.setCropTop(gridAlpha);
            sketchSettings.setStrokeWidth(gridSaturation);
            sketchSettings.setStrokeSoftness(gridValue);
            sketchSettings.setSnapToGrid(gridShowMinor);

            // The layers, end zoom, center and color index come from the scene, not from
            // preferences. Mode 16 restores them into the scene only under its own conditions.
            sketchSettings.setPointPairs(layers);
            sketchSettings.setZoomLevel(endZoom);
            sketchSettings.setOffsetX(center.x);
            sketchSettings.setOffsetY(center.y);
            sketchSettings.setColorIndex(colorIndex);
            sketchSettings.setFilters(colors);
            // The lock flag is stored too, although mode 16 does not read it back.
            sketchSettings.setSymmetric(imageLocked);

            // color shift settings
            sketchSettings.setSampleSize(savedHueShiftType);
            sketchSettings.setEdgeSize(savedFixedHueShift);
            sketchSettings.setFrameCount(savedHueSegmentsIdx);
            sketchSettings.setGapSize(savedMaxRandShift);
            sketchSettings.setAnchorIndex(savedSatShift);
            sketchSettings.setBlendMode(savedLumShift);
            sketchSettings.setVisible(savedBidirectional);
            sketchSettings.setFlipped(savedUseValue);
            sketchSettings.setTileCount(savedSelectedLevel);
            sketchSettings.setRotation(savedNotanLevelsForColorShift);
            sketchSettings.setOutputPath(savedHueshiftsByValue);
            sketchSettings.setLabel(savedHuesegmentShifts);

            // The file goes to files/layouts/<name>.json. mkdirs() creates the folder when it is
            // missing, and FileWriter replaces any earlier file with the same name.
            if (!Objects.equals(layoutFileName, "")) {
                File subdirectory = new File(context.getFilesDir(), "layouts");
                subdirectory.mkdirs();
                File file = new File(subdirectory, layoutFileName);
                Gson gSon = new Gson();
                // Gson serializes the whole SketchSettings object, including the layer and color
                // lists, into one JSON string.
                String json = gSon.toJson(sketchSettings);
                try {
                    FileWriter fw = new FileWriter(file);
                    fw.write(json);
                    fw.close();
                    // The FlagHolder and the toast follow only a successful write; a failed write
                    // is only printed. The toast is posted to the main thread, where it can show.
                    EventBus.getDefault().post(new FlagHolder(true));
                    new Handler(Looper.getMainLooper()).post(
                        () -> Toast.makeText(context, R.string.layout_saved, Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    // Any failure while writing is only printed: no event or toast follows, and
                    // call() goes on to return null.
                    e.printStackTrace();
                }
            }
        } else if (mode == 16) { // open the layout
            // Loads a saved layout. The file's values are written back into preferences, the zoom,
            // layers and colors are restored into the scene, and the visible view is asked to
            // rescale.
            retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
            assert retainedBitmaps != null;
            sceneInfo = retainedBitmaps.getStore();
            if (sceneInfo != null) {
                // When a scene exists, its label replaces the name from the arguments, so the file
                // opened is the one that the last save named.
                this.layoutFileName = sceneInfo.getLabel();
            }
            // An empty name shows the same error dialog as a failed save and returns null. A null
            // label from the scene would fail on this equals call instead.
            if (this.layoutFileName.equals("")) {
                String title = context.getString(R.string.main_layout_save_error_title);
                String body = context.getString(R.string.main_layout_save_error_body);
                androidx.fragment.app.FragmentTransaction dialogFragmentTransaction =
                        args.getFragmentManager().beginTransaction();
                MessageDialog dialogFragment = MessageDialog.newInstance(title, body);
                dialogFragment.show(dialogFragmentTransaction, "dialog");
                return null;
            }
            // This is the same folder that the save branch writes to.
            File subdirectory = new File(context.getFilesDir(), "layouts");
            File file = new File(subdirectory, layoutFileName);
            PointF savedPosition = new PointF();
            PointF savedOffset = new PointF();
            Gson gSon = new Gson();
            // The reader is closed however the try ends.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                // The parse fills a new SketchSettings from the JSON. A missing or unreadable
                // file, or bad JSON, sends control to the catch below, leaving preferences and the
                // scene unchanged.
                SketchSettings sketchSettings = gSon.fromJson(br, SketchSettings.class);
                float canvasFHeight = sketchSettings.getFrameHeight();
                float canvasFWidth = sketchSettings.getFrameWidth();
                String canvasUnit = sketchSettings.getTitle();
                boolean hasLayoutResolution = sketchSettings.isHidden();
                int layoutImageScale = sketchSettings.getColor();
                float tmpRotation = sketchSettings.getCanvasRotation();
                float savedZoom = sketchSettings.getBrightness();
                savedPosition.x = sketchSettings.getStartCenterX();
                savedPosition.y = sketchSettings.getStartCenterY();
                int savedNotanLevels = sketchSettings.getMaxSize();
                float savedLayoutViewResolution = sketchSettings.getHue();
                int savedBlurIndex = sketchSettings.getStepCount();
                int colorType = sketchSettings.getPageIndex();
                float tintLuminance = sketchSettings.getShadows();
                float toneLuminance = sketchSettings.getHighlights();
                float customTintLuminance = sketchSettings.getTemperature();
                float customToneLuminance = sketchSettings.getCustomToneLuminance();
                float customHue = sketchSettings.getSharpness();
                float customSat = sketchSettings.getBlur();
                int tintBarIndex = sketchSettings.getIterations();
                int toneBarIndex = sketchSettings.getRadius();
                int SavedPointSize = sketchSettings.getInset();
                int SavedFacetSize = sketchSettings.getOutset();
                int SavedColorZones = sketchSettings.getDepth();
                int SavedValueRange = sketchSettings.getDensity();
                int SavedHueRange = sketchSettings.getThickness();
                int SavedSatRange = sketchSettings.getPadding();
                int SavedRenderPasses = sketchSettings.getLayerIndex();
                String SavedColorSource = sketchSettings.getSketchNote();
                String SavedPhotoStyle = sketchSettings.getPhotoStyle();
                int savedPosterBrushSize = sketchSettings.getCanvasWidth();
                // grid settings
                int gridRows = sketchSettings.getBrushSize();
                int gridCols = sketchSettings.getTopMargin();
                int gridMajorLineColor = sketchSettings.getLeftMargin();
                int gridMinorLineColor = sketchSettings.getBottomMargin();
                int gridMajorLineWidth = sketchSettings.getRightMargin();
                int gridMinorLineWidth = sketchSettings.getCropLeft();
                int gridAlpha = sketchSettings.getCropTop();
                float gridSaturation = sketchSettings.getStrokeWidth();
                float gridValue = sketchSettings.getStrokeSoftness();
                boolean gridShowMinor = sketchSettings.isSnapToGrid();
                float savedEndZoom = sketchSettings.getZoomLevel();
                savedOffset.x = sketchSettings.getOffsetX();
                savedOffset.y = sketchSettings.getOffsetY();
                int colorIndex = sketchSettings.getColorIndex();
                ArrayList<PointPair> savedLayers = sketchSettings.getPointPairs();
                ArrayList<PaletteColor> colors = sketchSettings.getFilters();

                // color shift settings
                int savedHueShiftType = sketchSettings.getSampleSize();
                int savedFixedHueShift = sketchSettings.getEdgeSize();
                int savedHueSegmentsIdx = sketchSettings.getFrameCount();
                int savedMaxRandShift = sketchSettings.getGapSize();
                int savedSatShift = sketchSettings.getAnchorIndex();
                int savedLumShift = sketchSettings.getBlendMode();
                boolean savedBidirectional = sketchSettings.isVisible();
                boolean savedUseValue = sketchSettings.isFlipped();
                int savedSelectedLevel = sketchSettings.getTileCount();
                int savedNotanLevelsForColorShift = sketchSettings.getRotation();
                String savedHueshiftsByValue = sketchSettings.getOutputPath();
                String savedHuesegmentShifts = sketchSettings.getLabel();

                // Store the loaded settings in SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                // All writes go through a single editor. Nothing reaches the stored preferences
                // until an apply() is called.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("p-canvas_f_height", canvasFHeight);
                editor.putFloat("p-canvas_f_width", canvasFWidth);
                editor.putString("p-canvas_unit", canvasUnit);
                editor.putBoolean("p-has_layout_resolution", hasLayoutResolution);
                editor.putInt("p-layout_image_scale", layoutImageScale);
                editor.putFloat("p-rotation", tmpRotation);
                editor.putFloat("p-layout_view_resolution", savedLayoutViewResolution);
                editor.putInt("p-notan-levels", savedNotanLevels);
                editor.putInt("p-notan-blur-index", savedBlurIndex);
                editor.putInt("p-notan-color-type", colorType);
                editor.putFloat("p-notan-tint-luminance", tintLuminance);
                editor.putFloat("p-notan-tone-luminance", toneLuminance);
                editor.putFloat("p-custom-tint-luminance", customTintLuminance);
                editor.putFloat("p-custom-tone-luminance", customToneLuminance);
                editor.putFloat("p-custom-hue", customHue);
                editor.putFloat("p-custom-sat", customSat);
                editor.putInt("p-notan-tintbar-index", tintBarIndex);
                editor.putInt("p-notan-tonebar-index", toneBarIndex);
                //grid settings
                editor.putInt("p-grid-rows", gridRows).apply();
                editor.putInt("p-grid-cols", gridCols).apply();
                editor.putInt("p-grid-major-line-color", gridMajorLineColor).apply();
                editor.putInt("p-grid-minor-line-color", gridMinorLineColor).apply();
                editor.putInt("p-grid-major-line-width", gridMajorLineWidth).apply();
                editor.putInt("p-grid-minor-line-width", gridMinorLineWidth).apply();
                editor.putInt("p-grid-alpha", gridAlpha).apply();
                editor.putFloat("p-grid-saturation", gridSaturation).apply();
                editor.putFloat("p-grid-value", gridValue).apply();
                editor.putBoolean("p-grid-show-minor", gridShowMinor).apply();
                editor.putInt("p-point_size", SavedPointSize);
                editor.putInt("p-facet_size", SavedFacetSize);
                editor.putInt("p-color_zones", SavedColorZones);
                editor.putInt("p-value_range", SavedValueRange);
                editor.putInt("p-hue_range", SavedHueRange);
                editor.putInt("p-sat_range", SavedSatRange);
                editor.putInt("p-render_passes", SavedRenderPasses);
                editor.putString("p-color_source", SavedColorSource);
                editor.putString("p-photo_style", SavedPhotoStyle);
                editor.putInt("p-poster_brush_size", savedPosterBrushSize);

                // color shift settings
                editor.putInt("p-colorshift-hue-shift-type", savedHueShiftType);
                editor.putInt("p-colorshift-fixed-hue-shift", savedFixedHueShift);
                editor.putInt("p-colorshift-hue-segments-idx", savedHueSegmentsIdx);
                editor.putInt("p-colorshift-hue-max-rand-shift", savedMaxRandShift);
                editor.putInt("p-colorshift-sat-shift", savedSatShift);
                editor.putInt("p-colorshift-lum-shift", savedLumShift);
                editor.putBoolean("p-colorshift-bidirectional", savedBidirectional);
                editor.putBoolean("p-colorshift-value-based", savedUseValue);
                editor.putInt("p-colorshift-selected-level", savedSelectedLevel);
                editor.putInt("p-colorshift-saved-notan-levels", savedNotanLevelsForColorShift);
                editor.putString("p-colorshift-saved-hueshifts-by-value", savedHueshiftsByValue);
                editor.putString("p-colorshift-saved-huesegment-shifts", savedHuesegmentShifts);

                editor.apply();
                // Start and end zoom objects are rebuilt from the saved zoom levels and centers,
                // but only installed if the checks below pass.
                ZoomState startZoomState = new ZoomState();
                startZoomState.setZoom(savedZoom);
                startZoomState.setCenter(savedPosition);
                ZoomState endZoomState = new ZoomState();
                endZoomState.setZoom(savedEndZoom);
                endZoomState.setCenter(savedOffset);
                // The store is fetched again here and used without a null check, so a missing
                // scene throws and is caught below.
                retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
                sceneInfo = retainedBitmaps.getStore();
                // A center at or below 0.001 on either axis is taken as "no value", so a file
                // whose center is 0,0 leaves the scene's current start zoom in place. The end zoom
                // uses the same rule.
                if (savedPosition.x > .001f && savedPosition.y > .001f)
                    sceneInfo.setStartZoom(startZoomState);
                if (savedOffset.x > .001f && savedOffset.y > .001f)
                    sceneInfo.setEndZoom(endZoomState);
                // The layer order is restored only together with the layers; when a file has no
                // layer list both stay as they were.
                if (savedLayers != null) {
                    sceneInfo.setLayers(savedLayers);
                    sceneInfo.setOrder(colorIndex);
                }
                // A null color list keeps the cache fragment's current palette colors.
                if (colors != null) retainedBitmaps.setItems(colors);

                // The rescale is posted to the main thread for the visible source view only;
                // "draw" and a hidden image view get no update.
                switch (currentTool) {
                    case "image":
                        if (imageVisible) {
                            // The lambda captures the loaded canvas size, and the helper divides
                            // width by height: 14 by 11 gives about 1.27.
                            new Handler(Looper.getMainLooper()).post(
                                () -> updateImageScale(canvasFWidth, canvasFHeight)
                            );

                        }
                        break;
                    case "notan":
                        new Handler(Looper.getMainLooper()).post(
                            () -> updateNotanScale(canvasFWidth, canvasFHeight)
                        );
                        break;
                    case "palette":
                        new Handler(Looper.getMainLooper()).post(
                            () -> updatePaletteScale(canvasFWidth, canvasFHeight)
                        );
                        break;
                }
            } catch (Exception e) {
                // A failure anywhere in the load is only printed and call() returns null.
                // Preferences applied before the failure stay written.
                e.printStackTrace();
            }
        } else if (mode == 17) { // switch to drawing
            // Opens the drawing view over the current source, but only once the scene is locked;
            // otherwise only a toast is shown.
            retainedBitmaps = (ImageCacheFragment) this.fragmentManager.findFragmentByTag("retainedBitmaps");
            assert retainedBitmaps != null;
            SceneInfo sceneFileInfo = retainedBitmaps.getStore();
            if (sceneFileInfo == null) return null;
            boolean lock = false;
            if (sceneFileInfo.getLockState() != null) {
                lockState = sceneFileInfo.getLockState();
                if (!lockState.equals("source") && lockState.equals("locked"))
                    lock = true;
            }
            // The source id recorded here is what mode 12 reads through getImageSourceId() to go
            // back: 0 image, 1 notan, 2 palette. Any other tool keeps 0.
            int imageSourceId = 0;
            switch (currentTool) {
                case "image":
                    imageSourceId = 0;
                    break;
                case "notan":
                    imageSourceId = 1;
                    break;
                case "palette":
                    imageSourceId = 2;
                    break;
            }
            // Drawing needs a lock state of exactly "locked"; any other state leaves currentTool
            // unchanged and returns null.
            if (lock) {
                currentTool = "draw";
                EventBus.getDefault().post(new TextHolder(currentTool));
                // The orientation is read from the current configuration here, while modes 11 and
                // 12 pass the orientation captured at construction.
                int orientation = context.getResources().getConfiguration().orientation;
                return DrawFragment.newInstance(
                        imageSourceId,
                        interactive,
                        orientation
                );
            } else {
                // The toast is built and shown on the main looper through a method reference.
                new Handler(Looper.getMainLooper()).post(this::showLockImageToast);
            }
        }


        // Common result for the in-place modes (13, 15, 16), for an unknown mode, and for any case
        // above that matched nothing.
        return null;
    }

}

/*
 * Drives the values screen of MainActivity end to end under Robolectric, as a user would.
 * openValues writes the image to storage, answers the file picker, waits for the source bitmap and
 * then opens the values view. The tests then work the toolbar popups, the settings dialog, the
 * compare camera and the screenshot save. Rendering runs off the main thread, so each step ends
 * with idle, waitFor or render, which poll the main looper until the next bitmap object is shown.
 * Popups live in their own windows and are found through popupView. The @Before and @After methods
 * reset the process-wide EventBus and CameraX provider so tests do not affect each other.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.velvitra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import velvitra.com.palette.PaletteStore;

/**
 * The values (notan) screen, opened as a user does: Images > File answered with a PNG whose top
 * half is a grey ramp and whose bottom half is red on the left and blue on the right, then
 * Views > Show image values. Red and blue both fall in the darkest of the default three levels.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuesScreenTest {
    /**
     * Kept so a test can rotate the running activity with configurationChange.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by the camera tests, so that shutDownCamera has a provider to release; it stays
     * null otherwise.
     */
    private ProcessCameraProvider cameraProvider;

    @Before
    public void freshEventBus() {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @After
    public void shutDownCamera() throws Exception {
        // CameraX's provider outlives each test's activity.
        if (cameraProvider != null) {
            // get() blocks until shutdown has finished, so no camera is still bound when the next
            // test starts.
            cameraProvider.shutdownAsync().get();
        }
    }

    /** A back camera with zoom 1 to 8 and outputs that fit the screen, played before the activity. */
    private static void playBackCamera() {
        // Must run before openValues, because the camera manager has to list this camera before
        // CameraX looks for one.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // With a zoom ratio range of 1 to 8, CameraX's linear zoom from 0 to 1 covers these
        // ratios; the compare test reads that linear value back.
        shadowOf(chars).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // PRIVATE, YUV_420_888 and BLOB as the hardware reports them.
        for (int format : new int[] {0x22, 0x23, 0x21}) {
            // Every format gets the same three sizes, so any output resolution CameraX picks
            // exists for all three formats.
            for (Size size : new Size[] {new Size(320, 240), new Size(640, 360), new Size(1920, 1080)}) {
                map.addOutputSize(format, size);
            }
        }
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // The camera is registered under id "0" on the application's CameraManager, which the
        // activity also uses.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", chars);
    }

    private void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Background work such as decoding and rendering posts its result to the main thread, so each
     * poll sleeps in real time and then idles the looper. At most 1000 polls of 10 ms each, about
     * 10 s; after that the final assert fails the test instead of letting it hang.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * group and child are indices into the drawer's expandable menu; per the class comment, (0, 1)
     * is Images > File and (1, 1) is Views > Show image values.
     */
    private void clickDrawer(int group, int child) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        list.expandGroup(group);
        // The idle lets the expanded group lay out its child rows before the flat position is
        // looked up.
        idle();
        // The packed group and child position is turned into a flat row index, because
        // performItemClick works on flat rows; a null view is passed because only the position is
        // used.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    /**
     * levels and halftones are written to preferences before the image loads, so the first render
     * already uses them; palette lists the colours added to the image's palette store before the
     * values view opens.
     */
    private void openValues(int levels, boolean halftones, int... palette) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getSharedPreferences("myAppPrefs", 0).edit().putInt("p-notan-levels", levels)
                .putBoolean("p-notan-show-halftones", halftones).commit();
        // Looked up by tag after setup(), so the retained fragment already exists; the lambdas
        // below read the loaded bitmap from it.
        ImageCacheFragment cache = (ImageCacheFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // v runs from 0 at x = 0 to 255 at x = 199; for example x = 100 gives 25500 / 199
                // = 128 under integer division.
                int v = x * 255 / 199;
                // Rows above y = 50 hold the ramp; below, columns under 100 are red and the rest
                // blue.
                photo.setPixel(x, y, y < 50 ? Color.rgb(v, v, v) : x < 100 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // FileProvider keeps the first test's storage root in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        clickDrawer(0, 1);
        // Selecting File starts a picker for a result; that intent is taken from the shadow and
        // answered with a content URI for the written file, as a picker app would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.velvitra.fileprovider", file)));
        // The load runs off the main thread, so the test polls until the cache holds the decoded
        // source bitmap.
        waitFor(() -> cache.getBitmap("sourceBitmap") != null);
        // A store built for "image" with the same cache; colours added here are what the palette
        // popup shows later.
        PaletteStore store = new PaletteStore(new WeakReference<>(activity), cache, "image");
        for (int color : palette) {
            store.addColor(color);
        }
        clickDrawer(1, 1);
        // Both conditions are needed: a bitmap is shown and the progress bar has gone, so the
        // first render has finished.
        waitFor(() -> shown() != null && activity.findViewById(R.id.notanProgressBar).getVisibility() == View.GONE);
    }

    private Bitmap shown() {
        View view = activity.findViewById(R.id.touchNotanView);
        // Null while the values view has not been inflated or its drawable is not a bitmap, so
        // waitFor can poll this safely.
        Drawable drawable = view == null ? null : ((TouchImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the action and waits for the render it starts. */
    private Bitmap render(Runnable action) throws InterruptedException {
        // The check compares object identity: a new render must show a new Bitmap object. If the
        // action leaves the same object in place, waitFor fails after its timeout.
        Bitmap before = shown();
        action.run();
        waitFor(() -> shown() != before);
        return shown();
    }

    /** The distinct colours along the ramp row. */
    private static Set<Integer> rampTones(Bitmap values) {
        Set<Integer> tones = new TreeSet<>();
        for (int x = 0; x < values.getWidth(); x++) {
            // Sampled at a quarter of the height, which falls in the ramp half; the TreeSet keeps
            // each colour once.
            tones.add(values.getPixel(x, values.getHeight() / 4));
        }
        return tones;
    }

    private static boolean isGrey(int color) {
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    private static int red(Bitmap values) {
        // A quarter in from the left and three quarters down lies in the red half of the bottom
        // band; blue() samples the matching point on the right.
        return values.getPixel(values.getWidth() / 4, values.getHeight() * 3 / 4);
    }

    private static int blue(Bitmap values) {
        return values.getPixel(values.getWidth() * 3 / 4, values.getHeight() * 3 / 4);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T popupView(int id) {
        // Popups are added to the window manager as separate root views, so they are searched
        // there rather than under the activity's content.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            View view = root.findViewById(id);
            // isShown skips views that are still registered but hidden; the first visible match is
            // returned.
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        return null;
    }

    private static void press(View view, float x, float y, Duration hold) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor advances the clock by the hold while running delayed tasks, so a long hold lets
        // a long-press callback fire before the UP arrives; Duration.ZERO gives a tap.
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the values image at the point that shows bitmap pixel (x, y). */
    private void pressImage(int x, int y, Duration hold) {
        TouchImageView view = activity.findViewById(R.id.touchNotanView);
        // The 0.5 offset aims at the pixel's centre; the image matrix then maps bitmap coordinates
        // to view coordinates under the current zoom and pan.
        float[] point = {x + 0.5f, y + 0.5f};
        view.getImageMatrix().mapPoints(point);
        press(view, point[0], point[1], hold);
    }

    /** Levels popup: select level 1 of 3 (the darkest), then SHOW. */
    private Bitmap colourDarkestLevel() throws InterruptedException {
        activity.findViewById(R.id.tb_notan_levels).performClick();
        // The popup shows asynchronously, so the test waits for its grid before clicking it.
        waitFor(() -> popupView(R.id.levelsGridView) != null);
        AdapterView<?> grid = popupView(R.id.levelsGridView);
        // Position 0 is level 1; the SHOW button is then pressed by touch at (1, 1), inside its
        // bounds.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return render(() -> press(popupView(R.id.levelsUpdate), 1, 1, Duration.ZERO));
    }

    @Test
    public void aGreyRampShowsTheSetNumberOfBands() throws Exception {
        openValues(4, false);
        Bitmap values = shown();
        // last starts at 0, which no opaque pixel equals, so the first column always counts as the
        // first band.
        int last = 0;
        int bands = 0;
        for (int x = 0; x < values.getWidth(); x++) {
            int tone = values.getPixel(x, values.getHeight() / 4);
            // Each tone must be grey and no darker than the one to its left, so the bands step up
            // from dark to light along the ramp.
            assertTrue(isGrey(tone) && Color.red(tone) >= Color.red(last));
            bands += tone == last ? 0 : 1;
            last = tone;
        }
        assertEquals(4, bands);
    }

    @Test
    public void valueSettingsRenderAgainLive() throws Exception {
        openValues(3, true);
        // With halftones on, 3 levels give 9 distinct tones along the ramp.
        assertEquals(9, rampTones(shown()).size());
        // Opens the values settings dialog, which is found below by its fragment tag
        // "notanDialog".
        clickDrawer(3, 5);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("notanDialog")).requireView();
        // Turning halftones off leaves one tone per level, so 3.
        assertEquals(3, rampTones(render(() -> dialog.findViewById(R.id.show_halftones).performClick())).size());
        Spinner levels = dialog.findViewById(R.id.notan_levels);
        // With halftones off, selecting spinner position 7 gives 9 distinct tones.
        assertEquals(9, rampTones(render(() -> levels.setSelection(7))).size());
        // Halftones allow 6 levels at most: the spinner and the render both take 6.
        assertEquals(18, rampTones(render(() -> dialog.findViewById(R.id.show_halftones).performClick())).size());
        // After the cap the spinner holds 5 entries and shows "6" selected.
        assertEquals(5, levels.getAdapter().getCount());
        assertEquals("6", levels.getSelectedItem());
    }

    @Test
    public void levelsPopupColoursTheChosenLevel() throws Exception {
        openValues(3, false);
        // Before any level is coloured, the red area is drawn in grey.
        assertTrue(isGrey(red(shown())));
        Bitmap values = colourDarkestLevel();
        assertEquals(Color.RED, red(values));
        assertEquals(Color.BLUE, blue(values));
        // The top-right pixel is the lightest end of the ramp, outside the darkest level, so it
        // stays grey.
        assertTrue(isGrey(values.getPixel(values.getWidth() - 1, 0)));
    }

    @Test
    public void levelsPopupIsPaddedAndTakesItsLandscapePlaceOnRotation() throws Exception {
        openValues(3, false);
        // The landscape place is saved only after the screen is open, so the popup reads it when
        // it is placed after rotation.
        activity.getSharedPreferences("myAppPrefs", 0).edit().putInt("p-levels-pop-x-landscape", 200)
                .putInt("p-levels-pop-y-landscape", 300).commit();
        activity.findViewById(R.id.tb_notan_levels).performClick();
        waitFor(() -> popupView(R.id.levelsGridView) != null);
        // A phone's 4 dp padding, on the content shown.
        assertEquals(4, popupView(R.id.popupLevelsLayout).getPaddingLeft());
        // The qualifier change plus configurationChange rotates the running activity; the popup is
        // then expected at the saved x and y.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) popupView(R.id.levelsGridView).getRootView().getLayoutParams();
        assertEquals(200, place.x);
        assertEquals(300, place.y);
    }

    @Test
    public void colourFilterKeepsOnlyNearPixelsAndTheTileShowsTheComplement() throws Exception {
        openValues(3, false);
        Bitmap coloured = colourDarkestLevel();
        activity.findViewById(R.id.tb_notan_choose).performClick();
        // Choose mode is on, so the tap below picks the colour under it instead of panning.
        idle();
        // The tap lands in the red area of the coloured render.
        pressImage(coloured.getWidth() / 4, coloured.getHeight() * 3 / 4, Duration.ZERO);
        Bitmap filtered = render(() -> popupView(R.id.filter_chosen_color).performClick());
        assertEquals(Color.RED, red(filtered));
        // The filter keeps pixels near the chosen red in colour; blue is far from it and falls
        // back to grey.
        assertTrue(isGrey(blue(filtered)));
        assertEquals(Color.BLUE, blue(render(() -> popupView(R.id.clear_color_filter).performClick())));

        popupView(R.id.btnExpand).performClick();
        idle();
        popupView(R.id.btn_complements).performClick();
        idle();
        View tile = popupView(R.id.expanded_color);
        Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(drawn));
        // The tile's left edge shows the chosen red and its right edge the complement: (255, 0, 0)
        // inverted per channel is (0, 255, 255), cyan.
        assertEquals(Color.RED, drawn.getPixel(0, drawn.getHeight() / 2));
        assertEquals(Color.CYAN, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() / 2));
    }

    @Test
    public void comparePopupBindsTheCameraZoomsAndMoves() throws Exception {
        playBackCamera();
        openValues(3, false);
        activity.findViewById(R.id.tb_notan_choose).performClick();
        idle();
        // The first click opens the compare popup and starts looking up the camera provider.
        popupView(R.id.btnCompare).performClick();
        // Closed again before the camera is ready, the popup binds no camera.
        popupView(R.id.btnCompare).performClick();
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(activity);
        waitFor(provider::isDone);
        cameraProvider = provider.get();
        CameraInfo camera = cameraProvider.getAvailableCameraInfos().get(0);
        // About half a second of sleeping and idling gives any late bind the chance to run; the
        // camera must still be closed afterwards.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CameraState.Type.CLOSED, camera.getCameraState().getValue().getType());
        popupView(R.id.btnCompare).performClick();
        // The third click, with the provider ready, binds the camera and opens it.
        waitFor(() -> camera.getCameraState().getValue().getType() == CameraState.Type.OPEN);
        ((SeekBar) popupView(R.id.cameraZoomSeekBar)).setProgress(58);
        // The test expects seek bar progress 58 to reach the camera as linear zoom 0.58.
        waitFor(() -> camera.getZoomState().getValue().getLinearZoom() == 0.58f);

        // Dragged from (10, 10) to (60, 110), the popup moves to (50, 100) and saves that place.
        View popup = popupView(R.id.popupCompareColor);
        long down = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP share one down time; the popup moves by the finger's offset, (60 − 10,
        // 110 − 10) = (50, 100).
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 60, 110, 0));
        idle();
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 60, 110, 0));
        idle();
        // The place is stored under portrait keys, since the test runs in portrait.
        assertEquals(50, activity.getSharedPreferences("myAppPrefs", 0).getInt("p-compare-pop-x-portrait", 0));
        assertEquals(100, activity.getSharedPreferences("myAppPrefs", 0).getInt("p-compare-pop-y-portrait", 0));
    }

    @Test
    public void comparePopupWithoutACameraZoomsMovesAndCloses() throws Exception {
        // No camera is played, and the main looper idles only at the end, so CameraX is not
        // ready while the compare popup zooms, moves and closes.
        openValues(3, false);
        activity.findViewById(R.id.tb_notan_choose).performClick();
        idle();
        popupView(R.id.btnCompare).performClick();
        ((SeekBar) popupView(R.id.cameraZoomSeekBar)).setProgress(58);
        // choosePopup is read by reflection from the values fragment, and the compare popup object
        // is taken before the drag replaces it.
        Object colorPopup = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NotanImageFragment).findFirst().get(), "choosePopup");
        Object moved = ReflectionHelpers.getField(colorPopup, "comparePopup");
        View popup = popupView(R.id.popupCompareColor);
        // DOWN and UP at the same point, so the offset is zero.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // A new popup shows the moved one again; the old one hears no more events.
        assertFalse(EventBus.getDefault().isRegistered(moved));
        // Expand closes the compare popup and opens the tile.
        popupView(R.id.btnExpand).performClick();
        idle();
        // Once the expand click runs, the compare popup is no longer shown and the expanded tile
        // is.
        assertNull(popupView(R.id.popupCompareColor));
        assertNotNull(popupView(R.id.expanded_color));
        // Kept for shutDownCamera.
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(activity);
        waitFor(provider::isDone);
        cameraProvider = provider.get();
    }

    @Test
    public void paletteFilterKeepsOnlyTheChosenColours() throws Exception {
        // The palette holds red and blue, both of which fall in the darkest level.
        openValues(3, false, Color.RED, Color.BLUE);
        colourDarkestLevel();
        activity.findViewById(R.id.tb_notan_palette).performClick();
        idle();
        // The menu chooser is pressed by touch at (1, 1), inside its bounds.
        press(popupView(R.id.paletteMenuChooser), 1, 1, Duration.ZERO);
        AdapterView<?> tiles = popupView(R.id.paletteGridView);
        // Clicking tile 0 renders with only that palette colour kept: red stays in colour and blue
        // turns grey.
        Bitmap values = render(() -> tiles.performItemClick(null, 0, 0));
        assertEquals(Color.RED, red(values));
        assertTrue(isGrey(blue(values)));
        // Closing the palette closes its filter colour popup too.
        press(popupView(R.id.filterSettings), 1, 1, Duration.ZERO);
        assertNotNull(popupView(R.id.filter_chosen_color));
        // The palette button is clicked again to close the palette.
        activity.findViewById(R.id.tb_notan_palette).performClick();
        idle();
        assertNull(popupView(R.id.filter_chosen_color));
    }

    @Test
    public void paletteTilesKeepTheirSizeWhenThePaletteOpensAgain() throws Exception {
        openValues(3, false, Color.RED, Color.BLUE);
        View palette = activity.findViewById(R.id.tb_notan_palette);
        palette.performClick();
        idle();
        // One press on the plus button widens the palette tiles; the new column width is recorded.
        press(popupView(R.id.paletteResizePlus), 1, 1, Duration.ZERO);
        int grown = ((GridView) popupView(R.id.paletteGridView)).getRequestedColumnWidth();
        // Two clicks close the palette and open it again; the recorded width must survive the
        // round trip.
        palette.performClick();
        idle();
        palette.performClick();
        idle();
        assertEquals(grown, ((GridView) popupView(R.id.paletteGridView)).getRequestedColumnWidth());
        // A phone's 4 dp padding, on the content shown.
        assertEquals(4, popupView(R.id.popupPaletteLayout).getPaddingLeft());
    }

    @Test
    public void whiteIsInThePaletteOfTheLightestLevel() throws Exception {
        openValues(3, false, Color.WHITE);
        activity.findViewById(R.id.tb_notan_levels).performClick();
        waitFor(() -> popupView(R.id.levelsGridView) != null);
        AdapterView<?> levels = popupView(R.id.levelsGridView);
        // Position 2 is level 3 of 3, the lightest.
        levels.performItemClick(levels.getChildAt(2), 2, 0);
        render(() -> press(popupView(R.id.levelsUpdate), 1, 1, Duration.ZERO));
        activity.findViewById(R.id.tb_notan_palette).performClick();
        idle();
        // Only white was added, and the grid lists it for the lightest level, so the count is 1.
        assertEquals(1, ((AdapterView<?>) popupView(R.id.paletteGridView)).getCount());
    }

    @Test
    public void longPressInTheLockedViewPicksTheLevelUnderTheFinger() throws Exception {
        openValues(9, false);
        // This drawer item puts the values view in its locked state; the lock icon shows once that
        // has happened.
        clickDrawer(1, 3);
        waitFor(() -> activity.findViewById(R.id.notanToolbarLockIcon).getVisibility() == View.VISIBLE);
        Bitmap values = shown();
        // Two pixels in from the right edge of the ramp row is its lightest end, which falls in
        // level 9 of 9.
        int x = values.getWidth() - 2;
        // A one-second hold lets the long press fire; it starts a new render, which render waits
        // for.
        Bitmap picked = render(() -> pressImage(x, values.getHeight() / 4, Duration.ofSeconds(1)));
        // The toast's custom view is a ViewGroup whose first child holds the text.
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("Level 9 of 9", toast.getText().toString());
        // The toast's background is the colour the new render shows at the pressed pixel.
        assertEquals(picked.getPixel(x, values.getHeight() / 4), ((ColorDrawable) toast.getBackground()).getColor());
    }

    @Test
    public void screenshotWritesTheValuesImage() throws Exception {
        openValues(3, false);
        // The gallery row the save inserts is the first, id 1.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        // Opens the screenshot confirmation dialog; its positive button starts the save.
        clickDrawer(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The bytes written to the registered stream are decoded back into the saved image.
        Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        View view = activity.findViewById(R.id.touchNotanView);
        // The saved image matches the values view's size in both width and height.
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
    }
}

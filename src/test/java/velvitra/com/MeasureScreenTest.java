/*
 * Robolectric tests of the Measure screen: drawing a landmark and measure lines over a photo,
 * length and distance popups, the grid and its PNG export, erasing, settings changes, screenshots
 * and restoring lines. Each test first calls openMeasureScreen(), which resets the EventBus
 * default and builds the activity. It then writes a 300x200 grey PNG, returns that file as the
 * result of the Images > File chooser, waits for the photo and opens the fragment tagged draw.
 * idle() drains the main looper and then draws a whole frame, so view drawing code runs as it
 * would on a device. Scene state is read from the line store of the retained fragment.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.velvitra.R;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MeasureScreenTest {
    /**
     * Set by openMeasureScreen and kept, so that recreate() and the teardown drive the same
     * activity's lifecycle.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned after recreate(), because a new MainActivity instance then backs the screen.
     */
    private MainActivity activity;
    /**
     * Collects the exceptions that EventBus caught in subscribers while this test was registered;
     * the bus posts them as SubscriberExceptionEvent instead of throwing them.
     */
    private final List<Throwable> failures = new ArrayList<>();

    /**
     * Public and named onEvent, so EventBus finds this handler when the test registers itself.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        failures.add(event.throwable);
    }

    @After
    public void closeTheApp() {
        // Runs the activity's teardown callbacks before the next test builds another activity.
        controller.pause().stop().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // frame() needs a window, so drawing waits until openMeasureScreen has an activity.
        if (activity != null) {
            frame();
        }
    }

    private void drawerClick(int group, int child) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation so its list can take the click, then closed the
        // same way so the screen below is active again.
        drawer.openDrawer(8388611, false);
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        // A negative child clicks the group row itself, as for the Measure entry in group 2;
        // otherwise the group is expanded so the child gets a flat position.
        if (child >= 0) {
            list.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        drawer.closeDrawer(8388611, false);
        idle();
    }

    /** Background tasks report on the main looper: idle it until the result shows. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after ten seconds of wall time and returns without failing; a later assertion
        // then reports the result that never came.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets background threads make progress; idling then runs what they posted
            // to the main looper.
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    private void waitFor(String tag) throws InterruptedException {
        // Waits until a fragment with this tag, such as image or draw, has been added.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    /** Loads a photo through Images > File and opens the Measure screen over it. */
    private void openMeasureScreen() throws Exception {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
        png.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // An opaque grey fill; the screenshot test reads green 200 back from a spot with no line
        // on it.
        photo.eraseColor(Color.rgb(200, 200, 200));
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // FileProvider keeps each authority's roots in a static map; an earlier test's storage
        // root would be kept there, as no process restarts between tests.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Images > File is group 0, child 1, and it starts a chooser.
        drawerClick(0, 1);
        Intent picker;
        // Other activities may have been started first, so started intents are drained until the
        // chooser appears.
        do {
            picker = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(picker.getAction()));
        // The photo comes back as a content URI under this app's FileProvider authority, as a real
        // picker would return it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.velvitra.fileprovider", png)));
        waitFor(() -> activity.findViewById(R.id.immersive_icon).isShown()); // the photo is shown
        // Clicking group 2 with no child opens the Measure screen, whose fragment is tagged draw.
        drawerClick(2, -1);
        waitFor("draw");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching through the view runs its touch handling as a real touch would.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        // A single move goes straight to the end point; for example, (20,40) to (120,40) makes a
        // 100 px horizontal stroke.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** Draw button, then a 100 px landmark and a 200 px measure line. */
    private DrawingView drawLandmarkAndMeasure() {
        // Draw starts drawing; the first stroke becomes the landmark and the second a measure
        // line, so their order matters.
        activity.findViewById(R.id.tb_draw).performClick();
        DrawingView drawing = activity.findViewById(R.id.topView);
        drag(drawing, 20, 40, 120, 40);
        // The measure is 200 px, twice the landmark, which the length test reads back as 2.0.
        drag(drawing, 20, 140, 220, 140);
        return drawing;
    }

    /** Two fingers spread apart: a zoom. */
    private void pinch(View view) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1, so the two fingers stay
        // distinct across the events.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The second finger's down and up carry pointer index 1 in the action's index bits, which
        // start at bit 8 in Android's action encoding.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << 8), MotionEvent.ACTION_UP};
        // Each finger's distance from the centre per event: the fingers start 180 px apart and end
        // 300 px apart, a spread that reads as zooming in.
        float[] spread = {90, 90, 120, 150, 150, 150};
        // One pointer at the first down and the last up, two in between.
        int[] count = {1, 2, 2, 2, 2, 1};
        for (int i = 0; i < actions.length; i++) {
            at[0].x = cx - spread[i]; at[0].y = cy;
            at[1].x = cx + spread[i]; at[1].y = cy;
            // Event times step by 20 ms; the other arguments give precision 1 and zero for meta
            // state, buttons, device, edge flags, source and flags.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], count[i], ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /**
     * After recreate() or leaving fullscreen this is null until the reload finishes; a
     * LayerDrawable means the photo with the drawing layered over it.
     */
    private Drawable baseDrawable() {
        return ((ImageView) activity.findViewById(R.id.baseView)).getDrawable();
    }

    private ImageCacheFragment retained() {
        // The retained fragment holds the cached bitmaps and the line store across recreate().
        return (ImageCacheFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
    }

    /** Opens and closes the grid, then makes one Draw and one 150 px stroke. */
    private void closeTheGridAndDrawAStroke(DrawingView drawing) {
        // Two clicks open and then close the grid, leaving it closed before the stroke.
        activity.findViewById(R.id.tb_grid).performClick();
        activity.findViewById(R.id.tb_grid).performClick();
        idle();
        activity.findViewById(R.id.tb_draw).performClick();
        // A 150 px stroke, so a new landmark reads 150 in the erase-all test.
        drag(drawing, 20, 40, 170, 40);
    }

    private ArrayList<PointPair> sceneLines() {
        // Each drawn line, landmark included, is one PointPair in the store's layers.
        return retained().getStore().getLayers();
    }

    /** A frame: the window draws every shown view, as the display does after an invalidate. */
    private void frame() {
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor into a full-size off-screen bitmap runs the drawing of every shown
        // view; the bitmap is then thrown away.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Confirms the gallery save dialog; returns the bytes written into the new MediaStore row. */
    private Bitmap confirmSave() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The save is expected to insert the first MediaStore image row, id 1, and whatever is
        // written there is captured.
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(activity.getContentResolver()).registerOutputStream(row, written);
        // The latest alert dialog is the save confirmation, and its positive button starts the
        // write.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns null when nothing was written, which makes the caller's assertions fail.
        return BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
    }

    @Test
    public void aLandmarkThenAMeasureLeaveTwoLinesInTheScene() throws Exception {
        openMeasureScreen();
        DrawingView drawing = drawLandmarkAndMeasure();
        // The landmark and the measure.
        assertEquals(2, sceneLines().size());
        assertEquals(100f, drawing.getLandmarkLength(), 0.01f);
        // The top image is transparent where nothing is drawn, so non-zero pixels on each stroke's
        // path show that both lines were painted.
        assertNotEquals(0, drawing.getTopImage().getPixel(30, 40));
        assertNotEquals(0, drawing.getTopImage().getPixel(200, 140));
        retained().removeBitmap("sourceBitmap"); // as the memory cache drops a bigger photo
        controller.recreate(); // the screen turns
        activity = controller.get();
        // The new activity has to rebuild the base image without the cached photo before a
        // drawable appears.
        waitFor(() -> baseDrawable() != null);
        assertTrue(baseDrawable() instanceof LayerDrawable); // the photo and the drawing over it
    }

    @Test
    public void aTapOnALineReportsItsLengthInLandmarks() throws Exception {
        openMeasureScreen();
        drawLandmarkAndMeasure();
        // The length tool is switched on; a tap on the measure at (120,140) then opens a popup
        // with that line's length.
        activity.findViewById(R.id.tb_length).performClick();
        idle();
        touch(activity.findViewById(R.id.lineView), MotionEvent.ACTION_DOWN, 120, 140);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A 200 px line over a 100 px landmark gives 2.0 in the unit lms.
        assertEquals("2.0", ((TextView) popup.findViewById(R.id.lineLength)).getText().toString());
        assertEquals("lms", ((TextView) popup.findViewById(R.id.measurementUnit)).getText().toString());
    }

    @Test
    public void aTapInFullscreenReportsTheFourDistancesAndMeasuresGoOnAfter() throws Exception {
        openMeasureScreen();
        drawLandmarkAndMeasure();
        // The immersive icon toggles fullscreen; the second click further down leaves it again.
        activity.findViewById(R.id.immersive_icon).performClick();
        idle();
        View points = activity.findViewById(R.id.pointView);
        touch(points, MotionEvent.ACTION_DOWN, 50, 30);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Distances in landmarks from (50,30) to each edge: top 30/100 = 0.3 and left 50/100 =
        // 0.5, with bottom and right taken from the view's size, each formatted to one decimal in
        // the default locale.
        float[] expected = {0.3f, (points.getHeight() - 30) / 100f, 0.5f, (points.getWidth() - 50) / 100f};
        int[] fields = {R.id.toTop, R.id.toBottom, R.id.toLeft, R.id.toRight};
        for (int i = 0; i < 4; i++) {
            assertEquals(String.format(Locale.getDefault(), "%.1f", expected[i]),
                    ((TextView) popup.findViewById(fields[i])).getText().toString());
        }
        activity.findViewById(R.id.immersive_icon).performClick();
        idle();
        activity.findViewById(R.id.tb_draw).performClick();
        drag(activity.findViewById(R.id.topView), 20, 100, 220, 100);
        // After leaving fullscreen, a new measure still joins the scene and makes three lines.
        assertEquals(3, sceneLines().size());
    }

    @Test
    public void leavingFullscreenBringsTheDrawingBackOverAPhotoReadFromDisk() throws Exception {
        openMeasureScreen();
        drawLandmarkAndMeasure();
        activity.findViewById(R.id.immersive_icon).performClick();
        idle();
        // Removed during fullscreen, so leaving it has to rebuild the base image without the
        // cached photo.
        retained().removeBitmap("sourceBitmap"); // as the memory cache drops a bigger photo
        activity.findViewById(R.id.immersive_icon).performClick();
        waitFor(() -> activity.findViewById(R.id.topView).isShown());
        assertTrue(baseDrawable() instanceof LayerDrawable);
    }

    @Test
    public void theGridTakesFourColumnsLiveAndItsExportWritesAPng() throws Exception {
        openMeasureScreen();
        // Settings child 7 is the grid dialog, where spinner position 3 selects 4 columns.
        drawerClick(3, 7); // Settings > Set grid properties: 4 columns
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gridDialog");
        ((Spinner) settings.getView().findViewById(R.id.grid_cols)).setSelection(3);
        idle();
        settings.dismiss();
        View gridButton = activity.findViewById(R.id.tb_grid);
        for (int click = 0; click < 3; click++) {
            gridButton.performClick(); // open, close, open again: the second opening offers the export
            idle();
        }
        // Item id 1 of the grid popup is the export, which leads to the save dialog.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        idle();
        Bitmap png = confirmSave();
        View grid = activity.findViewById(R.id.gridView);
        // The exported PNG has exactly the grid view's size.
        assertEquals(grid.getWidth(), png.getWidth());
        assertEquals(grid.getHeight(), png.getHeight());
        // With 4 columns, a quarter of the width falls on a major line; OR-ing in full alpha
        // compares only the colour, whatever the line's opacity.
        assertEquals(Color.BLUE, png.getPixel(grid.getWidth() / 4, 5) | 0xFF000000); // a major line
        // A third of the width lies between the lines and stays fully transparent.
        assertEquals(0, png.getPixel(grid.getWidth() / 3, 5));
    }

    @Test
    public void eraseLastLeavesOneLine() throws Exception {
        openMeasureScreen();
        DrawingView drawing = drawLandmarkAndMeasure();
        activity.findViewById(R.id.tb_erase).performClick();
        // Item 2 of the erase popup removes the last line, here the measure, and keeps the
        // landmark.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        idle();
        assertEquals(1, sceneLines().size());
        assertEquals(0, drawing.getTopImage().getPixel(200, 140));
        assertNotEquals(0, drawing.getTopImage().getPixel(30, 40));
        // A new measure after the erase is kept once.
        activity.findViewById(R.id.tb_draw).performClick();
        drag(drawing, 20, 140, 220, 140);
        // Two lines and not three: the new measure is stored only once.
        assertEquals(2, sceneLines().size());
        // Both lines erased, the grid closed: the next stroke is a new landmark.
        for (int line = 0; line < 2; line++) {
            activity.findViewById(R.id.tb_erase).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        }
        closeTheGridAndDrawAStroke(drawing);
        assertEquals(1, sceneLines().size());
        // With no lines left, the stroke after the grid closes counts as a landmark again.
        assertEquals(1, drawing.getLandmarkCount());
    }

    @Test
    public void afterEraseAllAndAGridCloseANewLandmarkIsDrawn() throws Exception {
        openMeasureScreen();
        DrawingView drawing = drawLandmarkAndMeasure();
        // Draw is clicked again to carry on measuring before every line is erased.
        activity.findViewById(R.id.tb_draw).performClick(); // Draw again: on with measures
        activity.findViewById(R.id.tb_erase).performClick();
        // Item 3 of the erase popup erases all lines.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        idle();
        closeTheGridAndDrawAStroke(drawing);
        assertEquals(1, sceneLines().size());
        assertEquals(1, drawing.getLandmarkCount());
        // The new landmark takes the 150 px stroke's length.
        assertEquals(150f, drawing.getLandmarkLength(), 0.01f);
    }

    @Test
    public void aMeasurementSettingsChangeReachesTheDrawing() throws Exception {
        openMeasureScreen();
        // Registered so that any exception thrown by a subscriber during the settings change ends
        // up in failures.
        EventBus.getDefault().register(this);
        // Settings child 6 is the colour dialog.
        drawerClick(3, 6);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorDialog");
        ((ColorPicker) dialog.getView().findViewById(R.id.picker)).setColor(Color.RED);
        dialog.getView().findViewById(R.id.lineButton).performClick();
        dialog.getView().findViewById(R.id.radioButtonSubDivisionNone).performClick();
        OpacityBar opacity = dialog.getView().findViewById(R.id.opacitybar);
        // Drags the opacity bar's handle to the middle while the dialog is still open.
        drag(opacity, 20, opacity.getHeight() / 2f, opacity.getWidth() / 2f, opacity.getHeight() / 2f);
        DrawingView drawing = activity.findViewById(R.id.topView);
        // The drawing view's alpha follows the bar's 0-255 opacity as a 0-1 fraction before the
        // dialog closes; for example, 128 gives about 0.502.
        assertEquals(opacity.getOpacity() / 255f, drawing.getAlpha(), 0.001f); // live
        dialog.dismiss();
        idle();
        EventBus.getDefault().unregister(this);
        // No subscriber threw while the change was delivered.
        assertEquals(Collections.emptyList(), failures);
        // The default of -1 only comes back if p-opacity was never written.
        assertEquals(opacity.getOpacity(), activity.getSharedPreferences("myAppPrefs", 0).getInt("p-opacity", -1));
        activity.findViewById(R.id.tb_draw).performClick();
        drag(drawing, 20, 40, 120, 40);
        // The red chosen in the dialog is painted fully opaque in the top image, even though the
        // view's alpha was lowered.
        assertEquals(Color.RED, drawing.getTopImage().getPixel(30, 40));
        // Subdivisions raised after a landmark without any: a measure line still draws.
        drawerClick(3, 6);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorDialog");
        // Four subdivisions are chosen after a landmark was drawn with none.
        dialog.getView().findViewById(R.id.radioButtonSubDivision4).performClick();
        dialog.dismiss();
        idle();
        drag(drawing, 20, 140, 220, 140);
        assertEquals(2, sceneLines().size());
    }

    @Test
    public void screenshotWritesTheImageWithTheDrawing() throws Exception {
        openMeasureScreen();
        drawLandmarkAndMeasure();
        drawerClick(0, 3);
        // The clock is advanced 50 ms so that delayed work posted by the screenshot runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        idle();
        assertNotNull(retained().getBitmap("drawnBitmap")); // SaveDrawingEvent cached the drawing
        Bitmap shot = confirmSave();
        View base = activity.findViewById(R.id.baseView);
        // The shot is as wide as the base image view.
        assertEquals(base.getWidth(), shot.getWidth());
        int line = shot.getPixel(30, 40);
        // The landmark pixel is strongly blue, not the grey of the photo.
        assertTrue(Color.blue(line) > 200 && Color.red(line) < 50); // the landmark over the photo
        // No line passes (30,90), so the photo's green value of 200 shows through, within 3.
        assertEquals(200, Color.green(shot.getPixel(30, 90)), 3); // the photo
    }

    @Test
    public void restoreRedrawsTheLines() throws Exception {
        openMeasureScreen();
        drawLandmarkAndMeasure();
        drawerClick(1, 2); // Views > Clear drawings: back to the photo, which is then zoomed
        waitFor("image");
        // The pinch zooms the photo, so the Measure screen reopens at a different scale.
        pinch(activity.findViewById(R.id.touchView));
        drawerClick(2, -1);
        waitFor("draw");
        DrawingView drawing = activity.findViewById(R.id.topView);
        assertEquals(0, drawing.getTopImage().getPixel(30, 40)); // opened at the new zoom, without lines
        View restore = activity.findViewById(R.id.tb_restore);
        // Restore redraws the stored lines at the new zoom and hides its own button.
        restore.performClick();
        idle();
        assertFalse(restore.isShown());
        assertNotEquals(0, drawing.getTopImage().getPixel(30, 40));
        assertNotEquals(0, drawing.getTopImage().getPixel(200, 140));
        drag(drawing, 20, 100, 220, 100); // a new measure after the restore is kept once
        // Two restored lines plus one new measure make three, with the new one stored only once.
        assertEquals(3, sceneLines().size());
    }
}

/*
 * Drives MainActivity's image screen under Robolectric: each test opens a generated four-colour
 * photo through the drawer and an answered picker, then works toolbar buttons, popups and the
 * palette and checks what the screen shows or what reached the media store. MediaRows plays the
 * media store so saved images can be decoded from its files, popupView finds views by scanning
 * every window the activity has, and waitFor sleeps and idles the main looper because background
 * tasks post their results back to it. start must run first in every test, as it builds the
 * activity and the provider.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.velvitra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import velvitra.com.HSVchooser.HsvColor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
public class ImageScreenTest {
    /**
     * The closest pair still differs by over 100 in some channel, so the tolerances of 4 and 6
     * used below never match the wrong colour.
     */
    private static final int[] FOUR = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200), Color.rgb(230, 210, 60)};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaRows media;

    @Before
    public void realSpinners() {
        // Robolectric's spinner otherwise calls the selection listener on every setSelection,
        // and the count spinner's listener sets its selection again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void close() {
        // Cleared so the property does not carry into tests that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (controller != null) {
            // controller stays null when start never ran, leaving nothing to tear down.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void filePickShowsThePhotoAtTheLoaderSize() throws Exception {
        // Shown in a 400 x 314 view: halving 1600 x 700 once keeps both halves at least that
        // size, twice does not, so the sample is 2, doubled by the default scale 1 to 4.
        Intent picker = openImage(1, quadrants(1600, 700));
        // The file route goes through a chooser, unlike the gallery route, which asks for
        // ACTION_GET_CONTENT directly.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Bitmap shown = shownBitmap();
        // Sample 4 gives 1600 / 4 = 400 by 700 / 4 = 175.
        assertEquals(400, shown.getWidth());
        assertEquals(175, shown.getHeight());
    }

    @Test
    public void galleryPickShowsThePhoto() throws Exception {
        Intent picker = openImage(2, quadrants(800, 628));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // By the file pick's rule, 800 x 628 in the 400 x 314 view samples by 2, doubled to 4,
        // giving 200 x 157; (150, 120) lies past the midpoints (100, 78), in the bottom right
        // quarter.
        assertEquals(FOUR[3], shownBitmap().getPixel(150, 120));
    }

    @Test
    public void cameraResultIsShown() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With CATEGORY_DEFAULT the filter lets an implicit ACTION_IMAGE_CAPTURE intent resolve to
        // the registered activity, and the system feature reports that a camera exists.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Child 0 of Images is the camera entry.
        drawerImages(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its photo where the app asked.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            quadrants(800, 628).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The app is recreated while the camera app is in front.
        controller.recreate();
        activity = controller.get();
        // The result reaches the recreated activity, so the output location the first activity
        // chose must survive recreation for the photo to load.
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> image().sourceBitmap != null);
        // Row 0 is the capture's output row, the only insert since start created a fresh provider.
        assertEquals("DCIM/PaintThis", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // (40, 30) is in the top left quarter; the tolerance absorbs JPEG's colour error.
        assertTrue(near(FOUR[0], shownBitmap().getPixel(40, 30), 6));
    }

    @Test
    public void screenshotWritesTheViewToTheGallery() throws Exception {
        openImage(1, quadrants(800, 628));
        // Child 3 of Images takes the screenshot; confirmSave then accepts its dialog.
        drawerImages(3);
        confirmSave();
        View view = activity.findViewById(R.id.touchView);
        Bitmap saved = savedImage();
        // Matching the touch view's size shows the view itself was drawn, not the source bitmap.
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
        // Row 0 is openImage's picked photo, row 1 the screenshot.
        assertEquals("Pictures/PaintThis/", media.rows.get(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // A gallery row that cannot be opened for writing is reported and removed, not called saved.
        drawerImages(3);
        File row = media.files.get(2);
        // The third row's file is made a directory, so opening it for writing fails.
        assertTrue(row.mkdir());
        confirmSave();
        assertEquals("Picture couldn't be saved to gallery", ShadowToast.getTextOfLatestToast());
        // MediaRows.delete removes the empty directory, so its absence shows the row was deleted.
        assertFalse(row.exists());
    }

    @Test
    public void rotationSetTurnsTheSourceAndReopenBringsBackTheFile() throws Exception {
        openImage(1, quadrants(800, 628));
        Bitmap photo = image().sourceBitmap;
        // Opens the rotation popup; idle lets it show before the drag.
        activity.findViewById(R.id.tb_image_rotate).performClick();
        idle();
        // Each Reopen in the same popup brings the photo back.
        for (int press = 0; press < 2; press++) {
            dragRotation();
            assertFalse(photo.sameAs(shownBitmap()));
            popupView(R.id.reopen_photo).performClick();
            // idleFor advances the looper clock 300 ms so work posted with a delay also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            waitFor(() -> photo.sameAs(shownBitmap()));
        }
        popupView(R.id.rotation_set).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Set after Reopen keeps the photo: the preview was thrown away.
        assertTrue(photo.sameAs(image().sourceBitmap));

        // After Set, one press of Rotate opens the popup again.
        activity.findViewById(R.id.tb_image_rotate).performClick();
        idle();
        dragRotation();
        Bitmap preview = shownBitmap();
        popupView(R.id.rotation_set).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(preview.sameAs(image().sourceBitmap));
        // The turned result is cropped, so it is narrower than the photo.
        assertTrue(image().sourceBitmap.getWidth() < photo.getWidth());
        assertFalse(photo.sameAs(image().sourceBitmap));

        // The next preview turns the set source; Reopen brings the file back, and a preview
        // turns that.
        activity.findViewById(R.id.tb_image_rotate).performClick();
        idle();
        dragRotation();
        assertFalse(preview.sameAs(shownBitmap()));
        popupView(R.id.reopen_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> photo.sameAs(shownBitmap()));
        dragRotation();
        // The same drag on the reopened photo reproduces the first preview pixel for pixel, so
        // Reopen really restored the file's photo as the source.
        assertTrue(preview.sameAs(shownBitmap()));
    }

    @Test
    public void aPanoramaPreviewIsTurnedAndCropped() throws Exception {
        // A 10:1 panorama is the extreme case for turning and cropping.
        openImage(1, quadrants(2000, 200));
        activity.findViewById(R.id.tb_image_rotate).performClick();
        idle();
        dragRotation();
        assertFalse(image().sourceBitmap.sameAs(shownBitmap()));
    }

    @Test
    public void aTurnedScreenKeepsClosedThePaletteThatAnotherToolClosed() throws Exception {
        openImage(1, quadrants(800, 628));
        activity.findViewById(R.id.tb_image_palette).performClick();
        // Colour menu item 2, the palette generator, is another tool opened while the palette is
        // shown.
        colorMenu(2);
        turn("+land");
        // In landscape the palette button is pressed again before Rotate is opened.
        activity.findViewById(R.id.tb_image_palette).performClick();
        activity.findViewById(R.id.tb_image_rotate).performClick();
        idle();
        turn("+port");
        // No window may hold the palette grid after turning back to portrait.
        assertNull(popupView(R.id.paletteGridView));
    }

    @Test
    public void tappedColourIsAddedToThePalette() throws Exception {
        openImage(1, quadrants(800, 628));
        colorMenu(1);
        View photo = activity.findViewById(R.id.touchView);
        // The lower left quarter; its value (78.4 %) is not a whole step of the value bar.
        touch(photo, MotionEvent.ACTION_DOWN, photo.getWidth() / 4f, photo.getHeight() * 3 / 4f);
        touch(photo, MotionEvent.ACTION_UP, photo.getWidth() / 4f, photo.getHeight() * 3 / 4f);
        idle();
        popupView(R.id.add_color_to_palette).performClick();
        idle();
        // Exact equality: the added tile is FOUR[2] itself, not a colour rebuilt from a rounded
        // value step.
        assertEquals(List.of(FOUR[2]), tiles());
    }

    @Test
    public void colourBarsMixTheHueSaturationAndValueTheyShow() throws Exception {
        openImage(1, quadrants(800, 628));
        colorMenu(1);
        View photo = activity.findViewById(R.id.touchView);
        touch(photo, MotionEvent.ACTION_DOWN, photo.getWidth() / 4f, photo.getHeight() / 4f);
        touch(photo, MotionEvent.ACTION_UP, photo.getWidth() / 4f, photo.getHeight() / 4f);
        // FOUR[0] = rgb(200, 40, 40) gives saturation (200 - 40) / 200 = 80 % and value 200 / 255
        // = 78.4 %, the starting HSV.
        idle();
        // From red, HSV(0, 80, 78): each bar moved, then the hue, HSV expected after each move.
        int[][] moves = {{R.id.hue_bar, 120, 120, 80, 78}, {R.id.sat_bar, 50, 120, 50, 78},
                {R.id.val_bar, 40, 120, 50, 40}, {R.id.hue_bar, 240, 240, 50, 40}};
        for (int[] move : moves) {
            ((SeekBar) popupView(move[0])).setProgress(move[1]);
            float[] mixed = HsvColor.colorToHsv(((ColorDrawable) popupView(R.id.mixed_color).getBackground()).getColor());
            for (int i = 0; i < 3; i++) {
                // A tolerance of 1 absorbs rounding between whole-number bars and the int colour.
                assertEquals(move[2 + i], mixed[i], 1f);
            }
        }
    }

    @Test
    public void generatingFromFourFlatColoursShowsFourTiles() throws Exception {
        openImage(1, quadrants(800, 628));
        generate();
        assertEquals(4, tiles().size());
        // Keeping the four colours leaves room for 32 more: the count offers 4 to 32.
        colorMenu(2);
        popupView(R.id.generate_color_erase).performClick();
        Spinner count = (Spinner) popupView(R.id.generate_color_count);
        assertEquals(8, count.getAdapter().getCount());
        assertEquals(32, count.getAdapter().getItem(7));
        // A touch outside closes the generator, which then hears no more events.
        touch(count.getRootView(), MotionEvent.ACTION_DOWN, -1, -1);
        // The generator popup is read from a private field, then checked to be off the bus.
        assertFalse(EventBus.getDefault().isRegistered(ReflectionHelpers.getField(image(), "generatedPalettePopup")));
    }

    @Test
    public void paletteExportWritesASwatchSheet() throws Exception {
        openImage(1, quadrants(800, 628));
        generate();
        List<Integer> shown = tiles();
        // Size -> Sort -> Delete -> Export.
        for (int i = 0; i < 3; i++) {
            // Each press on the chooser advances one mode, so three presses reach Export.
            press(popupView(R.id.paletteMenuChooser));
        }
        press(popupView(R.id.paletteExportVal));
        confirmSave();
        // The sheet's order leaves the tiles, and what a tap on them picks, as shown.
        assertEquals(shown, tiles());
        Bitmap sheet = savedImage();
        // One column of four 60 px swatches inside a 30 px margin.
        assertEquals(120, sheet.getWidth());
        assertEquals(300, sheet.getHeight());
        // Saved as JPEG, the default type.
        assertTrue(tiles().stream().anyMatch(c -> near(c, sheet.getPixel(60, 60), 6)));
    }

    @Test
    public void everyPosterPixelIsAPaletteColour() throws Exception {
        openImage(1, quadrants(800, 628));
        generate();
        List<Integer> palette = tiles();
        // With the screen locked in App preferences, the poster keeps the lock.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.appPrefs));
        idle();
        DialogFragment prefs = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("appPrefDialog");
        // This radio button turns on the orientation lock.
        prefs.requireView().findViewById(R.id.radioButtonOrientationLockEnabled).performClick();
        prefs.dismiss();
        idle();
        activity.findViewById(R.id.posterview_icon).performClick();
        // The progress bar hides once the poster is ready.
        waitFor(() -> activity.findViewById(R.id.imageOpenProgressBar).getVisibility() == View.GONE);
        // The lock holds the activity in portrait through the poster build.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Bitmap poster = shownBitmap();
        // Reference check: the poster is a new bitmap, not the source shown again.
        assertFalse(poster == image().sourceBitmap);
        for (int y = 0; y < poster.getHeight(); y++) {
            for (int x = 0; x < poster.getWidth(); x++) {
                int pixel = poster.getPixel(x, y);
                // The poster kernels rebuild each colour from whole hue degrees and percents.
                assertTrue(palette.stream().anyMatch(c -> near(c, pixel, 4)));
            }
        }
    }

    @Test
    public void fullscreenHidesTheActionBarAndBack() throws Exception {
        openImage(1, quadrants(800, 628));
        View fab = activity.findViewById(R.id.immersive_icon);
        fab.performClick();
        idle();
        // The first tap enters fullscreen and the second leaves it.
        assertFalse(activity.getSupportActionBar().isShowing());
        fab.performClick();
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    // ---------------------------------------------------------------------------------------

    private void start() {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // setup runs the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The provider answers authority media, the one MediaStore content URIs use, so the app's
        // media calls reach it; a fresh instance per test starts with no rows.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        idle();
    }

    /** Opens the drawer, taps Images > child and lets the drawer close. */
    private void drawerImages(int child) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false);
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        list.expandGroup(0);
        idle();
        // Child positions are packed, then turned into a flat list position; with group 0
        // expanded, child c sits at flat position c + 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        // Clicking through the list fires the same listener a tap on the row would.
        list.performItemClick(list.getChildAt(flat), flat, 0);
        // The app starts the closing slide; no frames are drawn here, so it is finished at once.
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    /** Starts the app, opens the image screen through Images > child and answers the picker. */
    private Intent openImage(int child, Bitmap image) throws Exception {
        start();
        drawerImages(child);
        // The picker answers with a media store row holding the test's PNG.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the picker with the row's URI as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Loading runs in the background, so the test waits until the fragment holds the source.
        waitFor(() -> image().sourceBitmap != null);
        return picker.intent;
    }

    private void colorMenu(int item) {
        activity.findViewById(R.id.tb_image_choose_color).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Popup menu items have no views to click, so the listener is called with the item whose
        // id is given; 1 and 2 are the ids used.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /** Color > generate palette, Generate with the default count; waits for the palette popup. */
    private void generate() throws Exception {
        colorMenu(2);
        popupView(R.id.btn_generate_palette).performClick();
        // The palette popup may appear before its tiles, so both are awaited.
        waitFor(() -> popupView(R.id.paletteGridView) != null && !tiles().isEmpty());
    }

    private void turn(String orientation) {
        // A leading + merges the qualifier into the current ones, so size and density stay.
        RuntimeEnvironment.setQualifiers(orientation);
        // configurationChange delivers the new configuration to the running activity.
        controller.configurationChange();
        idle();
    }

    private void dragRotation() {
        View bar = popupView(R.id.rotationSeekBar);
        // The thumb is pressed mid-bar and dragged to three quarters; y 5 keeps the touches inside
        // the bar.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, 5);
        idle();
    }

    private void confirmSave() {
        // The latest dialog is the save confirmation just raised.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The image in the media store's last row. */
    private Bitmap savedImage() {
        // Files are named in insert order, so the last file is the most recent save.
        return BitmapFactory.decodeFile(media.files.get(media.files.size() - 1).getPath());
    }

    /** A view with this id in any window the activity shows (the popups are windows). */
    private View popupView(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Popups are separate windows, so each root is searched; the first match wins, and null
        // means no open window has the id.
        for (View root : windows.getViews()) {
            View found = root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The colours of the palette popup's tiles. */
    private List<Integer> tiles() {
        GridView grid = (GridView) popupView(R.id.paletteGridView);
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh tile on each call, whose card colour is
            // the tile's colour.
            CardView card = (CardView) grid.getAdapter().getView(i, null, grid);
            colors.add(card.getCardBackgroundColor().getDefaultColor());
        }
        return colors;
    }

    private ImageOpenFragment image() {
        // The image screen is the fragment tagged image.
        return (ImageOpenFragment) activity.getSupportFragmentManager().findFragmentByTag("image");
    }

    private Bitmap shownBitmap() {
        TouchImageView view = activity.findViewById(R.id.touchView);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Four flat quarters: FOUR[0] top left, [1] top right, [2] bottom left, [3] bottom right. */
    private static Bitmap quadrants(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows below height / 2 take the top pair and columns below width / 2 the left
                // one; for 628 rows, 0 to 313 are top.
                bitmap.setPixel(x, y, FOUR[(y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)]);
            }
        }
        return bitmap;
    }

    private static boolean near(int a, int b, int tolerance) {
        // Each channel may differ by at most tolerance; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    private static void press(View view) {
        // (1, 1) sits just inside the view's top left corner.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times of 0 and no meta state suffice when the event is dispatched
        // straight to the view; recycle returns it to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post back to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds before assertTrue fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time before the next idle runs what they posted.
            Thread.sleep(10);
            idle();
        }
    }

    /** Plays the system media store: each inserted row is a file in the cache directory. */
    public static class MediaRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Values are kept so tests can read the columns the app inserted, such as
            // RELATIVE_PATH.
            rows.add(values);
            // Files are named media0, media1 and so on in the cache directory; none is created
            // until openFile writes it.
            files.add(new File(getContext().getCacheDir(), "media" + files.size()));
            // The id is the new list size, so ids start at 1; file() subtracts 1 to index back.
            return ContentUris.withAppendedId(uri, files.size());
        }

        private File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA});
            // SIZE is the file's length, 0 while nothing has been written, and DATA its path.
            cursor.addRow(new Object[]{file(uri).length(), file(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns w or rw into the matching open flags, and those write modes create
            // the file if absent.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one deleted row only when the file or empty directory was removed.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any row.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report no rows.
            return 0;
        }
    }
}

/*
 * Runs MainActivity under Robolectric and drives drawer items, option-menu items and dialog
 * fragments, then checks the values committed to "myAppPrefs". It also checks the retained
 * ImageCacheFragment, the requested orientation and the files written. start resets the EventBus
 * default instance and builds the activity. openImage writes a PNG once, registers Gallery as the
 * provider for the media documents authority and returns a content Uri as the picker's result.
 * waitFor polls the main looper with real sleeps for work done on other threads. Several tests
 * recreate the activity while a dialog is open to check that settings survive the configuration
 * change. tearDown unregisters the test object and destroys the activity.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import velvitra.com.dialogs.AppPrefsDialog;
import velvitra.com.dialogs.SaveConfirmDialog;
import velvitra.com.events.WeightHolder;
import velvitra.com.render.FragmentRunnerTask;
import velvitra.com.render.LayoutTask;
import velvitra.com.render.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    /**
     * Filled in arrival order by onEvent, and only in the test that registers this object on the
     * bus.
     */
    private final List<Float> weights = new ArrayList<>();

    /**
     * EventBus finds this subscriber method by its onEvent name and its WeightHolder parameter
     * once the test registers the object.
     */
    public void onEvent(WeightHolder holder) {
        weights.add(holder.getWeight());
    }

    /** The gallery app's part: serves the one image file the test wrote. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the same file the test wrote.
         * It is reused by later tests while the file still exists.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and selection and always returns one row with only the SIZE
         * column, set to the file length.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.SIZE});
            cursor.addRow(new Object[]{image.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the one test file read-only, whatever Uri or mode is asked for.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Always reports PNG, which matches the file openImage writes.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // Every test calls start, so controller is always set here. Unregistering also runs in
        // tests that never registered this object.
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains tasks posted during setup, so the activity is settled before the test acts.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Sleeps 10 ms of real time between checks, so threads can progress, and idles after each
        // sleep so their posted callbacks run. The final assertion turns a condition still false
        // at the end into a test failure.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps a drawer item with the drawer open; the drawer then closes as after the tap. */
    private static void clickDrawerChild(MainActivity activity, int group, int child) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation. The group must be expanded before its child has a
        // flat list position to click.
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        list.expandGroup(group);
        // getFlatListPosition maps the packed group/child pair to the visible row, which
        // performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Closes the drawer, as happens after a real tap, and idles so the item's posted work
        // runs.
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
    }

    private static View dialogView(MainActivity activity, String tag) {
        // Finds the dialog fragment by its tag. requireView throws if the fragment is missing its
        // view, which makes a test fail early.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private static void close(MainActivity activity, String tag) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        idle();
    }

    /** A finger drag of the slider to progress, released there. */
    private static void drag(SeekBar bar, int progress) {
        // Calls the registered listener in the order a finger drag gives: start tracking, a change
        // flagged fromUser, then stop tracking. setProgress alone reports fromUser false and sends
        // no tracking callbacks.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
    }

    private static ImageCacheFragment cache(MainActivity activity) {
        return (ImageCacheFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
    }

    /** Images > File (child 1) or Gallery (2), answered with the test's image (the same one each time). */
    private void openImage(MainActivity activity, int child) throws Exception {
        // Writes the 80 x 60 solid-colour PNG only when no file exists yet, so every call serves
        // the same image.
        if (Gallery.image == null || !Gallery.image.exists()) {
            Gallery.image = new File(activity.getCacheDir(), "photo.png");
            Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 60, 30));
            try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Registers Gallery under the media documents authority, so the content Uri returned below
        // resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "com.android.providers.media.documents");
        // Drawer group 0, child 1 or 2, starts a picker activity for a result.
        clickDrawerChild(activity, 0, child);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Skips other started activities until the GET_CONTENT or chooser intent that the result
        // must answer.
        while (!Intent.ACTION_GET_CONTENT.equals(picker.getAction()) && !Intent.ACTION_CHOOSER.equals(picker.getAction())) {
            picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        // The picker covers the app until it answers.
        controller.pause();
        // The result Uri points into the registered authority. The layout test later finds its
        // saved file named document_image_7.json for this same image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        controller.resume();
        // Waits until the picked image has been decoded into the cache as "sourceBitmap", possibly
        // on another thread.
        waitFor(() -> cache(activity).getBitmap("sourceBitmap") != null);
    }

    @Test
    public void imageDisplayPropertiesPostScaleAndResolutionAndKeepThem() {
        MainActivity activity = start();
        // Sets a memory class of 256 MB before the dialog opens, for the scale choices it offers.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        EventBus.getDefault().register(this);
        // Drawer group 3, child 0 opens the image display dialog, tagged "imageScaleDialog".
        clickDrawerChild(activity, 3, 0);
        View view = dialogView(activity, "imageScaleDialog");
        view.findViewById(R.id.radioFull).performClick();
        drag(view.findViewById(R.id.resolutionSeekBar), 25);
        // Recreates the activity with the dialog still open, so the dialog comes back inside the
        // new activity.
        controller.recreate();
        idle();
        close(controller.get(), "imageScaleDialog");

        // Exactly two weights arrive over the radio click, drag, recreation and close, 0.75 then
        // 0.5. Neither the recreation nor the close posts another.
        assertEquals(List.of(0.75f, 0.5f), weights);
        // The full-size choice is stored as 0, and the drag to 25 is stored as a 0.5 view
        // resolution.
        assertEquals(0, prefs(activity).getInt("p-image_scale", -1));
        assertEquals(0.5f, prefs(activity).getFloat("p-view-resolution", 0f), 1e-6f);
        // The layout values, untouched, outlast the recreated dialog.
        assertEquals(1, prefs(activity).getInt("p-layout_image_scale", -1));
        assertEquals(0.75f, prefs(activity).getFloat("p-layout_view_resolution", 0f), 1e-6f);
    }

    @Test
    public void setCanvasRefitsTheOpenImageAndKeepsTheSize() throws Exception {
        MainActivity activity = start();
        openImage(activity, 2);
        clickDrawerChild(activity, 3, 1);
        // Drawer group 3, child 1 opens the canvas dialog, tagged "canvasDialog".
        NumberPicker height = dialogView(activity, "canvasDialog").findViewById(R.id.numberPickerHeight);
        height.setValue(7);
        // NumberPicker.setValue does not notify listeners, so the test reports the change from 11
        // to 7 itself.
        shadowOf(height).getOnValueChangeListener().onValueChange(height, 11, 7);
        idle();
        close(activity, "canvasDialog");

        View image = activity.findViewById(R.id.touchView);
        // The image view's layout is refit to width over height = 2 within 0.02. That matches the
        // stored 14 by 7 canvas.
        assertEquals(2f, image.getLayoutParams().width / (float) image.getLayoutParams().height, 0.02f);
        assertEquals(7f, prefs(activity).getFloat("p-canvas_f_height", 0f), 0f);
        // The width keeps its starting 14, which is also the old value in the turned-screen test,
        // while the height becomes 7.
        assertEquals(14f, prefs(activity).getFloat("p-canvas_f_width", 0f), 0f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTurnedScreenKeepsTheCanvasBeingSet() {
        MainActivity activity = start();
        clickDrawerChild(activity, 3, 1);
        // 320 dp wide: the height picker is 60 dp, 120 px at density 2.
        assertEquals(120, dialogView(activity, "canvasDialog").findViewById(R.id.numberPickerHeight).getLayoutParams().width);
        NumberPicker width = dialogView(activity, "canvasDialog").findViewById(R.id.numberPickerWidth);
        width.setValue(20);
        // Reports the width change from 14 to 20 before the recreation, while the dialog is still
        // open.
        shadowOf(width).getOnValueChangeListener().onValueChange(width, 14, 20);
        controller.recreate();
        idle();
        close(controller.get(), "canvasDialog");
        assertEquals(20f, prefs(activity).getFloat("p-canvas_f_width", 0f), 0f);
        // Only the changed width is stored. The height keeps its starting 11.
        assertEquals(11f, prefs(activity).getFloat("p-canvas_f_height", 0f), 0f);
    }

    @Test
    public void aRecreatedGridDialogKeepsItsSettings() {
        MainActivity activity = start();
        // These values are committed before the grid dialog opens, so the recreated dialog must
        // keep them instead of resetting them.
        prefs(activity).edit().putInt("p-grid-major-line-color", Color.GREEN).putInt("p-grid-alpha", 100).commit();
        // Drawer group 3, child 7 opens the grid dialog, tagged "gridDialog".
        clickDrawerChild(activity, 3, 7);
        controller.recreate();
        idle();
        View view = dialogView(controller.get(), "gridDialog");
        // Minor lines are off by default: their width bar stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.minorLineSeekBar).getVisibility());
        ((Spinner) view.findViewById(R.id.grid_rows)).setSelection(4);
        close(controller.get(), "gridDialog");
        assertEquals(Color.GREEN, prefs(activity).getInt("p-grid-major-line-color", 0));
        assertEquals(100, prefs(activity).getInt("p-grid-alpha", 0));
        assertEquals(5, prefs(activity).getInt("p-grid-rows", 0));
    }

    @Test
    public void aTurnedScreenKeepsTheValuesSettingsBeingSet() {
        MainActivity activity = start();
        // Drawer group 3, child 5 opens the values dialog, tagged "notanDialog".
        clickDrawerChild(activity, 3, 5);
        ((Spinner) dialogView(activity, "notanDialog").findViewById(R.id.notan_levels)).setSelection(3);
        idle();
        // The levels choice must survive the recreation that happens before the dialog closes.
        controller.recreate();
        idle();
        close(controller.get(), "notanDialog");
        assertEquals(5, prefs(activity).getInt("p-notan-levels", 0));
        // The grey mode's bars sit at 0; the custom hue and saturation stay as they were.
        assertEquals(12f, prefs(activity).getFloat("p-custom-hue", 0f), 0f);
        assertEquals(38f, prefs(activity).getFloat("p-custom-sat", 0f), 0f);
    }

    @Test
    public void makePaletteKeepsItsSettingsForThePaletteRun() {
        MainActivity activity = start();
        // Drawer group 3, child 2 opens the make-palette dialog, tagged "makePaletteDialog".
        clickDrawerChild(activity, 3, 2);
        View view = dialogView(activity, "makePaletteDialog");
        // A drag to 3 is stored as accuracy 7, four above the bar's progress. The colour-priority
        // drag to 40 is stored unchanged as 40.
        drag(view.findViewById(R.id.colorAccuracySeekBar), 3);
        drag(view.findViewById(R.id.colorSpacePrioritySeekBar), 40);
        // Turning on the merge switch enables merging. The radio buttons then pick 3 passes and
        // population-based merging, which stores merge_colorspace as false.
        view.findViewById(R.id.mergeColorSwitch).performClick();
        view.findViewById(R.id.rbColorMerge3).performClick();
        view.findViewById(R.id.rbColorMergePopulation).performClick();
        close(activity, "makePaletteDialog");

        SharedPreferences prefs = prefs(activity);
        assertEquals(7, prefs.getInt("p-palette_accuracy", 0));
        assertEquals(40, prefs.getInt("p-palette_color_priority", 0));
        assertTrue(prefs.getBoolean("p-palette_merge_colors", false));
        assertEquals(3, prefs.getInt("p-palette_merge_passes", 0));
        assertFalse(prefs.getBoolean("p-palette_merge_colorspace", true));
    }

    @Test
    public void saveSettingsKeepTypeQualityFolderAndPrefix() {
        MainActivity activity = start();
        // Drawer group 3, child 8 opens the save settings dialog, tagged "saveSettingsDialog".
        clickDrawerChild(activity, 3, 8);
        View view = dialogView(activity, "saveSettingsDialog");
        view.findViewById(R.id.radioPng).performClick();
        // A drag to 80 is stored as quality 90, ten above the bar's progress.
        drag(view.findViewById(R.id.compressionSeekBar), 80);
        ((EditText) view.findViewById(R.id.galleryName)).setText("Studio");
        ((EditText) view.findViewById(R.id.filePrefix)).setText("sketch-");
        close(activity, "saveSettingsDialog");

        SharedPreferences prefs = prefs(activity);
        assertEquals("png", prefs.getString("p-save_image_type", ""));
        assertEquals(90, prefs.getInt("p-save_image_quality", 0));
        assertEquals("Studio", prefs.getString("p-gallery_name", ""));
        assertEquals("sketch-", prefs.getString("p-file_prefix", ""));
    }

    @Test
    public void aboutAndHelpLoadTheirPages() throws Exception {
        MainActivity activity = start();
        String[][] pages = {{"aboutDialog", "scene_sketcher_about/scene_sketcher_about.html"},
                {"helpDialog", "scene_sketcher_help/scene_sketcher_help.html"}};
        int[] items = {R.id.about, R.id.help};
        int[] webViews = {R.id.about_web_view, R.id.help_web_view};
        // The about and help entries share one check. Each pairs a menu item, a dialog tag, a
        // WebView id and an asset path by index.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            idle();
            WebView web = dialogView(activity, pages[i][0]).findViewById(webViews[i]);
            // The WebView loads the page from the app's asset folder through the android_asset
            // file URL.
            assertEquals("file:///android_asset/" + pages[i][1], shadowOf(web).getLastLoadedUrl());
            // Placed from the top and end edges, the window still ends on screen.
            WindowManager.LayoutParams window = ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(pages[i][0])).requireDialog().getWindow().getAttributes();
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            // The dialog window's right and bottom edges must lie within the display's pixel size.
            assertTrue(window.x + window.width <= screen.widthPixels && window.y + window.height <= screen.heightPixels);
            // Opening the asset proves the page file is packaged. The stream is closed at once.
            activity.getAssets().open(pages[i][1]).close();
            close(activity, pages[i][0]);
        }
    }

    @Test
    public void appPreferencesLockOrientationAndResizeTheMemoryCache() {
        MainActivity activity = start();
        ImageCacheFragment cache = cache(activity);
        // 600 x 600 pixels take 1.44 MB: within 14 % of the 16 MB memory class, not within 5 %.
        Bitmap big = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        cache.putBitmap("sourceBitmap", big);
        assertNotNull(cache.getBitmap("sourceBitmap"));

        // The App preferences menu item opens the dialog tagged "appPrefDialog".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.appPrefs));
        idle();
        View view = dialogView(activity, "appPrefDialog");
        view.findViewById(R.id.radioButtonOrientationLockEnabled).performClick();
        // The drag to 0 is stored as 5 percent. 5 % of the 16 MB memory class is 0.8 MB, below the
        // 1.44 MB bitmap, so it is evicted.
        drag(view.findViewById(R.id.memoryCacheSeekBar), 0);
        close(activity, "appPrefDialog");

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(cache.getBitmap("sourceBitmap"));
        assertTrue(prefs(activity).getBoolean("p-orientation-lock-enabled", false));
        assertEquals(5, prefs(activity).getInt("p-mem_cache_percent", 0));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.appPrefs));
        idle();
        // Applying defaults turns the lock off and sets the cache back to 14 percent, 2.24 MB of
        // 16 MB.
        dialogView(activity, "appPrefDialog").findViewById(R.id.btnApplyDefaultPreferences).performClick();
        close(activity, "appPrefDialog");
        assertFalse(prefs(activity).getBoolean("p-orientation-lock-enabled", true));
        assertEquals(14, prefs(activity).getInt("p-mem_cache_percent", 0));
    }

    @Test
    public void aLockedOrientationStaysAfterARestartAndAPick() throws Exception {
        MainActivity activity = start();
        openImage(activity, 1);
        // Before the lock is enabled, picking an image leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.appPrefs));
        idle();
        dialogView(activity, "appPrefDialog").findViewById(R.id.radioButtonOrientationLockEnabled).performClick();
        close(activity, "appPrefDialog");
        // Destroys this activity, so the next start builds a new one that must read the lock from
        // preferences.
        controller.pause().stop().destroy();

        activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        openImage(activity, 1);
        // Picking an image again through the file picker keeps the portrait lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void upgradeWithoutAStoreSaysTheConnectionFailed() {
        MainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.upgrade));
        idle();
        View view = dialogView(activity, "upgradeDialog");
        // Each button is paired by index with the message the resulting dialog must show. Both
        // dialogs share the connection-failure title.
        int[] buttons = {R.id.btnPurchaseUpgrade, R.id.btnRestorePurchase};
        int[] messages = {R.string.main_play_store_msg, R.string.main_no_connection_msg};
        for (int i = 0; i < 2; i++) {
            view.findViewById(buttons[i]).performClick();
            idle();
            // The message dialog is tagged "dialog", and its title travels in the fragment
            // arguments under "title".
            DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            TextView text = message.requireDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(messages[i]), text.getText().toString());
            assertEquals(activity.getString(R.string.main_connection_failure),
                    message.requireArguments().getString("title"));
            message.dismiss();
            idle();
        }
    }

    @Test
    public void theGuideOpensOnThePageOfTheLastAction() {
        MainActivity activity = start();
        // Opening and closing save settings makes it the last action the guide will open on.
        clickDrawerChild(activity, 3, 8);
        close(activity, "saveSettingsDialog");
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        // Clicking group 5 itself, not a child, opens the guide dialog.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)), 0);
        idle();

        View view = dialogView(activity, "guideDialog");
        ViewPager pager = view.findViewById(R.id.viewpager);
        // The guide opens on page 4, whose title is "Settings".
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Settings", pager.getAdapter().getPageTitle(4));
        FragmentManager pages = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("guideDialog")).getChildFragmentManager();
        TextView text = null;
        for (androidx.fragment.app.Fragment page : pages.getFragments()) {
            // Only the page fragment currently resumed is the one on screen. Its text view is
            // checked below.
            if (page.isResumed()) {
                text = page.requireView().findViewById(R.id.fragmentPageTextView);
            }
        }
        assertTrue(text.getText().toString().startsWith("Settings"));
        // The page text starts with "Settings", and exactly one StyledTypefaceSpan covers its
        // first character.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 1, StyledTypefaceSpan.class).length);
    }

    @Test
    public void lockImageLocksThenUnlocks() throws Exception {
        MainActivity activity = start();
        openImage(activity, 2);
        // The scene's lock state is "source" right after an image is picked.
        SceneInfo scene = cache(activity).getStore();
        assertEquals("source", scene.getLockState());
        // Drawer group 1, child 3 toggles the lock. The state changes on other threads, so each
        // step waits for it.
        clickDrawerChild(activity, 1, 3);
        waitFor(() -> "locked".equals(scene.getLockState()));
        clickDrawerChild(activity, 1, 3);
        waitFor(() -> "source".equals(scene.getLockState()));
    }

    @Test
    public void clearDrawingsGoesBackFromValuesToTheImage() throws Exception {
        MainActivity activity = start();
        openImage(activity, 2);
        FragmentManager fm = activity.getSupportFragmentManager();
        // Drawer group 1, child 1 shows the values view. The wait ends once its image view has a
        // drawable.
        clickDrawerChild(activity, 1, 1);
        waitFor(() -> {
            android.widget.ImageView notanView = activity.findViewById(R.id.touchNotanView);
            return notanView != null && notanView.getDrawable() != null;
        });
        // Drawer group 1, child 2 clears the drawings, which brings back the "image" fragment and
        // removes the "notan" one.
        clickDrawerChild(activity, 1, 2);
        waitFor(() -> fm.findFragmentByTag("image") != null && fm.findFragmentByTag("notan") == null);
    }

    @Test
    public void aSavedLayoutComesBackWithTheSameImageAndIsDeleted() throws Exception {
        MainActivity activity = start();
        openImage(activity, 2);
        SharedPreferences prefs = prefs(activity);
        // These values must be written into the layout file and later restored from it.
        prefs.edit().putString("p-photo_style", "poster").putInt("p-grid-minor-line-color", Color.GREEN)
                .putInt("p-grid-major-line-width", 7).putFloat("p-custom-tone-luminance", 33f).commit();
        // Layout > Save is paid: the test starts behind the check, at its confirm dialog.
        new SaveConfirmDialog().show(activity.getSupportFragmentManager(), "layoutDialog");
        idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("layoutDialog");
        ((android.app.AlertDialog) confirm.requireDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The layout file is named after the picked image's Uri and lives under layouts in the
        // app's files directory.
        File saved = new File(activity.getFilesDir(), "layouts/document_image_7.json");
        waitFor(saved::exists);
        // The file appears before the save is finished, so the test also waits for the saved
        // toast.
        waitFor(() -> activity.getString(R.string.layout_saved).equals(ShadowToast.getTextOfLatestToast()));
        String json = new String(Files.readAllBytes(saved.toPath()));
        assertTrue(json, json.contains("\"photoStyle\":\"poster\""));

        // Layout > Apply (paid) runs the layout task as the app does behind its check; opening
        // the same image again restores the layout by itself.
        for (int run = 0; run < 2; run++) {
            // Overwrites the saved values before each run, so only a restore from the layout file
            // can bring them back.
            prefs.edit().putString("p-photo_style", "pixelmatch").putInt("p-grid-minor-line-color", Color.RED)
                    .putInt("p-grid-major-line-width", 3).putFloat("p-custom-tone-luminance", 20f).commit();
            if (run == 0) {
                // Run 0 starts the layout task directly, as the app does once its purchase check
                // passes.
                new TaskRunner().execute(new LayoutTask(new FragmentRunnerTask(new WeakReference<>(activity), 16,
                        true, activity.getSupportFragmentManager(), "", "image", false, 10, 1)), "FragRunner");
            } else {
                // Run 1 picks the same image again, which must restore the saved layout without a
                // separate apply.
                openImage(activity, 2);
            }
            // The restore runs on another thread, so the test waits for the photo style before
            // checking the other values.
            waitFor(() -> "poster".equals(prefs.getString("p-photo_style", "")));
            assertEquals(Color.GREEN, prefs.getInt("p-grid-minor-line-color", 0));
            assertEquals(7, prefs.getInt("p-grid-major-line-width", 0));
            assertEquals(33f, prefs.getFloat("p-custom-tone-luminance", 0f), 0f);
        }

        // App preferences > Delete layouts is paid too: the test opens the paid panel itself.
        AppPrefsDialog.newInstance(true).show(activity.getSupportFragmentManager(), "appPrefDialog");
        idle();
        dialogView(activity, "appPrefDialog").findViewById(R.id.btnDeleteLayouts).performClick();
        // The layouts are deleted synchronously within the click, so the file is gone without an
        // idle.
        assertFalse(saved.exists());
    }
}

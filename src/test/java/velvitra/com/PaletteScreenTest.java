/*
 * Drives MainActivity under Robolectric into the palette screen and checks what it renders.
 * openPalette resets the shared EventBus default instance, builds the activity and commits style
 * preferences. It then puts a generated source bitmap into the retained ImageCacheFragment, fills
 * a PaletteStore, swaps in a PaletteFragment and posts the view name. awaitNew then polls the main
 * looper until the TouchImageView shows a new bitmap and the progress bar is gone. The tests click
 * toolbar buttons, drawer items, popups and dialogs, then compare the shown bitmaps, cache entries
 * and saved preferences. close must run before each start and after each test, so a previous
 * activity leaves the bus.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvitra.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Arrays;

import de.greenrobot.event.EventBus;
import velvitra.com.dialogs.ColorShiftPopup;
import velvitra.com.events.TextHolder;
import velvitra.com.palette.PaletteStore;
import velvitra.com.render.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class PaletteScreenTest {
    /**
     * Set by start and cleared by close. Null means no activity is running, so close can be called
     * twice safely.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by openPalette. Tests that call start alone leave palette and cache null.
     */
    private PaletteFragment palette;
    private ImageCacheFragment cache;

    /** Ends the activity, so its screens leave the shared event bus. */
    @After
    public void close() {
        // Removes the spinner flag that one test sets, so it does not carry into later tests run
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (controller != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order, so its
            // fragments tear down and unsubscribe.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void start() {
        close();
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        // Advances the paused looper clock by 100 ms and runs every task due in that window,
        // including short postDelayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Bitmap shown() {
        // The cast assumes the TouchImageView holds a BitmapDrawable. Before any image is set, the
        // drawable is null and so is the result.
        BitmapDrawable d = (BitmapDrawable) ((TouchImageView) find(R.id.touchPaletteView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    private View latestPopup() {
        // Returns the content view of the last popup window opened in the application. This is how
        // the tests reach the palette menu and the ColorShiftPopup.
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    /** Idles the main looper until the screen shows a bitmap other than old, with no task running. */
    private Bitmap awaitNew(Bitmap old) throws InterruptedException {
        // Robolectric's System.currentTimeMillis follows the looper clock, so this counts real sleeps.
        for (int i = 0; i < 1000; i++) {
            // Each round advances the looper clock 100 ms and then sleeps 20 ms of real time,
            // giving background render threads a chance to post back. 1000 rounds allow about 20 s
            // of real waiting before the test fails.
            idle();
            Bitmap b = shown();
            // Identity against old, not sameAs, so a fresh bitmap with equal pixels still counts
            // as new. The progress-bar check makes sure no render is still pending.
            if (b != null && b != old && find(R.id.paletteProgressBar).getVisibility() == View.GONE) {
                return b;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no new image");
    }

    private static Bitmap source() {
        // A 160 x 96 source becomes 120 x 72 after the 0.75 filter scale, which the style test
        // checks.
        Bitmap b = Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 160; x++) {
                // Hue rises 2.2 degrees per column (0 to 349.8) and saturation rises from 0.5 to
                // 0.975 down the rows. Value alternates between 0.4 and 0.8 in 10 x 12 blocks
                // through the integer division, so the image has both many hues and hard edges.
                b.setPixel(x, y, Color.HSVToColor(new float[]{x * 2.2F, 0.5F + y / 200F,
                        0.4F + ((x / 10 + y / 12) % 2) * 0.4F}));
            }
        }
        return b;
    }

    /** Starts behind the purchase check: the test adds the paid screen as the app would. */
    private Bitmap openPalette(String style, String colorSource, int... colors) throws InterruptedException {
        start();
        // commit writes synchronously, so the fragment created below already sees these style,
        // colour-source and resolution values.
        activity.getSharedPreferences("myAppPrefs", 0).edit().putString("p-photo_style", style)
                .putString("p-color_source", colorSource).putFloat("p-view-resolution", 1.0F).commit();
        cache = (ImageCacheFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        // Stored under "sourceBitmap". The photo button test later expects exactly this bitmap
        // object back on screen.
        cache.putBitmap("sourceBitmap", source());
        // The store holds the activity only weakly. Colours added here show up in
        // cache.getItems(), whose order the poster test checks.
        PaletteStore store = new PaletteStore(new WeakReference<>(activity), cache, "palette");
        for (int c : colors) {
            store.addColor(c);
        }
        palette = PaletteFragment.newInstance(0);
        // commitNow attaches the fragment synchronously, so it is in place before the view-name
        // event is posted.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, palette, "palette").commitNow();
        // The current view's name, as LayoutTask tells MainActivity when it brings in a screen.
        EventBus.getDefault().post(new TextHolder("palette"));
        // Passing null accepts the first rendered composite, because nothing was shown before.
        return awaitNew(null);
    }

    private void clickDrawer(int group, int child) {
        DrawerLayout drawer = find(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView list = find(R.id.lvexp);
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
    }

    @Test
    public void eachPhotoStyleRendersACompositeOfTheFilteredSize() throws Exception {
        // Each round calls openPalette, which closes the previous activity and starts a clean one
        // with the next style.
        for (String style : new String[]{"pixelmatch", "edgefind", "hueshift1", "hueshift2"}) {
            Bitmap b = openPalette(style, "photo");
            // Resolution 1.0 filters the source at 0.75 of its size.
            assertEquals(style, 120, b.getWidth());
            assertEquals(style, 72, b.getHeight());
            // The composite must differ from a plain smooth downscale to the same size, which
            // shows that the style's filter changed the pixels.
            assertFalse(style, b.sameAs(Bitmap.createScaledBitmap(source(), 120, 72, true)));
            // The shown bitmap is the same object the cache holds as "paletteBitmapTemp".
            assertSame(b, cache.getBitmap("paletteBitmapTemp"));
        }
    }

    @Test
    public void thePosterIsPaintedInPaletteColoursAndLeavesThePaletteOrder() throws Exception {
        // With colour source "palette", every pixel must be exactly one of the three palette
        // colours, with no blending.
        Bitmap b = openPalette("pixelmatch", "palette", Color.BLUE, Color.RED, Color.GREEN);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                assertTrue(Arrays.asList(Color.BLUE, Color.RED, Color.GREEN).contains(b.getPixel(x, y)));
            }
        }
        // Blue stays first and red second after the render, so painting the poster does not
        // reorder the palette items.
        assertEquals(Color.BLUE, cache.getItems().get(0).getColor());
        assertEquals(Color.RED, cache.getItems().get(1).getColor());
        // A poster task that throws ends the progress and leaves the last poster shown.
        find(R.id.paletteProgressBar).setVisibility(View.VISIBLE);
        new TaskRunner().execute(() -> {
            throw new IllegalStateException("no poster");
        }, "RunMakePoster");
        // Polls at most 100 rounds of a 20 ms sleep plus an idle, about 2 s of real time, for the
        // failing task to hide the progress bar.
        for (int i = 0; i < 100 && find(R.id.paletteProgressBar).getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.GONE, find(R.id.paletteProgressBar).getVisibility());
        // assertSame proves the failed task left the very same poster bitmap object on screen.
        assertSame(b, shown());
    }

    @Test
    public void thePhotoButtonShowsTheSourceAgain() throws Exception {
        openPalette("edgefind", "photo");
        find(R.id.tb_palette_toolbar_show_photo).performClick();
        // awaitNew(null) returns whatever is shown at the first idle with no task running, so the
        // switch to the source must already be complete by then.
        assertSame(cache.getBitmap("sourceBitmap"), awaitNew(null));
    }

    @Test
    public void thePaletteMenuGeneratesAPaletteFromTheScreenAndShowsIt() throws Exception {
        openPalette("pixelmatch", "photo");
        // A real spinner does not re-announce a selection it already has; Robolectric's does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The show-palette button opens a list popup. Clicking its row 1 replaces it with a popup
        // holding the generate button.
        find(R.id.tb_palette_toolbar_show_palette).performClick();
        idle();
        ListView menu = (ListView) latestPopup();
        menu.performItemClick(null, 1, menu.getItemIdAtPosition(1));
        idle();
        latestPopup().findViewById(R.id.btn_generate_palette).performClick();
        // The finished task opens the palette popup.
        View shown = null;
        // Up to 1000 rounds of idle plus 20 ms sleep, about 20 s of real time, for the generated
        // palette popup to appear.
        for (int i = 0; i < 1000 && shown == null; i++) {
            idle();
            Thread.sleep(20);
            shown = latestPopup().findViewById(R.id.popupPaletteLayout);
        }
        assertNotNull(shown);
        // openPalette added no colours here, so all 16 items come from the generated palette.
        assertEquals(16, cache.getItems().size());
    }

    @Test
    public void aFixedHueShiftFromTheColorShiftPopupMovesTheHues() throws Exception {
        Bitmap composite = openPalette("pixelmatch", "photo");
        // Hue-shift type 1 and a fixed shift of 120 degrees are committed before the popup is
        // built, so it starts with these values.
        activity.getSharedPreferences("myAppPrefs", 0).edit().putInt("p-colorshift-hue-shift-type", 1)
                .putInt("p-colorshift-fixed-hue-shift", 120).commit();
        // Constructing the popup shows it over the decor view, and after an idle it is the latest
        // popup window.
        new ColorShiftPopup(activity, (ViewGroup) activity.getWindow().getDecorView());
        idle();
        View popup = latestPopup();
        // The random-shift bar starts at 4: the default maximum 24 sits at progress 20.
        assertEquals(20, ((SeekBar) popup.findViewById(R.id.randShiftSeekBar)).getProgress());
        // Selecting the fixed-hue radio button starts a new render, which awaitNew waits for.
        popup.findViewById(R.id.colorshift_rb_use_fixed_hue).performClick();
        Bitmap shifted = awaitNew(composite);
        float[] before = new float[3];
        float[] after = new float[3];
        Color.colorToHSV(composite.getPixel(30, 30), before);
        Color.colorToHSV(shifted.getPixel(30, 30), after);
        // Wraps the hue difference into 0..360. For example, a hue of 300 before and 60 after
        // gives (60 - 300 + 360) % 360 = 120. The tolerance is 3 degrees.
        assertEquals(120, (after[0] - before[0] + 360) % 360, 3);
    }

    @Test
    public void theHueShiftButtonShiftsAndClosesBackToTheComposite() throws Exception {
        Bitmap composite = openPalette("pixelmatch", "photo");
        FloatingActionButton fab = find(R.id.huesat_icon);
        // The first click shows a shifted render and turns the button dark red. The second click
        // goes back to the same composite object and the accent tint.
        fab.performClick();
        Bitmap shifted = awaitNew(composite);
        assertFalse(shifted.sameAs(composite));
        assertEquals(activity.getColor(R.color.materialDarkRed), fab.getBackgroundTintList().getDefaultColor());
        fab.performClick();
        assertSame(composite, awaitNew(shifted));
        assertEquals(activity.getColor(R.color.colorAccent), fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void aRandomShiftFromThePopupShowsSaveAndApplyThatWork() throws Exception {
        Bitmap composite = openPalette("pixelmatch", "photo");
        new ColorShiftPopup(activity, (ViewGroup) activity.getWindow().getDecorView());
        idle();
        View popup = latestPopup();
        // Selecting the random-shift radio button renders a shifted image and shows the save/apply
        // row on the screen.
        popup.findViewById(R.id.colorshift_rb_use_rand).performClick();
        Bitmap shifted = awaitNew(composite);
        assertEquals(View.VISIBLE, find(R.id.randHue_save_apply_layout).getVisibility());
        find(R.id.saveRandHueshift).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("myAppPrefs", 0);
        // Saving writes the random shifts as a list of 37 comma-separated entries, the same count
        // as the default segment list.
        assertEquals(37, prefs.getString("p-colorshift-saved-huesegment-shifts", "").split(",").length);
        find(R.id.applyRandHueshift).performClick();
        // Applying the saved random shift must produce yet another bitmap object.
        Bitmap applied = awaitNew(shifted);
        // The value-based switch re-renders like the other controls.
        popup.findViewById(R.id.colorshift_select_value_based_hueshift).performClick();
        // Only the arrival of a new bitmap is checked here, not its pixels.
        awaitNew(applied);
    }

    @Test
    public void aPalettePropertiesChangeRendersAgain() throws Exception {
        Bitmap first = openPalette("pixelmatch", "photo");
        // Drawer group 3, child 3 opens the palette properties dialog, tagged "paletteDialog".
        clickDrawer(3, 3);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paletteDialog");
        assertNotNull(dialog);
        // Choosing the facet style there is what stores "edgefind" as the photo style, as the last
        // assertion checks.
        dialog.requireDialog().findViewById(R.id.radioPaletteFacetStyle).performClick();
        dialog.dismiss();
        // With the screen locked in App preferences, the render keeps the lock.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.appPrefs));
        idle();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("appPrefDialog");
        // Turning on the orientation lock in App preferences must survive the render started
        // below.
        dialog.requireView().findViewById(R.id.radioButtonOrientationLockEnabled).performClick();
        dialog.dismiss();
        idle();
        // The toolbar image button starts the render with the new style.
        find(R.id.tb_palette_toolbar_image).performClick();
        Bitmap second = awaitNew(first);
        assertFalse(second.sameAs(first));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("edgefind", activity.getSharedPreferences("myAppPrefs", 0).getString("p-photo_style", ""));
    }

    @Test
    public void screenshotWritesTheScreenAsAnImage() throws Exception {
        openPalette("pixelmatch", "photo");
        // Fixes the insert id and gives the content resolver a stream for the expected image Uri,
        // so the screenshot bytes are written into out.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        // Drawer group 0, child 3 asks for a screenshot through a confirmation dialog. Its
        // positive button writes the image.
        clickDrawer(0, 3);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap saved = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        View view = find(R.id.touchPaletteView);
        // The decoded image has the same width and height as the palette view, so the whole screen
        // area was captured.
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
    }

    @Test
    public void unpaidShowPaletteLeavesTheScreenAsItWas() throws Exception {
        openPalette("pixelmatch", "photo");
        // Drawer group 1, child 0 is the palette show item. Without the purchase, the same
        // fragment instance stays in content_frame.
        clickDrawer(1, 0);
        assertSame(palette, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void theDefaultShiftListsCarryTheTokenEveryParserSkips() {
        start();
        SharedPreferences prefs = activity.getSharedPreferences("myAppPrefs", 0);
        // The by-value list starts with a single-space entry before nine 100s. The segment list
        // has 37 entries.
        assertEquals(" ,100,100,100,100,100,100,100,100,100", prefs.getString("p-colorshift-hueshifts-by-value", ""));
        assertEquals(37, prefs.getString("p-colorshift-huesegment-shifts", "").split(",").length);
    }
}

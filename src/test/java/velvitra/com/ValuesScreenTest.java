package velvitra.com;

import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.velvitra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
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
    private MainActivity activity;

    @Before
    public void freshEventBus() {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void clickDrawer(int group, int child) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        list.expandGroup(group);
        idle();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    private void openValues(int levels, boolean halftones, int... palette) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("myAppPrefs", 0).edit().putInt("p-notan-levels", levels)
                .putBoolean("p-notan-show-halftones", halftones).commit();
        ImageCacheFragment cache = (ImageCacheFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                int v = x * 255 / 199;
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
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.velvitra.fileprovider", file)));
        waitFor(() -> cache.getBitmap("sourceBitmap") != null);
        PaletteStore store = new PaletteStore(new WeakReference<>(activity), cache, "image");
        for (int color : palette) {
            store.addColor(color);
        }
        clickDrawer(1, 1);
        waitFor(() -> shown() != null && activity.findViewById(R.id.notanProgressBar).getVisibility() == View.GONE);
    }

    private Bitmap shown() {
        View view = activity.findViewById(R.id.touchNotanView);
        Drawable drawable = view == null ? null : ((TouchImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the action and waits for the render it starts. */
    private Bitmap render(Runnable action) throws InterruptedException {
        Bitmap before = shown();
        action.run();
        waitFor(() -> shown() != before);
        return shown();
    }

    /** The distinct colours along the ramp row. */
    private static Set<Integer> rampTones(Bitmap values) {
        Set<Integer> tones = new TreeSet<>();
        for (int x = 0; x < values.getWidth(); x++) {
            tones.add(values.getPixel(x, values.getHeight() / 4));
        }
        return tones;
    }

    private static boolean isGrey(int color) {
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    private static int red(Bitmap values) {
        return values.getPixel(values.getWidth() / 4, values.getHeight() * 3 / 4);
    }

    private static int blue(Bitmap values) {
        return values.getPixel(values.getWidth() * 3 / 4, values.getHeight() * 3 / 4);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T popupView(int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        return null;
    }

    private static void press(View view, float x, float y, Duration hold) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the values image at the point that shows bitmap pixel (x, y). */
    private void pressImage(int x, int y, Duration hold) {
        TouchImageView view = activity.findViewById(R.id.touchNotanView);
        float[] point = {x + 0.5f, y + 0.5f};
        view.getImageMatrix().mapPoints(point);
        press(view, point[0], point[1], hold);
    }

    /** Levels popup: select level 1 of 3 (the darkest), then SHOW. */
    private Bitmap colourDarkestLevel() throws InterruptedException {
        activity.findViewById(R.id.tb_notan_levels).performClick();
        waitFor(() -> popupView(R.id.levelsGridView) != null);
        AdapterView<?> grid = popupView(R.id.levelsGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return render(() -> press(popupView(R.id.levelsUpdate), 1, 1, Duration.ZERO));
    }

    @Test
    public void aGreyRampShowsTheSetNumberOfBands() throws Exception {
        openValues(4, false);
        Bitmap values = shown();
        int last = 0;
        int bands = 0;
        for (int x = 0; x < values.getWidth(); x++) {
            int tone = values.getPixel(x, values.getHeight() / 4);
            assertTrue(isGrey(tone) && Color.red(tone) >= Color.red(last));
            bands += tone == last ? 0 : 1;
            last = tone;
        }
        assertEquals(4, bands);
    }

    @Test
    public void valueSettingsRenderAgainLive() throws Exception {
        openValues(3, true);
        assertEquals(9, rampTones(shown()).size());
        clickDrawer(3, 5);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("notanDialog")).requireView();
        assertEquals(3, rampTones(render(() -> dialog.findViewById(R.id.show_halftones).performClick())).size());
        Spinner levels = dialog.findViewById(R.id.notan_levels);
        assertEquals(9, rampTones(render(() -> levels.setSelection(7))).size());
        // Halftones allow 6 levels at most: the spinner and the render both take 6.
        assertEquals(18, rampTones(render(() -> dialog.findViewById(R.id.show_halftones).performClick())).size());
        assertEquals(5, levels.getAdapter().getCount());
        assertEquals("6", levels.getSelectedItem());
    }

    @Test
    public void levelsPopupColoursTheChosenLevel() throws Exception {
        openValues(3, false);
        assertTrue(isGrey(red(shown())));
        Bitmap values = colourDarkestLevel();
        assertEquals(Color.RED, red(values));
        assertEquals(Color.BLUE, blue(values));
        assertTrue(isGrey(values.getPixel(values.getWidth() - 1, 0)));
    }

    @Test
    public void colourFilterKeepsOnlyNearPixelsAndTheTileShowsTheComplement() throws Exception {
        openValues(3, false);
        Bitmap coloured = colourDarkestLevel();
        activity.findViewById(R.id.tb_notan_choose).performClick();
        idle();
        pressImage(coloured.getWidth() / 4, coloured.getHeight() * 3 / 4, Duration.ZERO);
        Bitmap filtered = render(() -> popupView(R.id.filter_chosen_color).performClick());
        assertEquals(Color.RED, red(filtered));
        assertTrue(isGrey(blue(filtered)));
        assertEquals(Color.BLUE, blue(render(() -> popupView(R.id.clear_color_filter).performClick())));

        popupView(R.id.btnExpand).performClick();
        idle();
        popupView(R.id.btn_complements).performClick();
        idle();
        View tile = popupView(R.id.expanded_color);
        Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(0, drawn.getHeight() / 2));
        assertEquals(Color.CYAN, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() / 2));
    }

    @Test
    public void comparePopupOpensAndClosesWithoutACamera() throws Exception {
        openValues(3, false);
        activity.findViewById(R.id.tb_notan_choose).performClick();
        idle();
        popupView(R.id.btnCompare).performClick();
        idle();
        ViewGroup preview = popupView(R.id.camera_preview);
        assertEquals(0, preview.getChildCount());
        popupView(R.id.btnCompare).performClick();
        idle();
        assertNull(popupView(R.id.camera_preview));
    }

    @Test
    public void paletteFilterKeepsOnlyTheChosenColours() throws Exception {
        openValues(3, false, Color.RED, Color.BLUE);
        colourDarkestLevel();
        activity.findViewById(R.id.tb_notan_palette).performClick();
        idle();
        press(popupView(R.id.paletteMenuChooser), 1, 1, Duration.ZERO);
        AdapterView<?> tiles = popupView(R.id.paletteGridView);
        Bitmap values = render(() -> tiles.performItemClick(null, 0, 0));
        assertEquals(Color.RED, red(values));
        assertTrue(isGrey(blue(values)));
        // Closing the palette closes its filter colour popup too.
        press(popupView(R.id.filterSettings), 1, 1, Duration.ZERO);
        assertNotNull(popupView(R.id.filter_chosen_color));
        activity.findViewById(R.id.tb_notan_palette).performClick();
        idle();
        assertNull(popupView(R.id.filter_chosen_color));
    }

    @Test
    public void longPressInTheLockedViewPicksTheLevelUnderTheFinger() throws Exception {
        openValues(9, false);
        clickDrawer(1, 3);
        waitFor(() -> activity.findViewById(R.id.notanToolbarLockIcon).getVisibility() == View.VISIBLE);
        Bitmap values = shown();
        int x = values.getWidth() - 2;
        Bitmap picked = render(() -> pressImage(x, values.getHeight() / 4, Duration.ofSeconds(1)));
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("Level 9 of 9", toast.getText().toString());
        assertEquals(picked.getPixel(x, values.getHeight() / 4), ((ColorDrawable) toast.getBackground()).getColor());
    }

    @Test
    public void screenshotWritesTheValuesImage() throws Exception {
        openValues(3, false);
        // The gallery row the save inserts is the first, id 1.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        clickDrawer(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        View view = activity.findViewById(R.id.touchNotanView);
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
    }
}

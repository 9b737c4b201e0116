/*
 * Robolectric tests of the main activity's startup, drawer and menus. start() clears the EventBus
 * default instance, builds and sets up a fresh MainActivity, and drains the main looper so that
 * posted work runs before any assertion; clickDrawerChild and closeDialog also idle after they
 * act. The tests check the title, the six drawer groups and the no-billing dialog. They check that
 * settings from an older stored version get the colour-shift default written only once, and that
 * each Settings child and toolbar item shows its dialog fragment by tag. The last test checks that
 * Back with the drawer open applies the pending save-settings dialog.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velvitra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every test calls this first, so each one gets a new default bus; setup() drives the activity
     * through create, start, resume and visible.
     */
    static MainActivity start() {
        // The default bus outlives each test's activity.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle, dialogs or fragments posted during startup would not exist yet when
        // the tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks a drawer child through the list's own click handling, as a tap does. */
    static void clickDrawerChild(MainActivity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        // Children appear in the flat list only while their group is expanded, so the group is
        // expanded before its flat position is computed.
        list.expandGroup(group);
        // Example: with group 0 collapsed, group 1 is flat row 1 and its child 0 is flat row 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // A null view and id 0 are passed because the test has no row view; the click still
        // reaches the list's item-click handling.
        list.performItemClick(null, flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog is found by its tag and dismissed with state loss allowed; idling afterwards lets
     * the fragment actually be removed before the next lookup.
     */
    static void closeDialog(FragmentManager fm, String tag) {
        ((DialogFragment) fm.findFragmentByTag(tag)).dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAppStartsUnpaidWithItsDrawer() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.main_menu_title),
                String.valueOf(activity.getSupportActionBar().getTitle()));
        ExpandableListView list = activity.findViewById(R.id.lvexp);
        // Of the six groups, these tests use group 1 (Views) and group 3 (Settings).
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        // No Play Store: billing answers unavailable and the app says so.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.main_no_connection_msg), message.getText().toString());
        // Unpaid: Views > Show palette opens nothing.
        clickDrawerChild(activity, 1, 0);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        shadowOf(Looper.getMainLooper()).idle();
        // While unpaid, no palette fragment is ever added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("palette"));
    }

    @Test
    public void anUpdateWritesTheColourShiftDefaultsOnce() {
        // Settings left by an older version.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // p-initialized true with version code 80 makes this start look like an update to existing
        // settings rather than a first run.
        prefs.edit().putBoolean("p-initialized", true).putInt("p-version_code", 80).commit();
        start();
        // The update writes the default hue shift of 24.
        assertEquals(24, prefs.getInt("p-colorshift-fixed-hue-shift", 0));
        // A value of 90 set by the user afterwards survives a second start, which shows the
        // default is not written on every start.
        prefs.edit().putInt("p-colorshift-fixed-hue-shift", 90).commit();
        start();
        assertEquals(90, prefs.getInt("p-colorshift-fixed-hue-shift", 0));
    }

    @Test
    public void settingsItemsAndToolbarMenuOpenTheirDialogs() {
        MainActivity activity = start();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Tags follow the order of the Settings group's children; index 4 is null because that
        // child opens nothing while unpaid.
        String[] tags = {"imageScaleDialog", "canvasDialog", "makePaletteDialog", "paletteDialog", null,
                "notanDialog", "colorDialog", "gridDialog", "saveSettingsDialog"};
        for (int child = 0; child < tags.length; child++) {
            clickDrawerChild(activity, 3, child);
            if (tags[child] == null) {
                continue; // Set color shift properties is paid: refused while unpaid
            }
            // The tag doubles as the failure message, so a failure names the missing dialog.
            assertNotNull(tags[child], fm.findFragmentByTag(tags[child]));
            // Each dialog is dismissed before the next click, so a lookup never finds a leftover
            // fragment.
            closeDialog(fm, tags[child]);
        }
        int[] items = {R.id.about, R.id.appPrefs, R.id.help, R.id.upgrade};
        String[] menuTags = {"aboutDialog", "appPrefDialog", "helpDialog", "upgradeDialog"};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem reports whether the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(menuTags[i], fm.findFragmentByTag(menuTags[i]));
            closeDialog(fm, menuTags[i]);
        }
    }

    @Test
    public void backWithTheDrawerOpenAppliesThePendingDialog() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it counts as open at once.
        drawer.openDrawer(8388611, false);
        // Settings child 8 is the save-settings dialog; its action is left pending while the
        // drawer stays open.
        clickDrawerChild(activity, 3, 8);
        // The key is removed after the click, so it can only come back if the pending action runs
        // on Back.
        activity.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit()
                .remove("p-save_image_quality").commit();
        // Back with the drawer open closes the drawer and runs the pending action instead of
        // finishing the activity, which the isFinishing check confirms.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE)
                .contains("p-save_image_quality"));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Hosts the app's content fragments under a navigation drawer, turns drawer and toolbar choices
 * into settings dialogs or content changes, and holds the state those pieces share. A drawer click
 * stores a selection code in selectedItem. Codes 4 to 12 and 21 open a dialog at once through
 * showDrawerFragment. The other codes wait until the drawer closes: onDrawerClosed either builds a
 * fragment itself or starts a FragmentRunnerTask on a TaskRunner, and that task's result comes
 * back through onEvent(TaskResult) to be swapped into content_frame. Fragments report the shown
 * fragment name, the image-loaded flag, a feature flag and the orientation lock through EventBus
 * events. On start it also checks permissions, seeds SharedPreferences and asks the billing
 * library whether the upgrade purchase is owned, which unlocks several drawer actions.
 */
package velvitra.com;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import velvitra.com.render.FragmentRunnerTask;
import velvitra.com.render.LayoutTask;
import velvitra.com.render.TaskResult;
import velvitra.com.render.TaskRunner;
import velvitra.com.dialogs.AboutDialog;
import velvitra.com.dialogs.AppPrefsDialog;
import velvitra.com.dialogs.CanvasSizeDialog;
import velvitra.com.dialogs.ColorShiftPopup;
import velvitra.com.dialogs.GridSettingsDialog;
import velvitra.com.dialogs.GuideDialog;
import velvitra.com.dialogs.HelpDialog;
import velvitra.com.dialogs.ImageScaleDialog;
import velvitra.com.dialogs.MakePaletteDialog;
import velvitra.com.dialogs.MeasureSettingsDialog;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.dialogs.PaletteSettingsDialog;
import velvitra.com.dialogs.SaveConfirmDialog;
import velvitra.com.dialogs.SaveSettingsDialog;
import velvitra.com.dialogs.UpgradeDialog;
import velvitra.com.events.Amount;
import velvitra.com.events.BoolHolder;
import velvitra.com.events.SaveDrawingEvent;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.EnabledHolder;
import velvitra.com.events.FlagHolder;
import velvitra.com.events.IndexHolder;
import velvitra.com.events.LimitDefault;
import velvitra.com.events.StringPair;
import velvitra.com.events.TextHolder;

/**
 * Purchase results from launchBillingFlow arrive in onPurchasesUpdated because the activity
 * registers itself as the billing client's listener.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Name of the one private SharedPreferences file that every preference read and write in this
     * activity uses.
     */
    private static final String PREFS_NAME = "myAppPrefs";

    /**
     * A Configuration.ORIENTATION_* value. onCreate sets it on a fresh start and
     * onConfigurationChanged keeps it current. It is passed to every FragmentRunnerTask and
     * compared with the orientation stored with the layout landmarks.
     */
    private int currentOrientation;
    /**
     * The activity itself, assigned in onCreate; used for toasts, dialogs, preferences and the
     * files directory.
     */
    private Context appContext;
    /**
     * FragmentRunnerTask receives this weak reference so the background task never holds a strong
     * reference to the activity.
     */
    private WeakReference<Context> weakContext;
    private ProgressBar progressBar;
    /**
     * Holds only the most recently started task; each new drawer action replaces it.
     */
    private FragmentRunnerTask fragmentRunner;

    /**
     * Updated only by BoolHolder events. When the "image" fragment is shown, most view and layout
     * actions run only while this is true.
     */
    private boolean imageLoaded = false;
    /**
     * Loaded from preferences, then overridden by saved instance state on a restored start and by
     * EnabledHolder events while running.
     */
    private boolean orientationLocked;
    /**
     * Set by the billing callbacks. It is handed to the drawer adapter, to several dialogs and to
     * every task, and it gates palette, layout and color-shift actions.
     */
    private boolean upgraded = false;

    /**
     * Cached support FragmentManager from onCreate; some branches reassign it, but always to the
     * same activity's manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Both flags start true and only updatePermissionFlags turns them false, so until the
     * permission check reports, the drawer acts as if access was granted.
     */
    private boolean cameraGranted = true;
    private boolean storageGranted = true;
    /**
     * Number of permissions the startup check denied, 0 to 2, since only two are requested.
     */
    private int deniedCount = 0;
    private String firstDeniedPermission;
    private String secondDeniedPermission;
    /**
     * Set from Amount events, and to 3 or 5 when a drawer action cannot run on the current view;
     * its value is handed to GuideDialog.newInstance.
     */
    private int pendingAction = 0;

    //Fragment
    private int selectedItem = -1;
    /**
     * Width bucket from 8 to 12 from computeScreenWidthBucket. It serves as the default line and
     * grid widths and is passed to every task.
     */
    private int screenWidthBucket;
    /**
     * Tag of the fragment in content_frame: "" before any is shown, then "image", "palette",
     * "notan" or "draw". Replace transactions use it as the tag, so
     * findFragmentByTag(currentFragName) finds the shown fragment.
     */
    private String currentFragName;

    //Toolbar
    private Toolbar toolbar;

    //Navigation drawer
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer whose close event, handled in setupDrawerToggle, performs most selected actions.
     */
    private DrawerLayout drawerLayout;
    private ExpandableListView expandableListView;
    /**
     * Rebuilt each time upgraded may have changed, because the adapter receives that flag only at
     * construction.
     */
    private MenuListAdapter drawerAdapter;
    /**
     * Group titles in display order; childItems maps each title to its entries, so the header
     * strings must all differ or groups would share one list.
     */
    private List<String> groupHeaders;
    private HashMap<String, List<String>> childItems;
    /**
     * Toolbar titles indexed by selection code. Code 21 is used, so the string array needs at
     * least 22 entries.
     */
    private String[] navItems;

    private BillingClient billingClient;
    /**
     * Filled asynchronously after billing setup and null until then; launchPurchaseFlow cannot
     * start a purchase while it is null.
     */
    private SkuDetails upgradeSkuDetails;

    /**
     * Key of the settings dialog opened last. A back press with the drawer open applies that
     * dialog's settings; clearPendingDialog resets it to null.
     */
    private String pendingDialogTag;

    /**
     * Orientation the screen is pinned to while the lock is on; -1 when none has been stored.
     */
    private int lockedOrientation;
    /**
     * Starts empty and is filled from the scene label by the Layout->Clear action; every task
     * receives it.
     */
    private String layoutFileName = "";

    /**
     * Updated only by FlagHolder events; apply-layout and clear-layout run only while it is true.
     */
    private boolean featureEnabled;

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime = 0L;

    /**
     * Stores the event's amount for the next GuideDialog opening.
     */
    public void onEvent(Amount event) {
        pendingAction = event.getAmount();
    }

    //AB: Shows or hides the progress bar
    private void setProgressVisible(boolean visible) {

        // GONE rather than INVISIBLE so the hidden bar takes no layout space.
        if(visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Group 2, Measure, has no children, so a click on its header serves as the action. It sets
     * code 20 and closes the drawer only when an image, palette or notan view is present.
     * Otherwise the drawer stays open and code 20 waits for the next close. Returning false lets
     * the list expand or collapse as usual.
     */
    private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        if(groupPosition == 2) {

            selectedItem = 20;

            if(currentFragName.equals("image") && imageLoaded || currentFragName.equals("palette")
                    || currentFragName.equals("notan")) {

                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }

        // The title is reset only when the clicked group is collapsed, which means it is about to
        // expand.
        if (!parent.isGroupExpanded(groupPosition)) {
           toolbar.setTitle(R.string.main_menu_title);
        }

        return false;
    }

    /**
     * Group 5, Guide, is empty, so expanding or collapsing it opens the guide dialog through code
     * 21.
     */
    private void onGroupExpand(int groupPosition) {

        if(groupPosition == 5) {
            showDrawerFragment(21);
        }
    }

    private void onGroupCollapse(int groupPosition) {

        toolbar.setTitle(R.string.main_menu_title);

        if(groupPosition == 5) {
            showDrawerFragment(21);
        }
    }

    /**
     * Maps a (group, child) pair to a selection code. Settings children become codes 4 to 12
     * (child index plus 4) and open a dialog at once. Images, Views and Layout children become
     * codes 0 to 3 and 13 to 19, and selectDrawerItem closes the drawer so onDrawerClosed acts on
     * them. Every path returns false so the list's default click handling still runs.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        //Images->Camera
        if (groupPosition == 0 && childPosition == 0) {

            // Camera capture needs both permissions; only then is the code stored and the drawer
            // closed.
            if(cameraGranted && storageGranted) {

                selectedItem = 0;
                selectDrawerItem(selectedItem);

            }  else if (!cameraGranted && storageGranted) {

                // Camera denied but storage granted. The positive button has no listener, so it
                // only dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.main_camera_permission_title);
                builder.setMessage(R.string.main_camera_permission_msg);
                builder.setPositiveButton(R.string.main_landmark_ok, null);
                builder.show();

            } else if (!cameraGranted) {

                // Both permissions denied: reaching this branch means storage is false as well.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.main_camera_add_all_permission_title);
                builder.setMessage(R.string.main_camera_add_all_permission_msg);
                builder.setPositiveButton(R.string.main_landmark_ok, null);
                builder.show();

            } else {

                // Camera granted, storage denied.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.main_camera_add_file_permission_title);
                builder.setMessage(R.string.main_camera_add_file_permission_msg);
                builder.setPositiveButton(R.string.main_landmark_ok, null);
                builder.show();
            }

            return false;

        //Images->File
        } else if (groupPosition == 0 && childPosition == 1) {

            // Opening a file needs only the storage permission.
            if(storageGranted) {

                selectedItem = 1;
                selectDrawerItem(selectedItem);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.main_file_permission_title);
                builder.setMessage(R.string.main_file_permission_msg);
                builder.setPositiveButton(R.string.main_landmark_ok, null);
                builder.show();
            }

            return false;

        //Images->Gallery
        } else if (groupPosition == 0 && childPosition == 2) {

            // Gallery and screenshot start without any permission check.
            selectedItem = 2;
            selectDrawerItem(selectedItem);

            return false;

        //Images->Screenshot
        } else if (groupPosition == 0 && childPosition == 3) {

            selectedItem = 3;
            selectDrawerItem(selectedItem);

            return false;

        //Settings->Image display properties
        } else if (groupPosition == 3 && childPosition == 0) {

            // Settings codes 4 to 12 go straight to showDrawerFragment and never wait for the
            // drawer to close.
            selectedItem = 4;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set canvas
        } else if (groupPosition == 3 && childPosition == 1) {

            selectedItem = 5;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Make palette
        } else if (groupPosition == 3 && childPosition == 2) {

            selectedItem = 6;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set palette properties
        } else if (groupPosition == 3 && childPosition == 3) {

            selectedItem = 7;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set color shift properties
        } else if (groupPosition == 3 && childPosition == 4) {

            selectedItem = 8;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set value properties
        } else if (groupPosition == 3 && childPosition == 5) {

            selectedItem = 9;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set measurement properties
        } else if (groupPosition == 3 && childPosition == 6) {

            selectedItem = 10;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set grid properties
        } else if (groupPosition == 3 && childPosition == 7) {

            selectedItem = 11;
            showDrawerFragment(selectedItem);

            return false;

        //Settings->Set save properties
        } else if (groupPosition == 3 && childPosition == 8) {

            selectedItem = 12;
            showDrawerFragment(selectedItem);

            return false;

        //Views->Show palette
        } else if (groupPosition == 1 && childPosition == 0) {

            // Views children map to codes 13 to 16, which onDrawerClosed handles.
            selectedItem = 13;
            selectDrawerItem(selectedItem);

            return false;

        //Views->Show image values
        } else if (groupPosition == 1 && childPosition == 1) {

            selectedItem = 14;
            selectDrawerItem(selectedItem);

            return false;

        //Views->Clear drawings
        } else if (groupPosition == 1 && childPosition == 2) {

            selectedItem = 15;
            selectDrawerItem(selectedItem);

            return false;

        //Views->Lock image
        } else if (groupPosition == 1 && childPosition == 3) {

            selectedItem = 16;
            selectDrawerItem(selectedItem);

            return false;

        //Layout->Apply
        } else if (groupPosition == 4 && childPosition == 0) {

            // Layout children map to codes 17 to 19, which onDrawerClosed handles.
            selectedItem = 17;
            selectDrawerItem(selectedItem);

            return false;

        //Layout->Save
        } else if (groupPosition == 4 && childPosition == 1) {

            selectedItem = 18;
            selectDrawerItem(selectedItem);

            return false;

        //Layout->Clear
        } else if (groupPosition == 4 && childPosition == 2) {

            selectedItem = 19;
            selectDrawerItem(selectedItem);

            return false;
        }

        // Pairs with no mapping, such as children of the empty groups, do nothing.
        return false;
    }

    /**
     * Reads the orientation lock settings; -1 means no orientation has been stored. On a restored
     * start, onCreate overwrites both values from the saved state.
     */
    private void loadPreferences() {

        SharedPreferences sharedSettings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        orientationLocked = sharedSettings.getBoolean("p-orientation-lock-enabled", false);
        lockedOrientation = sharedSettings.getInt("p-lock_orientation", -1);
    }

    //AB: Sets up navigation drawer
    private void setupNavigationDrawer() {

        // Needs toolbar already set, because the list listeners it installs change the toolbar
        // title.
        navItems = getResources().getStringArray(R.array.navigation_drawer_items_array);
        expandableListView = findViewById(R.id.lvexp);
        drawerLayout = findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content undimmed while the drawer is open.
        drawerLayout.setScrimColor(ContextCompat.getColor(appContext, android.R.color.transparent));

        // Must run before the adapter is built, because the adapter takes these lists.
        buildNavigationItems();

        // Built with the current upgraded value, usually false at this point; the billing
        // callbacks rebuild it once the purchase check ends.
        drawerAdapter = new MenuListAdapter(this, upgraded, groupHeaders, childItems);
        expandableListView.setAdapter(drawerAdapter);

        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));

        expandableListView.setOnGroupExpandListener(groupPosition -> onGroupExpand(groupPosition));
        expandableListView.setOnGroupCollapseListener(groupPosition -> onGroupCollapse(groupPosition));
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClick(parent, v, groupPosition, childPosition, id));
    }

    /**
     * Group order here sets the group positions used in onGroupClick, onGroupExpand and
     * onChildClick: 0 Images, 1 Views, 2 Measure, 3 Settings, 4 Layout, 5 Guide. Child order sets
     * the child positions the same way, so reordering either breaks the click mapping.
     */
    private void buildNavigationItems() {

        groupHeaders = new ArrayList<>();
        childItems = new HashMap<>();

        groupHeaders.add(this.getString(R.string.main_header_images));
        groupHeaders.add(this.getString(R.string.main_header_views));
        groupHeaders.add(this.getString(R.string.main_header_measure));
        groupHeaders.add(this.getString(R.string.main_header_settings));
        groupHeaders.add(this.getString(R.string.main_header_layout));
        groupHeaders.add(this.getString(R.string.main_header_guide));

        List<String> imageItems = new ArrayList<>();
        imageItems.add(this.getString(R.string.main_open_camera));
        imageItems.add(this.getString(R.string.main_open_file));
        imageItems.add(this.getString(R.string.main_open_gallery));
        imageItems.add(this.getString(R.string.main_open_screenshot));

        List<String> settingsItems = new ArrayList<>();
        settingsItems.add(this.getString(R.string.main_set_image_display));
        settingsItems.add(this.getString(R.string.main_set_canvas));
        settingsItems.add(this.getString(R.string.main_make_palette));
        settingsItems.add(this.getString(R.string.main_set_palette));
        settingsItems.add(this.getString(R.string.main_set_color_shift));
        settingsItems.add(this.getString(R.string.main_set_values));
        settingsItems.add(this.getString(R.string.main_set_measurement));
        settingsItems.add(this.getString(R.string.main_set_grid));
        settingsItems.add(this.getString(R.string.main_set_save));

        List<String> viewItems = new ArrayList<>();
        viewItems.add(this.getString(R.string.main_view_palette));
        viewItems.add(this.getString(R.string.main_view_values));
        viewItems.add(this.getString(R.string.main_view_clear));
        viewItems.add(this.getString(R.string.main_view_lock));

        List<String> layoutItems = new ArrayList<>();
        layoutItems.add(this.getString(R.string.main_layout_apply));
        layoutItems.add(this.getString(R.string.main_layout_save));
        layoutItems.add(this.getString(R.string.main_layout_clear));

        // Measure and Guide get empty lists, so their headers act as buttons.
        List<String> measureItems = new ArrayList<>();

        List<String> usageItems = new ArrayList<>();

        childItems.put(groupHeaders.get(0), imageItems);
        childItems.put(groupHeaders.get(1), viewItems);
        childItems.put(groupHeaders.get(2), measureItems);
        childItems.put(groupHeaders.get(3), settingsItems);
        childItems.put(groupHeaders.get(4), layoutItems);
        childItems.put(groupHeaders.get(5), usageItems);
    }

    //AB: Records which permissions were denied
    private void updatePermissionFlags() {

        // Translates the denied permission names from the startup check into the two flags. With
        // one denial only the first name is read; with two, either name can match either
        // permission. Flags are only ever cleared here, never set back to true.
        if(deniedCount == 1) {

            if (firstDeniedPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                storageGranted = false;
            }

            if (firstDeniedPermission.equals(Manifest.permission.CAMERA)) {
                cameraGranted = false;
            }

        } else if (deniedCount == 2) {

            if (firstDeniedPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    ||
                    secondDeniedPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                storageGranted = false;
            }

            if (firstDeniedPermission.equals(Manifest.permission.CAMERA)
                    ||
                    secondDeniedPermission.equals(Manifest.permission.CAMERA)) {
                cameraGranted = false;
            }
        }
    }

    //AB: Applies the current user options of the pending settings dialog
    private void showPendingDialog() {

        // Called on a back press that closes the drawer. It finds the open settings dialog by tag
        // and calls its applySettings. If no fragment exists under that tag, requireNonNull
        // throws. Tags with no case here, "makepalette" and "layout", do nothing.
        if (pendingDialogTag != null) {

            FragmentManager fragmentManager = this.getSupportFragmentManager();

            switch (pendingDialogTag) {

                case "imageScale":

                    ImageScaleDialog imageScaleDialog =
                            (ImageScaleDialog) fragmentManager.findFragmentByTag("imageScaleDialog");

                    Objects.requireNonNull(imageScaleDialog).applySettings();

                    break;

                case "canvas":

                    CanvasSizeDialog canvasSizeDialog =
                            (CanvasSizeDialog) fragmentManager.findFragmentByTag("canvasDialog");

                    Objects.requireNonNull(canvasSizeDialog).applySettings();

                    break;

                case "palette":

                    PaletteSettingsDialog settingsDialog =
                            (PaletteSettingsDialog) fragmentManager.findFragmentByTag("paletteDialog");

                    Objects.requireNonNull(settingsDialog).applySettings();

                    break;

                case "appPref":

                    AppPrefsDialog appPrefsDialog =
                            (AppPrefsDialog) fragmentManager.findFragmentByTag("appPrefDialog");

                    Objects.requireNonNull(appPrefsDialog).applySettings();

                    break;

                case "notan":

                    NotanSettingsDialog notanSettingsDialog =
                            (NotanSettingsDialog) fragmentManager.findFragmentByTag("notanDialog");

                    Objects.requireNonNull(notanSettingsDialog).applySettings();

                    break;

                case "color":

                    MeasureSettingsDialog colorSettingsDialog =
                            (MeasureSettingsDialog) fragmentManager.findFragmentByTag("colorDialog");

                    Objects.requireNonNull(colorSettingsDialog).applySettings();

                    break;

                case "grid":

                    GridSettingsDialog gridSettingsDialog =
                            (GridSettingsDialog) fragmentManager.findFragmentByTag("gridDialog");

                    Objects.requireNonNull(gridSettingsDialog).applySettings();

                    break;

                case "saveSettings":

                    SaveSettingsDialog saveSettingsDialog =
                            (SaveSettingsDialog) fragmentManager.findFragmentByTag("saveSettingsDialog");

                    Objects.requireNonNull(saveSettingsDialog).applySettings();

                    break;
            }
        }
    }

    //AB: Shows drawer dialogs
    private void showDrawerFragment(int selectedItem) {

        // Each dialog case first looks up its tag and opens a new instance only if none exists, so
        // repeated clicks never stack copies; most then record pendingDialogTag for the back
        // press. The parameter shadows the field of the same name.
        switch(selectedItem) {


            case 4:

                FragmentManager fragmentManager = this.getSupportFragmentManager();

                ImageScaleDialog imageScaleDialog
                        = (ImageScaleDialog) fragmentManager.findFragmentByTag("imageScaleDialog");

                if(imageScaleDialog == null) {

                    ImageScaleDialog.newInstance(upgraded).show(fragmentManager, "imageScaleDialog");
                    pendingDialogTag = "imageScale";
                }
                break;

            case 5:

                // Before the canvas dialog opens, the shown fragment saves its zoom or view state.
                // For "draw" or "" nothing is saved, and a missing fragment under the shown tag
                // makes requireNonNull throw.
                fragmentManager = this.getSupportFragmentManager();

                switch(currentFragName) {

                    case "image":

                        ImageOpenFragment imageFrag = (ImageOpenFragment)
                                fragmentManager.findFragmentByTag("image");
                        Objects.requireNonNull(imageFrag).saveZoomState();

                        break;

                    case "notan":

                        NotanImageFragment notanFrag = (NotanImageFragment)
                                fragmentManager.findFragmentByTag("notan");
                        Objects.requireNonNull(notanFrag).saveViewState();

                        break;

                    case "palette":

                        PaletteFragment paletteFrag = (PaletteFragment)
                                fragmentManager.findFragmentByTag("palette");
                        Objects.requireNonNull(paletteFrag).saveZoomState();

                        break;
                }

                CanvasSizeDialog canvasSizeDialog
                        = (CanvasSizeDialog) fragmentManager.findFragmentByTag("canvasDialog");

                if(canvasSizeDialog == null) {

                    CanvasSizeDialog.newInstance().show(fragmentManager, "canvasDialog");
                    pendingDialogTag = "canvas";
                }

                break;

            case 6:

                fragmentManager = this.getSupportFragmentManager();
                MakePaletteDialog makePaletteDialog
                        = (MakePaletteDialog) fragmentManager.findFragmentByTag("makePaletteDialog");

                if(makePaletteDialog == null) {

                    MakePaletteDialog.newInstance(upgraded).show(fragmentManager,
                            "makePaletteDialog");

                    pendingDialogTag = "makepalette";
                }

                break;

            case 7:

                fragmentManager = this.getSupportFragmentManager();

                PaletteSettingsDialog paletteDialog
                        = (PaletteSettingsDialog) fragmentManager.findFragmentByTag("paletteDialog");

                if(paletteDialog == null) {

                    PaletteSettingsDialog.newInstance(upgraded).show(fragmentManager, "paletteDialog");
                    pendingDialogTag = "palette";
                }
                break;

            case 8:

                // The color shift popup opens only for upgraded users and attaches to the window's
                // decor view; no pending dialog tag is set for it.
                if(this.upgraded) {

                    ViewGroup mainViewGroup = (ViewGroup) getWindow().getDecorView();
                    new ColorShiftPopup(this, mainViewGroup);
                }

                break;

            case 9:

                fragmentManager = this.getSupportFragmentManager();
                NotanSettingsDialog notanSettingsDialog = (NotanSettingsDialog)
                        fragmentManager.findFragmentByTag("notanDialog");

                if(notanSettingsDialog == null) {

                   notanSettingsDialog = new NotanSettingsDialog();
                   notanSettingsDialog.show(fragmentManager, "notanDialog");
                   pendingDialogTag = "notan";
                }

                break;

            case 10:

                fragmentManager = this.getSupportFragmentManager();
                MeasureSettingsDialog measureSettingsDialog
                        = (MeasureSettingsDialog) fragmentManager.findFragmentByTag("colorDialog");

                if(measureSettingsDialog == null) {

                    measureSettingsDialog = new MeasureSettingsDialog();
                    measureSettingsDialog.show(fragmentManager, "colorDialog");
                    pendingDialogTag = "color";
                }

                break;

            case 11:

                fragmentManager = this.getSupportFragmentManager();
                GridSettingsDialog gridSettingsDialog
                        = (GridSettingsDialog) fragmentManager.findFragmentByTag("gridDialog");

                if(gridSettingsDialog == null) {

                    gridSettingsDialog = new GridSettingsDialog();
                    gridSettingsDialog.show(fragmentManager, "gridDialog");

                    pendingDialogTag = "grid";
                }

                break;

            case 12:

                fragmentManager = this.getSupportFragmentManager();
                SaveSettingsDialog saveSettingsDialog
                        = (SaveSettingsDialog) fragmentManager.findFragmentByTag("saveSettingsDialog");

                if(saveSettingsDialog == null) {

                    saveSettingsDialog = new SaveSettingsDialog();
                    saveSettingsDialog.show(fragmentManager, "saveSettingsDialog");
                    pendingDialogTag = "saveSettings";
                }

                break;

            // The guide dialog receives pendingAction and sets no pendingDialogTag, so a back
            // press applies nothing for it.
            case 21:

                fragmentManager = this.getSupportFragmentManager();
                GuideDialog guideDialog
                        = (GuideDialog) fragmentManager.findFragmentByTag("guideDialog");

                if(guideDialog == null) {

                    GuideDialog.newInstance(pendingAction).show(fragmentManager, "guideDialog");
                }

                break;
        }

        // Runs for every code, including code 8 when nothing opened, so the list check mark and
        // title always follow the click.
        expandableListView.setItemChecked(selectedItem, true);
        expandableListView.setSelection(selectedItem);
        toolbar.setTitle(navItems[selectedItem]);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Screen width in dp minus the 395 dp set aside for the drawer decides whether the drawer
        // stays open beside the dialog. For example, 1080 px at density 2.625 gives about 411 dp,
        // leaving 16 dp, which is under 100, so the drawer closes. 1280 px at density 1 leaves 885
        // dp, so it stays open.
        float logicalDensity = metrics.density;
        float screenWidth = metrics.widthPixels/logicalDensity;

        //Space left beside the drawer, in dp
        float lineWidth = 205f;
        float leftPadding = 190f;
        float rightWidth = screenWidth - lineWidth - leftPadding;

        if(rightWidth < 100f) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (selectedItem == 6 && currentFragName.equals("palette")
                || selectedItem == 7 && currentFragName.equals("notan")) {

            drawerLayout.closeDrawer(GravityCompat.START);
        }

    }

    //AB: Sets selected drawer item
    private void selectDrawerItem(int selectedItem) {

        // Codes below 20 close the drawer, and closing triggers onDrawerClosed, which does the
        // actual work for the stored code.
        expandableListView.setItemChecked(selectedItem, true);
        expandableListView.setSelection(selectedItem);
        toolbar.setTitle(navItems[selectedItem]);

        if(selectedItem < 20) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    //**************************************** TOOLBAR MENU ******************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toolbar menu dialogs open on the cached fragmentManager and, unlike the drawer dialogs,
        // do not check whether one is already showing.
        if (item.getItemId() == R.id.about) {

            AboutDialog.newInstance().show(fragmentManager, "aboutDialog");

            return true;

        } else if (item.getItemId() == R.id.appPrefs) {

            AppPrefsDialog.newInstance(upgraded).show(fragmentManager, "appPrefDialog");

            return true;

        } else if (item.getItemId() == R.id.help) {

            HelpDialog.newInstance().show(fragmentManager, "helpDialog");

            return true;

        } else if (item.getItemId() == R.id.upgrade) {

            UpgradeDialog upgradeDialog = new UpgradeDialog();
            upgradeDialog.show(fragmentManager, "upgradeDialog");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //**************************** NAVIGATION DRAWER LISTENERS ***************************************

    private void setupDrawerToggle() {

        // The toggle links the toolbar icon to the drawer. Its anonymous subclass carries out the
        // pending drawer action when the drawer finishes closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            // Needs a fragment tagged "draw"; requireNonNull throws if none exists.
            private void captureDrawImage() {

                DrawFragment drawFragment = (DrawFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("draw");

                Objects.requireNonNull(drawFragment).saveImage();
            }

            // Handler for the Skip button of the orientation-mismatch dialog. It starts the same
            // task code 17 as a matching orientation would. The dialog and id arguments are not
            // read.
            private void startRunnerOnSkip(DialogInterface dialog, int id)  {

                setProgressVisible(true);

                //AB: Skip the orientation check and run the layout task
                fragmentRunner = new FragmentRunnerTask(weakContext, 17,
                        imageLoaded, fragmentManager, layoutFileName,
                        currentFragName, upgraded, screenWidthBucket, currentOrientation);

                new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
            }

            //AB: Posted on every drawer state change
            @Override
            public void onDrawerStateChanged(int newState) {

                // Posts a DismissEvent on every drag, settle or idle change, so subscribers hear
                // of drawer movement before it opens or closes.
                EventBus.getDefault().post(new DismissEvent());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Acts on the code stored by the last drawer click; -1 means nothing is pending.
                // Task codes differ from drawer codes: drawer 14 runs task 11, 15 runs 12, 16 runs
                // 13 or 14, 17 runs 16, 20 runs 17, and LimitDefault events run 15.
                super.onDrawerClosed(drawerView);

                Fragment fragment = null;

                switch(selectedItem) {

                    case 0:

                        currentFragName = "image";

                        // This check asks for WRITE_EXTERNAL_STORAGE and returns false if it is
                        // not yet granted. In that case no fragment is built here, and
                        // onRequestPermissionsResult opens the camera view after the user answers.
                        if (checkStoragePermission()) {

                            // The first argument matches the Images child: 0 camera, 1 file, 2
                            // gallery.
                            fragment = ImageOpenFragment.newInstance(0, 0, upgraded);
                        }

                        break;

                    case 1:

                        currentFragName = "image";

                        fragment = ImageOpenFragment.newInstance(1, 0, upgraded);

                        break;

                    case 2:

                        currentFragName = "image";

                        fragment = ImageOpenFragment.newInstance(2, 0, upgraded);

                        break;

                    case 3:

                        //AB: For loaded image view only
                        if(currentFragName.equals("image") && imageLoaded) {

                            ImageOpenFragment imageOpenFrag = (ImageOpenFragment)
                                    MainActivity.this.getSupportFragmentManager().findFragmentByTag("image");

                            Objects.requireNonNull(imageOpenFrag).saveMenuBitmap();

                        } else if (currentFragName.equals("notan")) {

                            NotanImageFragment notanImageFragment = (NotanImageFragment)
                                    MainActivity.this.getSupportFragmentManager().findFragmentByTag("notan");

                            Objects.requireNonNull(notanImageFragment).shareNotan();

                        } else if (currentFragName.equals("palette")) {

                            PaletteFragment paletteFrag = (PaletteFragment)
                                    MainActivity.this.getSupportFragmentManager().findFragmentByTag("palette");

                            Objects.requireNonNull(paletteFrag).shareImage();

                        } else if (currentFragName.equals("draw")) {

                            //AB: Notify the draw fragment first, then capture after a short delay
                            EventBus.getDefault().post(new SaveDrawingEvent());

                            new Handler(Looper.getMainLooper()).postDelayed(this::captureDrawImage, 25L);
                        }

                        break;

                    case 13:

                        // Opening the palette view requires the upgrade and a view with content.
                        // Otherwise pendingAction becomes 3 and nothing opens.
                        if (upgraded && (currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("notan")
                                || currentFragName.equals("palette")
                                || currentFragName.equals("draw"))) {

                            setProgressVisible(true);

                            ImageCacheFragment retainedFragment = (ImageCacheFragment)
                                    MainActivity.this.getSupportFragmentManager().findFragmentByTag("retainedBitmaps");

                            Objects.requireNonNull(retainedFragment);

                            // Breaking out of the switch with no scene stored leaves fragment
                            // null, so nothing is replaced.
                            if (retainedFragment.getStore() == null) {
                                setProgressVisible(false);
                                break;
                            }

                            SceneInfo sceneInfo = retainedFragment.getStore();
                            boolean imageLocked = false;
                            String paletteSource;

                            // A lock state of "locked" opens the palette with argument 1.
                            // "source", any other value or null opens it with 0.
                            if(sceneInfo.getLockState() != null) {

                                paletteSource = sceneInfo.getLockState();

                                if (paletteSource.equals("source")) {

                                    imageLocked = false;

                                } else if (paletteSource.equals("locked")) {

                                    imageLocked = true;
                                }
                            }

                            currentFragName = "palette";

                            fragment = PaletteFragment.newInstance
                                    (
                                            imageLocked ? 1 : 0
                                    );

                            setProgressVisible(false);

                        } else {

                            pendingAction = 3;
                        }

                        break;

                    case 14:

                        // Showing image values needs no upgrade, only a view with content, and
                        // runs task code 11 in the background.
                        if (currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("notan")
                                || currentFragName.equals("palette")
                                || currentFragName.equals("draw")) {

                            setProgressVisible(true);

                            fragmentRunner = new FragmentRunnerTask(weakContext,
                                    11, imageLoaded, fragmentManager,
                                    layoutFileName, currentFragName, upgraded, screenWidthBucket,
                                    currentOrientation);

                            new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");

                        } else {

                            pendingAction = 3;
                        }

                        break;

                    case 15:

                        // Clearing drawings runs task code 12. It changes nothing when no view has
                        // content and sets no pendingAction.
                        if(currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")
                                || currentFragName.equals("draw")) {

                            setProgressVisible(true);

                            fragmentRunner = new FragmentRunnerTask(weakContext, 12,
                                    imageLoaded, fragmentManager, layoutFileName,
                                    currentFragName, upgraded, screenWidthBucket,
                                    currentOrientation);

                            new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
                        }

                        break;

                    case 16:

                        if(currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")
                                || currentFragName.equals("draw")) {

                            fragmentManager = MainActivity.this.getSupportFragmentManager();
                            ImageCacheFragment retainedFragment = (ImageCacheFragment)
                                    fragmentManager.findFragmentByTag("retainedBitmaps");

                            SceneInfo bundleStore = Objects.requireNonNull(retainedFragment).getStore();

                            //AB:  Toggle from unlocked to locked and vice versa
                            if (bundleStore.getLockState().equals("source")) {

                                setProgressVisible(true);

                                fragmentRunner = new FragmentRunnerTask(weakContext,
                                        13, imageLoaded,
                                        fragmentManager, layoutFileName, currentFragName,
                                        upgraded, screenWidthBucket, currentOrientation);

                                new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");

                            } else if (bundleStore.getLockState().equals("locked")) {

                                setProgressVisible(true);

                                fragmentRunner = new FragmentRunnerTask(weakContext,
                                        14, imageLoaded,
                                        fragmentManager, layoutFileName, currentFragName,
                                        upgraded, screenWidthBucket, currentOrientation);

                                new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
                            }
                        }

                        break;

                    case 17:

                        // Applying a layout needs the upgrade, the FlagHolder feature flag and a
                        // view with content, and runs task code 16.
                        if (upgraded && featureEnabled
                                && (currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")
                                || currentFragName.equals("draw"))) {

                            setProgressVisible(true);

                            //AB: Apply layout
                            fragmentRunner = new FragmentRunnerTask(weakContext,
                                    16, imageLoaded, fragmentManager,
                                    layoutFileName, currentFragName, upgraded, screenWidthBucket,
                                    currentOrientation);

                            new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
                        }

                        break;

                    case 18:

                        if (upgraded && (currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")
                                || currentFragName.equals("draw"))) {

                            // Opens the save confirmation and sets pendingDialogTag to "layout",
                            // which showPendingDialog has no case for.
                            DialogFragment saveLayoutDialog = new SaveConfirmDialog();
                            fragmentManager = MainActivity.this.getSupportFragmentManager();
                            saveLayoutDialog.show(fragmentManager, "layoutDialog");

                            pendingDialogTag = "layout";
                        }

                        break;

                    case 19:

                        // Clearing a layout deletes the file named by the scene's label under
                        // files/layouts. An empty label skips the deletion. The label is cleared
                        // and the toast shown only when delete reports success; any exception is
                        // printed and ignored.
                        if(upgraded && featureEnabled
                                && (currentFragName.equals("image")  && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")
                                || currentFragName.equals("draw"))) {

                            ImageCacheFragment imageCacheFrag = (ImageCacheFragment)
                                    fragmentManager.findFragmentByTag("retainedBitmaps");

                            Objects.requireNonNull(imageCacheFrag);

                            SceneInfo imageInfo = imageCacheFrag.getStore();
                            layoutFileName = imageInfo.getLabel();

                            if(!Objects.equals(layoutFileName, "")) {

                                try {

                                    File layoutsDirectory = new File(appContext.getFilesDir(), "layouts");
                                    File layoutFile = new File(layoutsDirectory, layoutFileName);

                                    //AB: Delete the layout file and clear it from the store
                                    boolean deleted = layoutFile.delete();

                                    if(deleted) {

                                        imageInfo.setLabel("");

                                        Toast.makeText(appContext, "Layout removed",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }

                        break;

                    case 20:

                        // Landmark handling runs for image, palette or notan views but not for
                        // "draw"; otherwise pendingAction becomes 5.
                        if(currentFragName.equals("image") && imageLoaded
                                || currentFragName.equals("palette")
                                || currentFragName.equals("notan")) {

                            fragmentManager = MainActivity.this.getSupportFragmentManager();
                            ImageCacheFragment bitmapCache = (ImageCacheFragment)
                                    fragmentManager.findFragmentByTag("retainedBitmaps");

                            SceneInfo store = Objects.requireNonNull(bitmapCache).getStore();

                            //AB: Lock the current image first
                            if (store.getLockState().equals("source")) {

                                switch(currentFragName) {

                                    case "image":

                                        ImageOpenFragment imageOpenFragment = (ImageOpenFragment)
                                                fragmentManager.findFragmentByTag("image");

                                        Objects.requireNonNull(imageOpenFragment).setLocked(true);
                                        store.setLockState("locked");

                                        break;

                                    case "palette":

                                        PaletteFragment paletteFrag = (PaletteFragment)
                                                fragmentManager.findFragmentByTag("palette");

                                        Objects.requireNonNull(paletteFrag).setLocked(true);
                                        store.setLockState("locked");

                                        break;

                                    case "notan":

                                        NotanImageFragment notanFrag = (NotanImageFragment)
                                                fragmentManager.findFragmentByTag("notan");

                                        Objects.requireNonNull(notanFrag).setImageLocked(true);
                                        store.setLockState("locked");

                                        break;
                                }
                            }

                            ArrayList<PointPair> srcLandmarks
                                    = store.getLayers();

                            boolean hasLandmarks;

                            // True only for a non-null, non-empty layer list.
                            if (srcLandmarks != null) {

                                if (srcLandmarks.size() > 0) {
                                    hasLandmarks = true;

                                } else {
                                    hasLandmarks = false;
                                }

                            } else {

                                hasLandmarks = false;
                            }

                            if (hasLandmarks) {

                                // Only the first pair is inspected.
                                PointPair landmarkPair = srcLandmarks.get(0);

                                PointF p1 = landmarkPair.getFirst();
                                PointF p2 = landmarkPair.getSecond();

                                float x0 = p1.x;
                                float y0 = p1.y;
                                float x1 = p2.x;
                                float y1 = p2.y;

                                float[] srcPts = {x0, y0};
                                float[] imagePts = { x1, y1 };

                                //AB: If both points are zero, nothing is done
                                if (srcPts[0] == 0 && srcPts[1] == 0
                                        && imagePts[0] == 0 && imagePts[1] == 0) {

                                    break;
                                }

                                int landmarkOrientation = store.getOrientation();

                                // The task runs directly only when the current orientation equals
                                // the one stored with the landmarks. For example, landmarks stored
                                // in portrait while the device is in landscape raise the dialog
                                // instead: OK only dismisses, and Skip starts the task through
                                // startRunnerOnSkip.
                                if(currentOrientation == landmarkOrientation) {

                                    setProgressVisible(true);

                                    //AB: Apply layout
                                    fragmentRunner = new FragmentRunnerTask(weakContext,
                                            17, imageLoaded, fragmentManager,
                                            layoutFileName, currentFragName, upgraded,
                                            screenWidthBucket, currentOrientation);

                                    new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");

                                } else {

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(MainActivity.this,
                                                    R.style.AppCompatAlertDialogStyle);
                                    builder.setTitle(R.string.main_landmark_orientation);
                                    builder.setMessage(R.string.main_landmark_msg);
                                    builder.setPositiveButton(R.string.main_landmark_ok, null);
                                    builder.setNegativeButton(R.string.main_landmark_skip,
                                            (dialog, id) -> {
                                                    startRunnerOnSkip(dialog, id);
                                    });
                                    builder.show();
                                }

                            } else {

                                // With no landmarks the layout task starts without the orientation
                                // check.
                                setProgressVisible(true);

                                //AB: Apply layout
                                fragmentRunner = new FragmentRunnerTask(weakContext,
                                        17, imageLoaded, fragmentManager,
                                        layoutFileName, currentFragName, upgraded,
                                        screenWidthBucket, currentOrientation);

                                new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
                            }

                        } else {

                            pendingAction = 5;
                        }

                        break;
                }

                // Reset so that closing the drawer again does not repeat the action.
                selectedItem = -1;

                // Only codes 0 to 2 and 13 produce a fragment here; the background tasks deliver
                // theirs through onEvent(TaskResult). The tag is the name set in the switch.
                if (fragment != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.content_frame, fragment, currentFragName);
                    ft.commit();

                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        };

        // Without this registration none of the overridden drawer callbacks would fire.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Returns false at once when WRITE_EXTERNAL_STORAGE is missing and starts the system request
     * with code 10; the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {

        boolean hasPermission = true;

        if(ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            hasPermission = false;

            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

            ActivityCompat.requestPermissions(this, permissions, 10);
        }

        return hasPermission;
    }

    /**
     * 89 is the preference schema version this code writes. Fresh install: defaults are written,
     * and since the local versionCode is still -1, the color shift defaults are written again and
     * 89 is stored. Stored 80: only the color shift defaults are rewritten, then 89 is stored.
     * Stored 89: nothing happens. A stored value above 89 writes no defaults but is set back to
     * 89.
     */
    private void ensurePreferencesVersion() {

        SharedPreferences sharedSettings = appContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        int versionCode = sharedSettings.getInt("p-version_code", -1);
        boolean initialized = sharedSettings.getBoolean("p-initialized", false);

        //AB: First app run - initialize settings
        if (!initialized) {

            writeDefaultPreferences();

        }

        if(89 != versionCode) {

            if(versionCode == -1) {

                writeColorShiftDefaults();

            } else if (89 > versionCode) {

                //AB: Migrate key changes for new version...
                writeColorShiftDefaults();
            }

            sharedSettings.edit().putInt("p-version_code", 89).apply();
        }
    }

    /**
     * A null result is ignored. Response code 0 is the billing library's OK code. The loop stops
     * at the first upgrade purchase in state 1, the library's purchased state, so pending
     * purchases do not upgrade. That purchase rebuilds the drawer adapter, and it is acknowledged
     * only if not already acknowledged.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult != null) {

            if (billingResult.getResponseCode() == 0	&& purchases != null) {

                for (int i = 0; i < purchases.size(); i++) {

                    Purchase purchase = purchases.get(i);

                    if (purchase != null) {

                        if (purchase.getSkus().contains("com.velvitra.upgrade")) {

                            if(purchase.getPurchaseState() == 1) {

                                upgraded = true;

                                //Refresh adapter
                                drawerAdapter = new MenuListAdapter(appContext, upgraded, groupHeaders, childItems);
                                // A new adapter is needed because upgraded is read only when an
                                // adapter is constructed.
                                expandableListView.setAdapter(drawerAdapter);

                                if(!purchase.isAcknowledged()) {

                                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder();

                                    acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());

                                    AcknowledgePurchaseParams parameter = acknowledgePurchaseParams.build();

                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult1 ->
                                            showAcknowledgedToast(billingResult1);

                                    billingClient.acknowledgePurchase(parameter, acknowledgePurchaseResponseListener);
                                }

                                break;
                            }
                        }
                    }
                }

            } else if (billingResult.getResponseCode() == 7) {

                // Code 7 is the billing library's item-already-owned response.
                Toast toast = Toast.makeText(appContext,
                        R.string.main_purch_already_own,
                        Toast.LENGTH_LONG);

                toast.show();

            } else {

                // Any other response code is shown appended to a message string.
                Toast toast = Toast.makeText(appContext,
                        appContext.getString(2131755309) + billingResult.getResponseCode(),
                        Toast.LENGTH_LONG);

                toast.show();
            }
        }
    }

    /**
     * Writes every default through one editor. The apply() calls partway through commit whatever
     * has been added so far, and the final apply() commits the rest. Line and grid widths come
     * from screenWidthBucket, so onCreate computes the bucket first. With bucket 10 the major grid
     * line is 10 and the minor is (int)(10 * 0.5) = 5; with bucket 9 the minor is 4.
     */
    private void writeDefaultPreferences() {

        SharedPreferences sharedSettings = appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedSettings.edit();

        prefsEditor.putBoolean("p-orientation-lock-enabled", false);
        prefsEditor.putBoolean("p-disk-cache-enabled", true);
        prefsEditor.putBoolean("p-has_layout_resolution", false);
        prefsEditor.putInt("p-image_scale", 1);
        prefsEditor.putInt("p-layout_image_scale", 1);
        prefsEditor.putInt("p-zoom_seek", 0);
        prefsEditor.putInt("p-zoom", 5).apply();
        prefsEditor.putFloat("p-view-resolution", 3f/4f);
        prefsEditor.putFloat("p-layout_view_resolution", 3f/4f);
        prefsEditor.putBoolean("p-show-resolution-hint", true);
        // Colors are ARGB ints with full alpha; this one is opaque blue.
        prefsEditor.putInt("p-line_color", 0xFF0000FF);
        prefsEditor.putInt("p-line_seek", 44);
        prefsEditor.putInt("p-line_width", screenWidthBucket);
        prefsEditor.putInt("p-ruler_color", 0xFF00FF00);

        prefsEditor.putString("p-length_unit", "lm");
        prefsEditor.putInt("p-subdivisions", 4);
        prefsEditor.putInt("p-opacity", 254);
        prefsEditor.putFloat("p-saturation", 1.0f);
        prefsEditor.putFloat("p-value", 1.0f);
        prefsEditor.putInt("p-canvas_height", 11);
        prefsEditor.putInt("p-canvas_width", 14);
        prefsEditor.putString("p-canvas_unit", "in");

        prefsEditor.putInt("p-palette_accuracy", 6);
        prefsEditor.putInt("p-palette_color_priority", 25);
        prefsEditor.putBoolean("p-palette_merge_colors", false);
        prefsEditor.putInt("p-palette_merge_passes", 1);
        prefsEditor.putFloat("p-palette_merge_range", 8f);
        prefsEditor.putBoolean("p-palette_merge_colorspace", true);
        prefsEditor.putInt("p-point_size", 9);
        prefsEditor.putInt("p-facet_size", 3);
        prefsEditor.putInt("p-color_zones", 16);
        prefsEditor.putInt("p-value_range", 20);
        prefsEditor.putInt("p-hue_range", 25);
        prefsEditor.putInt("p-sat_range", 30);
        prefsEditor.putString("p-color_source", "palette");
        prefsEditor.putString("p-photo_style", "pixelmatch");
        prefsEditor.putInt("p-poster_brush_size", 5);

        prefsEditor.putInt("p-notan-levels", 3);
        prefsEditor.putInt("p-notan-blur-index", 10);
        prefsEditor.putInt("p-notan-color-type", 0).apply();
        prefsEditor.putFloat("p-notan-tint-luminance", 80f);
        prefsEditor.putFloat("p-notan-tone-luminance", 20f);
        prefsEditor.putFloat("p-custom-tint-luminance", 80f);
        prefsEditor.putFloat("p-custom-tone-luminance", 20f);
        prefsEditor.putFloat("p-custom-hue", 12f);
        prefsEditor.putFloat("p-custom-sat", 38f);
        prefsEditor.putInt("p-notan-tintbar-index", 20).apply();
        prefsEditor.putInt("p-notan-tonebar-index", 80).apply();
        prefsEditor.putBoolean("p-notan-show-halftones", true);

        prefsEditor.putInt("p-grid-rows", 3);
        prefsEditor.putInt("p-grid-cols", 3);
        // Major grid lines default to opaque blue and minor ones to opaque red, at half alpha
        // (128) overall.
        prefsEditor.putInt("p-grid-major-line-color", 0xFF0000FF).apply();
        prefsEditor.putInt("p-grid-minor-line-color", 0xFFFF0000).apply();
        prefsEditor.putInt("p-grid-major-line-width", screenWidthBucket).apply();
        prefsEditor.putInt("p-grid-minor-line-width", (int)(screenWidthBucket * 0.5)).apply();
        prefsEditor.putInt("p-grid-alpha", 128).apply();
        prefsEditor.putFloat("p-grid-saturation", 1.0f).apply();
        prefsEditor.putFloat("p-grid-value", 1.0f).apply();
        prefsEditor.putBoolean("p-grid-show-minor", false).apply();

        prefsEditor.putString("p-save_image_type", "jpeg");
        prefsEditor.putInt("p-save_image_quality", 85);
        prefsEditor.putString("p-gallery_name", "PaintThis");
        prefsEditor.putString("p-file_prefix", "");

        prefsEditor.putBoolean("p-no_mo_intro", false);

        prefsEditor.putBoolean("p-initialized", true);
        prefsEditor.putInt("p-version_code", 89);
        prefsEditor.putBoolean("p-show-notan-hint", true);

        prefsEditor.putInt("p-palette-pop-x-portrait", 0);
        prefsEditor.putInt("p-palette-pop-y-portrait", 96);
        prefsEditor.putInt("p-palette-pop-x-landscape", 0);
        prefsEditor.putInt("p-palette-pop-y-landscape", 96);

        prefsEditor.putBoolean("p-landscape-expansion-pref", false);
        prefsEditor.putInt("p-landscape-expansion-pref-cols", 2);
        prefsEditor.putInt("p-landscape-expansion-pref-rows", 2);
        prefsEditor.putBoolean("p-portrait-expansion-pref", false);
        prefsEditor.putInt("p-portrait-expansion-pref-cols", 2);
        prefsEditor.putInt("p-portrait-expansion-pref-rows", 2);

        prefsEditor.putBoolean("p-landscape-pref", false);
        prefsEditor.putInt("p-landscape-pref-cols", 2);
        prefsEditor.putInt("p-landscape-pref-rows", 2);
        prefsEditor.putBoolean("p-portrait-pref", false);
        prefsEditor.putInt("p-portrait-pref-cols", 2);
        prefsEditor.putInt("p-portrait-pref-rows", 2);

        prefsEditor.putInt("p-portrait-small-grid-size", 80);
        prefsEditor.putInt("p-landscape-small-grid-size", 80);

        //Color shift
        prefsEditor.putInt("p-colorshift-hue-shift-type", 0);
        prefsEditor.putInt("p-colorshift-fixed-hue-shift", 24);
        prefsEditor.putInt("p-colorshift-hue-segments-idx", 8);
        prefsEditor.putInt("p-colorshift-hue-max-rand-shift", 24);
        prefsEditor.putInt("p-colorshift-sat-shift", 0);
        prefsEditor.putInt("p-colorshift-lum-shift", 0);
        prefsEditor.putInt("p-color-shift-x-portrait", 48);
        prefsEditor.putInt("p-color-shift-y-portrait", 144);
        prefsEditor.putInt("p-color-shift-x-landscape", 48);
        prefsEditor.putInt("p-color-shift-y-landscape", 144);
        prefsEditor.putBoolean("p-colorshift-bidirectional", false);
        prefsEditor.putBoolean("p-colorshift-value-based", false);

        // Comma-separated lists whose first field is blank: nine values of 100 here and 36 zeros
        // in the segment list below. writeColorShiftDefaults writes the same strings.
        prefsEditor.putString("p-colorshift-hueshifts-by-value",
                " ,100,100,100,100,100,100,100,100,100");

        prefsEditor.putString("p-colorshift-huesegment-shifts",
                " ,0,0,0,0,0,0,0,0,0,0,0,0," +
                        "0,0,0,0,0,0,0,0,0,0,0,0," +
                        "0,0,0,0,0,0,0,0,0,0,0,0");

        //Color pop
        prefsEditor.putInt("p-color-pop-x-portrait", 0);
        prefsEditor.putInt("p-color-pop-y-portrait", 96);
        prefsEditor.putInt("p-color-pop-x-landscape", 0);
        prefsEditor.putInt("p-color-pop-y-landscape", 96);

        prefsEditor.putInt("p-tile-pop-x-portrait", 194);
        prefsEditor.putInt("p-tile-pop-y-portrait", 280);
        prefsEditor.putInt("p-tile-pop-x-landscape", 194);
        prefsEditor.putInt("p-tile-pop-y-landscape", 280);

        prefsEditor.putInt("p-compare-pop-x-portrait", 320);
        prefsEditor.putInt("p-compare-pop-y-portrait", 280);
        prefsEditor.putInt("p-compare-pop-x-landscape", 320);
        prefsEditor.putInt("p-compare-pop-y-landscape", 280);

        prefsEditor.putInt("p-levels-pop-x-portrait", 30);
        prefsEditor.putInt("p-levels-pop-y-portrait", 120);
        prefsEditor.putInt("p-levels-pop-x-landscape", 30);
        prefsEditor.putInt("p-levels-pop-y-landscape", 120);

        prefsEditor.putInt("p-draw-point-x-portrait", 0);
        prefsEditor.putInt("p-draw-point-y-portrait", 96);
        prefsEditor.putInt("p-draw-point-x-landscape", 0);
        prefsEditor.putInt("p-draw-point-y-landscape", 96);

        prefsEditor.putBoolean("p-image-locked", false);

        prefsEditor.apply();
    }

    /**
     * Rewrites only the color shift keys, with the same values as writeDefaultPreferences; the two
     * blocks have to be kept in step. ensurePreferencesVersion calls it on a version change.
     */
    private void writeColorShiftDefaults() {

        SharedPreferences sharedSettings = appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedSettings.edit();

        //Color shift
        prefsEditor.putInt("p-colorshift-hue-shift-type", 0);
        prefsEditor.putInt("p-colorshift-fixed-hue-shift", 24);
        prefsEditor.putInt("p-colorshift-hue-segments-idx", 8);
        prefsEditor.putInt("p-colorshift-hue-max-rand-shift", 24);
        prefsEditor.putInt("p-colorshift-sat-shift", 0);
        prefsEditor.putInt("p-colorshift-lum-shift", 0);
        prefsEditor.putInt("p-color-shift-x-portrait", 48);
        prefsEditor.putInt("p-color-shift-y-portrait", 144);
        prefsEditor.putInt("p-color-shift-x-landscape", 48);
        prefsEditor.putInt("p-color-shift-y-landscape", 144);
        prefsEditor.putBoolean("p-colorshift-bidirectional", false);
        prefsEditor.putBoolean("p-colorshift-value-based", false);

        prefsEditor.putString("p-colorshift-hueshifts-by-value",
                " ,100,100,100,100,100,100,100,100,100");

        prefsEditor.putString("p-colorshift-huesegment-shifts",
                " ,0,0,0,0,0,0,0,0,0,0,0,0," +
                        "0,0,0,0,0,0,0,0,0,0,0,0," +
                        "0,0,0,0,0,0,0,0,0,0,0,0");

        prefsEditor.apply();
    }

    /**
     * Shows the same toast whatever response code the acknowledgement returns.
     */
    private void showAcknowledgedToast(BillingResult billingResult1) {

        Toast toast = Toast.makeText(appContext,
                R.string.main_purch_acknowleged,
                Toast.LENGTH_LONG);

        toast.show();
    }

    //********************************* BILLING HELPERS ************************************************

    public void launchPurchaseFlow() {

        // Without product details, loaded after billing setup, no purchase can start, so a message
        // dialog explains instead. A started purchase reports back through onPurchasesUpdated.
        if(upgradeSkuDetails != null) {

            BillingFlowParams.Builder purchaseParams =
                    BillingFlowParams.newBuilder();
            purchaseParams.setSkuDetails(upgradeSkuDetails);
            BillingFlowParams flowParams = purchaseParams.build();

            billingClient.launchBillingFlow(this, flowParams);

        } else {

            String title = this.getString(R.string.main_connection_failure);
            String message = this.getString(R.string.main_play_store_msg);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MessageDialog messageDialog = MessageDialog.newInstance(title, message);
            messageDialog.show(ft, "dialog");
        }
    }

    /**
     * Builds a new client in place of the current one, then on setup checks owned purchases. It
     * toasts once for each purchase listing the upgrade SKU, and shows a "not found" toast only
     * when the list is non-empty but none matches. An empty list shows nothing. Unlike the setup
     * in onCreate, it loads no product details.
     */
    public void connectBilling() {

        BillingClient.Builder builder =
                BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
               //Disconnected from billing
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == 0) {

                    List<Purchase> upgradePurchase = billingClient.queryPurchases("inapp").getPurchasesList();

                    if (upgradePurchase != null && upgradePurchase.size() > 0) {

                        for (int index = 0; index < upgradePurchase.size(); index++) {

                            if (upgradePurchase.get(index).getSkus().contains("com.velvitra.upgrade")) {

                                upgraded = true;

                                Toast toast = Toast.makeText(appContext,
                                        R.string.main_purch_found,
                                        Toast.LENGTH_LONG);

                                toast.show();
                            }
                        }

                        if (!upgraded) {

                            Toast toast = Toast.makeText(appContext,
                                    R.string.main_purch_not_found,
                                    Toast.LENGTH_LONG);

                            toast.show();
                        }
                    }

                } else {

                    String title = MainActivity.this.getString(R.string.main_connection_failure);
                    String message = MainActivity.this.getString(R.string.main_no_connection_msg);
                    FragmentTransaction ft = MainActivity.this.getSupportFragmentManager().beginTransaction();
                    MessageDialog messageDialog = MessageDialog.newInstance(title, message);
                    messageDialog.show(ft, "dialog");
                }

                // Runs whatever the outcome, so the drawer always reflects the final upgraded
                // value.
                drawerAdapter = new MenuListAdapter(appContext, upgraded, groupHeaders, childItems);
                expandableListView.setAdapter(drawerAdapter);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        handlePurchases(billingResult, purchases);
    }

    //AB: Release the billing client and unregister from the event bus
    @Override
    public void onDestroy() {
        // Ends the billing connection and unregisters from EventBus, matching the registration in
        // onCreate.
        super.onDestroy();

        if(billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        EventBus.getDefault().unregister(this);

        System.gc();
    }

    //***************************** APP LIFE CYCLE HANDLERS ********************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the width bucket before the preference defaults, registration before
        // fragments post events, the retained cache fragment before content fragments look it up,
        // and the toolbar before the drawer.
        super.onCreate(savedInstanceState);

        appContext = this;
        weakContext = new WeakReference<>(appContext);

        // Requests camera and read-storage access through Dexter. A rationale request is simply
        // continued without showing any explanation, and the outcome reaches
        // updatePermissionFlags.
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {

                // Denied names are kept in the report's order; with two denials both are kept.
                deniedCount = report.getDeniedPermissionResponses().size();

                if(deniedCount == 1) {

                    firstDeniedPermission = report.getDeniedPermissionResponses().get(0).getPermissionName();

                } else if (deniedCount == 2) {

                    firstDeniedPermission = report.getDeniedPermissionResponses().get(0).getPermissionName();
                    secondDeniedPermission = report.getDeniedPermissionResponses().get(1).getPermissionName();
                }

                updatePermissionFlags();
            }

        }).check();

        setContentView(R.layout.activity_main);

        FrameLayout contentFrame = findViewById(R.id.content_frame);
        contentFrame.setBackgroundColor(Color.rgb(128, 128, 128));

        //AB: Progress bar shown while fragment tasks run
        progressBar = findViewById(R.id.mainProgressBar);

        // Must precede ensurePreferencesVersion, because the written defaults read
        // screenWidthBucket.
        screenWidthBucket = computeScreenWidthBucket();

        ensurePreferencesVersion();

        loadPreferences();

        EventBus.getDefault().register(this);

        fragmentManager = this.getSupportFragmentManager();

        // The retained fragment under "retainedBitmaps" holds the scene store that the drawer
        // actions read. It is found again after recreation, so it is added only once, and
        // executePendingTransactions makes it findable at once.
        ImageCacheFragment cacheFragment = (ImageCacheFragment)
                fragmentManager.findFragmentByTag("retainedBitmaps");

        //AB: Add the retained bitmap fragment on first start
        if(cacheFragment == null) {

            cacheFragment = new ImageCacheFragment();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(cacheFragment, "retainedBitmaps");
            ft.commit();
            fragmentManager.executePendingTransactions();
        }

        if (savedInstanceState == null) {

            // A fresh start resets the four image size preferences to 0.
            currentFragName = "";

            SharedPreferences sharedSettings
                    = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor prefsEditor = sharedSettings.edit();

            prefsEditor.putFloat("p-image_file_size", 0f).apply();
            prefsEditor.putFloat("p-image_memory_size", 0f).apply();
            prefsEditor.putFloat("p-image_maximum_size", 0f).apply();
            prefsEditor.putFloat("p-image_optimum_size", 0f).apply();

            currentOrientation = getResources().getConfiguration().orientation;

            // With the lock enabled, the screen is pinned to the orientation it starts in, which
            // is also stored as the locked orientation.
            if(orientationLocked) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                lockedOrientation = currentOrientation;

                if(lockedOrientation == Configuration.ORIENTATION_PORTRAIT) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else if (lockedOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                prefsEditor.putInt("p-lock_orientation", lockedOrientation).apply();
            }

        } else {

            // A restored start takes selection, fragment name, layout file and lock settings from
            // the bundle written by onSaveInstanceState instead of from preferences.
            selectedItem = savedInstanceState.getInt("selected_item", -1);

            currentFragName = savedInstanceState.getString("frag_name", "");

            layoutFileName = savedInstanceState.getString("image_layout_file", "");

            lockedOrientation = savedInstanceState.getInt("lock_orientation", -1);

            orientationLocked = savedInstanceState.getBoolean("lock_enabled", false);

            if(orientationLocked) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                if(lockedOrientation == Configuration.ORIENTATION_PORTRAIT) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else if (lockedOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.main_menu_title);
        }

        // setupDrawerToggle needs drawerLayout, which setupNavigationDrawer assigns.
        setupNavigationDrawer();

        setupDrawerToggle();

        //AB: In-app billing
        BillingClient.Builder builder =
                BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                //Disconnected from billing
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                try {

                    if (billingResult.getResponseCode() == 0) {

                        // Any listed purchase naming the upgrade SKU sets upgraded; purchase state
                        // is not read here.
                        List<Purchase> upgradePurchase = billingClient.queryPurchases("inapp").getPurchasesList();

                        if (upgradePurchase != null && upgradePurchase.size() > 0) {

                            for (int index = 0; index < upgradePurchase.size(); index++) {

                                if (upgradePurchase.get(index).getSkus().contains("com.velvitra.upgrade")) {

                                    upgraded = true;
                                }
                            }
                        }

                        //AB: Load product details...
                        List<String> skuList = Arrays.asList("com.velvitra.upgrade", "future");

                        SkuDetailsParams.Builder params =
                                SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList);
                        params.setType("inapp");
                        SkuDetailsParams queryProductDetailsParams = params.build();

                        // Runs asynchronously; upgradeSkuDetails stays null if the query fails,
                        // returns nothing or lacks the upgrade SKU.
                        billingClient.querySkuDetailsAsync(queryProductDetailsParams, (pdBillingResult, productDetailsList) -> {

                            if (productDetailsList != null
                                    && pdBillingResult.getResponseCode() == 0
                                    && !productDetailsList.isEmpty()) {

                                for (int index = 0; index < productDetailsList.size(); index++) {

                                    if (((SkuDetails) productDetailsList.get(index)).getSku().equals("com.velvitra.upgrade")) {

                                        upgradeSkuDetails = (SkuDetails) productDetailsList.get(index);
                                        break;
                                    }
                                }
                            }
                        });

                    } else {

                        String title = MainActivity.this.getString(R.string.main_connection_failure);
                        String message = MainActivity.this.getString(R.string.main_no_connection_msg);
                        AlertDialog.Builder pdBuilder = new AlertDialog.Builder(
                                appContext, R.style.AppCompatAlertDialogStyle);
                        pdBuilder.setTitle(title);
                        pdBuilder.setMessage(message);
                        pdBuilder.setNegativeButton("ok", (dialog, id) -> dialog.dismiss());

                        AlertDialog dialog = pdBuilder.create();
                        dialog.show();
                    }

                    // Rebuilds the drawer adapter even after a failed connection, so it always
                    // matches the final upgraded value.
                    drawerAdapter = new MenuListAdapter(appContext, upgraded, groupHeaders, childItems);
                    expandableListView.setAdapter(drawerAdapter);

                } catch(Exception e) {

                    // Any exception during setup shows the same connection failure dialog as a
                    // failed response.
                    String title = MainActivity.this.getString(R.string.main_connection_failure);
                    String message = MainActivity.this.getString(R.string.main_no_connection_msg);
                    AlertDialog.Builder pdBuilder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle);
                    pdBuilder.setTitle(title);
                    pdBuilder.setMessage(message);
                    pdBuilder.setNegativeButton("ok", (dialog, id) -> dialog.dismiss());

                    AlertDialog dialog = pdBuilder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toolbar icon to the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the new orientation, reapplies the lock and then posts it in an IndexHolder for
        // subscribers.
        if(currentOrientation != newConfig.orientation) {

            currentOrientation = newConfig.orientation;
        }

        drawerToggle.onConfigurationChanged(newConfig);

        if(orientationLocked) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            if(lockedOrientation == Configuration.ORIENTATION_PORTRAIT) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } else if (lockedOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        EventBus.getDefault().post(new IndexHolder(currentOrientation));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //AB: If request is cancelled, the result arrays are empty

        if(permissions.length == 0) {
            return;
        }

        // Only request code 10, the storage request from checkStoragePermission, is handled. When
        // granted it opens the camera view, using the "image" tag set when that request was made.
        if (requestCode == 10
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            ImageOpenFragment imageFragment = ImageOpenFragment.newInstance(0, 0,
                    upgraded);

            if(imageFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, imageFragment,
                        currentFragName);
                ft.commit();

            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Releases any temporary orientation request unless the user lock is on.
        if(!orientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        toolbar.setTitle(R.string.main_menu_title);
    }

    @Override
    public void onBackPressed() {

        // A back press with the drawer open closes it and applies the pending settings dialog
        // instead of leaving.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawers();

            showPendingDialog();

            return;
        }

        Toast toast = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT);

        long currentTime = System.currentTimeMillis();

        // Two presses within 5000 ms exit. A first press at 0 ms shows the toast; a second at 3000
        // ms exits; a second at 6000 ms instead shows the toast again and restarts the window.
        if (currentTime - lastBackPressTime > 5000L) {

            toast.show();
            lastBackPressTime = currentTime;

        } else {
            // Clicked second time - exit
            toast.cancel();
            super.onBackPressed();
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match those read in the restored branch of onCreate.
        savedInstanceState.putInt("selected_item", selectedItem);
        savedInstanceState.putString("frag_name", currentFragName);
        savedInstanceState.putString("image_layout_file", layoutFileName);
        savedInstanceState.putInt("lock_orientation", lockedOrientation);
        savedInstanceState.putBoolean("lock_enabled", orientationLocked);
    }

    /**
     * Lets other code forget the open settings dialog so a later back press applies nothing.
     */
    public void clearPendingDialog() {
        pendingDialogTag = null;
    }

    /**
     * Converts the screen width to dp and buckets it. For example, 360 dp gives 8, 411 dp gives 9
     * (above 400, at most 450), 600 dp gives 10, 700 dp gives 11 and 800 dp gives 12.
     */
    public int computeScreenWidthBucket() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float logicalDensity = metrics.density;
        int screenWidthDp = (int)(metrics.widthPixels/logicalDensity);

        int widthBucket;

        if(screenWidthDp <= 400) {

            widthBucket = 8;

        } else if (screenWidthDp <= 450) {

            widthBucket = 9;

        } else if (screenWidthDp <= 600) {

            widthBucket = 10;

        } else if (screenWidthDp <= 720) {

            widthBucket = 11;

        } else {

            widthBucket = 12;
        }

        return widthBucket;
    }

    /**
     * Results are matched by the "FragRunner" tag passed to every execute call. A null fragment
     * means there is nothing to show. The progress bar is hidden either way, and without the user
     * lock the orientation returns to sensor control.
     */
    public void onEvent(TaskResult event) {

        if(event.getTag().equals("FragRunner")) {

            Fragment fragment = (Fragment) event.getValue();

            if(fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment, currentFragName);
                ft.commit();
            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }

            setProgressVisible(false);

            if(!orientationLocked) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }


    //**************************** FRAGMENT EVENT HANDLERS *********************************************

    public void onEvent(LimitDefault event) {

        // Starts task code 15 with the current view state.
        event.getLimit();

        setProgressVisible(true);

        fragmentRunner = new FragmentRunnerTask(weakContext, 15,
                imageLoaded, fragmentManager, layoutFileName, currentFragName, upgraded,
                screenWidthBucket, currentOrientation);

        new TaskRunner().execute(new LayoutTask(fragmentRunner), "FragRunner");
    }

    /**
     * Sets the name used as the tag in later replace transactions and checked by every drawer
     * action.
     */
    public void onEvent(TextHolder event) {
        currentFragName = event.getText();
    }

    //AB: Determines if image is loaded
    public void onEvent(BoolHolder event) {
        imageLoaded = event.isFlag();
    }

    public void onEvent(FlagHolder event) {
        featureEnabled = event.isEnabled();
    }

    /**
     * Turning the lock off releases orientation at once. Turning it on pins the current portrait
     * or landscape orientation; if the orientation is neither, nothing changes. The change is not
     * written to preferences here.
     */
    public void onEvent(EnabledHolder event) {

        boolean enabled = event.isEnabled();

        if(!enabled) { //On unchecking, user can rotate again...

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            orientationLocked = false;

        } else {

            if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                lockedOrientation = Configuration.ORIENTATION_PORTRAIT;
                orientationLocked = true;

            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                lockedOrientation = Configuration.ORIENTATION_LANDSCAPE;
                orientationLocked = true;
            }
        }
    }

    public void onEvent(StringPair event) {

        // Only a canceled image save clears the selection, so the next drawer close performs no
        // action.
        if(event.getFirst().equals("save_image") && event.getSecond().equals("save_canceled")) {
            selectedItem = -1;
        }

    }

}

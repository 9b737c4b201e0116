/*
 * Shows an app-preferences panel with memory readouts, stored image sizes, an orientation-lock
 * choice and a memory-cache slider, and saves those choices back to the "myAppPrefs" shared
 * preferences. When the view is built, the window is sized and placed, the heap figures are read
 * and the stored values are loaded, and only then are the widgets filled from the fields. The
 * radio group and slider listeners change the fields and post EventBus events, so other components
 * can react while the dialog is still open. Each pause writes the orientation lock and cache
 * percent, and also rewrites a long list of defaults once the reset button has set its flag.
 */
package velvitra.com.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;
import velvitra.com.events.SizeHolder;
import velvitra.com.events.EnabledHolder;

public class AppPrefsDialog extends AppCompatDialogFragment {
    //<editor-fold desc="class members">
	private int maxMemoryMb;
	/**
	 * Heap size currently claimed by the runtime, in the same decimal megabytes as maxMemoryMb; it
	 * is only displayed.
	 */
	private int totalMemoryMb;
	/**
	 * Always replaced by loadPreferences before the radio buttons are set, so this initial value
	 * is never shown.
	 */
	private boolean orientationLockEnabled = true;
	/**
	 * The six image sizes below are read from preferences and only displayed; this dialog never
	 * writes them.
	 */
	private float optimumImageSize;
	private float mediumImageSize;
	private float smallImageSize;
    private float imageMaximumSize;
    private float imageMemorySize;
    private float imageFileSize;
	/**
	 * Set by the defaults button and never cleared, so once set, every later pause of this
	 * instance writes the defaults again.
	 */
	private boolean resetDefaults = false;
	/**
	 * Percent of the maximum heap for the memory cache; the slider keeps it at 5 plus its
	 * progress, so its lowest value is 5.
	 */
	private int memoryCachePercent;
	/**
	 * Prints at most one decimal and drops trailing zeros, so 35.0 shows as "35" and 35.84 as
	 * "35.8".
	 */
	private final DecimalFormat sizeFormat = new DecimalFormat("#.#");
	/**
	 * Picks which of the four size labels gets highlighted, from 0 (maximum) to 3 (small).
	 */
	private int imageScale;
    //</editor-fold>
	//<editor-fold desc="class constructor">
	public AppPrefsDialog() {
		// The app theme is applied to the dialog window in place of the default dialog style.
		setStyle(STYLE_NORMAL, R.style.AppTheme);
	}
    //</editor-fold>
    //<editor-fold desc="helpers">
	private void readMemory() {
        // Divides by 1,000,000, so the figures are decimal megabytes: a 268,435,456-byte heap
        // shows as 268.
        maxMemoryMb = (int) Runtime.getRuntime().maxMemory() / 1000000;
        totalMemoryMb = (int) Runtime.getRuntime().totalMemory() / 1000000;
    }
    /**
     * Picks a line width from the screen width in density-independent pixels: a 1080 px wide
     * screen at density 2.625 is 411 dp, which falls in the 401–450 band and gives 9.
     */
    private int defaultGridSize() {
        // line width grows with the screen width in dp
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        int dpWidth = (int) (outMetrics.widthPixels / density);
        // Widths up to 400 dp give 8; above 720 dp the width stays at 12.
        return dpWidth <= 400 ? 8 : (dpWidth <= 450 ? 9 : (dpWidth <= 600 ? 10 : (dpWidth <= 720 ? 11 : 12)));
    }
    //</editor-fold>
    //<editor-fold desc="events">
	private void onOrientationChanged(RadioGroup radioGroup, int checkedId) {
		// Each choice updates the field that applySettings saves and also posts the new state at
		// once, so listeners do not have to wait for the pause.
		if (checkedId == R.id.radioButtonOrientationLockEnabled){
			orientationLockEnabled = true;
			EventBus.getDefault().post(new EnabledHolder(true));
		} else if (checkedId == R.id.radioButtonOrientationLockDisabled){
			orientationLockEnabled = false;
			EventBus.getDefault().post(new EnabledHolder(false));
		}
	}
	private void onApplyDefaults(View view) {
		// Only flags the reset; onPause writes the defaults after the current values, so they replace
		// them.
		resetDefaults = true;
	}
	/**
	 * Removes the entries directly inside the app's private "layouts" folder; a failed delete is
	 * ignored and the loop moves on.
	 */
	private void onDeleteLayouts(View view) {
		File dir = new File(requireActivity().getFilesDir(), "layouts");
		if (dir.isDirectory()) {
			// list() returns null on an I/O error, which the next check guards against.
			String[] children = dir.list();
			if (children != null) {
				for (String child : children) {
					// File.delete does not remove a subfolder that still has entries, so only
					// plain files and empty folders are removed.
					new File(dir, child).delete();
				}
			}
		}
	}
	//</editor-fold>
    //<editor-fold desc="preferences">
	private void loadPreferences(){
		// Keys must match those written in onPause. Missing keys give sizes 0, scale 1, cache 14
		// percent and the orientation lock off, overriding the field's initial true.
		SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		imageFileSize = prefs.getFloat("p-image_file_size", 0);
		imageMemorySize = prefs.getFloat("p-image_memory_size", 0);
		imageMaximumSize = prefs.getFloat("p-image_maximum_size", 0);
		optimumImageSize = prefs.getFloat("p-image_optimum_size", 0);
		mediumImageSize = prefs.getFloat("p-image_medium_size", 0);
		smallImageSize = prefs.getFloat("p-image_small_size", 0);
		imageScale = prefs.getInt("p-image_scale", 1);
		memoryCachePercent = prefs.getInt("p-mem_cache_percent",14);
		orientationLockEnabled = prefs.getBoolean("p-orientation-lock-enabled", false);
	}
    //</editor-fold>
    //<editor-fold desc="ui helpers">
    public static AppPrefsDialog newInstance(boolean upgraded) {
        // A freshly built fragment has no arguments yet, so a new Bundle is created; onCreateView
        // reads "upgraded" back from it.
        AppPrefsDialog fragment = new AppPrefsDialog();
        Bundle args = fragment.getArguments();
        if (null == args) {
            args = new Bundle();
        }
        args.putBoolean("upgraded", upgraded);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Pins the dialog to the top-right corner, below the toolbar, with a size based on the screen
     * width.
     */
    private void configureWindow() {
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        // Clearing the dim flag leaves the activity behind the panel at full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        int offset;
        final int margin = 24;
        // With END and TOP gravity, params.x and params.y are measured inward from the right and
        // top edges.
        window.setGravity(Gravity.END | Gravity.TOP);
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        float portraitWidth = metrics.widthPixels / density;
        // The panel is at most 360 dp wide and 1.75 times as tall; at 1080 px and density 3 the
        // width is 360 dp (1080 px) and the height 630 dp (1890 px).
        float panelWidthDp = portraitWidth >= 360.0f ? 360.0f : portraitWidth;
        float heightMultiplier = 1.75f;
        float panelHeightDp = panelWidthDp * heightMultiplier;
        final int panelWidth = (int) Math.ceil(panelWidthDp * density);
        int panelHeight = (int) Math.ceil(panelHeightDp * density);
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        // A toolbar that has not been measured yet reports 0, and then neither the height nor the
        // offset leaves room for it.
        final int actionBarHeightPixels = toolbar.getMeasuredHeight();
        // The height is capped at the screen height, and the toolbar height is then taken off;
        // with a 2340 px screen and a 168 px toolbar, 1890 becomes 1722.
        panelHeight = Math.min(metrics.heightPixels, panelHeight) - actionBarHeightPixels;
        window.setLayout(panelWidth, panelHeight);
        // Both offsets are the toolbar height plus a 24 dp margin, which is 168 + 72 = 240 px at
        // density 3.
        offset = actionBarHeightPixels + ((int) (density * margin));
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = offset;
        params.y = offset;
        window.setAttributes(params);
    }
    //</editor-fold>
    //<editor-fold desc="creation">
    @Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View rootView = inflater.inflate(R.layout.dialog_app_pref, container, false);
		Objects.requireNonNull(getDialog()).setTitle(" App Preferences");
		getDialog().setCanceledOnTouchOutside(true);
		// retrieve parameters
        boolean upgraded = false;
        final Bundle args = getArguments();
		if (null != args) {
		    upgraded = args.getBoolean("upgraded");
        }
        // configureWindow needs the dialog from getDialog(), which must already exist when this
        // runs.
        configureWindow();
        // get system memory
        readMemory();
		// get app preference settings
		loadPreferences();
        // memory and image size readouts
        ((TextView) rootView.findViewById(R.id.memoryClass)).setText(Integer.valueOf(maxMemoryMb).toString());
        ((TextView) rootView.findViewById(R.id.curMemoryUsage)).setText(Integer.valueOf(totalMemoryMb).toString());

        ((TextView) rootView.findViewById(R.id.imageFileSize)).setText(sizeFormat.format(imageFileSize));
        ((TextView) rootView.findViewById(R.id.imageMemorySize)).setText(sizeFormat.format(imageMemorySize));
        ((TextView) rootView.findViewById(R.id.imageMaximumSize)).setText(sizeFormat.format(imageMaximumSize));
        ((TextView) rootView.findViewById(R.id.optimumImageSize)).setText(sizeFormat.format(optimumImageSize));
        ((TextView) rootView.findViewById(R.id.mediumImageSize)).setText(sizeFormat.format(mediumImageSize));
        ((TextView) rootView.findViewById(R.id.smallImageSize)).setText(sizeFormat.format(smallImageSize));
        final TextView cacheSizeDisplay = rootView.findViewById(R.id.memoryCacheSizeDisplay);
        cacheSizeDisplay.setText(sizeFormat.format((float)memoryCachePercent * maxMemoryMb));

        // Only values 0 to 3 highlight a label; any other scale leaves all four plain.
        if (imageScale == 0) ((TextView) rootView.findViewById(R.id.imageMaximumLabel)).setBackgroundColor(Color.rgb(206, 235, 135));
        if (imageScale == 1) ((TextView) rootView.findViewById(R.id.imageOptimumLabel)).setBackgroundColor(Color.rgb(206, 235, 135));
        if (imageScale == 2) ((TextView) rootView.findViewById(R.id.imageMediumLabel)).setBackgroundColor(Color.rgb(206, 235, 135));
        if (imageScale == 3) ((TextView) rootView.findViewById(R.id.imageSmallLabel)).setBackgroundColor(Color.rgb(206, 235, 135));
        RadioGroup rg = rootView.findViewById(R.id.radioGroupOrientationLock);
        if (orientationLockEnabled) {
        	RadioButton rb = rootView.findViewById(R.id.radioButtonOrientationLockEnabled);
        	rb.setChecked(true);
		} else {
			RadioButton rb = rootView.findViewById(R.id.radioButtonOrientationLockDisabled);
			rb.setChecked(true);
		}
		// The listener is added after the saved choice is checked, so loading the state posts no
		// EnabledHolder event.
		rg.setOnCheckedChangeListener((group,id) -> onOrientationChanged(group,id));

		SeekBar seekBarMemCache = rootView.findViewById(R.id.memoryCacheSeekBar);
		// Progress is the percent minus 5, so the stored default of 14 puts the slider at 9.
		seekBarMemCache.setProgress(memoryCachePercent -5);
		// The cache size in megabytes is the percent of the maximum heap, cut to a whole number:
		// 14 percent of 268 MB is 37.52, shown as "37".
		float displayValue = ((int)((float)memoryCachePercent * maxMemoryMb * 0.01f));
		cacheSizeDisplay.setText(sizeFormat.format(displayValue));
		seekBarMemCache.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates the field and the readout on every step, including steps made in code,
				// but nothing is posted while the thumb moves.
				memoryCachePercent = progress +5;
				float displayValue = ((int)((float)memoryCachePercent * maxMemoryMb * 0.01f));
				String strValue = sizeFormat.format(displayValue);
				cacheSizeDisplay.setText(strValue);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                // The new percent is posted only when the user lets go of the thumb, so listeners
                // get one event per drag.
                EventBus.getDefault().post(new SizeHolder(memoryCachePercent));
            }
		});
		Button btnApplyDefaults = rootView.findViewById(R.id.btnApplyDefaultPreferences);
		btnApplyDefaults.setOnClickListener((v) ->onApplyDefaults(v));

		Button btnDeleteLayouts = rootView.findViewById(R.id.btnDeleteLayouts);
		btnDeleteLayouts.setOnClickListener((v) ->onDeleteLayouts(v));

		// The layout-delete button is active only when the dialog was opened with upgraded set to
		// true.
		if (upgraded) {
		    btnDeleteLayouts.setEnabled(true);
            btnDeleteLayouts.setClickable(true);
        } else {
            btnDeleteLayouts.setEnabled(false);
            btnDeleteLayouts.setClickable(false);
        }

		EventBus.getDefault().post(new Amount(6));

		return rootView;
	}
    //</editor-fold>
    //<editor-fold desc="persistence">
    @Override
	public void onDestroy() {
		((MainActivity)requireActivity()).clearPendingDialog();
		// requireActivity throws if the fragment is no longer attached, and the cast needs the
		// host to be MainActivity.
		super.onDestroy();
	}
	//</editor-fold>
    //<editor-fold desc="lifecycle">
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the screen width and height, so the panel size and offsets are worked
        // out again.
        configureWindow();
    }
    @Override
	public void onPause() {
		super.onPause();
		// Settings are saved on every pause, so they are written when the dialog is dismissed and
		// also when the app goes to the background.
		applySettings();
	}

	/**
	 * getActivity must be non-null here, so this can only run while the fragment is attached.
	 */
	public void applySettings() {
		SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The current choices are written and applied first; the reset block below then writes
		// over the same two keys.
		editor.putBoolean("p-orientation-lock-enabled", orientationLockEnabled);
		editor.putInt("p-mem_cache_percent",memoryCachePercent);
        editor.apply();
		if (resetDefaults) {
			editor.putBoolean("p-orientation-lock-enabled", false);
            editor.putInt("p-mem_cache_percent",14);

            editor.putInt("p-image_scale", 1);
            editor.putInt("p-layout_image_scale", 1);
            editor.putInt("p-zoom", 5);
            editor.putFloat("p-view-resolution", 0.75f);
            editor.putFloat("p-layout_view_resolution", 0.75f);
            editor.putBoolean("p-show-resolution-hint", true);
            editor.putInt("p-line_color", Color.BLUE);
            // Needs the activity's display, so it gives the same width band as the grid line
            // widths below.
            editor.putInt("p-line_width", defaultGridSize());
            editor.putInt("p-ruler_color", Color.GREEN);
            editor.putString("p-length_unit", "lm");
            editor.putInt("p-subdivisions", 4);
            editor.putInt("p-opacity", 254);
            editor.putFloat("p-saturation", 1.0f);
            editor.putFloat("p-value", 1.0f);
            editor.putFloat("p-canvas_f_height", 11f);
            editor.putFloat("p-canvas_f_width", 14f);
            editor.putString("p-canvas_unit", "in");
            editor.putInt("p-palette_accuracy", 6);
            editor.putInt("p-palette_color_priority", 25);
            editor.putBoolean("p-palette_merge_colors", true);
            editor.putInt("p-palette_merge_passes", 1);
            editor.putFloat("p-palette_merge_range", 8f);
            editor.putBoolean("p-palette_merge_colorspace", true);
            editor.putInt("p-point_size", 9);
            editor.putInt("p-facet_size", 3);
            editor.putInt("p-color_zones", 16);
            editor.putInt("p-value_range", 20);
            editor.putInt("p-hue_range", 25);
            editor.putInt("p-sat_range", 30);
            editor.putString("p-color_source", "palette");
            editor.putString("p-photo_style", "pixelmatch");
            editor.putInt("p-render_passes", 1);
            editor.putInt("p-poster_brush_size", 5);
            editor.putInt("p-notan-levels", 3);
            editor.putInt("p-notan-blur-index", 10);
            editor.putInt("p-notan-color-type", 0).apply();
            editor.putFloat("p-notan-tint-luminance", 80f);
            editor.putFloat("p-notan-tone-luminance", 20f);
            editor.putFloat("p-custom-tint-luminance", 80f);
            editor.putFloat("p-custom-tone-luminance", 20f);

            editor.putFloat("p-custom-hue", 12f);
            editor.putFloat("p-custom-sat", 38f);

            editor.putInt("p-notan-tintbar-index", 20).apply();
            editor.putInt("p-notan-tonebar-index", 80).apply();

            editor.putBoolean("p-notan-show-halftones", true);
            editor.putInt("p-grid-rows", 3);
            editor.putInt("p-grid-cols", 3);
            editor.putInt("p-grid-major-line-color", 0xFF0000FF).apply();
            editor.putInt("p-grid-minor-line-color", 0xFFFF0000).apply();
            editor.putInt("p-grid-major-line-width", defaultGridSize()).apply();
            // The minor width is half the major width, cut to a whole number: 9 gives 4.
            editor.putInt("p-grid-minor-line-width", (int) (defaultGridSize() * 0.5)).apply();
            editor.putInt("p-grid-alpha", 0x80).apply();
            editor.putFloat("p-grid-saturation", 1.0f).apply();
            editor.putFloat("p-grid-value", 1.0f).apply();
            editor.putBoolean("p-grid-show-minor", false).apply();
            editor.putString("p-save_image_type", "jpeg");
            editor.putInt("p-save_image_quality", 85);
            editor.putString("p-gallery_name", "PaintThis");
            editor.putString("p-file_prefix", "");
            editor.putBoolean("p-show-notan-hint", true);
            editor.putInt("p-palette-pop-x-portrait", 0);
            editor.putInt("p-palette-pop-y-portrait", 96);
            editor.putInt("p-palette-pop-x-landscape", 0);
            editor.putInt("p-palette-pop-y-landscape", 96);
            editor.putBoolean("p-landscape-expansion-pref", false);
            editor.putInt("p-landscape-expansion-pref-cols", 2);
            editor.putInt("p-landscape-expansion-pref-rows", 2);
            editor.putBoolean("p-portrait-expansion-pref", false);
            editor.putInt("p-portrait-expansion-pref-cols", 2);
            editor.putInt("p-portrait-expansion-pref-rows", 2);
            editor.putBoolean("p-landscape-pref", false);
            editor.putInt("p-landscape-pref-cols", 2);
            editor.putInt("p-landscape-pref-rows", 2);
            editor.putBoolean("p-portrait-pref", false);
            editor.putInt("p-portrait-pref-cols", 2);
            editor.putInt("p-portrait-pref-rows", 2);
            editor.putInt("p-portrait-small-grid-size", 80);
            editor.putInt("p-landscape-small-grid-size", 80);

            editor.putInt("p-color-pop-x-portrait", 0);
            editor.putInt("p-color-pop-y-portrait", 96);
            editor.putInt("p-color-pop-x-landscape", 0);
            editor.putInt("p-color-pop-y-landscape", 96);
            editor.putInt("p-tile-pop-x-portrait", 194);
            editor.putInt("p-tile-pop-y-portrait", 280);
            editor.putInt("p-tile-pop-x-landscape", 194);
            editor.putInt("p-tile-pop-y-landscape", 280);
            editor.putInt("p-compare-pop-x-portrait", 320);
            editor.putInt("p-compare-pop-y-portrait", 280);
            editor.putInt("p-compare-pop-x-landscape", 320);
            editor.putInt("p-compare-pop-y-landscape", 280);
            editor.putInt("p-levels-pop-x-portrait", 30);
            editor.putInt("p-levels-pop-y-portrait", 120);
            editor.putInt("p-levels-pop-x-landscape", 30);
            editor.putInt("p-levels-pop-y-landscape", 120);

            editor.putInt("p-draw-point-x-portrait", 0);
            editor.putInt("p-draw-point-y-portrait", 96);
            editor.putInt("p-draw-point-x-landscape", 0);
            editor.putInt("p-draw-point-y-landscape", 96);

            editor.putBoolean("p-image-locked", false);

            editor.putInt("p-colorshift-hue-shift-type", 0);
            editor.putInt("p-colorshift-fixed-hue-shift", 24);
            editor.putInt("p-colorshift-hue-segments-idx", 8);
            editor.putInt("p-colorshift-hue-max-rand-shift", 24);
            editor.putInt("p-colorshift-sat-shift", 0);
            editor.putInt("p-colorshift-lum-shift", 0);
            editor.putInt("p-color-shift-x-portrait", 48);
            editor.putInt("p-color-shift-y-portrait", 144);
            editor.putInt("p-color-shift-x-landscape", 48);
            editor.putInt("p-color-shift-y-landscape", 144);
            editor.putBoolean("p-colorshift-bidirectional", false);
            editor.putBoolean("p-colorshift-value-based", false);
            // Each list starts with a blank entry before the comma, followed by the values.
            editor.putString("p-colorshift-hueshifts-by-value", " ,100,100,100,100,100,100,100,100,100");
            editor.putString("p-colorshift-huesegment-shifts", " ,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
            // This final apply saves whatever part of the reset block has not already been applied
            // by the earlier apply calls.
            editor.apply();
		}
	}
    //</editor-fold>
}

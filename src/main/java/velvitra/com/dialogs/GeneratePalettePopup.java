/*
 * Shows a centered popup for making a palette from a bitmap. A spinner offers color counts in
 * steps of four, a check box chooses whether the store's current colors are cleared first, and a
 * button starts the work. Merge settings are read from shared preferences and then kept current by
 * GridSettings events through EventBus; the object registers in the constructor and unregisters
 * when the window closes. A click packs the store, bitmap, count and merge settings into
 * SketchParams and hands a PaletteTask tagged "GeneratePalette" to a TaskRunner. The TaskResult
 * with that tag clears the generating flag and sets the progress bar.
 */
package velvitra.com.dialogs;

import androidx.core.view.ViewCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.util.ArrayList;
import java.util.Objects;

import velvitra.com.events.Amount;
import velvitra.com.events.GridSettings;
import velvitra.com.events.StringPair;
import velvitra.com.palette.PaletteStore;
import velvitra.com.palette.PaletteSwatch;
import velvitra.com.render.PaletteTask;
import velvitra.com.render.SketchParams;
import velvitra.com.render.TaskResult;
import velvitra.com.render.TaskRunner;

public class GeneratePalettePopup extends PopupWindow {

    /**
     * Count choices for the spinner, rebuilt from sampleSize by updateCountOptions; spinner
     * adapters are built from this array, so a spinner position indexes it directly.
     */
    private Integer[] sizeOptions;
    /**
     * Stays 0 until the spinner reports a selection, and the generate click refuses to start while
     * it is 0.
     */
    private int selectedCount;
    /**
     * Number of colors the store held when the popup opened; it is taken off sampleSize while the
     * erase box is unchecked.
     */
    private int colorCount;
    /**
     * Upper bound for the count choices; 36 yields 4, 8, and so on up to 36.
     */
    private int sampleSize;
    private ArrayList<PaletteSwatch> swatches;
    private boolean mergeColors;
    private int mergePasses;
    private ArrayList<PaletteSwatch> selectedSwatches;
    private float mergeRange;
    private boolean mergeColorSpace = true;
    private final boolean keepOriginal;

    private final Spinner countSpinner;
    private final Context context;
    private final AppCompatCheckBox eraseCheckBox;
    /**
     * Flipped by each click and cleared by the matching TaskResult, so it is true while a run is
     * pending.
     */
    private boolean generating = false;
    private SketchParams generateParams;
    private final ProgressBar progressBar;
    private PopupWindow popup;
    private final Bitmap bitmap;

    public GeneratePalettePopup(Context context, ViewGroup parent, PaletteStore paletteStore, Bitmap bitmap, boolean keepOriginal) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        // This first copy only supplies generateColorLayout, which serves as the parent for layout
        // parameters when the same layout is inflated again below; the second copy is what the
        // window shows.
        @SuppressLint("InflateParams") View layoutRoot = inflater.inflate(R.layout.popup_generate_color, null);
        ViewGroup generateColorLayout = layoutRoot.findViewById(R.id.generateColorLayout);

        View color_layout = inflater.inflate(R.layout.popup_generate_color, generateColorLayout, false);

        progressBar = color_layout.findViewById(R.id.progbar_make_palette);
        eraseCheckBox = color_layout.findViewById(R.id.generate_color_erase);
        countSpinner = color_layout.findViewById(R.id.generate_color_count);
        AppCompatButton btn_generate = color_layout.findViewById(R.id.btn_generate_palette);
        ViewCompat.setBackgroundTintList(btn_generate, ContextCompat.getColorStateList(context, R.color.buttoncolorstates));

        this.bitmap = bitmap;
        // The window put on screen is this separate PopupWindow, not this object; dismiss()
        // forwards to it.
        popup = new PopupWindow(context);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        color_layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measured unspecified in both directions, so the width is the layout's natural width
        // plus one dp, truncated: 300 px plus 2.625 px gives 302 on a 2.625 density screen.
        popup.setWidth(color_layout.getMeasuredWidth() + (int) dpToPx(context));
        popup.setContentView(color_layout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setOnDismissListener(() -> {
            // A touch outside closes the window without dismiss() here.
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().post(new StringPair("generate", "reset_toolbar"));
        });

        this.keepOriginal = keepOriginal;
        // Stored merge settings are read before registering, so GridSettings events that arrive
        // later replace them.
        loadPreferences();
        EventBus.getDefault().register(this);
        colorCount = paletteStore.getColorCount();
        // Checked when the store already has colors; the check box listener is attached further
        // down, so this call does not change sampleSize.
        eraseCheckBox.setChecked(colorCount > 0);
        sampleSize = 4 * 9;
        updateCountOptions();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }

        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countSpinner.setSelection(position);
                // Example: with choices 4 to 36, position 3 gives 16.
                selectedCount = sizeOptions[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        eraseCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecked keeps the existing colors, so fewer new ones are offered. With 12 colors,
            // 36 - 12 = 24 and the choices become 4 to 24. With 10 colors, 26 / 4 is 6, so the
            // choices are again 4 to 24.
            if (!eraseCheckBox.isChecked())
                sampleSize = (9 * 4) - colorCount;
            else sampleSize = 9 * 4;
            updateCountOptions();
            // The spinner shows the new choices; the choice made stays when it is still offered.
            int chosen = Math.min(countSpinner.getSelectedItemPosition(), sizeOptions.length - 1);
            countSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, sizeOptions));
            countSpinner.setSelection(chosen);
        });

        btn_generate.setOnClickListener(v -> {
            // A click during a pending run flips this to false and falls into the else branch.
            // That branch shows the count message and flips it back, so the flag stays true until
            // the result arrives.
            generating = !generating;
            if (generating && selectedCount > 0) {
                btn_generate.setTextColor(Color.rgb(248, 187, 208));
                btn_generate.setSelected(true);
                // Clearing happens before the bitmap check, so the store is emptied even when no
                // task starts.
                if (eraseCheckBox.isChecked()) paletteStore.clearColors();
                if (this.bitmap == null) {
                    Toast.makeText(context, R.string.popup_generate_palette_fail, Toast.LENGTH_LONG).show();
                } else {
                    // Merge values are taken as they stand at click time; later GridSettings
                    // events do not reach this run.
                    generateParams = new SketchParams(paletteStore, this.bitmap, selectedCount, 0, swatches, mergeColors, keepOriginal, mergePasses, selectedSwatches, mergeRange, mergeColorSpace, colorCount, sampleSize);
                    // This tag must equal the one onEvent(TaskResult) compares against.
                    new TaskRunner().execute(new PaletteTask(generateParams), "GeneratePalette");

                    // The button look is reset right after the task is submitted, not when it
                    // finishes.
                    btn_generate.setSelected(false);
                    btn_generate.setTextColor(Color.rgb(255, 255, 255));
                }
            } else {
                Toast.makeText(context, R.string.popup_generate_missing_count, Toast.LENGTH_LONG).show();
                generating = !generating;
            }
        });

        EventBus.getDefault().post(new Amount(0));
        try {
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            updateCountOptions();
            countSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, sizeOptions));
            // Position 3 is the fourth choice, 16 when sampleSize is 36; the spinner's selection
            // callback then sets selectedCount.
            countSpinner.setSelection(3);
        } catch (Exception e) {
            // the parent may not be ready yet, so show the popup a little later on the main thread
            new Handler(Looper.getMainLooper()).postDelayed(() -> showPopupDelayed(parent), 20);
            updateCountOptions();
            countSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, sizeOptions));
            countSpinner.setSelection(3);
        }

    }

    /**
     * Gives the pixel size of one dp for the current display metrics; it takes no dp amount.
     */
    private static float dpToPx(Context context){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
    }

    /**
     * Makes the same call as the first attempt in the constructor, run from the main looper after
     * the 20 ms delay.
     */
    private void showPopupDelayed(ViewGroup parent) {
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Defaults when nothing is stored: merging on, one pass, range 8 and the color space flag on.
     */
    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        mergeColors = prefs.getBoolean("p-palette_merge_colors", true);
        mergePasses = prefs.getInt("p-palette_merge_passes", 1);
        mergeRange = prefs.getFloat("p-palette_merge_range", 8f);
        mergeColorSpace = prefs.getBoolean("p-palette_merge_colorspace", true);
    }


    private void updateCountOptions() {

        // options are multiples of 4
        sizeOptions = new Integer[sampleSize / 4];
        // Integer division drops any remainder: sampleSize 26 gives six entries, 4 to 24.
        for (int i = 0; i < sampleSize / 4; i++) {
            sizeOptions[i] = (i + 1) * 4;
        }
    }

    @Override
    public void dismiss() {
        // Unregisters before closing; closing the inner window also runs its dismiss listener,
        // which posts the toolbar reset.
        EventBus.getDefault().unregister(this);
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Delivered by EventBus while registered; the new values are used by the next generate click.
     */
    public void onEvent(GridSettings settings) {
        mergeColors = settings.getMergeColors();
        mergePasses = settings.getMergePasses();
        mergeRange = settings.getMergeRange();
        mergeColorSpace = settings.getMergeColorSpace();
    }

    /**
     * Results with other tags are ignored. On success the bar is shown spinning; otherwise it is
     * hidden.
     */
    public void onEvent(TaskResult result) {
        if (result.getTag().equals("GeneratePalette")){
            // The run has ended, so the next click starts another.
            generating = false;
            if (result.getSuccess()) {
                        progressBar.setIndeterminate(true);
                        progressBar.setVisibility(View.VISIBLE);
            }
            else {
                        progressBar.setIndeterminate(false);
                        progressBar.setVisibility(View.GONE);
            }
        }

    }
}

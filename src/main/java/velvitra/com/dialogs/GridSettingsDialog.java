/*
 * Lets the user set up grid lines: rows and columns from 1 to 10, a color and a width for major
 * lines and, when the switch is on, for minor lines, plus an opacity. onCreateView fills the
 * fields from the saved instance bundle after a recreation, or else from shared preferences. It
 * pushes those values into the views before any listener is attached and only then wires the
 * controls, each of which updates a field before an event goes out. The two color buttons share
 * one picker, which its SV and opacity bars feed. onDestroy asks MainActivity to clear its pending
 * dialog.
 */
package velvitra.com.dialogs;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.velvitra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;
import velvitra.com.events.GridSettingsEvent;
import velvitra.com.events.SettingsChangedEvent;

/**
 * Settings dialog for the grid overlay. Every change is broadcast at once as a GridSettingsEvent
 * carrying all current values, and onPause writes them under the same preference keys that
 * loadPreferences reads.
 */
public class GridSettingsDialog extends AppCompatDialogFragment {

    /**
     * Field defaults hold only until onCreateView loads preferences or the saved bundle.
     */
    private int majorColor = Color.BLUE;
    private int minorColor = Color.RED;
    private int rows = 3;
    private int cols = 3;
    /**
     * Seek bar progress sits two below the width: progress 6 stands for width 8, so the smallest
     * width is 2.
     */
    private int majorWidthProgress = 6;
    private int minorWidthProgress = 2;
    /**
     * Widths are in dp; the previews get the width times the display density, in pixels.
     */
    private int majorLineWidth = 8;
    private int minorLineWidth = 4;
    /**
     * The 255 here is replaced before use; loadPreferences falls back to 128.
     */
    private int alpha = 255;
    private float saturation = 1f;
    private float value = 1f;
    private boolean showMinorLines = true;
    /**
     * Spinner values: index i holds i + 1, so positions 0 to 9 map to 1 to 10.
     */
    private List<Integer> sizeValues;
    List<String> rowLabels;
    List<String> colLabels;

    /**
     * STYLE_NORMAL keeps the default frame and applies the DialogSlideAnim theme.
     */
    public GridSettingsDialog() {
        setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    /**
     * Keeps hue and saturation and sets HSL lightness to 0.95 for dark colors (lightness at most
     * 0.5) or to 0.05 for light ones. Example: Color.BLUE has lightness 0.5, so its text is a very
     * pale blue, while white, at 1.0, gets an almost black gray.
     */
    private int contrastingTextColor(int color) {
        float[] hsl = {0, 0, 0, 0};
        ColorUtils.colorToHSL(color, hsl);
        if (hsl[2] <= 0.5f) {
            hsl[2] = 0.95f;
            return ColorUtils.HSLToColor(hsl);
        } else {
            hsl[2] = 0.05f;
            return ColorUtils.HSLToColor(hsl);
        }
    }


    /**
     * Stores the flag, shows or hides the minor controls and switches the titles between singular
     * and plural strings. When enabled, it also repaints the minor button and preview from the
     * current minorColor and minorLineWidth and moves the minor seek bar to minorWidthProgress.
     * The event at the end goes out on every call, including during restore in onCreateView.
     */
    private void applyMinorLinesState(
            TextView gridColorsTitle,
            TextView setGridColorsText,
            Button btnSetMinorColor,
            SeekBar minorLineSeekBar,
            TextView minorLineView,
            Button btnSetMajorColor,
            TextView tvSetGridWidths,
            View lineColorsLayout,
            CompoundButton minorLinesSwitch,
            boolean enabled
    ) {
        this.showMinorLines = enabled;

        if (enabled) {
            gridColorsTitle.setText(R.string.d_grid_line_colors);
            setGridColorsText.setText(R.string.d_grid_set_colors);

            btnSetMinorColor.setBackgroundColor(minorColor);
            btnSetMinorColor.setTextColor(contrastingTextColor(minorColor));

            minorLineSeekBar.setProgress(minorWidthProgress);

            ViewGroup.LayoutParams paramsm = minorLineView.getLayoutParams();
            // Example: width 4 on a density of 2.625 gives 10.5, truncated to 10 px.
            paramsm.height = (int) (minorLineWidth * Resources.getSystem().getDisplayMetrics().density);
            minorLineView.setLayoutParams(paramsm);
            minorLineView.setBackgroundColor(minorColor);

            btnSetMinorColor.setVisibility(View.VISIBLE);
            btnSetMajorColor.setText(R.string.d_grid_major);
            tvSetGridWidths.setText(R.string.d_grid_set_line_widths);

            minorLineSeekBar.setVisibility(View.VISIBLE);
            minorLineView.setVisibility(View.VISIBLE);

        } else {
            gridColorsTitle.setText(R.string.d_grid_line_color);
            setGridColorsText.setText(R.string.d_grid_set_color);

            btnSetMinorColor.setVisibility(View.GONE);
            // With one color there is only one button, so its major label is dropped.
            btnSetMajorColor.setText("");
            tvSetGridWidths.setText(R.string.d_grid_set_line_width);

            minorLineSeekBar.setVisibility(View.GONE);
            minorLineView.setVisibility(View.GONE);

        }

        // Returning true consumes touches that reach the layout itself rather than one of its
        // children; the listener is set again on each call.
        lineColorsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, this.showMinorLines));
    }


    /**
     * Takes whatever color the shared picker holds when the button is pressed, so the picker is
     * adjusted first and the button press then applies that color to the line.
     */
    private void onMajorColorPicked(
            ColorPicker picker,
            Button setMajorColor,
            TextView widthPreview,
            View view
    ) {
        majorColor = picker.getColor();
        setMajorColor.setBackgroundColor(majorColor);
        setMajorColor.setTextColor(contrastingTextColor(majorColor));
        // The width preview is painted in the same color.
        widthPreview.setBackgroundColor(majorColor);

        EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
    }

    private void onMinorColorPicked(
            ColorPicker picker,
            Button setMinorColor,
            TextView widthPreview,
            View view
    ) {
        minorColor = picker.getColor();
        setMinorColor.setBackgroundColor(minorColor);
        setMinorColor.setTextColor(contrastingTextColor(minorColor));
        widthPreview.setBackgroundColor(minorColor);

        EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
    }

    /**
     * Called by the opacity bar on every change, so events go out during a drag, unlike with the
     * width seek bars.
     */
    private void onAlphaChanged(int alpha) {
        this.alpha = alpha;

        EventBus.getDefault().post(new GridSettingsEvent(rows, cols, this.alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
    }

    /**
     * Reads the keys applySettings writes, and throws if the fragment has no activity. Progress is
     * derived from width: a stored width of 8 gives progress 6.
     */
    private void loadPreferences() {
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        rows = prefs.getInt("p-grid-rows", 3);
        cols = prefs.getInt("p-grid-cols", 3);

        majorColor = prefs.getInt("p-grid-major-line-color", Color.BLUE);
        minorColor = prefs.getInt("p-grid-minor-line-color", Color.RED);

        majorLineWidth = prefs.getInt("p-grid-major-line-width", 8);
        majorWidthProgress = majorLineWidth - 2;
        minorLineWidth = prefs.getInt("p-grid-minor-line-width", 4);
        minorWidthProgress = minorLineWidth - 2;

        alpha = prefs.getInt("p-grid-alpha", 128);
        saturation = prefs.getFloat("p-grid-saturation", 1f);
        value = prefs.getFloat("p-grid-value", 1f);

        // When nothing is stored, minor lines start hidden, overriding the field default of true.
        showMinorLines = prefs.getBoolean("p-grid-show-minor", false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("rows", rows);
        bundle.putInt("cols", cols);
        bundle.putInt("major_line_color", majorColor);
        bundle.putInt("minor_line_color", minorColor);
        bundle.putInt("major_line_width", majorLineWidth);
        bundle.putInt("minor_line_width", minorLineWidth);
        bundle.putInt("alpha", alpha);
        bundle.putFloat("saturation", saturation);
        bundle.putFloat("value", value);
        bundle.putBoolean("show_minor_lines", showMinorLines);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.dialog_gridview, parent, false);

        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);
        getDialog().setTitle("grid line settings");

        Window window = getDialog().getWindow();

        // Without the dim flag, the screen behind the dialog stays undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.START;
        // horizontalMargin is a fraction of the container width, so with START gravity the dialog
        // sits about a quarter of the width in from the start edge: 270 px on a 1080 px wide
        // screen.
        params.horizontalMargin = .25f;
        window.setAttributes(params);

        Spinner spinnerR = rootView.findViewById(R.id.grid_rows);
        Spinner spinnerC = rootView.findViewById(R.id.grid_cols);
        ColorPicker picker = rootView.findViewById(R.id.picker);
        SVBar svBar = rootView.findViewById(R.id.svbar);
        OpacityBar opacityBar = rootView.findViewById(R.id.opacitybar);
        SwitchCompat minorLinesSwitch = rootView.findViewById(R.id.showMinorLines);

        TextView gridColorsTitle = rootView.findViewById(R.id.tvGridColors);
        TextView setGridColorsText = rootView.findViewById(R.id.tvSetGridColors);
        Button setMajorColor = rootView.findViewById(R.id.btnSetMajorColor);
        Button setMinorColor = rootView.findViewById(R.id.btnSetMinorColor);
        TextView setGridWidthsText = rootView.findViewById(R.id.tvSetGridWidths);

        SeekBar majorLineSeekBar = rootView.findViewById(R.id.majorLineSeekBar);
        SeekBar minorLineSeekBar = rootView.findViewById(R.id.minorLineSeekBar);
        TextView majorLineView = rootView.findViewById(R.id.showMajorLineWidth);
        TextView minorLineView = rootView.findViewById(R.id.showMinorLineWidth);

        // Linking the bars lets saturation, value and opacity changes act on the picker's color;
        // the old color is not shown in the center.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        picker.setShowOldCenterColor(false);
        // A non-null bundle means recreation, so values saved by onSaveInstanceState win over
        // preferences.
        if (bundle != null) {
            majorColor = bundle.getInt("major_line_color");
            minorColor = bundle.getInt("minor_line_color");
            setMajorColor.setBackgroundColor(bundle.getInt("major_line_color"));
            setMinorColor.setBackgroundColor(bundle.getInt("minor_line_color"));

            rows = bundle.getInt("rows");
            cols = bundle.getInt("cols");
            majorLineWidth = bundle.getInt("major_line_width");
            majorLineSeekBar.setProgress(majorLineWidth - 2);
            minorLineWidth = bundle.getInt("minor_line_width");
            minorWidthProgress = minorLineWidth - 2;
            minorLineSeekBar.setProgress(minorLineWidth - 2);
            majorLineView.setBackgroundColor(bundle.getInt("major_line_color"));
            minorLineView.setBackgroundColor(bundle.getInt("minor_line_color"));

            ViewGroup.LayoutParams paramsm = majorLineView.getLayoutParams();
            paramsm.height = (int) (majorLineWidth * Resources.getSystem().getDisplayMetrics().density);
            majorLineView.setLayoutParams(paramsm);

            ViewGroup.LayoutParams paramsn = minorLineView.getLayoutParams();
            paramsn.height = (int) (minorLineWidth * Resources.getSystem().getDisplayMetrics().density);
            minorLineView.setLayoutParams(paramsn);

            alpha = bundle.getInt("alpha");
            saturation = bundle.getFloat("saturation");
            value = bundle.getFloat("value");
            // The picker bars receive the restored alpha, saturation and value so the picker shows
            // them again.
            opacityBar.setOpacity(bundle.getInt("alpha"));
            svBar.setSaturation(bundle.getFloat("saturation"));
            svBar.setValue(bundle.getFloat("value"));

            showMinorLines = bundle.getBoolean("show_minor_lines");
            minorLinesSwitch.setChecked(showMinorLines);
            // Runs the shared minor-line routine, which also posts an event with the restored
            // values.
            applyMinorLinesState(gridColorsTitle, setGridColorsText, setMinorColor, minorLineSeekBar, minorLineView,
                    setMajorColor, setGridWidthsText, rootView, minorLinesSwitch, showMinorLines);

        } else {
            // This path repeats what applyMinorLinesState does for the minor controls but posts no
            // event.
            loadPreferences();

            setMajorColor.setBackgroundColor(majorColor);
            setMajorColor.setTextColor(contrastingTextColor(majorColor));

            majorLineSeekBar.setProgress(majorWidthProgress);

            if (showMinorLines) {
                minorLinesSwitch.setChecked(true);
                setMinorColor.setBackgroundColor(minorColor);
                setMinorColor.setTextColor(contrastingTextColor(minorColor));

                gridColorsTitle.setText(R.string.d_grid_line_colors);
                setGridColorsText.setText(R.string.d_grid_set_colors);

                setMinorColor.setVisibility(View.VISIBLE);
                setMajorColor.setText(R.string.d_grid_major);
                setMajorColor.setTextColor(contrastingTextColor(majorColor));

                minorLineSeekBar.setProgress(minorWidthProgress);
                setGridWidthsText.setText(R.string.d_grid_set_line_widths);
                minorLineView.setBackgroundColor(minorColor);
                ViewGroup.LayoutParams paramsm = minorLineView.getLayoutParams();
                paramsm.height = (int) (minorLineWidth * Resources.getSystem().getDisplayMetrics().density);
                minorLineView.setLayoutParams(paramsm);

                minorLineSeekBar.setVisibility(View.VISIBLE);
                minorLineView.setVisibility(View.VISIBLE);

            } else {
                minorLinesSwitch.setChecked(false);
                gridColorsTitle.setText(R.string.d_grid_line_color);
                setGridColorsText.setText(R.string.d_grid_set_color);

                setMinorColor.setVisibility(View.GONE);
                setMajorColor.setText("");
                setGridWidthsText.setText(R.string.d_grid_set_line_width);

                minorLineSeekBar.setVisibility(View.GONE);
                minorLineView.setVisibility(View.GONE);

            }

            majorLineView.setBackgroundColor(majorColor);

            ViewGroup.LayoutParams paramsm = majorLineView.getLayoutParams();
            paramsm.height = (int) (majorLineWidth * Resources.getSystem().getDisplayMetrics().density);
            majorLineView.setLayoutParams(paramsm);

            opacityBar.setOpacity(alpha);
            svBar.setSaturation(saturation);
            svBar.setValue(value);

            // The switch and seek bar listeners are attached further down, so these programmatic
            // changes reach none of them.
            minorLinesSwitch.setChecked(this.showMinorLines);
        }

        sizeValues = new ArrayList<>();
        rowLabels = new ArrayList<>();
        colLabels = new ArrayList<>();

        // Ten entries, so rows and columns range from 1 to 10.
        for (int i = 0; i < 10; i++) {
            sizeValues.add(i, (i + 1));
            rowLabels.add(i, Integer.toString((i + 1)));
            colLabels.add(i, Integer.toString((i + 1)));
        }

        spinnerR.setAdapter(new ArrayAdapter<String>(requireActivity(), R.layout.spinner_item, rowLabels));
        // Example: rows 3 selects position 2.
        spinnerR.setSelection(rows - 1);

        spinnerC.setAdapter(new ArrayAdapter<String>(requireActivity(), R.layout.spinner_item, colLabels));
        spinnerC.setSelection(cols - 1);

        spinnerR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // When the spinner reports the position it already shows, this check skips it
                // (rows 3, i = 2), so setup posts nothing. Choosing position 4 sets rows to 5 and
                // posts.
                if (rows - 1 != i) {
                    rows = sizeValues.get(i);
                    EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (cols - 1 != i) {
                    cols = sizeValues.get(i);
                    EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Handles the switch. It gets this fragment and the same views that updateGridState takes
        // ahead of its switch and flag.
        GridMinorLinesListener showLinesListener = new GridMinorLinesListener(this,
                gridColorsTitle,
                setGridColorsText,
                setMinorColor,
                minorLineSeekBar,
                minorLineView,
                setMajorColor,
                setGridWidthsText,
                rootView);

        minorLinesSwitch.setOnCheckedChangeListener(showLinesListener);

        // Both buttons read the single shared picker; each writes into its own color, button and
        // preview.
        setMajorColor.setOnClickListener(v -> onMajorColorPicked(picker, setMajorColor, majorLineView, v));

        setMinorColor.setOnClickListener(v -> onMinorColorPicked(picker, setMinorColor, minorLineView, v));

        majorLineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls during setup arrive with fromUser false and are
                // ignored, so they never overwrite the loaded width.
                if (!fromUser) return;
                majorWidthProgress = progress;
                // Example: progress 0 gives width 2, and progress 6 gives 8.
                majorLineWidth = majorWidthProgress + 2;

                ViewGroup.LayoutParams paramsm = majorLineView.getLayoutParams();
                paramsm.height = (int) (majorLineWidth * Resources.getSystem().getDisplayMetrics().density);
                majorLineView.setLayoutParams(paramsm);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The preview follows the drag, but the event is posted only on release.
                EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
            }
        });

        minorLineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;

                minorWidthProgress = progress;
                // Same mapping as the major bar: progress plus two.
                minorLineWidth = minorWidthProgress + 2;

                ViewGroup.LayoutParams paramsm = minorLineView.getLayoutParams();
                paramsm.height = (int) (minorLineWidth * Resources.getSystem().getDisplayMetrics().density);
                minorLineView.setLayoutParams(paramsm);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                EventBus.getDefault().post(new GridSettingsEvent(rows, cols, alpha, majorLineWidth, majorColor, minorLineWidth, minorColor, showMinorLines));
            }
        });

        opacityBar.setOnOpacityChangedListener(this::onAlphaChanged);

        EventBus.getDefault().post(new Amount(4));

        return rootView;
    }

    @Override
    public void onDestroy() {
        ((MainActivity) requireActivity()).clearPendingDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so values are stored before the dialog is destroyed and also when
        // the app goes to the background.
        applySettings();
    }

    public void applySettings() {
        // One editor serves all keys; each apply writes the edits made so far without blocking.
        SharedPreferences.Editor prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();

        prefs.putInt("p-grid-rows", rows).apply();
        prefs.putInt("p-grid-cols", cols).apply();

        prefs.putInt("p-grid-major-line-color", majorColor).apply();
        prefs.putInt("p-grid-minor-line-color", minorColor).apply();

        prefs.putInt("p-grid-major-line-width", majorLineWidth).apply();
        prefs.putInt("p-grid-minor-line-width", minorLineWidth).apply();

        prefs.putInt("p-grid-alpha", alpha).apply();
        prefs.putFloat("p-grid-saturation", saturation).apply();
        prefs.putFloat("p-grid-value", value).apply();

        prefs.putBoolean("p-grid-show-minor", showMinorLines).apply();

        // Posted after all values are queued for storage.
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    /**
     * Public entry for code outside this class. It only forwards to applyMinorLinesState, so it
     * also posts an event.
     */
    public void updateGridState(TextView gridColorsTitle,
                                TextView setGridColorsText,
                                Button setMinorColor,
                                SeekBar minorLineSeekBar,
                                TextView minorLineView,
                                Button setMajorColor,
                                TextView tvSetGridWidths,
                                View lineColorsLayout,
                                CompoundButton minorLinesSwitch,
                                boolean enabled) {
        applyMinorLinesState(
                gridColorsTitle,
                setGridColorsText,
                setMinorColor,
                minorLineSeekBar,
                minorLineView,
                setMajorColor,
                tvSetGridWidths,
                lineColorsLayout,
                minorLinesSwitch,
                enabled
        );
    }
}

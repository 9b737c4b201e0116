/*
 * Lets the user choose how the palette view is rendered: a color source, a photo style, one to
 * three render passes, and several slider-driven sizes and ranges. onCreateView fills the fields
 * from the saved instance bundle when there is one, and otherwise from the "myAppPrefs" shared
 * preferences through loadSettings. It then mirrors the fields onto seek bars, labels and radio
 * groups, and attaches listeners that write user changes back into the same fields. Each pause
 * runs applySettings, which stores the fields in preferences and posts a PaletteChangedEvent with
 * scaled values on the default EventBus. Every slider keeps both a seek position and a value that
 * is offset from it by a fixed amount, and the two must be updated together.
 */
package velvitra.com.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.PaletteChangedEvent;
import velvitra.com.events.Amount;

/**
 * All state lives in the fields below, so the view built in onCreateView, onSaveInstanceState,
 * applySettings and loadSettings all read and write the same values.
 */
public class PaletteSettingsDialog extends AppCompatDialogFragment {

    /**
     * Holds either "palette" or "photo". It picks the checked source radio button and decides
     * whether the palette-only settings or the render-pass group is shown.
     */
    private String colorSource;
    /**
     * Holds "pixelmatch", "edgefind", "hueshift1" or "hueshift2", as set by the style radio group.
     * Pixelmatch shows the point and range rows, and the other three show the facet row.
     */
    private String photoStyle;
    private TextView premiumFeature;
    /**
     * Comes from the "upgraded" argument in onCreateView and stays false without one. In this
     * class it only decides whether the premium notice is shown.
     */
    private boolean upgraded = false;
    /**
     * Seek position for the point size. A user drag sets pointSize to this plus 5, so position 4
     * means size 9.
     */
    private int pointSeekPos = 0;
    /**
     * Seek position for the facet size. A user drag sets facetSize to this plus 1.
     */
    private int facetSeekPos = 0;
    private int pointSize;
    private int facetSize;
    /**
     * Number of color zones, which a user drag sets to the seek position plus 3. For example, 16
     * zones sit at position 13.
     */
    private int colorZones;
    private int colorZonesSeekPos = 0;
    /**
     * Value range, which a user drag sets to the seek position plus 1. applySettings multiplies it
     * by 2.56 and truncates, so 20 is posted as 51.
     */
    private int valueRange;
    private int valueRangeSeekPos = 0;
    /**
     * Hue range, offset by 1 from its seek position like the other ranges. It is posted after
     * multiplying by 1.8 and truncating.
     */
    private int hueRange;
    private int hueRangeSeekPos = 0;
    /**
     * Saturation range, offset by 1 from its seek position. It is posted after multiplying by 2.56
     * and truncating, so 30 becomes 76.
     */
    private int satRange;
    private int satRangeSeekPos = 0;
    /**
     * Poster brush size, which a user drag sets to the seek position plus 1.
     */
    private int posterBrushSize;
    private int posterBrushSeekPos = 0;
    /**
     * Set when the user lifts off the poster brush slider, which does not touch settingsChanged.
     * Nothing in this class clears it, so every later applySettings posts it as true.
     */
    private boolean posterBrushTouched = false;
    /**
     * Set when the user releases any slider except the poster brush, or changes the style or pass
     * radio groups. A color source change does not set it, and nothing in this class clears it.
     */
    private boolean settingsChanged = false;

    // Number of render passes (1 to 3)
    private int renderPasses = 1;

    /**
     * These defaults only last until onCreateView restores from the bundle or from preferences.
     * They match the defaults used there.
     */
    public PaletteSettingsDialog() {
        colorSource = "palette";
        photoStyle  = "pixelmatch";
        // Set the animation styles
        setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    /**
     * Builds the palette settings view. The dialog sits at the start edge
     * of the screen with a horizontal margin.
     * @param inflater           Layout inflater passed to the event.
     * @param container          View group container from the calling activity.
     * @param savedInstanceState Bundle containing settings that should be
     *                           re-loaded, previously set.
     * @return                   The constructed view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get arguments passed to the Dialog
        Bundle bundle = getArguments();
        // The bundle is only present when the dialog was built through newInstance. Otherwise
        // upgraded keeps its false initializer.
        if (bundle != null) {
            upgraded = bundle.getBoolean("upgraded");
        }

        View rootView = inflater.inflate(R.layout.dialog_palette, container,
                false);

        // Title the dialog and let a touch outside close it
        Dialog dialog = getDialog();
        // Throws NullPointerException when the fragment has no dialog, so the window setup below
        // never runs on a null dialog.
        Objects.requireNonNull(dialog);
        dialog.setTitle("palette view settings");
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        // Clearing the dim flag leaves the content behind the dialog fully visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        // START gravity pins the window to the leading edge. The margin of 0.25 is a fraction of
        // the container width, so the window sits a quarter of the screen in.
        params.gravity = Gravity.START;
        params.horizontalMargin = (float) .25;
        window.setAttributes(params);

        final RadioGroup rgColorSource    = rootView.findViewById(R.id
                .rgColorSource);
        final RadioGroup rgPhotoStyle     = rootView.findViewById(R.id
                .rgPhotoStyle);
        final SeekBar pointSeekBar        = rootView.findViewById(R.id
                .pointSizeSeekBar);
        final TextView palettePointPxMax  = rootView.findViewById(R.id
                .palettePointPxMax);
        final TextView pointSizeDisplay   = rootView.findViewById(R.id
                .pointSizeDisplay);
        final SeekBar facetSeekBar        = rootView.findViewById(R.id
                .facetSeekBar);
        final TextView facetSizeDisplay   = rootView.findViewById(R.id
                .facetSizeDisplay);
        final SeekBar colorZonesSeekBar   = rootView.findViewById(R.id
                .colorZonesSeekBar);
        final TextView colorZonesDisplay  = rootView.findViewById(R.id
                .colorZonesDisplay);
        final SeekBar valueRangeSeekBar   = rootView.findViewById(R.id
                .valueRangeSeekBar);
        final TextView valueRangeDisplay  = rootView.findViewById(R.id
                .valueRangeDisplay);
        final SeekBar hueRangeSeekBar     = rootView.findViewById(R.id
                .hueRangeSeekBar);
        final TextView hueRangeDisplay    = rootView.findViewById(R.id
                .hueRangeDisplay);
        final SeekBar satRangeSeekBar     = rootView.findViewById(R.id
                .satRangeSeekBar);
        final TextView satRangeDisplay    = rootView.findViewById(R.id
                .satRangeDisplay);
        final SeekBar posterBrushSeekBar  = rootView.findViewById(R.id
                .posterBrushSeekBar);
        final TextView posterBrushDisplay = rootView.findViewById(R.id
                .posterBrushSizeDisplay);
        final LinearLayout valueRangeLayout   = rootView.findViewById(R.id
                .valueRangeLayout);
        final LinearLayout hueRangeLayout     = rootView.findViewById(R.id
                .hueRangeLayout);
        final LinearLayout satRangeLayout     = rootView.findViewById(R.id
                .satRangeLayout);
        final LinearLayout pointSizeLayout    = rootView.findViewById(R.id
                .pointSizeLayout);
        final LinearLayout facetSizeLayout    = rootView.findViewById(R.id
                .facetSizeLayout);
        final LinearLayout procPassesLayout   = rootView.findViewById(R.id
                .procPassesLayout);

        // Needs to disappear when image selected as the color source.
        final LinearLayout paletteSourceSettings  = rootView.findViewById(R.id
                .paletteSourceSettings);
        // Render-pass group. Its row is only visible while the color source is "photo".
        final RadioGroup rgProcessingPasses = rootView.findViewById(R.id
                .rgProcessingPasses);

        premiumFeature = rootView.findViewById(R.id.premiumFeature);
        // Without the upgrade the notice is shown in italic accent color. With it, the notice is
        // removed from layout entirely.
        if (!upgraded) {
            // Show the upgrade notice.
            premiumFeature.setText(R.string.d_palette_upgrade);
            premiumFeature.setTypeface(null, Typeface.ITALIC);
            premiumFeature.setTextColor(ContextCompat.getColor(requireActivity(),
                    R.color.colorAccent));
        } else {
            // Hide the upgrade text view
            premiumFeature.setVisibility(View.GONE);
        }

        // Restore seek bar, control, and radio button states
        if (savedInstanceState != null) {
            // On this path the point, facet, color zone and poster positions are derived from
            // their values. For example, a saved pointSize of 9 gives position 4, and a saved
            // facetSize of 3 gives position 2.
            pointSize   = savedInstanceState.getInt("pointSize");
            pointSeekPos = (pointSize - 5);
            pointSeekBar.setProgress(pointSeekPos);
            facetSize   = savedInstanceState.getInt("facetSize");
            facetSeekPos = facetSize - 1;
            facetSeekBar.setProgress(facetSeekPos);
            colorZones   = savedInstanceState.getInt("colorZones");
            colorZonesSeekPos = colorZones - 3;
            colorZonesSeekBar.setProgress(colorZonesSeekPos);

            valueRange = savedInstanceState.getInt("valueRange");
            // The three range positions are read back directly from the bundle rather than derived
            // from their values.
            valueRangeSeekPos = savedInstanceState.getInt("valueRange_seek_pos");
            hueRange = savedInstanceState.getInt("hueRange");
            hueRangeSeekPos = savedInstanceState.getInt("hueRange_seek_pos");
            satRange = savedInstanceState.getInt("satRange");
            satRangeSeekPos = savedInstanceState.getInt("satRange_seek_pos");

            // These progresses are set again from the restored seek positions a few lines down, so
            // those later values are what the user sees.
            valueRangeSeekBar.setProgress(valueRange - 1);
            hueRangeSeekBar.setProgress(hueRange - 1);
            satRangeSeekBar.setProgress(satRange - 1);

            colorSource = savedInstanceState.getString("colorSource",
                    "palette");
            photoStyle = savedInstanceState.getString("photoStyle",
                    "pixelmatch");
            posterBrushSize = savedInstanceState.getInt("posterBrushSize");
            posterBrushSeekPos = posterBrushSize - 1;
            posterBrushSeekBar.setProgress(posterBrushSeekPos);
            // Falls back to a single pass when the bundle has no pass count.
            renderPasses = savedInstanceState.getInt("renderPasses", 1);
        } else {
            // Fetch the saved settings from shared preferences
            loadSettings();
        }
        // Runs on both the restore and the preference path, so the bars reflect whichever
        // positions were just computed.
        pointSeekBar.setProgress(pointSeekPos);
        facetSeekBar.setProgress(facetSeekPos);

        // Adjust the values to allow for added pass count
        int displayedPointSize;
        if (renderPasses > 1) {
            // With two or three passes the label shows a third of pointSize plus 4, and the field
            // itself is left unchanged. For example, 15 × 0.33333334 truncates to 5, so the label
            // reads 9, while 9 reads 7.
            displayedPointSize = (int) (pointSize * .33333334f) + 4;
            palettePointPxMax.setText(R.string.d_palette_point_px_max_multi_pass);
        } else {
            displayedPointSize = pointSize;
            palettePointPxMax.setText(R.string.d_palette_point_px_max);
        }
        pointSizeDisplay.setText(Integer.toString(displayedPointSize));
        facetSizeDisplay.setText(Integer.toString(facetSize));

        colorZonesSeekBar.setProgress(colorZonesSeekPos);
        colorZonesDisplay.setText(Integer.toString(colorZones));
        valueRangeSeekBar.setProgress(valueRangeSeekPos);
        valueRangeDisplay.setText(Integer.toString(valueRange));
        hueRangeSeekBar.setProgress(hueRangeSeekPos);
        hueRangeDisplay.setText(Integer.toString(hueRange));
        satRangeSeekBar.setProgress(satRangeSeekPos);
        satRangeDisplay.setText(Integer.toString(satRange));


        // Apply the stored color source
        if (colorSource.equals("photo")) {
            // "photo" hides the palette-only block and shows the pass row. Any string other than
            // the two handled here leaves both rows as inflated.
            rgColorSource.check(R.id.radioImageColorSource);
            paletteSourceSettings.setVisibility(View.GONE);
            procPassesLayout.setVisibility(View.VISIBLE);
        } else if (colorSource.equals("palette")) {
            rgColorSource.check(R.id.radioPaletteColorSource);
            // Only the pass row is hidden here. The palette block keeps whatever visibility the
            // layout gives it.
            procPassesLayout.setVisibility(View.GONE);
        }

        // A style string matching none of the cases checks no style button and leaves every row
        // with its inflated visibility.
        switch (photoStyle) {
            case "pixelmatch":
                rgPhotoStyle.check(R.id.radioPalettePointStyle);
                valueRangeLayout.setVisibility(View.VISIBLE);
                hueRangeLayout.setVisibility(View.VISIBLE);
                satRangeLayout.setVisibility(View.VISIBLE);
                pointSizeLayout.setVisibility(View.VISIBLE);
                facetSizeLayout.setVisibility(View.GONE);
                // Every case ties the pass row to the color source again, so it stays hidden for
                // "palette" whichever style is chosen.
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                break;
            case "edgefind":
                rgPhotoStyle.check(R.id.radioPaletteFacetStyle);
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                break;
            case "hueshift1":
                rgPhotoStyle.check(R.id.radioPaletteHueShift1Style);
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                break;
            case "hueshift2":
                rgPhotoStyle.check(R.id.radioPaletteFocus2Style);
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                break;
        }

        posterBrushSeekBar.setProgress(posterBrushSeekPos);
        posterBrushDisplay.setText(Integer.toString(posterBrushSize));

        // Make sure this one is selected
        switch (renderPasses) {
            // A pass count outside 1 to 3 matches no case and leaves the group unchecked.
            case 1:
                rgProcessingPasses.check(R.id.rbProcPassOne);
                break;
            case 2:
                rgProcessingPasses.check(R.id.rbProcPassTwo);
                break;
            case 3:
                rgProcessingPasses.check(R.id.rbProcPassThree);
                break;
        }

        // Seek bar\radio button event actions
        pointSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            // Every slider listener is attached after the initial setProgress calls above, so
            // restoring state does not run them.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                int pxMax;
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    // Calls to setProgress from code, such as the style listener restoring
                    // positions, arrive with fromUser false and return here. Only real drags
                    // change the fields.
                    return;
                }
                pointSeekPos = progress;
                // Only the raw size is stored. The label below shows the pass-adjusted maximum,
                // computed with the same formula applySettings posts.
                pointSize = (progress + 5);
                // With more than one pass the shown maximum is scaled down.
                if (renderPasses > 1) {
                    // For example, progress 10 gives pointSize 15, which shows as 9 once more than
                    // one pass is chosen.
                    pxMax = ((int) (pointSize * .33333334f) + 4);
                    palettePointPxMax.setText(R.string
                            .d_palette_point_px_max_multi_pass);
                } else {
                    pxMax = pointSize;
                    palettePointPxMax.setText(R.string
                            .d_palette_point_px_max);
                }
                pointSizeDisplay.setText(Integer.toString(pxMax));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // The change flag is set once, when the finger lifts, rather than on every progress
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Mark the settings as changed.
                settingsChanged = true;
            }
        });

        facetSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                facetSeekPos = progress;
                // Progress 0 gives facet size 1 here. loadSettings raises stored sizes below 2,
                // but this drag path does not.
                facetSize = (progress + 1);
                facetSizeDisplay.setText(Integer.toString(facetSize));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingsChanged = true;
            }
        });

        colorZonesSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                colorZonesSeekPos = progress;
                // The offset of 3 makes position 0 mean three zones.
                colorZones = (progress + 3);
                colorZonesDisplay.setText(Integer.toString(colorZones));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingsChanged = true;
            }
        });

        valueRangeSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                // The range value and its seek position are both stored, because
                // onSaveInstanceState saves both and the restore path reads both.
                valueRange = progress+1;
                valueRangeSeekPos = progress;
                valueRangeDisplay.setText(Integer.toString(valueRange));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingsChanged = true;
            }
        });

        hueRangeSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                hueRange = progress+1;
                hueRangeSeekPos = progress;
                hueRangeDisplay.setText(Integer.toString(hueRange));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingsChanged = true;
            }
        });

        satRangeSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                satRange = progress+1;
                satRangeSeekPos = progress;
                satRangeDisplay.setText(Integer.toString(satRange));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingsChanged = true;
            }
        });

        posterBrushSeekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Only allow change tracking when this is true.
                if (!fromUser) {
                    return;
                }
                posterBrushSeekPos = progress;
                // The offset of 1 makes position 0 mean a brush of size 1.
                posterBrushSize = (progress + 1);
                posterBrushDisplay.setText(Integer.toString(posterBrushSize));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This slider reports through posterBrushTouched instead of settingsChanged.
                posterBrushTouched = true;
            }
        });

        // Visibility flips here, but settingsChanged is not set, so a source change alone is
        // posted with settingsChanged still false.
        rgColorSource.setOnCheckedChangeListener((group, checkedId) -> {
            // Palette settings only show for the palette source, render
            // passes only for the photo source.
            if (checkedId == R.id.radioImageColorSource) {
                colorSource = "photo";
                paletteSourceSettings.setVisibility(View.GONE);
                procPassesLayout.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.radioPaletteColorSource) {
                colorSource = "palette";
                paletteSourceSettings.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(View.GONE);
            }
        });

        // Switching styles swaps which slider rows are visible and re-applies the stored seek
        // positions and labels for the rows being shown. The setProgress calls return early in
        // their own listeners because fromUser is false.
        rgPhotoStyle.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioPalettePointStyle) {
                photoStyle = "pixelmatch";
                valueRangeLayout.setVisibility(View.VISIBLE);
                hueRangeLayout.setVisibility(View.VISIBLE);
                satRangeLayout.setVisibility(View.VISIBLE);
                pointSizeLayout.setVisibility(View.VISIBLE);
                facetSizeLayout.setVisibility(View.GONE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                // Restore slides after showing them.
                valueRangeSeekBar.setProgress(valueRangeSeekPos);
                valueRangeDisplay.setText(Integer.toString(valueRange));
                hueRangeSeekBar.setProgress(hueRangeSeekPos);
                hueRangeDisplay.setText(Integer.toString(hueRange));
                satRangeSeekBar.setProgress(satRangeSeekPos);
                satRangeDisplay.setText(Integer.toString(satRange));
                // Adjust the values to allow for added pass count
                pointSeekBar.setProgress(pointSeekPos);
                // The label is recomputed because the shown maximum depends on renderPasses, which
                // may have changed while this row was hidden.
                int pxMax;
                if (renderPasses > 1) {
                    pxMax = ((int) (pointSize * .33333334f) + 4);
                    palettePointPxMax.setText(R.string
                            .d_palette_point_px_max_multi_pass);
                } else {
                    pxMax = pointSize;
                    palettePointPxMax.setText(R.string
                            .d_palette_point_px_max);
                }
                pointSizeDisplay.setText(Integer.toString(pxMax));
            }
            else if (checkedId == R.id.radioPaletteFacetStyle) {
                photoStyle = "edgefind";
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                // All three facet-based styles share one facet slider and restore it the same way.
                facetSeekBar.setProgress(facetSeekPos);
                facetSizeDisplay.setText(Integer.toString(facetSize));
            }
            else if (checkedId == R.id.radioPaletteHueShift1Style) {
                photoStyle = "hueshift1";
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                facetSeekBar.setProgress(facetSeekPos);
                facetSizeDisplay.setText(Integer.toString(facetSize));
            }
            else if (checkedId == R.id.radioPaletteFocus2Style) {
                photoStyle = "hueshift2";
                valueRangeLayout.setVisibility(View.GONE);
                hueRangeLayout.setVisibility(View.GONE);
                satRangeLayout.setVisibility(View.GONE);
                pointSizeLayout.setVisibility(View.GONE);
                facetSizeLayout.setVisibility(View.VISIBLE);
                procPassesLayout.setVisibility(colorSource.equals("photo") ? View.VISIBLE : View.GONE);
                facetSeekBar.setProgress(facetSeekPos);
                facetSizeDisplay.setText(Integer.toString(facetSize));
            }
            // Reached for every checked id, so any style change marks the settings as changed.
            settingsChanged = true;
        });

        // Handler event for when the radio button group is changed
        rgProcessingPasses.setOnCheckedChangeListener((group, checkedId) -> {
            // An id matching none of the three buttons leaves renderPasses at its previous value
            // but still sets the change flag.
            if (checkedId == R.id.rbProcPassOne) {
                renderPasses = 1;
            }
            else if (checkedId == R.id.rbProcPassTwo) {
                renderPasses = 2;
            }
            else if (checkedId == R.id.rbProcPassThree) {
                renderPasses = 3;
            }
            settingsChanged = true;

            // The point label is refreshed because changing the pass count changes the shown
            // maximum. For example, pointSize 9 shows 9 for one pass and 7 for more.
            int pxMax;
            if (renderPasses > 1) {
                pxMax = ((int) (pointSize * .33333334f) + 4);
                palettePointPxMax.setText(R.string
                        .d_palette_point_px_max_multi_pass);
            } else {
                pxMax = pointSize;
                palettePointPxMax.setText(R.string
                        .d_palette_point_px_max);
            }
            pointSizeDisplay.setText(Integer.toString(pxMax));
        });

        // Consume all touches on the dialog's root view.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true marks every touch on the root view as handled, so it goes no further
            // up the view hierarchy.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Posted each time the view is built, before it is returned.
        EventBus.getDefault().post(new Amount(4));
        return rootView;
    }

    @Override
    public void onDestroy() {
        ((MainActivity)requireActivity()).clearPendingDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only on dismissal, so backgrounding the app also saves the
        // settings and posts the event.
        applySettings();
    }

    public void applySettings() {

        // Save the last known settings into shared pref's
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        SharedPreferences.Editor editor = activity.
                getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
        // The keys written here must match those read in loadSettings. The raw pointSize is
        // stored, not the pass-adjusted value.
        editor.putInt("p-point_size", pointSize);
        editor.putInt("p-facet_size", facetSize);
        editor.putInt("p-color_zones", colorZones);
        editor.putInt("p-value_range", valueRange);
        editor.putInt("p-hue_range", hueRange);
        editor.putInt("p-sat_range", satRange);
        editor.putString("p-color_source", colorSource);
        editor.putString("p-photo_style", photoStyle);
        editor.putInt("p-poster_brush_size", posterBrushSize);
        editor.putInt("p-render_passes", renderPasses);
        // apply commits the edits asynchronously in one batch.
        editor.apply();

        // Post the settings. Value and saturation ranges are scaled by
        // 2.56, the hue range by 1.8.
        final float PERCENT = (float) 2.56;
        final float PERCENT_HUE = (float) 1.8;
        // With two or three passes the posted point value uses the same formula as the label. For
        // example, pointSize 15 is posted as 9.
        int pixMaxValue = pointSize;
        if (renderPasses != 1) {
            pixMaxValue = ((int) (pointSize * .33333334f) + 4);
        }
        // The ranges are scaled and truncated here: valueRange 20 becomes 51 and satRange 30
        // becomes 76. Both change flags are sent as they stand.
        EventBus.getDefault().post(new PaletteChangedEvent(
                pixMaxValue,
                facetSize,
                colorZones,
                (int) (valueRange * PERCENT),
                (int) (hueRange * PERCENT_HUE),
                (int) (satRange * PERCENT),
                posterBrushSize,
                photoStyle,
                posterBrushTouched,
                settingsChanged,
                renderPasses
        ));
    }

    /**
     * Saves the control values so the dialog can restore them when it is
     * re-created.
     * @param outState bundle that context resource can be saved to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The values for point, facet, color zones and poster brush are what the restore path
        // reads back and derives positions from. The range seek positions are read back directly.
        super.onSaveInstanceState(outState);

        outState.putInt("point_seek_pos", pointSeekPos);
        outState.putInt("facet_seek_pos", facetSeekPos);
        outState.putInt("pointSize",   pointSize);
        outState.putInt("facetSize",   facetSize);
        outState.putInt("colorZones_seek_pos", colorZonesSeekPos);
        outState.putInt("colorZones",  colorZones);
        outState.putInt("valueRange_seek_pos", valueRangeSeekPos);
        outState.putInt("valueRange",  valueRange);
        outState.putInt("hueRange_seek_pos", hueRangeSeekPos);
        outState.putInt("hueRange",    hueRange);
        outState.putInt("satRange_seek_pos", satRangeSeekPos);
        outState.putInt("satRange",    satRange);
        outState.putString("colorSource",  colorSource);
        outState.putString("photoStyle",   photoStyle);
        outState.putInt("posterBrushSize", posterBrushSize);
        outState.putInt("renderPasses",    renderPasses);
    }

    private void loadSettings() {
        // Fetch the value such that if not found, the default value is used.
        FragmentActivity activity = getActivity();
        // Throws NullPointerException if the fragment has no activity.
        Objects.requireNonNull(activity);
        SharedPreferences prefs = activity.
                getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // The preference defaults here (9, 3, 16, 20, 25, 30, 5, 1 pass) are only used when a key
        // has never been written by applySettings.
        pointSize       = prefs.getInt("p-point_size", 9);
        pointSize       = (renderPasses > 1) ?
                ((int)(pointSize * .33333334f) + 4) : pointSize;
        if (pointSize < 5) pointSize = 5; // 5 is lower bounds of seek bar
        facetSize       = prefs.getInt("p-facet_size", 3);
        // A stored facet size below 2 is raised to 2. For example, a stored 1 loads as 2 at
        // position 1.
        if (facetSize < 2) facetSize = 2;
        pointSeekPos    = pointSize - 5; // Starting point of seek bar
        facetSeekPos    = facetSize - 1; // Starting point of seek bar
        colorZones      = prefs.getInt("p-color_zones",16);
        // The seek position is derived from the loaded value. The default of 16 zones gives
        // position 13.
        colorZonesSeekPos = colorZones - 3;
        // Value range default of 20 and scaled by 2.56f.
        valueRange      = prefs.getInt("p-value_range", 20);
        // The default of 20 loads at position 19. The same offset of 1 applies to hue and
        // saturation.
        valueRangeSeekPos = valueRange - 1;
        // Hue range default of 25 and scaled by 1.8f.
        hueRange        = prefs.getInt("p-hue_range", 25);
        hueRangeSeekPos = hueRange - 1;
        // Scale by 2.56f
        satRange        = prefs.getInt("p-sat_range", 30);
        satRangeSeekPos = satRange - 1;
        colorSource     = prefs.getString("p-color_source","palette");
        photoStyle      = prefs.getString("p-photo_style", "pixelmatch");
        posterBrushSize = prefs.getInt("p-poster_brush_size", 5);
        posterBrushSeekPos = posterBrushSize - 1;
        // Defaults to one pass when the key has never been written.
        renderPasses    = prefs.getInt("p-render_passes", 1);
    }

    /**
     * Creating the dialog through this method is what delivers the upgraded flag. onCreateView
     * reads it back under the same key.
     */
    public static PaletteSettingsDialog newInstance(boolean upgraded) {
        PaletteSettingsDialog paletteSettings = new PaletteSettingsDialog();
        // Pass the value(s) through a bundle. Get existing settings in case
        // they were passed in and modify the them, else create a new one.
        Bundle arguments = paletteSettings.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        // The key must match the one onCreateView reads, or upgraded stays false.
        arguments.putBoolean("upgraded", upgraded);
        paletteSettings.setArguments(arguments);
        return paletteSettings;
    }
}

/*
 * Edits the values view settings and keeps three copies of them in step: the widgets, the fields
 * and SharedPreferences. onCreateView takes state from the saved Bundle when one exists and
 * otherwise from preferences, fills the widgets, and only then attaches listeners, so restoring
 * the switch and radio group runs none of their handlers. Seek bars update fields and swatches
 * live while dragged and post an AnimationFrame when the drag ends; the spinner, halftone switch
 * and colour radio group post as soon as they change. onDetach writes the fields back to
 * preferences through applySettings.
 */
package velvitra.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import com.velvitra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import de.greenrobot.event.EventBus;
import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.HSVchooser.HueSeekBar;
import velvitra.com.HSVchooser.SaturationSeekBar;
import velvitra.com.HSVchooser.TintSeekBar;
import velvitra.com.HSVchooser.ToneSeekBar;
import velvitra.com.events.Amount;
import velvitra.com.events.AnimationFrame;

/**
 * Settings dialog for the values view. Each committed change posts a new AnimationFrame through
 * EventBus.getDefault().post with the current levels, blur, tone, tint and colour settings.
 */
public class NotanSettingsDialog extends AppCompatDialogFragment {
    private Spinner levelsSpinner;
    private SeekBar blurSeekBar;
    /**
     * Number of value levels, kept equal to levelsIndex + 2 because levelValues holds index + 2 at
     * each index.
     */
    private int levels = 3;
    private int levelsIndex = 3;
    private TextView blurSizeDisplay;
    private static final int NOTAN = 4;
    /**
     * Values of colorType, which is persisted as this int under p-notan-color-type.
     */
    private static final int GRAY = 0;
    private static final int CUSTOM = 1;

    private int colorType = GRAY;
    /**
     * Gray-mode lightness of the light and dark swatches, saved under their own keys apart from
     * the custom pair.
     */
    private float grayTintLuminance = 80f;
    private float grayToneLuminance = 20f;
    private float customHue = 12f;
    private float customSaturation = 38f;
    private float customTintLuminance = 80f;
    private float customToneLuminance = 20f;
    private int blurIndex;
    /**
     * tintPercent is 100 - tintBarIndex * 0.5 and tonePercent is 50 - toneBarIndex * 0.5, so the
     * default indexes 20 and 80 give 90 and 10; frames carry them divided by 100, as 0.9 and 0.1.
     */
    private float tintPercent;
    private float tonePercent;
    private float blurRadius;
    private List<Integer> levelValues;
    List<String> levelLabels;
    private int tintBarIndex;
    private int toneBarIndex;
    private TintSeekBar tintBar;
    private ToneSeekBar toneBar;
    private ScrollView scrollView;
    private HueSeekBar hueBar;
    private SaturationSeekBar saturationBar;
    private TextView lightSwatch;
    private TextView midSwatch;
    private TextView darkSwatch;
    /**
     * Chooses the level list: 5 entries (2 to 6) when true, 8 entries (2 to 9) when false.
     */
    private boolean showHalftones = true;

    public NotanSettingsDialog() {
        setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    /**
     * Derives the blur radius for a seek bar index on a scale that grows with screen size. The
     * base is 26 times the screen's pixel area over 4,096,000, clamped to 1..26: a 1080 x 1920
     * screen has 2,073,600 pixels and gets 13.16, and one of 4,096,000 pixels or more gets the
     * full 26.
     */
    private float computeBlurRadius(int index) {
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int screenArea = metrics.heightPixels * metrics.widthPixels;
        float base = 26.0f * screenArea / 4096000f;
        if (base > 26.0f) {
            base = 26.0f;
        } else if (base < 1.0f) {
            base = 1.0f;
        }
        // This is base^(index / 100) - 1. Index 0 gives 0 and index 100 gives base - 1. With
        // a base of 13.16, index 10 gives about 0.29 and index 50 about 2.63.
        return (float) Math.exp(((Math.log(base) / 100.0) * index)) - 1.0f;
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Refills levelValues and levelLabels in place for the new switch state, tells the spinner's
     * adapter, and posts a frame at once instead of waiting for another control.
     */
    private void onHalftonesToggled(CompoundButton compoundButton, boolean isChecked) {
        levelValues.clear();
        levelLabels.clear();
        if (isChecked) {
            for (int index = 0; index < 5; index++) {
                levelValues.add(index, index + 2);
                levelLabels.add(index, Integer.valueOf(levelValues.get(index)).toString());
            }
            // When the list shrinks to 5 entries, the index and levels are pulled back to the last
            // entry so the selection stays in range.
            if (levelsIndex > 4) {
                levelsIndex = 4;
                levels = levelValues.get(levelsIndex);
                // levelsIndex is updated before setSelection, so the spinner listener sees no
                // change and only this method's post goes out.
                levelsSpinner.setSelection(levelsIndex);
            }
            showHalftones = true;
        } else {
            for (int index = 0; index < 8; index++) {
                levelValues.add(index, index + 2);
                levelLabels.add(index, Integer.valueOf(levelValues.get(index)).toString());
            }
            showHalftones = false;
        }
        ((ArrayAdapter<?>) levelsSpinner.getAdapter()).notifyDataSetChanged();
        EventBus.getDefault().post(new AnimationFrame(levels, blurRadius, tonePercent / 100f,
                tintPercent / 100f, colorType, customHue, customSaturation, showHalftones));
    }

    /**
     * Gray mode puts the bars back to the held indexes, rebuilds gray swatches and hides the
     * picker; custom mode adjusts the indexes, recomputes both percents and shows the picker.
     * setProgress here does not come from the user, so the bar listeners ignore it and the
     * lightness is read back explicitly.
     */
    private void onColorModeChanged(LinearLayout linearLayout, RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.radioGrayScale) {
            colorType = GRAY;
            tintBar.setProgress(tintBarIndex);
            toneBar.setProgress(toneBarIndex);
            grayTintLuminance = tintBar.getLightness();
            grayToneLuminance = toneBar.getLightness();
            applyGrayColors();
            linearLayout.setVisibility(View.GONE);
        } else {
            colorType = CUSTOM;
            // When entering custom mode, a tint index of 0 becomes 5 and a tone index of 100
            // becomes 95; the bars and the tint and tone they give follow.
            if (tintBarIndex == 0) {
                tintBarIndex = 5;
            }
            if (toneBarIndex == 100) {
                toneBarIndex = 95;
            }
            tintBar.setProgress(tintBarIndex);
            toneBar.setProgress(toneBarIndex);
            // With the adjusted indexes, tint index 5 gives 97.5 percent and tone index 95 gives
            // 2.5 percent.
            tintPercent = 100 - tintBarIndex * 0.5f;
            tonePercent = 50 - toneBarIndex * 0.5f;
            customTintLuminance = tintBar.getLightness();
            customToneLuminance = toneBar.getLightness();
            applyCustomColors();
            linearLayout.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the newly visible picker has been laid out and the
            // scroll range includes it.
            scrollView.post(() -> scrollToBottom());
        }
        EventBus.getDefault().post(new AnimationFrame(levels, blurRadius, tonePercent / 100f, tintPercent / 100f,
                colorType, customHue, customSaturation, showHalftones));
    }

    /**
     * Keys and defaults must match those written in onDetach and the field initialisers. levelsIndex is
     * not stored; it is derived from levels.
     */
    private void loadPreferences() {
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        blurIndex = prefs.getInt("p-notan-blur-index", 10);
        colorType = prefs.getInt("p-notan-color-type", GRAY);
        grayTintLuminance = prefs.getFloat("p-notan-tint-luminance", 80f);
        grayToneLuminance = prefs.getFloat("p-notan-tone-luminance", 20f);
        customTintLuminance = prefs.getFloat("p-custom-tint-luminance", 80f);
        customToneLuminance = prefs.getFloat("p-custom-tone-luminance", 20f);
        customHue = prefs.getFloat("p-custom-hue", 12f);
        customSaturation = prefs.getFloat("p-custom-sat", 38f);
        tintBarIndex = prefs.getInt("p-notan-tintbar-index", 20);
        toneBarIndex = prefs.getInt("p-notan-tonebar-index", 80);
        levels = prefs.getInt("p-notan-levels", 3);
        showHalftones = prefs.getBoolean("p-notan-show-halftones", true);
    }

    /**
     * Builds three swatches from one hue and saturation, with lightness at the tint value, the
     * tone value and their mean; 80 and 20 give a middle of 50. The middle colour goes to the hue
     * and saturation bars, the light and dark ones to the tint and tone bars.
     */
    private void applyCustomColors() {
        HsvColor hsvLighter = new HsvColor(new float[]{customHue, customSaturation, customTintLuminance});
        HsvColor hsvMid = new HsvColor(new float[]{customHue, customSaturation, (customTintLuminance + customToneLuminance) / 2f});
        HsvColor hsvDarker = new HsvColor(new float[]{customHue, customSaturation, customToneLuminance});
        int midColor = hsvMid.toColor();
        int lightColor = hsvLighter.toColor();
        int darkColor = hsvDarker.toColor();
        lightSwatch.setBackgroundColor(lightColor);
        midSwatch.setBackgroundColor(midColor);
        darkSwatch.setBackgroundColor(darkColor);
        hueBar.setCustomColor(midColor);
        saturationBar.setCustomColor(midColor);
        tintBar.setColor(lightColor);
        toneBar.setColor(darkColor);
    }

    /**
     * The same three-swatch scheme with hue and saturation 0, so the swatches are grays; the hue
     * and saturation bars get the middle gray through setColor rather than setCustomColor.
     */
    private void applyGrayColors() {
        HsvColor hsvLighter = new HsvColor(new float[]{0, 0, grayTintLuminance});
        HsvColor hsvMid = new HsvColor(new float[]{0, 0, (grayTintLuminance + grayToneLuminance) / 2f});
        HsvColor hsvDarker = new HsvColor(new float[]{0, 0, grayToneLuminance});
        int midColor = hsvMid.toColor();
        int lightColor = hsvLighter.toColor();
        int darkColor = hsvDarker.toColor();
        lightSwatch.setBackgroundColor(lightColor);
        midSwatch.setBackgroundColor(midColor);
        darkSwatch.setBackgroundColor(darkColor);
        hueBar.setColor(midColor);
        saturationBar.setColor(midColor);
        tintBar.setColor(lightColor);
        toneBar.setColor(darkColor);
    }

    /**
     * Saves the spinner position rather than levels, and bar positions rather than the percents
     * and luminances; onCreateView derives those again from these values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("notan_levels_index", levelsSpinner.getSelectedItemPosition());
        outState.putInt("notan_blur_index", blurSeekBar.getProgress());
        outState.putFloat("custom_hue", customHue);
        outState.putFloat("custom_sat", customSaturation);
        outState.putInt("tint_bar_index", tintBar.getProgress());
        outState.putInt("tone_bar_index", toneBar.getProgress());
        outState.putBoolean("show_halftones", showHalftones);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notan, container, false);
        Objects.requireNonNull(getDialog()).setTitle("values view settings");
        Window window = getDialog().getWindow();
        // With FLAG_DIM_BEHIND cleared, the screen behind stays undimmed; START gravity with a
        // horizontal margin of 0.25 places the dialog a quarter of the screen width in from the
        // start edge.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.START;
        wlp.horizontalMargin = 0.25f;
        window.setAttributes(wlp);

        levelsSpinner = view.findViewById(R.id.notan_levels);
        blurSeekBar = view.findViewById(R.id.notan_blur);
        blurSizeDisplay = view.findViewById(R.id.notanBlurSizeDisplay);
        SwitchCompat halftoneSwitch = view.findViewById(R.id.show_halftones);
        hueBar = view.findViewById(R.id.notan_hue_bar);
        saturationBar = view.findViewById(R.id.notan_sat_bar);
        tintBar = view.findViewById(R.id.notan_tint_bar);
        tintBar.setMidValue(50f);
        toneBar = view.findViewById(R.id.notan_tone_bar);
        toneBar.setMidValue(50f);
        scrollView = view.findViewById(R.id.notan_scroll);
        lightSwatch = view.findViewById(R.id.tvCustomColorLight);
        midSwatch = view.findViewById(R.id.tvCustomColorMid);
        darkSwatch = view.findViewById(R.id.tvCustomColorDark);
        RadioGroup radioGroup = view.findViewById(R.id.radioNotanColor);
        final LinearLayout linearLayout = view.findViewById(R.id.layoutNotanColorPicker);

        if (savedInstanceState != null) {
            levelsIndex = savedInstanceState.getInt("notan_levels_index");
            // A restored spinner position maps straight to levels: position 1 gives 3 levels.
            levels = levelsIndex + 2;
            blurIndex = savedInstanceState.getInt("notan_blur_index");
            customHue = savedInstanceState.getFloat("custom_hue");
            customSaturation = savedInstanceState.getFloat("custom_sat");
            tintBarIndex = savedInstanceState.getInt("tint_bar_index");
            toneBarIndex = savedInstanceState.getInt("tone_bar_index");
            showHalftones = savedInstanceState.getBoolean("show_halftones");
        } else {
            loadPreferences();
        }
        // Always derived from levels, which a restored index has set.
        levelsIndex = levels - 2;
        halftoneSwitch.setChecked(showHalftones);
        levelValues = new ArrayList<>();
        levelLabels = new ArrayList<>();

        if (showHalftones) {
            for (int index = 0; index < 5; index++) {
                levelValues.add(index, index + 2);
                levelLabels.add(index, Integer.valueOf(levelValues.get(index)).toString());
            }
        } else {
            for (int index = 0; index < 8; index++) {
                levelValues.add(index, index + 2);
                levelLabels.add(index, Integer.valueOf(levelValues.get(index)).toString());
            }
        }

        // The adapter keeps the levelLabels list itself, which is why onHalftonesToggled refills
        // that list rather than creating a new one.
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item, levelLabels);
        levelsSpinner.setAdapter(levelAdapter);
        levelsSpinner.setSelection(levelsIndex);
        blurSeekBar.setProgress(blurIndex);

        // setSplitTrack exists only from API 21; older versions keep the default track drawing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            hueBar.setSplitTrack(false);
            saturationBar.setSplitTrack(false);
            tintBar.setSplitTrack(false);
        }
        tintBar.setProgress(tintBarIndex);
        tintPercent = 100 - tintBarIndex * 0.5f;
        toneBar.setProgress(toneBarIndex);
        tonePercent = 50 - toneBarIndex * 0.5f;
        // Shown with one decimal in the default locale; index 10 on a screen with a base of 13.16
        // shows 0.3.
        blurRadius = computeBlurRadius(blurIndex);
        String blurDisplay = String.format(Locale.getDefault(), "%.1f", blurRadius);
        blurSizeDisplay.setText(blurDisplay);

        // The radio button is checked before its listener is set below, so onColorModeChanged does
        // not run and the bar indexes are not adjusted at this point.
        if (colorType == GRAY) {
            radioGroup.check(R.id.radioGrayScale);
            linearLayout.setVisibility(View.GONE);
        } else {
            radioGroup.check(R.id.radioCustomColor);
            linearLayout.setVisibility(View.VISIBLE);
        }

        // Only the active mode's luminances are refreshed, and they come from the bars after
        // setProgress, so they match the restored bar positions rather than the stored floats.
        if (colorType == GRAY) {
            grayTintLuminance = tintBar.getLightness();
            grayToneLuminance = toneBar.getLightness();
            applyGrayColors();
        } else if (colorType == CUSTOM) {
            customTintLuminance = tintBar.getLightness();
            customToneLuminance = toneBar.getLightness();
            applyCustomColors();
        }

        levelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the selection set in onCreateView; comparing with
                // levelsIndex keeps a report of the index already held from posting a frame.
                if (levelsIndex != position) {
                    levels = levelValues.get(position);
                    EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                            tonePercent / 100f, tintPercent / 100f, colorType,
                            customHue, customSaturation, showHalftones));
                }
                levelsIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        halftoneSwitch.setOnCheckedChangeListener((compoundButton, isChecked) ->
                onHalftonesToggled(compoundButton, isChecked));

        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags update the radius and its label live; the frame is posted once, in
                // onStopTrackingTouch.
                if (!fromUser) return;
                blurIndex = progress;
                blurRadius = computeBlurRadius(progress);
                String radiusDisplay = String.format(Locale.getDefault(), "%.1f", blurRadius);
                blurSizeDisplay.setText(radiusDisplay);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                        tonePercent / 100f, tintPercent / 100f, colorType,
                        customHue, customSaturation, showHalftones));
            }
        });

        radioGroup.setOnCheckedChangeListener((group, checkedId) ->
                onColorModeChanged(linearLayout, group, checkedId));

        tintBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags pass; setProgress calls made elsewhere stop here, which is why
                // those callers read getLightness themselves.
                if (!fromUser) return;
                tintBarIndex = progress;
                // Dragging to index 40 gives a tint of 80 percent, posted as 0.8 when the drag
                // ends.
                tintPercent = 100 - progress * 0.5f;

                if (colorType == GRAY) {
                    grayTintLuminance = tintBar.getLightness();
                    applyGrayColors();
                } else {
                    customTintLuminance = tintBar.getLightness();
                    applyCustomColors();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                        tonePercent / 100f, tintPercent / 100f, colorType,
                        customHue, customSaturation, showHalftones));
            }
        });

        toneBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                toneBarIndex = progress;
                // Dragging to index 60 gives a tone of 20 percent, posted as 0.2 when the drag
                // ends.
                tonePercent = 50 - progress * 0.5f;

                if (colorType == GRAY) {
                    grayToneLuminance = toneBar.getLightness();
                    applyGrayColors();
                } else {
                    customToneLuminance = toneBar.getLightness();
                    applyCustomColors();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                        tonePercent / 100f, tintPercent / 100f, colorType,
                        customHue, customSaturation, showHalftones));
            }
        });

        hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // The hue is read from the bar rather than from progress, and the swatches are
                // rebuilt before the drag ends and the frame is posted.
                customHue = hueBar.getHue();
                applyCustomColors();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                        tonePercent / 100f, tintPercent / 100f, colorType,
                        customHue, customSaturation, showHalftones));
            }
        });

        saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                customSaturation = saturationBar.getSaturation();
                applyCustomColors();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new AnimationFrame(levels, blurRadius,
                        tonePercent / 100f, tintPercent / 100f, colorType,
                        customHue, customSaturation, showHalftones));
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes touches that reach the root view, so they are not passed
                // on.
                return true;
            }
        });
        // Posted each time the view is created, carrying NOTAN, 4.
        EventBus.getDefault().post(new Amount(NOTAN));
        return view;
    }

    @Override
    public void onDestroy() {
        ((MainActivity) requireActivity()).clearPendingDialog();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saving on detach means each detach writes the fields as they stand to preferences.
        applySettings();
    }

    /**
     * Writes every key loadPreferences reads; levels is stored as the value at levelsIndex rather
     * than the index itself, and apply() commits to memory at once and writes to disk
     * asynchronously.
     */
    public void applySettings() {
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("p-notan-levels", levelValues.get(levelsIndex));
        editor.putInt("p-notan-blur-index", blurIndex);
        editor.putInt("p-notan-color-type", colorType);
        editor.putFloat("p-notan-tint-luminance", grayTintLuminance);
        editor.putFloat("p-notan-tone-luminance", grayToneLuminance);
        editor.putFloat("p-custom-tint-luminance", customTintLuminance);
        editor.putFloat("p-custom-tone-luminance", customToneLuminance);
        editor.putFloat("p-custom-hue", customHue);
        editor.putFloat("p-custom-sat", customSaturation);
        editor.putInt("p-notan-tintbar-index", tintBarIndex);
        editor.putInt("p-notan-tonebar-index", toneBarIndex);
        editor.putBoolean("p-notan-show-halftones", showHalftones);
        editor.apply();
    }
}

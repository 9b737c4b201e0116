/*
 * A dialog fragment that lets the user pick a line colour, ruler colour, line width, ruler
 * subdivisions and length unit, and saves them to the "myAppPrefs" shared preferences. The
 * settings live in the fields below. On first creation, loadPreferences fills them. After a
 * rotation, onSaveInstanceState's bundle fills them. onCreateView then pushes them into the
 * widgets before it attaches listeners, and those listeners update the fields as the user edits.
 * Every onPause writes the fields back through applySettings and posts a SettingsChangedEvent on
 * the default EventBus. Opacity changes are also posted right away as an OffsetHolder.
 */
package velvitra.com.dialogs;

import androidx.core.graphics.ColorUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.MultiRowsRadioGroup;
import velvitra.com.events.Amount;
import velvitra.com.events.SettingsChangedEvent;
import velvitra.com.events.OffsetHolder;

/**
 * The MeasureSettingsDialog is a fragment. This will show all the measure settings you can apply.
 * The user's preferred settings will be stored for latter use.
 */
public class MeasureSettingsDialog extends AppCompatDialogFragment {
    /**
     * ARGB colour for drawn lines. It is taken from the shared colour picker only when the line
     * button is pressed.
     */
    private int lineColor = 0;
    /**
     * Seek bar progress, always kept as lineWidth minus 2. For example, a width of 10 is shown as
     * progress 8.
     */
    private int lineSeekPos = 0;
    /**
     * Line width in dp. It is multiplied by the display density wherever the preview strip's pixel
     * height is set.
     */
    private int lineWidth = 0;
    private int rulerColor = 0;
    /**
     * Either "lm" or "inCm", matching the two length-unit radio buttons.
     */
    private String lengthUnit = "lm";
    /**
     * Only the field starts at 255. The stored-preference default that loadPreferences applies is
     * 204.
     */
    private int opacity = 255;
    private float saturation = 1f;
    private float value = 1f;
    /**
     * Number of ruler subdivisions: 0, 2, 4, 5, 8 or 10, one per radio button.
     */
    private int subdivisions = 0;

    /**
     * Applies the DialogSlideAnim style before the dialog is built, which is why the call sits in
     * the constructor.
     */
    public MeasureSettingsDialog() {
        // Required empty public constructor
        setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    /**
     * Picks a default line width from the screen width in dp. For example, 1080 px at density 2.75
     * gives 392 dp, which returns 8, and any screen over 720 dp returns 12. The fragment must be
     * attached, or requireActivity throws.
     */
    private int defaultLineWidth(){
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        int dpWidth  = (int) (outMetrics.widthPixels / density);
        if (dpWidth <= 400) return 8;
        if (dpWidth <= 450) return 9;
        if (dpWidth <= 600) return 10;
        if (dpWidth <= 720) return 11;
        return 12;
    }

    /**
     * Returns a text colour that stands out against col. It keeps col's hue and saturation and
     * flips the lightness. Dark colours (lightness 0.5 or less) get lightness 0.95 and light ones
     * get 0.05. Color.BLUE has lightness exactly 0.5, so its button text becomes near-white.
     */
    private int contrastTextColor(int col){
        float[] hsl = {0f, 0f, 0f, 0f};
        ColorUtils.colorToHSL(col, hsl);
        if(hsl[2] <= 0.5f) {
            hsl[2] = 0.95f;
            return ColorUtils.HSLToColor(hsl);
        }
        hsl[2] = 0.05f;
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * The line and ruler buttons share one picker. A press copies whatever colour the picker shows
     * at that moment into the line colour, the button and the width preview strip.
     */
    private void onLineColorPicked(final ColorPicker picker, final Button lineButton, final TextView drawLineWidth, final View view) {
        lineColor = picker.getColor();
        lineButton.setBackgroundColor(lineColor);
        lineButton.setTextColor(contrastTextColor(lineColor));
        drawLineWidth.setBackgroundColor(lineColor);
    }

    /**
     * Same as the line version, but the colour goes to the ruler. The width preview is left
     * unchanged.
     */
    private void onRulerColorPicked(final ColorPicker picker, final Button rulerButton, final View view) {
        rulerColor = picker.getColor();
        rulerButton.setBackgroundColor(rulerColor);
        rulerButton.setTextColor(contrastTextColor(rulerColor));
    }

    // the onCheckedChanged event method
    private void onSubdivisionChecked(final RadioGroup group, final int checkedId) {
        // An id outside the six known buttons leaves subdivisions at its previous value.
        if(checkedId ==R.id.radioButtonSubDivisionNone) {
            subdivisions = 0;
        } else {
            if (checkedId == R.id.radioButtonSubDivision2) {
                subdivisions = 2;
            } else {
                if (checkedId == R.id.radioButtonSubDivision4) {
                    subdivisions = 4;
                } else {
                    if (checkedId == R.id.radioButtonSubDivision5) {
                        subdivisions = 5;
                    } else {
                        if (checkedId == R.id.radioButtonSubDivision8) {
                            subdivisions = 8;
                        } else {
                            if (checkedId == R.id.radioButtonSubDivision10) {
                                subdivisions = 10;
                            }
                        }
                    }
                }
            }
        }
    }

    // the onCheckedChanged event method
    private void onLengthUnitChecked(final RadioGroup group, final int checkedId) {
        // Any id other than these two leaves lengthUnit unchanged.
        if(checkedId == R.id.radioButtonLandmark) {
            lengthUnit = "lm";
        } else {
            if (checkedId == R.id.radioButtonInCm) {
                lengthUnit = "inCm";
            }
        }
    }

    private void loadPreferences(){
        // Uses the same "myAppPrefs" file and keys that onPause writes; the width default depends on
        // screen size.
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        lineColor = prefs.getInt("p-line_color", Color.BLUE);
        // The stored value is the width itself. The seek position is derived by subtracting 2, so
        // a stored 10 becomes progress 8.
        lineSeekPos = prefs.getInt("p-line_width", defaultLineWidth());
        lineWidth = lineSeekPos;
        lineSeekPos -= 2;
        rulerColor = prefs.getInt("p-ruler_color", Color.GREEN);
        lengthUnit = prefs.getString("p-length_unit", "lm");
        subdivisions = prefs.getInt("p-subdivisions", 4);
        opacity = prefs.getInt("p-opacity", 204);

        // Saturation and value are kept as floats from 0 to 1 and fed to the SV bar in
        // onCreateView.
        saturation = prefs.getFloat("p-saturation", 1f);
        value = prefs.getFloat("p-value", 1f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These bundle keys have no "p-" prefix, so they stay apart from the preference keys. They
        // only carry state across recreation of the fragment.
        outState.putInt("line_color", lineColor);
        outState.putInt("line_width", lineWidth);
        // Recomputed from lineWidth instead of copying lineSeekPos, so the restored progress
        // always matches the restored width.
        outState.putInt("line_seek_pos", lineWidth-2);
        outState.putInt("ruler_color", rulerColor);
        outState.putString("length_unit", lengthUnit);
        outState.putInt("subdivisions", subdivisions);
        outState.putInt("opacity", opacity);
        outState.putFloat("saturation", saturation);
        outState.putFloat("value", value);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_measure, container, false);

        // getDialog is non-null here because a dialog fragment builds its dialog before inflating
        // its view. requireNonNull turns any other case into an immediate exception.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);
        getDialog().setTitle("measurement settings");

        // WINDOW SIZE AND GRAVITY
        Window window = getDialog().getWindow();
        // Clearing the dim flag keeps the screen behind the dialog undimmed. START gravity with a
        // 0.25 horizontal margin, a fraction of the screen width, pins the window to the leading
        // side.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.START;
        wlp.horizontalMargin = 0.25f;
        window.setAttributes(wlp);

        final ColorPicker picker = v.findViewById(R.id.picker);
        final SVBar svBar = v.findViewById(R.id.svbar);
        final OpacityBar opacityBar = v.findViewById(R.id.opacitybar);

        final Button lineButton  = v.findViewById(R.id.lineButton);
        final SeekBar seekBar  = v.findViewById(R.id.lineSeekBar);
        final TextView drawLineWidth  = v.findViewById(R.id.showLineWidth);

        final Button rulerButton  = v.findViewById(R.id.rulerButton);

        MultiRowsRadioGroup rg= v.findViewById(R.id.radioGroupSubdivisions);
        RadioGroup rgLengthUnit = v.findViewById(R.id.rgLengthUnit);

        // Linking the SV and opacity bars makes picker.getColor include their saturation, value
        // and alpha. That is the colour the buttons read.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setShowOldCenterColor(false);

        // A non-null bundle means the fragment is being recreated, so the bundle is used and the
        // preferences are not read again.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            lineColor = savedInstanceState.getInt("line_color");
            lineButton.setBackgroundColor(lineColor);
            lineButton.setTextColor(contrastTextColor(lineColor));

            lineSeekPos = savedInstanceState.getInt("line_seek_pos");
            seekBar.setProgress(lineSeekPos);
            // set layout height in pixels
            drawLineWidth.setBackgroundColor(savedInstanceState.getInt("line_color"));
            lineWidth = savedInstanceState.getInt("line_width");
            ViewGroup.LayoutParams params = drawLineWidth.getLayoutParams();
            // Converts dp to pixels for the preview strip's height, truncating. For example, width
            // 10 at density 2.75 gives 27 px.
            params.height = (int)((lineWidth * Resources.getSystem().getDisplayMetrics().density) );
            drawLineWidth.setLayoutParams(params);

            rulerColor = savedInstanceState.getInt("ruler_color");
            rulerButton.setBackgroundColor(rulerColor);
            rulerButton.setTextColor(contrastTextColor(rulerColor));

            opacity = savedInstanceState.getInt("opacity");
            opacityBar.setOpacity(opacity);
            saturation = savedInstanceState.getFloat("saturation");
            svBar.setSaturation(saturation);
            value = savedInstanceState.getFloat("value");
            svBar.setValue(value);

            subdivisions = savedInstanceState.getInt("subdivisions");
            // Ticks the radio button for the restored count. A count outside the six values leaves
            // the group as the layout defined it.
            if(subdivisions == 0) {
                rg.check(R.id.radioButtonSubDivisionNone);
            } else {
                if (subdivisions == 2) {
                    rg.check(R.id.radioButtonSubDivision2);
                } else {
                    if (subdivisions == 4) {
                        rg.check(R.id.radioButtonSubDivision4);
                    } else {
                        if (subdivisions == 5) {
                            rg.check(R.id.radioButtonSubDivision5);
                        } else {
                            if (subdivisions == 8) {
                                rg.check(R.id.radioButtonSubDivision8);
                            } else {
                                if (subdivisions == 10) {
                                    rg.check(R.id.radioButtonSubDivision10);
                                }
                            }
                        }
                    }
                }
            }
            // Falls back to "lm" if the key is absent. This is resolved here so the shared
            // length-unit check below can run for both branches.
            lengthUnit = savedInstanceState.getString("length_unit", "lm");
        } else {
            // Fills every field from preferences before any widget is set. All the calls below
            // read those fields.
            loadPreferences();
            lineButton.setBackgroundColor(lineColor);
            lineButton.setTextColor(contrastTextColor(lineColor));
            // set progress in OS based pixel
            seekBar.setProgress(lineSeekPos);
            // set layout height in pixels
            drawLineWidth.setBackgroundColor(lineColor);
            ViewGroup.LayoutParams params = drawLineWidth.getLayoutParams();
            params.height = (int)((lineWidth * Resources.getSystem().getDisplayMetrics().density) );
            drawLineWidth.setLayoutParams(params);

            opacityBar.setOpacity(opacity);
            svBar.setSaturation(saturation);
            svBar.setValue(value);

            rulerButton.setBackgroundColor(rulerColor);
            rulerButton.setTextColor(contrastTextColor(rulerColor));


            if(subdivisions == 0) {
                rg.check(R.id.radioButtonSubDivisionNone);
            } else {
                if (subdivisions == 2) {
                    rg.check(R.id.radioButtonSubDivision2);
                } else {
                    if (subdivisions == 4) {
                        rg.check(R.id.radioButtonSubDivision4);
                    } else {
                        if (subdivisions == 5) {
                            rg.check(R.id.radioButtonSubDivision5);
                        } else {
                            if (subdivisions == 8) {
                                rg.check(R.id.radioButtonSubDivision8);
                            } else {
                                if (subdivisions == 10) {
                                    rg.check(R.id.radioButtonSubDivision10);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after both branches and before the listener is attached, so checking a button does
        // not call onLengthUnitChecked. The same ordering holds for the subdivision group.
        if(lengthUnit.equals("lm")) {
            rgLengthUnit.check(R.id.radioButtonLandmark);
        } else {
            if (lengthUnit.equals("inCm")) {
                rgLengthUnit.check(R.id.radioButtonInCm);
            }
        }


        // Colour changes take effect only on a button press, not on every picker movement.
        lineButton.setOnClickListener(vw -> onLineColorPicked(picker, lineButton, drawLineWidth, vw));

        rulerButton.setOnClickListener(vw -> onRulerColorPicked(picker, rulerButton, vw));

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                              boolean fromUser) {

                    // setProgress calls during setup arrive here with fromUser false. Returning
                    // early keeps them from rewriting the fields.
                    if(!fromUser){
                        // the system change the progress
                        return;
                    }
                    lineSeekPos = progress;
                    // Progress 0 maps to a 2 dp line, so the width never drops below 2.
                    lineWidth = progress + 2;
                    // set layout height in pixels
                    ViewGroup.LayoutParams params = drawLineWidth.getLayoutParams();
                    params.height = (int) (lineWidth * Resources.getSystem().getDisplayMetrics().density);
                    drawLineWidth.setLayoutParams(params);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );

        // Register the onCheckedChanged listener
        rg.setOnCheckedChangeListener(this::onSubdivisionChecked);

        // Register the onCheckedChanged listener
        rgLengthUnit.setOnCheckedChangeListener(this::onLengthUnitChecked);

        // OPACITY BAR
        opacityBar.setOnOpacityChangedListener(newOpacity -> {
            // The opacity is broadcast on every change, not only when the dialog closes, so
            // subscribers can react while the user drags.
            opacity = newOpacity;
            EventBus.getDefault().post(new OffsetHolder(opacity));
        });

        // Returning true consumes every touch that reaches the root view, so those touches go no
        // further.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                // consume all touch events during this popup
                return true;
            }
        });
        // Posted each time the view is created, including on recreation.
        EventBus.getDefault().post(new Amount(4));
        return v;
    }

    /**
     * Tells the hosting activity, which must be MainActivity or the cast fails, that this dialog
     * is gone. This runs before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        ((MainActivity) requireActivity()).clearPendingDialog();
        super.onDestroy();
    }

    /**
     * Saving on every pause persists the settings whenever the dialog is closed or the app is
     * backgrounded, with no confirm button needed.
     */
    @Override
    public void onPause() {
        super.onPause();
        applySettings();
    }

    /**
     * Writes all eight settings to the keys that loadPreferences reads and then notifies
     * subscribers. It needs an attached activity, or requireNonNull throws.
     */
    public void applySettings() {

        // save settings
        SharedPreferences pref = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        // apply updates the in-memory preferences at once and writes to disk later, so the new
        // values can already be read when SettingsChangedEvent is sent below.
        edit.putInt("p-line_color", lineColor).apply();
        edit.putInt("p-line_width", lineWidth).apply();
        edit.putInt("p-ruler_color", rulerColor).apply();
        edit.putString("p-length_unit", lengthUnit).apply();
        edit.putInt("p-subdivisions", subdivisions).apply();
        edit.putInt("p-opacity", opacity).apply();
        edit.putFloat("p-saturation", saturation).apply();
        edit.putFloat("p-value", value).apply();

        // Posted only after every put has been applied in memory, so a subscriber that reads the
        // preferences sees the new values.
        EventBus.getDefault().post(new SettingsChangedEvent());
    }
}

/*
 * Builds and runs a draggable floating panel of color-shift settings: a hue shift (fixed, random,
 * or random-plus with per-segment offsets, optionally scaled per value level), a saturation shift
 * and a luminance shift. The constructor loads saved settings from SharedPreferences, fills the
 * widgets from them, attaches listeners and shows the panel. Slider releases, switch flips and
 * mode changes post a LayoutConfig carrying the full current settings on the default EventBus. The
 * content lives in a separate PopupWindow that showPopup rebuilds on every tab, mode or width
 * change, and whose dismiss listener writes every setting back to preferences. Orientation,
 * updated by IndexHolder events, picks which saved screen position is used and which one a drag
 * updates.
 */
package velvitra.com.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;

import com.google.android.material.tabs.TabLayout;
import com.velvitra.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.events.Amount;
import velvitra.com.events.IndexHolder;
import velvitra.com.events.LayoutConfig;

/**
 * Content is shown through the popup field, a new PopupWindow built by showPopup, not through this
 * instance; the fields below hold the live settings that every listener reads and every
 * LayoutConfig carries.
 */
public class ColorShiftPopup extends PopupWindow {

    /**
     * Pixel width for the compact panel: 220 dp times display density, for example 440 px at
     * density 2.
     */
    private final int compactWidth;
    /**
     * Pixel width for the expanded panel: 75% of the screen width in dp, capped at 400 dp, so a
     * 360 dp screen gives 270 dp, or 540 px at density 2.
     */
    private final int wideWidth;
    final View contentView;
    /**
     * Compared with Configuration.ORIENTATION_PORTRAIT to choose the portrait or landscape
     * position pair; read from resources after the first showPopup call, and later set by
     * IndexHolder events.
     */
    private int orientation;
    /**
     * Tab whose layout showPopup resizes; tab 3 is the width toggle and matches no layout there.
     */
    private int selectedTab;
    private int fixedHueShift;
    /**
     * An index into hueSegmentCounts, not a count; the stored default 8 selects 24 segments.
     */
    private int hueSegmentsIdx;
    /**
     * satShift and lumShift are signed offsets kept as slider progress minus 50, so progress 50
     * means no shift.
     */
    private int satShift;
    private int lumShift;

    /**
     * Screen positions in pixels, one pair per orientation; loadPreferences replaces these initial
     * values, and its default 48,144 is treated as dp by showPopup.
     */
    private int portraitX = 194;
    private int portraitY = 280;
    private int landscapeX = 194;
    private int landscapeY = 280;

    /**
     * Bounds on a 0..1 scale for the grey swatches of the value levels; loadPreferences derives
     * both from stored slider indices.
     */
    private float minTone;
    private float maxTint;
    /**
     * Chooses wideWidth over compactWidth each time the window is rebuilt; the resize tab flips
     * it.
     */
    private boolean expanded = false;
    private boolean bidirectional;
    private boolean valueBased;
    /**
     * Number of value levels; it sets the swatch count and the value-level slider maximum of
     * levels - 1.
     */
    private int levels;
    private final Context context;
    float density;

    /**
     * Random offsets are drawn from 0 up to this value minus one; set from the slider, it is
     * always 4 or more.
     */
    private int hueMaxRandShift = 4;
    /**
     * 0 fixed, 1 random, 2 random-plus; it equals the checked button's position in the radio
     * group, since it is read back with indexOfChild.
     */
    private int hueShiftType = 0;
    /**
     * Segment counts chosen by index through hueSegmentsIdx.
     */
    private final int[] hueSegmentCounts = {3, 4, 5, 6, 8, 12, 15, 20, 24, 30, 36};
    /**
     * One offset slot for each of up to 36 segments; randomizeHueSegments fills all 36 whatever
     * hueSegments is.
     */
    private final int[] hueSegmentShifts = new int[36];
    private final LinearLayout hueLayout;
    private final LinearLayout satLayout;
    private final LinearLayout lumLayout;

    /**
     * Grey colors, one per value level, used as the background of the level label.
     */
    private ArrayList<LevelSwatch> levelSwatches;
    /**
     * Zero-based level whose percentage the percentage slider edits; labels show it plus one.
     */
    int selectedLevel;
    /**
     * Hue-shift percentage per value level, nine entries, so selectedLevel must stay below 9 to
     * index it; the percentage slider sets values of 50 and up.
     */
    private int[] hueShiftsByValue;
    private int hueSegments;
    /**
     * The window actually on screen; each showPopup call replaces it, and its dismiss listener
     * sets it to null.
     */
    private PopupWindow popup;

    /**
     * Holds the grey color of one value level.
     */
    private static class LevelSwatch {
        int color;

        LevelSwatch(int number, int color) {
            this.color = color;
        }

        private int getColor() {
            return this.color;
        }
    }

    /**
     * Order matters here: hueShiftsByValue must exist before loadPreferences fills it, and widgets
     * are set from the loaded fields before any listener is attached.
     */
    public ColorShiftPopup(Context context, final ViewGroup parent) {
        this.context = context;
        minTone = 0.001f;
        maxTint = 0.999f;
        // Nine levels at 100 percent, overwritten by the saved list in loadPreferences.
        hueShiftsByValue = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100};
        density = loadDensity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so that showPopup can hand the same view to each new
        // PopupWindow.
        this.contentView = Objects.requireNonNull(inflater).inflate(R.layout.popup_color_shift, null, false);

        // Locate tab layout and content panels
        final TabLayout tabs = contentView.findViewById(R.id.colorshift_tabs);
        hueLayout = contentView.findViewById(R.id.colorshift_hue_layout);
        LinearLayout fixedLayout = contentView.findViewById(R.id.colorshift_fixed_hue_layout);
        LinearLayout randLayout = contentView.findViewById(R.id.colorshift_rand_hue_layout);
        LinearLayout randPlusLayout = contentView.findViewById(R.id.colorshift_rand_hueplus_layout);
        LinearLayout valueLayout = contentView.findViewById(R.id.colorshift_value_based_layout);
        satLayout = contentView.findViewById(R.id.colorshift_sat_layout);
        lumLayout = contentView.findViewById(R.id.colorshift_lum_layout);

        // RadioGroup and its buttons
        final RadioGroup radioGroup = contentView.findViewById(R.id.colorshift_rg_hue_type);
        RadioButton fixedButton = contentView.findViewById(R.id.colorshift_rb_use_fixed_hue);
        RadioButton randButton = contentView.findViewById(R.id.colorshift_rb_use_rand);
        RadioButton randPlusButton = contentView.findViewById(R.id.colorshift_rb_rand_plus);

        // Switches for bidirectional and value-based hue shifting
        final SwitchCompat bidirectionalSwitch = contentView.findViewById(R.id.colorshift_set_bidirectional_hueshift);
        final SwitchCompat valueBasedSwitch = contentView.findViewById(R.id.colorshift_select_value_based_hueshift);

        // Text views
        final TextView fixedHueShiftDisplay = contentView.findViewById(R.id.fixedHueShiftDisplay);
        final TextView hueSegmentsDisplay = contentView.findViewById(R.id.hueSegmentsDisplay);
        final TextView hueMaxRandShiftDisplay = contentView.findViewById(R.id.hueMaxRandDisplay);
        final TextView valueLevelDisplay = contentView.findViewById(R.id.hueshiftLevelDisplay);
        final TextView shiftPercentageDisplay = contentView.findViewById(R.id.hueshiftShiftPctDisplay);
        final TextView satShiftDisplay = contentView.findViewById(R.id.satShiftDisplay);
        final TextView lumShiftDisplay = contentView.findViewById(R.id.lumShiftDisplay);

        // Seek bars
        final SeekBar fixedHueShiftSeekBar = contentView.findViewById(R.id.fixedHueShiftSeekBar);
        final SeekBar hueSegmentsSeekBar = contentView.findViewById(R.id.hueSegmentsSeekBar);
        final SeekBar randShiftSeekBar = contentView.findViewById(R.id.randShiftSeekBar);
        final SeekBar valueLevelSeekBar = contentView.findViewById(R.id.valueLevelSeekBar);
        final SeekBar hueShiftPctSeekBar = contentView.findViewById(R.id.hueShiftPctSeekBar);
        final SeekBar satShiftSeekBar = contentView.findViewById(R.id.satShiftSeekBar);
        final SeekBar lumShiftSeekBar = contentView.findViewById(R.id.lumShiftSeekBar);

        final int baseWidth = 220;
        // The density converts the 220 dp base width into pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        this.compactWidth = (int) (baseWidth * scale);

        // Registration comes first so IndexHolder events reach onEvent; the dismiss listener in
        // showPopup unregisters.
        EventBus.getDefault().register(this);

        // Fills every setting field, the position pairs and both arrays, which all later steps
        // read.
        loadPreferences();

        // For the random modes the saved segment offsets are replaced by freshly drawn ones each
        // time the panel opens.
        if (hueShiftType == 0) {
            radioGroup.check(fixedButton.getId());
        } else if (hueShiftType == 1) {
            radioGroup.check(randButton.getId());
            randomizeHueSegments(bidirectional);
        } else if (hueShiftType == 2) {
            radioGroup.check(randPlusButton.getId());
            randomizeHueSegments(bidirectional);
        }

        // Computed from the current screen width in dp; 1080 px at density 3 is 360 dp, giving 270
        // dp.
        int wideWidthDp = (int) (getScreenWidthDp() * 0.75f);
        wideWidthDp = Math.min(wideWidthDp, 400);
        this.wideWidth = (int) (wideWidthDp * context.getResources().getDisplayMetrics().density);

        // Tabs 0 and 3 both show the hue panel, with the sub-layout of the checked mode; tabs 1
        // and 2 show the saturation or luminance panel.
        selectedTab = tabs.getSelectedTabPosition();
        if (selectedTab == 0 || selectedTab == 3) {
            hueLayout.setVisibility(View.VISIBLE);
            int checkedId = radioGroup.getCheckedRadioButtonId();
            View selected = radioGroup.findViewById(checkedId);
            // The checked button's position uses the same numbering as hueShiftType.
            int optionIndex = radioGroup.indexOfChild(selected);
            if (optionIndex == 0) {
                fixedLayout.setVisibility(View.VISIBLE);
                randLayout.setVisibility(View.GONE);
                randPlusLayout.setVisibility(View.GONE);
            } else if (optionIndex == 1) {
                fixedLayout.setVisibility(View.GONE);
                randLayout.setVisibility(View.VISIBLE);
                randPlusLayout.setVisibility(View.GONE);
            } else if (optionIndex == 2) {
                fixedLayout.setVisibility(View.GONE);
                randLayout.setVisibility(View.GONE);
                randPlusLayout.setVisibility(View.VISIBLE);
            }
            satLayout.setVisibility(View.GONE);
            lumLayout.setVisibility(View.GONE);
            // During construction popup is still null, so nothing is dismissed here.
            if (popup != null) popup.dismiss();
            if (expanded) {
                Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                showPopup(parent, wideWidth);
            } else {
                Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                showPopup(parent, compactWidth);
            }
        } else if (selectedTab == 1) {
            hueLayout.setVisibility(View.GONE);
            satLayout.setVisibility(View.VISIBLE);
            lumLayout.setVisibility(View.GONE);
        } else if (selectedTab == 2) {
            hueLayout.setVisibility(View.GONE);
            satLayout.setVisibility(View.GONE);
            lumLayout.setVisibility(View.VISIBLE);
        }

        // Selects by child position, so hueShiftType must be 0, 1 or 2 to match a button.
        radioGroup.check(radioGroup.getChildAt(hueShiftType).getId());
        fixedHueShiftSeekBar.setProgress(fixedHueShift);
        hueSegmentsSeekBar.setProgress(hueSegmentsIdx);
        // Fields are set before their listeners exist, so these setProgress calls fire no
        // handlers. The random-shift bar starts at 4, as its listener reads it.
        randShiftSeekBar.setProgress(hueMaxRandShift - 4);
        // Maps the signed shift back to progress: -20 becomes 30, 0 becomes 50.
        satShiftSeekBar.setProgress(satShift + 50);
        lumShiftSeekBar.setProgress(lumShift + 50);

        fixedHueShiftDisplay.setText(Integer.toString(fixedHueShift));

        // hueSegments must be derived from the saved index before any LayoutConfig is built from
        // it.
        hueSegments = hueSegmentCounts[hueSegmentsIdx];
        hueSegmentsDisplay.setText(Integer.toString(hueSegmentCounts[hueSegmentsIdx]));
        hueMaxRandShiftDisplay.setText(Integer.toString(hueMaxRandShift));
        satShiftDisplay.setText(Integer.toString(satShift));
        lumShiftDisplay.setText(Integer.toString(lumShift));
        bidirectionalSwitch.setChecked(bidirectional);
        valueBasedSwitch.setChecked(valueBased);

        if (valueBasedSwitch.isChecked()) {
            valueLayout.setVisibility(View.VISIBLE);
        } else {
            valueLayout.setVisibility(View.GONE);
        }

        // With 3 levels the maximum is 2, so positions run 0..2.
        valueLevelSeekBar.setMax(levels - 1);
        valueLevelSeekBar.setProgress(selectedLevel);

        // The swatches must exist before the level label below reads its colors.
        buildLevelSwatches();

        // A stored 100 percent becomes progress 50; the listener adds the 50 back.
        hueShiftPctSeekBar.setProgress(hueShiftsByValue[selectedLevel] - 50);
        valueLevelDisplay.setText(Integer.toString(selectedLevel + 1));
        valueLevelDisplay.setBackgroundColor(levelSwatches.get(selectedLevel).getColor());
        valueLevelDisplay.setTextColor(getContrastColor(levelSwatches.get(selectedLevel).getColor()));
        shiftPercentageDisplay.setText(Integer.toString(hueShiftsByValue[selectedLevel]));

        // Tabs 0 to 2 switch which panel is visible and rebuild the window at the current width;
        // tab 3 toggles between wide and compact.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    selectedTab = 0;
                    hueLayout.setVisibility(View.VISIBLE);
                    // Shows only the sub-layout that belongs to the checked hue mode.
                    int childId = radioGroup.getCheckedRadioButtonId();
                    View selected = radioGroup.findViewById(childId);
                    int optionIndex = radioGroup.indexOfChild(selected);
                    if (optionIndex == 0) {
                        fixedLayout.setVisibility(View.VISIBLE);
                        randLayout.setVisibility(View.GONE);
                        randPlusLayout.setVisibility(View.GONE);
                    } else if (optionIndex == 1) {
                        fixedLayout.setVisibility(View.GONE);
                        randLayout.setVisibility(View.VISIBLE);
                        randPlusLayout.setVisibility(View.GONE);
                    } else if (optionIndex == 2) {
                        fixedLayout.setVisibility(View.GONE);
                        randLayout.setVisibility(View.GONE);
                        randPlusLayout.setVisibility(View.VISIBLE);
                    }
                    satLayout.setVisibility(View.GONE);
                    lumLayout.setVisibility(View.GONE);
                    // Dismissing runs the dismiss listener, which saves the settings, before a new
                    // window sized for the new tab is built.
                    if (popup != null) popup.dismiss();
                    if (expanded) {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                        showPopup(parent, wideWidth);
                    } else {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                        showPopup(parent, compactWidth);
                    }
                } else if (tab.getPosition() == 1) {
                    selectedTab = 1;
                    hueLayout.setVisibility(View.GONE);
                    satLayout.setVisibility(View.VISIBLE);
                    lumLayout.setVisibility(View.GONE);
                    if (popup != null) popup.dismiss();
                    if (expanded) {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                        showPopup(parent, wideWidth);
                    } else {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                        showPopup(parent, compactWidth);
                    }
                } else if (tab.getPosition() == 2) {
                    selectedTab = 2;
                    hueLayout.setVisibility(View.GONE);
                    satLayout.setVisibility(View.GONE);
                    lumLayout.setVisibility(View.VISIBLE);
                    if (popup != null) popup.dismiss();
                    if (expanded) {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                        showPopup(parent, wideWidth);
                    } else {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                        showPopup(parent, compactWidth);
                    }
                } else if (tab.getPosition() == 3) {
                    // Flips the width and rebuilds the window at the new size.
                    expanded = !expanded;
                    if (popup != null) popup.dismiss();
                    Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                    if (expanded) {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                        showPopup(parent, wideWidth);
                    } else {
                        showPopup(parent, compactWidth);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 3) {
                    // Flips the width the same way tab 3 does in onTabSelected, so either callback toggles
                    // between wide and compact.
                    expanded = !expanded;
                    if (popup != null) popup.dismiss();
                    if (expanded) {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                        showPopup(parent, wideWidth);
                    } else {
                        Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                        showPopup(parent, compactWidth);
                    }
                }
            }
        });

        // The mode is taken from the checked button's position, then the matching sub-layout is
        // shown and the window is rebuilt so its measured size fits.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View rb = radioGroup.findViewById(checkedId);
                hueShiftType = radioGroup.indexOfChild(rb);
                if (hueShiftType == 0) {
                    fixedLayout.setVisibility(View.VISIBLE);
                    randLayout.setVisibility(View.GONE);
                    randPlusLayout.setVisibility(View.GONE);
                } else if (hueShiftType == 1) {
                    fixedLayout.setVisibility(View.GONE);
                    randLayout.setVisibility(View.VISIBLE);
                    randPlusLayout.setVisibility(View.GONE);
                    randomizeHueSegments(bidirectional);
                } else if (hueShiftType == 2) {
                    fixedLayout.setVisibility(View.GONE);
                    randLayout.setVisibility(View.GONE);
                    randPlusLayout.setVisibility(View.VISIBLE);
                    randomizeHueSegments(bidirectional);
                }
                // Posted after the random modes have drawn their new segment shifts.
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
                if (popup != null) popup.dismiss();
                if (expanded) {
                    Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                    showPopup(parent, wideWidth);
                } else {
                    Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                    showPopup(parent, compactWidth);
                }
            }
        });

        // Each slider updates its field and label while dragging and posts only on release, so one
        // drag sends one LayoutConfig.
        fixedHueShiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Ignores programmatic progress changes, so only touches change fixedHueShift.
                if (!fromUser) {
                    return;
                }
                fixedHueShift = progressValue;
                fixedHueShiftDisplay.setText(Integer.toString(fixedHueShift));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        hueSegmentsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only the index changes while dragging; the count, the label and new random
                // offsets follow on release.
                if (fromUser) {
                    hueSegmentsIdx = progressValue;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Turns the index into a count, for example index 8 into 24 segments.
                hueSegments = hueSegmentCounts[hueSegmentsIdx];
                hueSegmentsDisplay.setText(Integer.toString(hueSegmentCounts[hueSegmentsIdx]));
                // A new segment count gets freshly drawn offsets before the broadcast.
                randomizeHueSegments(bidirectional);
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        randShiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 gives 4 and progress 20 gives 24, so randomizeHueSegments always
                    // gets a bound of at least 4.
                    hueMaxRandShift = progressValue + 4;
                    hueMaxRandShiftDisplay.setText(Integer.toString(hueMaxRandShift));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new maximum redraws every offset within the new range.
                randomizeHueSegments(bidirectional);
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        valueLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    // Choosing a level only changes which entry the percentage slider edits;
                    // nothing is posted until that slider is released.
                    selectedLevel = progressValue;
                    valueLevelDisplay.setText(Integer.toString(progressValue + 1));
                    valueLevelDisplay.setBackgroundColor(levelSwatches.get(selectedLevel).getColor());
                    valueLevelDisplay.setTextColor(getContrastColor(levelSwatches.get(selectedLevel).getColor()));
                    // Shows the stored percentage of the new level, for example 75 as progress 25;
                    // this change is not from the user, so the percentage listener leaves the
                    // array alone.
                    hueShiftPctSeekBar.setProgress(hueShiftsByValue[selectedLevel] - 50);
                    shiftPercentageDisplay.setText(Integer.toString(hueShiftsByValue[selectedLevel]));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        hueShiftPctSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    // Writes into the entry for selectedLevel only; progress 30 stores 80.
                    hueShiftsByValue[selectedLevel] = progressValue + 50;
                    shiftPercentageDisplay.setText(Integer.toString(hueShiftsByValue[selectedLevel]));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }

        });

        satShiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress 65 gives a shift of 15, progress 0 gives -50.
                satShift = progressValue - 50;
                satShiftDisplay.setText(Integer.toString(satShift));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        lumShiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Same mapping as saturation: progress 40 gives -10.
                lumShift = progressValue - 50;
                lumShiftDisplay.setText(Integer.toString(lumShift));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        bidirectionalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Redraws offsets with an independent sign per segment when on, or one shared sign
                // when off.
                bidirectional = isChecked;
                randomizeHueSegments(bidirectional);
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
            }
        });

        valueBasedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Shows or hides the per-level controls, and the window is then rebuilt so its
                // measured size fits the new content.
                valueBased = isChecked;
                if (valueBased) {
                    valueLayout.setVisibility(View.VISIBLE);
                } else {
                    valueLayout.setVisibility(View.GONE);
                }
                EventBus.getDefault().post(new LayoutConfig(hueShiftType, fixedHueShift, hueSegments, hueMaxRandShift, bidirectional, valueBased, levels, hueShiftsByValue, hueSegmentShifts, satShift, lumShift));
                if (popup != null) popup.dismiss();
                if (expanded) {
                    Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_restoresize);
                    showPopup(parent, wideWidth);
                } else {
                    Objects.requireNonNull(tabs.getTabAt(3)).setIcon(R.mipmap.ic_resize);
                    showPopup(parent, compactWidth);
                }
            }
        });

        // First display, always at the compact width.
        showPopup(parent, compactWidth);
        // Read after showPopup is called but before its delayed display runs 25 ms later, which
        // reads it.
        orientation = context.getResources().getConfiguration().orientation;

        // Drags the window; returning true consumes every touch on the panel's background.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            int touchX;
            int touchY;
            int windowX;
            int windowY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset of the finger inside the panel, subtracted later so the panel
                        // does not jump under the finger.
                        touchX = (int) event.getX();
                        touchY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Remember where the window was dropped
                        int[] location = new int[2];
                        //noinspection ConstantConditions
                        popup.getContentView().getLocationOnScreen(location);
                        int popX = location[0];
                        int popY = location[1];
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitX = popX;
                            portraitY = popY;
                            SharedPreferences.Editor sharedPrefEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
                            sharedPrefEditor.putInt("p-color-shift-x-portrait", portraitX);
                            sharedPrefEditor.putInt("p-color-shift-y-portrait", portraitY);
                            sharedPrefEditor.apply();
                        } else {
                            landscapeX = popX;
                            landscapeY = popY;
                            SharedPreferences.Editor sharedPrefEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
                            sharedPrefEditor.putInt("p-color-shift-x-landscape", landscapeX);
                            sharedPrefEditor.putInt("p-color-shift-y-landscape", landscapeY);
                            sharedPrefEditor.apply();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New window origin is the raw screen touch minus the start offset: raw
                        // 500 with offset 40 puts the left edge at 460.
                        windowX = (int) event.getRawX() - touchX;
                        windowY = (int) event.getRawY() - touchY;
                        //noinspection ConstantConditions
                        popup.update(windowX, windowY, -1, -1, true);
                        break;
                }
                return true;
            }
        });

        EventBus.getDefault().post(new Amount(4));
    }

    /**
     * Keeps a value within 0.001..99.99, so -20 becomes 0.001 and 120 becomes 99.99.
     */
    private static float clamp(float bright) {
        return Math.max(0.001f, Math.min(99.99f, bright));
    }

    /**
     * Builds greys evenly spaced from minTone to maxTint; the defaults 0.1 and 0.9 with 3 levels
     * give a step of 0.4 and brightness 10, 50 and 90.
     */
    private void buildLevelSwatches() {
        // Reuses the existing list so repeated calls do not accumulate swatches.
        if (levelSwatches != null) {
            levelSwatches.clear();
        } else {
            levelSwatches = new ArrayList<>(9);
        }
        float range = maxTint - minTone;
        // levels points span levels - 1 equal steps between the two bounds.
        float inc = range / (levels - 1);
        float bright;
        int color;
        LevelSwatch swatch;
        for (int ii = 0; ii < levels; ii++) {
            bright = 100f * (minTone + (ii * inc));
            float[] hsv = new float[3];
            // Saturation 0 yields a grey whatever the hue slot holds.
            hsv[1] = 0f;
            hsv[2] = bright;
            color = new HsvColor(hsv).toColor();
            swatch = new LevelSwatch(ii, color);
            levelSwatches.add(swatch);
        }
    }

    /**
     * Sets the density field as well as returning it.
     */
    private float loadDensity() {
        density = context.getResources().getDisplayMetrics().density;
        return density;
    }

    @SuppressWarnings("SameParameterValue")
    private int getScreenWidthDp() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        return (int) (dm.widthPixels / density);
    }

    /**
     * Keeps the swatch's hue and saturation and moves the value away from it: value 30 gives 70,
     * value 80 gives 60 - 80 = -20, clamped to 0.001.
     */
    private int getContrastColor(int color) {
        int compColor;
        HsvColor myHSV = new HsvColor(color);
        float value = myHSV.getValue();
        if (value <= 50) {
            // Dark swatches get lighter text
            compColor = myHSV.withValue(clamp(value + 40));
        } else {
            // Light swatches get darker text
            compColor = myHSV.withValue(clamp(60 - value));
        }
        return compColor;
    }

    /**
     * Reads each setting with its default, under the same keys the dismiss listener and the drag
     * handler write.
     */
    private void loadPreferences() {
        // Recall settings preferences
        SharedPreferences prefs = Objects.requireNonNull(context).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        hueShiftType = prefs.getInt("p-colorshift-hue-shift-type", 0);
        fixedHueShift = prefs.getInt("p-colorshift-fixed-hue-shift", 24);
        hueSegmentsIdx = prefs.getInt("p-colorshift-hue-segments-idx", 8);
        hueMaxRandShift = prefs.getInt("p-colorshift-hue-max-rand-shift", 24);
        satShift = prefs.getInt("p-colorshift-sat-shift", 0);
        lumShift = prefs.getInt("p-colorshift-lum-shift", 0);
        portraitX = prefs.getInt("p-color-shift-x-portrait", 48);
        portraitY = prefs.getInt("p-color-shift-y-portrait", 144);
        landscapeX = prefs.getInt("p-color-shift-x-landscape", 48);
        landscapeY = prefs.getInt("p-color-shift-y-landscape", 144);
        bidirectional = prefs.getBoolean("p-colorshift-bidirectional", false);
        valueBased = prefs.getBoolean("p-colorshift-value-based", false);
        levels = prefs.getInt("p-notan-levels", 3);

        int index = prefs.getInt("p-notan-tonebar-index", 80);
        // Tone index 0..100 maps minTone from 0.5 down to 0; the default 80 gives 0.1.
        minTone = 0.5f - ((index * 0.5f) / 100f);
        index = prefs.getInt("p-notan-tintbar-index", 20);
        // The tint index maps 0..100 to maxTint 1.0..0.5. The default 20 gives 0.9.
        maxTint = 1.0f - ((index * 0.5f) / 100f);

        // Defaults to the middle level, 1 for 3 levels, and is capped when fewer levels exist now
        // than when it was saved.
        selectedLevel = prefs.getInt("p-colorshift-selected-level", levels / 2);
        if (selectedLevel > levels - 1) {
            selectedLevel = levels - 1;
        }
        // Lists are stored with a leading blank entry, so parsing starts at element 1 and writes
        // element ii into slot ii - 1; the defaults hold 9 and 36 values, matching the array
        // sizes.
        String listAsString = prefs.getString("p-colorshift-hueshifts-by-value", " ,100,100,100,100,100,100,100,100,100");
        if (listAsString != null) {
            String[] vals = listAsString.split(",");
            for (int ii = 1; ii < vals.length; ii++) {
                hueShiftsByValue[(ii - 1)] = Integer.parseInt(vals[ii]);
            }
        }
        listAsString = prefs.getString("p-colorshift-huesegment-shifts", " ,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
        if (listAsString != null) {
            String[] vals = listAsString.split(",");
            for (int ii = 1; ii < vals.length; ii++) {
                hueSegmentShifts[(ii - 1)] = Integer.parseInt(vals[ii]);
            }
        }
    }

    /**
     * Fills all 36 offsets with magnitudes 0..hueMaxRandShift-1; Random.nextInt throws
     * IllegalArgumentException if the bound is not positive.
     */
    private void randomizeHueSegments(boolean bidirectional) {
        Random rand = new Random();
        int magnitude;
        if (bidirectional) {
            for (int ii = 0; ii < 36; ii++) {
                magnitude = rand.nextInt(hueMaxRandShift);
                if (rand.nextBoolean()) {
                    hueSegmentShifts[ii] = magnitude;
                } else {
                    hueSegmentShifts[ii] = -magnitude;
                }
            }
        } else {
            // One coin flip for the whole set, so every offset shares a sign, for example all
            // within -23..0 when the maximum is 24.
            boolean shiftDirection = rand.nextBoolean();
            for (int ii = 0; ii < 36; ii++) {
                magnitude = rand.nextInt(hueMaxRandShift);
                if (shiftDirection) {
                    hueSegmentShifts[ii] = magnitude;
                } else {
                    hueSegmentShifts[ii] = -magnitude;
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void showPopup(final View v, final int localWidth) {
        ViewGroup parent;
        // A view can have only one parent, so the content is detached from the previous window
        // before the new one takes it.
        if (contentView.getParent() != null) {
            parent = (ViewGroup) contentView.getParent();
            parent.removeView(contentView);
        }
        // Only the current tab's layout gets the new width; with tab 3 selected the widths stay as
        // they were.
        if (selectedTab == 0) {
            ViewGroup.LayoutParams parms = hueLayout.getLayoutParams();
            parms.width = localWidth;
            hueLayout.setLayoutParams(parms);
        } else if (selectedTab == 1) {
            ViewGroup.LayoutParams parms = satLayout.getLayoutParams();
            parms.width = localWidth;
            satLayout.setLayoutParams(parms);
        } else if (selectedTab == 2) {
            ViewGroup.LayoutParams parms = lumLayout.getLayoutParams();
            parms.width = localWidth;
            lumLayout.setLayoutParams(parms);
        }
        contentView.requestLayout();
        popup = new PopupWindow(context);
        popup.setAnimationStyle(R.style.DialogSlideAnim);
        popup.setOutsideTouchable(true);
        // Not focusable, so the screen underneath keeps its input while the panel is open.
        popup.setFocusable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        // Saves every setting in one batch, with the lists written as " ,v1,v2,..." to match the
        // parsing in loadPreferences.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SharedPreferences.Editor sharedPrefEditor = Objects.requireNonNull(context).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
                sharedPrefEditor.putInt("p-colorshift-hue-shift-type", hueShiftType);
                sharedPrefEditor.putInt("p-colorshift-fixed-hue-shift", fixedHueShift);
                sharedPrefEditor.putInt("p-colorshift-hue-segments-idx", hueSegmentsIdx);
                sharedPrefEditor.putInt("p-colorshift-hue-max-rand-shift", hueMaxRandShift);
                sharedPrefEditor.putInt("p-colorshift-sat-shift", satShift);
                sharedPrefEditor.putInt("p-colorshift-lum-shift", lumShift);
                sharedPrefEditor.putInt("p-color-shift-x-portrait", portraitX);
                sharedPrefEditor.putInt("p-color-shift-y-portrait", portraitY);
                sharedPrefEditor.putInt("p-color-shift-x-landscape", landscapeX);
                sharedPrefEditor.putInt("p-color-shift-y-landscape", landscapeY);
                sharedPrefEditor.putBoolean("p-colorshift-bidirectional", bidirectional);
                sharedPrefEditor.putBoolean("p-colorshift-value-based", valueBased);
                sharedPrefEditor.putInt("p-colorshift-selected-level", selectedLevel);
                StringBuilder commaSeparated = new StringBuilder(" ");
                for (int val : hueShiftsByValue) {
                    commaSeparated.append(",").append(val);
                }
                sharedPrefEditor.putString("p-colorshift-hueshifts-by-value", commaSeparated.toString());
                commaSeparated = new StringBuilder(" ");
                for (int val : hueSegmentShifts) {
                    commaSeparated.append(",").append(val);
                }
                sharedPrefEditor.putString("p-colorshift-huesegment-shifts", commaSeparated.toString());
                sharedPrefEditor.apply();
                // Stops IndexHolder delivery to this instance.
                EventBus.getDefault().unregister(ColorShiftPopup.this);
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        });
        // Show the popup at the saved position after a short delay
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        int popupWidth = contentView.getMeasuredWidth();
                        int popupHeight = contentView.getMeasuredHeight();
                        popup.setContentView(contentView);
                        popup.setWidth(popupWidth);
                        popup.setHeight(popupHeight);
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Default position is in dp; convert it to pixels
                            if (portraitX == 48 && portraitY == 144) {
                                portraitY = (int) (portraitY * density + 0.5f);
                                portraitX = (int) (portraitX * density + 0.5f);
                                popup.showAtLocation(v, Gravity.NO_GRAVITY, portraitX, portraitY);
                            }
                            popup.showAtLocation(v, Gravity.NO_GRAVITY, portraitX, portraitY);
                        } else {
                            // Default position is in dp; convert it to pixels
                            if (landscapeX == 48 && landscapeY == 144) {
                                landscapeY = (int) (landscapeY * density + 0.5f);
                                landscapeX = (int) (landscapeX * density + 0.5f);
                                popup.showAtLocation(v, Gravity.NO_GRAVITY, landscapeX, landscapeY);
                            }
                            popup.showAtLocation(v, Gravity.NO_GRAVITY, landscapeX, landscapeY);
                        }
                    }
                }, 25);
    }

    /**
     * Called by EventBus for each posted IndexHolder; the index is taken as the orientation used
     * at the next display and the next drag drop.
     */
    public void onEvent(IndexHolder message) {
        orientation = message.getIndex();
    }
}

/*
 * Holds the grid-settings views for as long as the switch keeps this listener, and decides nothing
 * itself. Every state change, from a tap or from a setChecked call that changes the state, leads
 * to exactly one updateGridState call. An instance is tied to the views it was built with, so a
 * re-inflated layout needs a new listener.
 */
package velvitra.com.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The minor lines switch of the grid settings: hands the views, in the order given here, and
 * the new state to the dialog's updateGridState.
 */
public class GridMinorLinesListener implements CompoundButton.OnCheckedChangeListener {

    private final GridSettingsDialog dialog;
    private final TextView gridColorsTitle;
    private final TextView setGridColorsText;
    private final Button setMinorColor;
    private final SeekBar minorLineSeekBar;
    private final TextView minorLineView;
    private final Button setMajorColor;
    private final TextView setGridWidthsText;
    private final View lineColorsLayout;

    /**
     * The argument order must match updateGridState's parameters, because onCheckedChanged passes
     * the fields straight through in this order. Swapping two views of the same type would still
     * compile.
     */
    public GridMinorLinesListener(GridSettingsDialog dialog, TextView gridColorsTitle, TextView setGridColorsText,
                                  Button setMinorColor, SeekBar minorLineSeekBar, TextView minorLineView,
                                  Button setMajorColor, TextView setGridWidthsText, View lineColorsLayout) {
        this.dialog = dialog;
        this.gridColorsTitle = gridColorsTitle;
        this.setGridColorsText = setGridColorsText;
        this.setMinorColor = setMinorColor;
        this.minorLineSeekBar = minorLineSeekBar;
        this.minorLineView = minorLineView;
        this.setMajorColor = setMajorColor;
        this.setGridWidthsText = setGridWidthsText;
        this.lineColorsLayout = lineColorsLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The switch that fired and its new state go last, after the eight views.
        dialog.updateGridState(gridColorsTitle, setGridColorsText, setMinorColor, minorLineSeekBar, minorLineView,
                setMajorColor, setGridWidthsText, lineColorsLayout, button, checked);
    }
}

/*
 * Shows a draggable, non-focusable popup that reports a drawn line's length and its distances to
 * the four edges, and lets the user pick inches, centimetres or landmarks as the unit. The
 * constructor reads preferences, builds and sizes an inner PopupWindow, shows it at the saved spot
 * for the current orientation and registers with EventBus, so TargetHolder events refresh the
 * readouts and a DismissEvent closes it. Unit picks are broadcast as UnitSelectEvent, while
 * dismiss rebroadcasts the units loaded at opening and saves the points toggle. Drag positions and
 * the hint flag use the same preference keys as DrawPointPopup.
 */
package velvitra.com.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;

import com.google.android.material.snackbar.Snackbar;
import com.velvitra.R;

import java.util.Locale;
import java.util.Objects;

import velvitra.com.Measurement;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.Amount;
import velvitra.com.events.TargetHolder;
import velvitra.com.events.UnitSelectEvent;

public class DrawLinePopup extends PopupWindow {

    private final Context context;
    /**
     * The window that is actually shown and moved; dismiss sets it to null once it is closed.
     */
    private PopupWindow popupWindow;
    /**
     * Top-left screen position in pixels for each orientation; loadPrefs replaces these initial
     * values, with x 0 and y 96 as the defaults when nothing is stored.
     */
    private int portraitX = 194, portraitY = 280, landscapeX = 194, landscapeY = 280;
    /**
     * Inner padding in pixels, filled as a side effect of computeDensity.
     */
    private int padding;
    private boolean showHint, showPoints;
    /**
     * Current units versus the units read at opening; the saved pair is kept apart so dismiss can
     * send it back out.
     */
    private String  lengthUnit, canvasUnit, savedLengthUnit, savedCanvasUnit;
    private final TextView unitLabel, lengthText, leftText, rightText, topText, bottomText;
    private final RadioButton lmsButton;
    private final LinearLayout pointsLayout;
    /**
     * Read once at construction, so drag positions are saved under this orientation's keys.
     */
    private final int orientation;

    public DrawLinePopup(Context context, ViewGroup rootView) {
        this.context = context;
        // Has to run before setPadding below, because it is what fills the padding field.
        float density = computeDensity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        // Only the drawLineLayout view from the inflated tree becomes the popup content.
        ViewGroup parentLayout = inflater.inflate(R.layout.popup_draw_line, null).findViewById(R.id.drawLineLayout);

        parentLayout.setPadding(padding, padding, padding, padding);
        // The padded layout is the one shown.
        View popupView = parentLayout;

        unitLabel = popupView.findViewById(R.id.measurementUnit);
        lengthText = popupView.findViewById(R.id.lineLength);
        SwitchCompat displayPoints = popupView.findViewById(R.id.showPoints);
        pointsLayout = popupView.findViewById(R.id.drawLineLayoutPoints);
        leftText = popupView.findViewById(R.id.toLeft);
        rightText = popupView.findViewById(R.id.toRight);
        topText = popupView.findViewById(R.id.toTop);
        bottomText = popupView.findViewById(R.id.toBottom);
        RadioGroup unitGroup = popupView.findViewById(R.id.rgLineUnits);
        lmsButton = popupView.findViewById(R.id.rbLineLms);

        popupWindow = new PopupWindow(context);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // UNSPECIFIED in both directions makes the measured width the content's
        // natural width. One extra dp is added, e.g. 3 px at density 3.0.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The width is the content's natural measured width plus one dp, cut to whole pixels by
        // the int cast.
        popupWindow.setWidth(popupView.getMeasuredWidth() + (int)dpToPx(context));

        popupWindow.setContentView(popupView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Keeps the popup window open on touches outside it.
        popupWindow.setOutsideTouchable(false);
        // Without focus the popup takes no key input, leaving the screen beneath usable while it
        // stays open.
        popupWindow.setFocusable(false);

        // Shows a shadow under the popup window if the os is Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        // dismiss is the only place that unregisters, so every instance must be dismissed to stop
        // receiving events.
        EventBus.getDefault().register(this);
        // Must come before the switch, unit buttons and position below, which all read the loaded
        // fields.
        loadPrefs();

        // The switch is set before its listener is attached, so restoring it does not run
        // onShowPointsToggled.
        displayPoints.setChecked(this.showPoints);
        if (showPoints) {
            pointsLayout.setVisibility(View.VISIBLE);
        } else {
            pointsLayout.setVisibility(View.GONE);
        }

        // Manages showing the selected unit button.
        if (lengthUnit.equals("inCm")) {
            // For inCm, only a canvas unit of exactly "in" checks inches and any other value
            // checks centimetres; any length unit other than inCm checks landmarks. No listener is
            // attached yet, so this posts no UnitSelectEvent and leaves the label unchanged.
            if (canvasUnit.equals("in")) {
                unitGroup.check(R.id.rbLineIn);
            } else {
                unitGroup.check(R.id.rbLineCm);
            }
        } else {
            unitGroup.check(R.id.rbLineLms);
        }

        orientation = context.getResources().getConfiguration().orientation;

        // Display the PopUp window at the stored position for the current orientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (portraitX == 0) { // Portrait position still holds the default x.
                if (portraitY == 96) { // Default y is given in dp, so convert it to pixels.
                    // The default 96 dp becomes pixels with rounding, e.g. 96 at density 3.0 gives
                    // (int)(288 + 0.5) = 288 px.
                    portraitY = (int) ((portraitY * density) + 0.5f);
                    popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, portraitY);
                }
            }
            // With NO_GRAVITY the x and y are offsets from the top-left of the screen, matching
            // the values a drag saves.
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, portraitX, portraitY);
        } else {
            if (landscapeX == 0 ) {
                if (landscapeY == 96) {
                    landscapeY = (int) ((landscapeY * density) + 0.5f);
                    popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, landscapeY);
                }
            }
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, landscapeX, landscapeY);
            // The hint is offered only in landscape and only while the stored flag is true; its
            // action clears the flag.
            if (showHint) {
                Snackbar snackbar = Snackbar.make(rootView, R.string.line_popup_snackbar, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("GOT IT", this::onHintDismissed);
                snackbar.show();
            }
        }

        popupView.setOnTouchListener(new View.OnTouchListener(){
            // Finger offset inside the popup at ACTION_DOWN, plus the window position worked out
            // during a move.
            int startX, startY, newX, newY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // getX and getY are relative to the popup, so these record where inside it
                        // the finger landed.
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates minus that offset keep the same point of the
                        // popup under the finger, e.g. a touch 20 px into the popup at raw x 500
                        // puts the left edge at 480.
                        newX = (int) event.getRawX() - startX;
                        newY = (int) event.getRawY() - startY;
                        // Width and height of -1 keep the current size; force repositions the
                        // window even when the values seem unchanged.
                        popupWindow.update(newX, newY, -1, -1, true);
                        break;
                    case MotionEvent.ACTION_UP:
                        int[] location = new int[2];
                        // The final on-screen position is read back from the content view and
                        // stored under the keys loadPrefs reads for this orientation.
                        popupWindow.getContentView().getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitX = x;
                            portraitY = y;
                            SharedPreferences.Editor editor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
                            editor.putInt("p-draw-point-x-portrait", portraitX);
                            editor.putInt("p-draw-point-y-portrait", portraitY);
                            editor.apply();
                        } else {
                            landscapeX = x;
                            landscapeY = y;
                            SharedPreferences.Editor editor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
                            editor.putInt("p-draw-point-x-landscape", landscapeX);
                            editor.putInt("p-draw-point-y-landscape", landscapeY);
                            editor.apply();
                        }

                        break;
                    default:
                        break;
                }

                // Returning true for every action, ACTION_DOWN included, keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });

        // Attached only after the initial check, so restoring the saved unit does not broadcast
        // anything.
        unitGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChanged(group, checkedId));

        displayPoints.setOnCheckedChangeListener((buttonView, isChecked) -> onShowPointsToggled(buttonView, isChecked));

        // Posted once, at the end of construction, with the value 3.
        EventBus.getDefault().post(new Amount(3));
    }

    /**
     * Returns the pixel size of one dp, e.g. 2.625 at density 2.625, which the caller's int cast
     * turns into 2.
     */
    private static float dpToPx(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the display density and sets padding from the smaller screen side in dp: 12 dp above
     * 600, 8 dp from just over 400 up to 600, 4 dp below 400. Example: 1080x1920 px at density 3.0
     * is 360x640 dp, so padding is (int)(12 + 0.5) = 12 px. A side of exactly 400 dp matches no
     * branch and keeps 12 dp.
     */
    private float computeDensity() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        float density = metrics.density;
        float widthDP = metrics.widthPixels / density;
        float heightDP = metrics.heightPixels / density;
        // We choose the smaller dp dimension to determine the device category.
        float screenSize = Math.min(widthDP, heightDP);
        padding = (int) ((12 * density) + 0.5f); // Padding if we're on phone.

        if (screenSize > 600) {                  // Large screens keep the default padding.
        } else if (screenSize > 400 && screenSize <= 600) { // Small tablet, large phone.
            padding = (int) ((8 * density) + 0.5f);
        } else if (screenSize < 400) { // Small screens.
            padding = (int) ((4 * density) + 0.5f);
        }

        return density;
    }

    /**
     * Snackbar action: stores false under the hint key shared with DrawPointPopup, so later popups
     * of either kind skip the hint.
     */
    private void onHintDismissed(View view) {
        showHint = false;
        SharedPreferences.Editor editor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("p-show-draw-hint", showHint);
        editor.apply();
    }

    /**
     * Maps the checked button to a unit pair, sets the label and posts the pair. Landmarks change
     * only lengthUnit, so canvasUnit keeps its last value, and an unknown id still posts the
     * current pair unchanged.
     */
    private void onUnitChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbLineIn:
                lengthUnit = "inCm";
                canvasUnit = "in";
                unitLabel.setText(R.string.draw_point_inches);
                break;
            case R.id.rbLineCm:
                lengthUnit = "inCm";
                canvasUnit = "cm";
                unitLabel.setText(R.string.draw_point_centimeters);
                break;
            case R.id.rbLineLms:
                lengthUnit = "lm";
                unitLabel.setText(R.string.draw_point_landmark);
                break;
            default:
                break;
        }

        EventBus.getDefault().post(new UnitSelectEvent(lengthUnit, canvasUnit));
    }

    /**
     * Only the field and visibility change here; the value reaches preferences in dismiss, so it
     * is not stored unless dismiss runs.
     */
    private void onShowPointsToggled(CompoundButton buttonView, boolean isChecked) {
        showPoints = isChecked;
        if (isChecked) {
            pointsLayout.setVisibility(View.VISIBLE);
        } else {
            pointsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * First-run defaults: x 0, y 96, hint and points shown, landmarks as the length unit and
     * inches as the canvas unit.
     */
    private void loadPrefs() {
        SharedPreferences preferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        portraitX                     = preferences.getInt("p-draw-point-x-portrait", 0);
        portraitY                     = preferences.getInt("p-draw-point-y-portrait", 96); // 96 will be multiplied by density so the popup won't appear at the top
        landscapeX                    = preferences.getInt("p-draw-point-x-landscape", 0);
        landscapeY                    = preferences.getInt("p-draw-point-y-landscape", 96);
        showHint                      = preferences.getBoolean("p-show-draw-hint", true);
        showPoints                    = preferences.getBoolean("p-show-line-points", true);
        lengthUnit                    = preferences.getString("p-length_unit", "lm");
        canvasUnit                    = preferences.getString("p-canvas_unit", "in");

        // Setting these values to back them up
        savedLengthUnit = lengthUnit;
        savedCanvasUnit = canvasUnit;
    }

    @Override
    public void dismiss() {
        // Sends the units from opening rather than the ones picked here, so listeners go back to
        // them once the popup closes; the points toggle is saved afterwards.
        EventBus.getDefault().post(new UnitSelectEvent(savedLengthUnit, savedCanvasUnit));
        SharedPreferences.Editor editor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("p-show-line-points", showPoints);
        editor.apply();

        EventBus.getDefault().unregister(this);
        // The null check keeps a second call from dismissing a window that is already closed.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * EventBus calls this by its method name when a TargetHolder is posted. Values show one
     * decimal in the default locale, e.g. 2.46 becomes "2.5", or "2,5" where a comma is the
     * decimal separator.
     */
    @SuppressWarnings("unused")
    public void onEvent(TargetHolder event) {
        Measurement measurement = event.getTarget();
        // The measurement's own unit text replaces whatever label onUnitChanged set.
        unitLabel.setText(measurement.unit);
        // A length of zero or below blanks the field instead of showing 0.0.
        if (measurement.length > 0) {
            lengthText.setText(String.format(Locale.getDefault(), "%.1f", measurement.length));
        } else {
            lengthText.setText("");
        }
        leftText.setText(String.format(Locale.getDefault(), "%.1f", measurement.left));
        rightText.setText(String.format(Locale.getDefault(), "%.1f", measurement.right));
        topText.setText(String.format(Locale.getDefault(), "%.1f", measurement.top));
        bottomText.setText(String.format(Locale.getDefault(), "%.1f", measurement.bottom));
    }

    /**
     * Disables landmarks only when the value is exactly 0; it never re-enables the button or
     * changes the checked unit.
     */
    public void disableLmsIfZero(float lm) {
        if (lm == 0f) {
            lmsButton.setEnabled(false);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(DismissEvent event) {
        dismiss();
    }
}

/*
 * Shows a draggable popup that reports a point's distances to the four edges and lets the user
 * pick inches, centimetres or landmarks as the unit. The constructor loads preferences, builds and
 * sizes an inner PopupWindow, places it at the saved position for the current orientation and
 * registers with EventBus; TargetHolder events then refresh the readouts and a DismissEvent closes
 * it. No unit button is checked until the caller invokes restoreUnitSelection, which also decides
 * whether landmarks can be used. Unit picks go out as UnitChangeEvent, and dismiss rebroadcasts
 * the units read at opening.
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
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.google.android.material.snackbar.Snackbar;
import com.velvitra.R;

import java.util.Locale;
import java.util.Objects;

import velvitra.com.Measurement;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.Amount;
import velvitra.com.events.TargetHolder;
import velvitra.com.events.UnitChangeEvent;

public class DrawPointPopup extends PopupWindow {

        private final Context context;
        /**
         * The window actually shown and dragged; set to null by dismiss once it is closed.
         */
        private PopupWindow popupWindow;

        /**
         * Pixel positions per orientation, overwritten by loadPrefs from keys shared with
         * DrawLinePopup.
         */
        private int portraitX = 194, portraitY = 280, landscapeX = 194, landscapeY = 280;
        private int padding;
        private boolean showHint;
        /**
         * Current units versus those read at opening; dismiss posts the opening pair.
         */
        private String lengthUnit, canvasUnit, savedLengthUnit, savedCanvasUnit;
        private final TextView unitLabel, leftText, rightText, topText, bottomText;

        /**
         * Kept as a field because restoreUnitSelection checks a button after construction.
         */
        private final RadioGroup unitGroup;
        private final RadioButton lmsButton;

        /**
         * Captured once, so a drag is saved under the keys for this orientation.
         */
        private final int orientation;

        /**
         * The lint suppression covers inflating with a null parent below.
         */
        @SuppressLint("InflateParams")
        public DrawPointPopup(Context context, ViewGroup rootView) {
            super();

            this.context = context;

            // Fills the padding field as a side effect, so it must precede setPadding.
            float density = computeDensity();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            ViewGroup parentLayout = inflater.inflate(R.layout.popup_draw_point, null).findViewById(R.id.drawPointLayout);

            parentLayout.setPadding(padding, padding, padding, padding);
            // The padded layout is the one shown.
            View popupView = parentLayout;

            unitLabel = popupView.findViewById(R.id.measurementUnit);
            leftText = popupView.findViewById(R.id.toLeft);
            rightText = popupView.findViewById(R.id.toRight);
            topText = popupView.findViewById(R.id.toTop);
            bottomText = popupView.findViewById(R.id.toBottom);
            unitGroup = popupView.findViewById(R.id.rgPointUnits);
            lmsButton = popupView.findViewById(R.id.rbPointLms);

            popupWindow = new PopupWindow(context);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The width is the content's measured natural width plus one dp in whole pixels.
            popupWindow.setWidth(popupView.getMeasuredWidth() + (int)dpToPx(context));

            // Shows the content of popup_draw_point.xml as popupWindow.
            popupWindow.setContentView(popupView);
            // Setting the background color of the popupWindow
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            // Keeps the popup window open on touches outside it.
            popupWindow.setOutsideTouchable(false);
            // The popup never takes focus, so the screen behind keeps its input while it is open.
            popupWindow.setFocusable(false);

            // Shows a shadow under the popup window if the os is Lollipop or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(5.0f);
            }

            // Stays registered until dismiss, the only call that unregisters it.
            EventBus.getDefault().register(this);

            // Position, hint flag and units must be loaded before the placement code reads them.
            loadPrefs();

            orientation = context.getResources().getConfiguration().orientation;

            // Display the PopUp window at the stored position for the current orientation.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (portraitX == 0) { // Portrait position still holds the default x.
                    if (portraitY == 96) { // Default y is given in dp, so convert it to pixels.
                        // The 96 dp default becomes pixels, e.g. at density 2.0 it is (int)(192 +
                        // 0.5) = 192 px.
                        portraitY = (int) ((portraitY * density) + 0.5f);
                        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, portraitY);
                    }
                }
                popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, portraitX, portraitY);
            } else {
                if (landscapeX == 0 ) {
                    if (landscapeY == 96) {
                        landscapeY = (int) ((landscapeY * density) + 0.5f);
                        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, landscapeY);
                    }
                }

                // NO_GRAVITY makes x and y plain offsets from the top-left of the screen.
                popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, landscapeX, landscapeY);

                // The hint appears only in landscape, and only until its action stores false.
                if (showHint) {
                    Snackbar snackbar = Snackbar.make(rootView, R.string.draw_snackbar, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("GOT IT", this::onHintDismissed);
                    snackbar.show();
                }
            }

            popupView.setOnTouchListener(new View.OnTouchListener(){
                int startX, startY, newX, newY;

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Position of the finger inside the popup, used as the drag offset.
                            startX = (int) event.getX();
                            startY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Subtracting the offset keeps the touched point of the popup under
                            // the finger; raw y 900 with an offset of 30 puts the top edge at 870.
                            newX = (int) event.getRawX() - startX;
                            newY = (int) event.getRawY() - startY;
                            // -1 keeps the current width and height; force repositions the window
                            // even when the values seem unchanged.
                            popupWindow.update(newX, newY, -1, -1, true);
                            break;
                        case MotionEvent.ACTION_UP:
                            int[] location = new int[2];
                            // The final position is read from the screen and persisted under the
                            // keys loadPrefs reads for this orientation.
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

                    // Consuming ACTION_DOWN as well is what keeps the following move and up events
                    // arriving here.
                    return true;
                }
            });

            // Attached in the constructor, so a selection change made later by
            // restoreUnitSelection runs onUnitChanged and posts an event.
            unitGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChanged(group, checkedId));

            // Posted once, after setup, with the value 3.
            EventBus.getDefault().post(new Amount(3));
        }

        /**
         * One dp in pixels, e.g. 1.5 at density 1.5, which the caller's int cast turns into 1.
         */
        private static float dpToPx(Context context) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        }

        /**
         * Returns the density and picks the padding from the smaller side in dp. Example: 1080 px
         * wide at density 2.625 is about 411 dp, so padding is (int)(21 + 0.5) = 21 px; 1600x2560
         * px at density 2.0 is 800 dp, keeping 12 dp = 24 px. A side of exactly 400 dp keeps 12
         * dp.
         */
        private float computeDensity() {
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            float density = metrics.density;
            float widthDP = metrics.widthPixels / density;
            float heightDP = metrics.heightPixels / density;
            // We choose the smaller dp dimension to determine the device category.
            float screenSize = Math.min(widthDP, heightDP);
            padding = (int) ((12 * density) + 0.5f); // Padding if we're on phone.

            if (screenSize > 600) { // Large screens keep the default padding.
            } else if (screenSize > 400 && screenSize <= 600) { // Small tablet, large phone.
                padding = (int) ((8 * density) + 0.5f);
            } else if (screenSize < 400) { // Small screens.
                padding = (int) ((4 * density) + 0.5f);
            }

            return density;
        }

        /**
         * Snackbar action: writes false to the hint key that both popups read.
         */
        private void onHintDismissed(View view) {
            showHint = false;
            SharedPreferences.Editor editor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("p-show-draw-hint", showHint);
            editor.apply();
        }

        /**
         * Turns the checked id into a unit pair, updates the label and broadcasts. Landmarks leave
         * canvasUnit as it was; an unknown id posts the current pair unchanged.
         */
        private void onUnitChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rbPointIn:
                    lengthUnit = "inCm";
                    canvasUnit = "in";
                    unitLabel.setText(R.string.draw_point_inches);
                    break;
                case R.id.rbPointCm:
                    lengthUnit = "inCm";
                    canvasUnit = "cm";
                    unitLabel.setText(R.string.draw_point_centimeters);
                    break;
                case R.id.rbPointLms:
                    lengthUnit = "lm";
                    unitLabel.setText(R.string.draw_point_landmark);
                    break;
                default:
                    break;
            }

            // Clears any tag on the group on every pick.
            group.setTag(null);

            EventBus.getDefault().post(new UnitChangeEvent(lengthUnit, canvasUnit));
        }

        /**
         * Same keys and defaults as the line popup, without the points toggle.
         */
        private void loadPrefs() {
            SharedPreferences preferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
            portraitX                     = preferences.getInt("p-draw-point-x-portrait", 0);
            portraitY                     = preferences.getInt("p-draw-point-y-portrait", 96); // 96 will be multiplied by density so the popup won't appear at the top
            landscapeX                    = preferences.getInt("p-draw-point-x-landscape", 0);
            landscapeY                    = preferences.getInt("p-draw-point-y-landscape", 96);
            showHint                      = preferences.getBoolean("p-show-draw-hint", true);
            lengthUnit                    = preferences.getString("p-length_unit", "lm");
            canvasUnit                    = preferences.getString("p-canvas_unit", "in");

            // Setting these values to back them up
            savedLengthUnit = lengthUnit;
            // These keep the opening units through any later picks, for dismiss to rebroadcast.
            savedCanvasUnit = canvasUnit;
        }

        @Override
        public void dismiss() {
            // Listeners get the opening units back, so picks made here last only while the popup
            // is open.
            EventBus.getDefault().post(new UnitChangeEvent(savedLengthUnit, savedCanvasUnit));
            EventBus.getDefault().unregister(this);
            // Guards against dismissing the inner window twice.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }

        /**
         * Invoked by EventBus by method name for each posted TargetHolder; values show one decimal
         * in the default locale, e.g. 3.04 becomes "3.0".
         */
        @SuppressWarnings("unused")
        public void onEvent(TargetHolder event) {
            Measurement measurement = event.getTarget();
            // The label is replaced with the measurement's own unit text.
            unitLabel.setText(measurement.unit);
            leftText.setText(String.format(Locale.getDefault(), "%.1f", measurement.left));
            rightText.setText(String.format(Locale.getDefault(), "%.1f", measurement.right));
            topText.setText(String.format(Locale.getDefault(), "%.1f", measurement.top));
            bottomText.setText(String.format(Locale.getDefault(), "%.1f", measurement.bottom));
        }

        /**
         * Call after construction to check a unit button; a check that changes the selection runs
         * onUnitChanged and posts a UnitChangeEvent. Example: stored "lm" with a value of 0
         * disables landmarks and checks inches or centimetres from canvasUnit, which turns
         * lengthUnit into inCm.
         */
        public void restoreUnitSelection(float lm) {
            // Only exactly 0 disables landmarks; any other value leaves the button as it was, so
            // an earlier disable stays in force.
            if (lm == 0f) {
                lmsButton.setEnabled(false);
            }
            // Manages showing the selected unit button.
            if (lengthUnit.equals("inCm")) {
                if (canvasUnit.equals("in")) {
                    unitGroup.check(R.id.rbPointIn);
                } else {
                    unitGroup.check(R.id.rbPointCm);
                }
            } else {
                // Landmarks are chosen only while their button is enabled; for inCm, only a canvas
                // unit of exactly "in" gives inches.
                if (lmsButton.isEnabled()) {
                    unitGroup.check(R.id.rbPointLms);
                } else {
                    // Landmarks unavailable: fall back to the stored canvas unit.
                    if (canvasUnit.equals("in")) {
                        unitGroup.check(R.id.rbPointIn);
                    } else {
                        unitGroup.check(R.id.rbPointCm);
                    }
                }
            }
        }

        @SuppressWarnings("unused")
        public void onEvent(DismissEvent event) {
            // Any posted DismissEvent closes the popup the same way as a direct call.
            dismiss();
        }
    }

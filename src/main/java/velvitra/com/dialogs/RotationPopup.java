/*
 * Shows a floating window under a toggle button with a rotation slider, a degree readout and two
 * buttons, and reports changes over the default EventBus. Slider progress maps to a rotation in
 * tenths of a degree, held in the rotation field that the slider listener, both click handlers and
 * the event handlers share. Slider moves, slider release, the set button and the reopen button
 * each post a ScaledFlags carrying the rotation with a different one of its four flags set. The
 * constructor registers this object on the bus, and dismiss() unregisters it and closes the
 * window; DismissEvent and FlagPair arrive from elsewhere.
 */
package velvitra.com.dialogs;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.util.Locale;
import java.util.Objects;

import velvitra.com.events.DismissEvent;
import velvitra.com.events.ScaledFlags;
import velvitra.com.events.FlagPair;
import velvitra.com.events.Amount;

/**
 * The window shown on screen is the popupWindow field built in the constructor, not this object
 * itself, so dismiss() is overridden to close that inner window.
 */
public class RotationPopup extends PopupWindow {

    private final Context context;
    private final SeekBar seekBar;
    private final AppCompatButton rotateButton;
    private final AppCompatButton reopenButton;
    private final PopupWindow popupWindow;
    /**
     * updateDimensions() overwrites this in pixels before the constructor reads it, so the 60 here
     * never reaches the layout.
     */
    private int labelWidth = 60;
    /**
     * Pixel sizes set by updateDimensions() and applied to the layout in the constructor.
     */
    private int paddingPx;
    private int seekBarWidth;
    private final TextView degreesLabel;
    /**
     * Toggle states flipped by each click; a FlagPair event clears them.
     */
    private boolean rotateButtonPressed = false;
    private boolean reopenButtonPressed = false;
    /**
     * Current rotation in degrees, derived from slider progress as progress / 10 - 15 and sent in
     * every ScaledFlags.
     */
    private float rotation = 0;

    /**
     * beginRotationButton serves only as the anchor the window drops down from.
     */
    public RotationPopup(final Context context, final ToggleButton beginRotationButton) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Fails at once with NullPointerException if the context cannot supply an inflater.
        Objects.requireNonNull(inflater);
        // The first inflation only supplies a parent; passing it with attachToRoot false gives
        // popupView matching layout params without attaching it.
        ViewGroup container = inflater.inflate(R.layout.popup_rotate, null).findViewById(R.id.rotationPopupLayout);
        View popupView = inflater.inflate(R.layout.popup_rotate, container, false);
        this.seekBar = popupView.findViewById(R.id.rotationSeekBar);
        this.degreesLabel = popupView.findViewById(R.id.degreesDisplay);
        this.rotateButton = popupView.findViewById(R.id.rotation_set);
        this.reopenButton = popupView.findViewById(R.id.reopen_photo);
        // The tint follows the drawable state, so setSelected in the click handlers switches each
        // button between the colours of this state list.
        ViewCompat.setBackgroundTintList(rotateButton, ContextCompat.getColorStateList(context, R.color.buttoncolorstates));
        ViewCompat.setBackgroundTintList(reopenButton, ContextCompat.getColorStateList(context, R.color.buttoncolorstates));
        // Must follow the findViewById calls, because it sets the height and text size of both
        // buttons, and precede the lines below that read the widths and padding it computes.
        updateDimensions();

        container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        degreesLabel.getLayoutParams().width = labelWidth;

        seekBar.getLayoutParams().width = seekBarWidth;
        // Set PopupWindow properties
        popupWindow = new PopupWindow(context);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // UNSPECIFIED in both directions makes the measured width the
        // content's natural width; one dp is added on top.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow.setWidth(popupView.getMeasuredWidth() + (int) dpToPx(context));
        popupWindow.setContentView(popupView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Outside touches pass through without closing the window, and it takes no focus, so it
        // stays open until dismiss() runs.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        // setElevation exists only from API 21, so older devices get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        // Initialise the SeekBar
        seekBar.setProgress((int) ((rotation * 10) + 150));
        // One decimal place in the default locale, so some locales show a comma, as in 0,0.
        String s = String.format(Locale.getDefault(), "%.01f", rotation);
        degreesLabel.setText(s);


        // Display the pop-up window
        popupWindow.showAsDropDown(beginRotationButton, 10, 10);

        // Pairs with the unregister in dismiss(); the two onEvent methods below are the handlers.
        EventBus.getDefault().register(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                // Both branches compute value / 10 - 15: progress 0 gives -15.0, 150 gives 0.0 and
                // 237 gives 8.7.
                if (value >= 150) {
                    rotation = (value / 10.0f) - 15.0f;
                } else
                    rotation = (value / 10.0f) + -15.0f;

                String s = String.format(Locale.getDefault(), "%.01f", rotation);
                degreesLabel.setText(s);
                // Runs on every progress change, including the one caused by setProgress in
                // resetRotation(), and marks the post with the first flag.
                EventBus.getDefault().post(new ScaledFlags(rotation, true, false, false, false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Posted once when the user lets go of the thumb, with the second flag set.
                EventBus.getDefault().post(new ScaledFlags(rotation, false, true, false, false));
            }
        });
        rotateButton.setOnClickListener(this::onSetClicked);
        reopenButton.setOnClickListener(this::onReopenClicked);
        EventBus.getDefault().post(new Amount(0));
    }


    /**
     * Returns how many pixels one dp covers, e.g. 2.75 at density 2.75; the caller truncates it to
     * 2.
     */
    private static float dpToPx(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes everything from the shorter screen side in dp, so both orientations give the same
     * result. For 1080 x 2340 pixels at density 2.75, dpWidth is about 392.7, the narrow branch
     * applies and labelWidth becomes 165, paddingPx 17 and button height 39 pixels; seekBarWidth
     * comes to 60 percent of the shorter side in pixels, 648 here.
     */
    private float updateDimensions() {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float dpWidth = Math.min(displayMetrics.widthPixels / density, displayMetrics.heightPixels / density);
        labelWidth = (int) (100 * density + 0.5f);
        paddingPx = (int) (12 * density + 0.5f);
        seekBarWidth = (int) (dpWidth * 0.6 * density + 0.5);
        // A dpWidth of exactly 400 matches none of the three branches, keeping the 100 dp label,
        // 12 dp padding and the buttons' layout sizes.
        if (dpWidth > 600) {
            labelWidth = (int) (80 * density + 0.5f);
            paddingPx = (int) (12 * density + 0.5f);

            rotateButton.setHeight((int) (18 * density + 0.5f));
            rotateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reopenButton.setHeight((int) (18 * density + 0.5f));
            reopenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (dpWidth > 400 && dpWidth <= 600) {
            labelWidth = (int) (70 * density + 0.5f);
            paddingPx = (int) (10 * density + 0.5f);

            rotateButton.setHeight((int) (16 * density + 0.5f));
            rotateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            reopenButton.setHeight((int) (16 * density + 0.5f));
            reopenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (dpWidth < 400) {
            labelWidth = (int) (60 * density + 0.5f);
            paddingPx = (int) (6 * density + 0.5f);

            rotateButton.setHeight((int) (14 * density + 0.5f));
            rotateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            reopenButton.setHeight((int) (14 * density + 0.5f));
            reopenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        return density;
    }

    private void onSetClicked(final View view) {
        // Each click flips the state; only a flip to pressed starts the timer.
        rotateButtonPressed = !rotateButtonPressed;
        if (rotateButtonPressed) {
            rotateButton.setTextColor(Color.rgb(248, 187, 208));
            rotateButton.setSelected(true);
            // After 250 ms onFinish posts ScaledFlags with the third flag, deselects the button
            // and closes the window; the ticks do nothing. A second click in that time only
            // restores the white text, and the running timer still posts and closes.
            new CountDownTimer(250, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    EventBus.getDefault().post(new ScaledFlags(rotation, false, false, true, false));
                    rotateButton.setSelected(false);
                    dismiss();
                }
            }.start();
        } else {
            rotateButton.setTextColor(Color.rgb(255, 255, 255));
            rotateButton.setSelected(false);
        }
    }

    private void onReopenClicked(final View view) {
        // Same toggle as the set button, but the finished timer leaves the window open and the
        // text pink until another click or a FlagPair with isReopened clears it.
        reopenButtonPressed = !reopenButtonPressed;
        if (reopenButtonPressed) {
            reopenButton.setTextColor(Color.rgb(248, 187, 208));
            reopenButton.setSelected(true);
            new CountDownTimer(250, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Marks the post with the fourth flag and carries the current rotation.
                    EventBus.getDefault().post(new ScaledFlags(rotation, false, false, false, true));
                    reopenButton.setSelected(false);
                }
            }.start();
        } else {
            reopenButton.setTextColor(Color.rgb(255, 255, 255));
            reopenButton.setSelected(false);
        }
    }

    /**
     * setProgress(150) triggers the slider listener when the progress changes, which posts a
     * ScaledFlags with rotation 0 and the first flag; if it was already 150, nothing is posted.
     */
    private void resetRotation() {
        rotation = 0;
        seekBar.setProgress((int) ((rotation * 10) + 150));
        String s = String.format(Locale.getDefault(), "%.01f", rotation);
        degreesLabel.setText(s);
    }

    @Override
    public void dismiss() {
        // Unregistering first stops further bus events from reaching this object once the window
        // is gone.
        EventBus.getDefault().unregister(this);
        popupWindow.dismiss();
    }


    /**
     * Any DismissEvent posted on the default bus closes the window.
     */
    public void onEvent(DismissEvent event) {
        dismiss();
    }

    // Unpresses the buttons the event names and resets the rotation
    public void onEvent(FlagPair event) {
        // When both flags are set, resetRotation() runs twice; the second call finds the progress
        // already at 150.
        boolean rotator = event.isRotationSet();
        boolean reopener = event.isReopened();
        if (rotator) {
            rotateButtonPressed = false;
            rotateButton.setSelected(false);
            rotateButton.setTextColor(Color.rgb(255, 255, 255));
            resetRotation();
        }
        if (reopener) {
            reopenButtonPressed = false;
            reopenButton.setSelected(false);
            reopenButton.setTextColor(Color.rgb(255, 255, 255));
            resetRotation();
        }
    }
}

/*
 * Builds a draggable colour panel with these parts: two buttons filled with the current colour, a
 * spread slider, apply and clear filter buttons, and a choice between the selected and the
 * original colour. Settings and the panel position for each orientation are kept in the
 * "myAppPrefs" SharedPreferences and are read before the panel is first shown. User changes are
 * sent out as MixedSettings events on the default EventBus. Incoming Level and IntValue events
 * replace the current colour, and StringPair and DismissEvent events close windows. The expand and
 * compare buttons each open a companion popup, and opening one closes the other.
 * computePopupPosition places the companion in the widest free gap around the panel.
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
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.util.Objects;

import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.events.Amount;
import velvitra.com.events.IntValue;
import velvitra.com.events.MixedSettings;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.PopupMovedEvent;
import velvitra.com.events.Level;
import velvitra.com.events.StringPair;

/**
 * Floating colour panel whose visible content lives in the inner popupWindow, not in this
 * PopupWindow itself. It registers on the EventBus when built and must be unregistered through
 * dismiss, dismissAll or a DismissEvent.
 */
public class ColorPopup extends PopupWindow {

    private final Context context;
    private final ImageButton expandButton;
    private final ImageButton compareButton;
    private final View contentView;
    /**
     * Captured once in the constructor. A drag that ends after a rotation still saves to the keys
     * of the orientation at creation.
     */
    private final int orientation;
    /**
     * Shown on both buttons and sent in every MixedSettings event. Level and IntValue events
     * replace it.
     */
    private int color;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by applyFilter and cleared by clearFilter. While it is true, releasing the slider
     * re-posts the settings.
     */
    private boolean filterActive = false;
    /**
     * Slider progress from 0 to 100. spreadValue is its mapped value from computeSpread.
     */
    private int spreadPosition = 50;
    private int spreadValue;
    /**
     * These four start values are overwritten by loadPreferences before the panel is shown.
     */
    private int portraitX = 194;
    private int portraitY = 280;
    private int landscapeX = 194;
    private int landscapeY = 280;
    private boolean showColorOptions = false;
    private boolean applySelectedColor = true;
    /**
     * Set to false by a Level event and to true by an IntValue event. It is passed unchanged in
     * MixedSettings.
     */
    private boolean fromOriginal = false;
    private PopupWindow popupWindow;
    private ChosenTilePopup tilePopup;
    private ColorComparePopup comparePopup;
    private boolean tileShown = false;
    private boolean compareShown = false;
    /**
     * Size in pixels. initDimensions replaces it before any button uses it.
     */
    private int buttonSize = 48;
    private int margin;
    private ViewGroup parentGroup;
    private int textSize = 12;
    private RadioGroup optionsGroup;

    public ColorPopup(Context _context, ViewGroup parent, int _color, boolean hideTouchDisplay) {
        context = _context;

        color = _color;

        parentGroup = parent;

        // Must run first, because margin and buttonSize are used for the padding and the button
        // sizes below.
        final float scale = initDimensions();

        final LayoutInflater inflater =
                (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // The first inflated copy only supplies a parent for the layout params of the second. The
        // second copy is the actual content.
        final View popupView = inflater.inflate(R.layout.popup_show_color, null);

        final ViewGroup rootLayout = popupView.findViewById(R.id.showColorLayout);

        contentView = inflater.inflate(R.layout.popup_show_color, rootLayout, false);

        contentView.setPadding(margin, margin, margin, margin);

        expandButton = contentView.findViewById(R.id.btnExpand);

        expandButton.setBackgroundColor(_color);

        compareButton = contentView.findViewById(R.id.btnCompare);

        compareButton.setBackgroundColor(_color);

        // Needs both buttons assigned, because it tints the drawables of both.
        updateButtonTint(_color);

        final SwitchCompat showColorOptions = contentView.findViewById(R.id.showColorOptions);

        final SeekBar spreadBar = contentView.findViewById(R.id.colorSpreadSeekBar);

        final AppCompatButton filterButton = contentView.findViewById(R.id.filter_chosen_color);

        filterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        final AppCompatButton clearButton = contentView.findViewById(R.id.clear_color_filter);

        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        final RelativeLayout touchDisplayLayout = contentView.findViewById(R.id.single_touch_display);

        optionsGroup = contentView.findViewById(R.id.rgShowColorOptions);

        final RadioButton selectedColorButton = contentView.findViewById(R.id.rbSelectedColor);

        final RadioButton originalColorButton = contentView.findViewById(R.id.rbOriginalColor);

        expandButton.getLayoutParams().width = buttonSize;

        expandButton.getLayoutParams().height = buttonSize;

        compareButton.getLayoutParams().width = buttonSize;

        compareButton.getLayoutParams().height = buttonSize;

        popupWindow = new PopupWindow(context);

        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // UNSPECIFIED in both directions gives the content's natural width. One dp of
        // pixels is added on top.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);//pre-measures popup
        popupWindow.setWidth(contentView.getMeasuredWidth() + (int) dpToPx(context));

        popupWindow.setContentView(contentView);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Outside touches are not delivered to the window, and it takes no input focus. Dragging
        // works through the touch listener on the content.
        popupWindow.setOutsideTouchable(false);

        popupWindow.setFocusable(false);

        // The slider and elevation calls exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spreadBar.setSplitTrack(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        // From here on, bus events can reach the onEvent methods. The bus matches them to events
        // by parameter type.
        EventBus.getDefault().register(this);

        // Must come before the checks below, which read the loaded option, slider and position
        // values.
        loadPreferences();

        if (hideTouchDisplay) {

            touchDisplayLayout.setVisibility(View.GONE);
        }

        // The switch, the radio group and the slider get their start state before their listeners
        // are attached further down. This way, setup neither writes preferences nor posts events.
        // For the same reason, spreadValue is computed directly here.
        showColorOptions.setChecked(this.showColorOptions);

        if (this.showColorOptions) {

            optionsGroup.setVisibility(View.VISIBLE);

        } else {

            optionsGroup.setVisibility(View.GONE);
        }

        if (applySelectedColor) {

            optionsGroup.check(selectedColorButton.getId());

        } else {

            optionsGroup.check(originalColorButton.getId());
        }

        spreadBar.setProgress(spreadPosition);

        spreadValue = computeSpread(spreadPosition);

        orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            // 0 and 96 are the preference defaults, meaning no drag has been saved yet. The 96 is
            // then treated as dp: at density 2 it becomes 192 px. Positions saved after a drag are
            // already in pixels.
            if (portraitX == 0 && portraitY == 96) {

                portraitY = (int) (portraitY * scale + 0.5f);
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, portraitY);

            }

            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, portraitX, portraitY);

        } else {

            if (landscapeX == 0 && landscapeY == 96) {

                landscapeY = (int) (landscapeY * scale + 0.5f);
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, landscapeY);
            }

            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, landscapeX, landscapeY);

        }

        // On down, the touch offset inside the panel is stored. On move, the window is placed so
        // that this offset stays under the finger: pressing at 30,20 with the finger at raw
        // 400,500 puts the window at 370,480. On up, the real screen position is saved for the
        // orientation.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            int downX;
            int downY;
            int windowX;
            int windowY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) e.getX();
                        downY = (int) e.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        windowX = (int) e.getRawX() - downX;
                        windowY = (int) e.getRawY() - downY;

                        popupWindow.update(windowX, windowY, -1, -1, true);
                        break;

                    case MotionEvent.ACTION_UP:

                        final int[] position = new int[2];

                        popupWindow.getContentView().getLocationOnScreen(position);

                        final int x = position[0];
                        final int y = position[1];

                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                            portraitX = x;
                            portraitY = y;

                            SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("p-color-pop-x-portrait", portraitX);
                            editor.putInt("p-color-pop-y-portrait", portraitY);
                            editor.apply();


                        } else {

                            landscapeX = x;
                            landscapeY = y;

                            SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("p-color-pop-x-landscape", landscapeX);
                            editor.putInt("p-color-pop-y-landscape", landscapeY);
                            editor.apply();

                        }
                        break;
                }
                // Consuming the down event is what lets the listener receive the move and up
                // events of the same gesture.
                return true;
            }
        });

        expandButton.setOnClickListener(view -> toggleTile(parent, view));

        compareButton.setOnClickListener(view -> toggleCompare(parent, view));

        spreadBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                spreadPosition = progress;
                spreadValue = computeSpread(spreadPosition);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Sends the new spread only while a filter is applied, or when the panel was built
                // with the touch display hidden.
                if (filterActive || hideTouchDisplay) {

                    EventBus.getDefault().post(new MixedSettings(true, spreadValue, applySelectedColor, fromOriginal, color));

                }
            }
        });

        filterButton.setOnClickListener(this::applyFilter);

        clearButton.setOnClickListener(this::clearFilter);

        showColorOptions.setOnCheckedChangeListener(this::onShowOptionsChanged);

        selectedColorButton.setOnCheckedChangeListener(this::onSelectedColorChecked);

        originalColorButton.setOnCheckedChangeListener(this::onOriginalColorChecked);

        // Posts an Amount of 2 each time a panel is built.
        EventBus.getDefault().post(new Amount(2));
    }

    /**
     * Flips the compare state. Opening first closes any tile popup, then places the compare popup
     * with computePopupPosition based on the panel's screen location. Closing posts a
     * dismiss_compare pair on the bus instead of dismissing the popup directly, then drops the
     * reference.
     */
    private void toggleCompare(ViewGroup parent, View view) {

        compareShown = !compareShown;

        if (compareShown) {

            final int[] location = new int[2];

            if (tilePopup != null) {

                tilePopup.dismiss();
                tileShown = false;

                expandButton.setImageResource(R.mipmap.ic_resize);
                updateButtonTint(color);
            }

            popupWindow.getContentView().getLocationOnScreen(location);

            final int initialX = location[0];
            final int initialY = location[1];

            final int[] xy = computePopupPosition(initialX, initialY);

            comparePopup = new ColorComparePopup(context, parent, color, xy[0], xy[1], margin);

            compareButton.setImageResource(R.mipmap.ic_compareclose);

            updateButtonTint(color);

        } else {

            compareButton.setImageResource(R.mipmap.ic_compare);

            updateButtonTint(color);

            final StringPair event = new StringPair("show_color_popup", "dismiss_compare");

            EventBus.getDefault().post(event);

            comparePopup = null;
        }
    }

    /**
     * Posts the current settings with the filter flag on, and remembers that a filter is active.
     */
    private void applyFilter(View view) {

        filterActive = true;

        final MixedSettings event = new MixedSettings(true, spreadValue, applySelectedColor, fromOriginal, color);

        EventBus.getDefault().post(event);
    }

    /**
     * Same as applyFilter but with the flag off. The spread and the colour are still sent.
     */
    private void clearFilter(View view) {

        filterActive = false;

        final MixedSettings event = new MixedSettings(false, spreadValue, applySelectedColor, fromOriginal, color);

        EventBus.getDefault().post(event);
    }

    /**
     * Shows or hides the radio choices and saves the switch state at once, not only in dismiss.
     */
    private void onShowOptionsChanged(CompoundButton buttonView, boolean isChecked) {

        showColorOptions = isChecked;

        if (isChecked) {

            optionsGroup.setVisibility(View.VISIBLE);

        } else {

            optionsGroup.setVisibility(View.GONE);
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("p-show-color-options", showColorOptions);

        editor.apply();
    }

    private void onSelectedColorChecked(CompoundButton compoundButton, boolean selected) {

        // isPressed is true only for a tap, not for the check calls made in setup. When the choice
        // changes, the listener also fires for the radio that becomes unchecked, and that radio is
        // not pressed. Only the tapped radio changes the flag. Both callbacks save the current
        // value.
        if (compoundButton.isPressed()) {

            applySelectedColor = true;

            final MixedSettings event = new MixedSettings(true, spreadValue, applySelectedColor, fromOriginal, color);

            EventBus.getDefault().post(event);
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("p-apply-selected-color", applySelectedColor);

        editor.apply();
    }

    private void onOriginalColorChecked(CompoundButton compoundButton, boolean selected) {

        // Mirror of onSelectedColorChecked. A tap switches the filter to the original colour and
        // posts at once.
        if (compoundButton.isPressed()) {

            applySelectedColor = false;

            final MixedSettings event = new MixedSettings(true, spreadValue, applySelectedColor, fromOriginal, color);

            EventBus.getDefault().post(event);
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("p-apply-selected-color", applySelectedColor);

        editor.apply();
    }

    /**
     * Default positions 0 and 96 match the not-yet-dragged test in the constructor.
     * showColorOptions defaults to true here, even though the field starts as false.
     */
    private void loadPreferences() {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);

        portraitX = sharedPreferences.getInt("p-color-pop-x-portrait", 0);
        portraitY = sharedPreferences.getInt("p-color-pop-y-portrait", 96);
        landscapeX = sharedPreferences.getInt("p-color-pop-x-landscape", 0);
        landscapeY = sharedPreferences.getInt("p-color-pop-y-landscape", 96);
        spreadPosition = sharedPreferences.getInt("p-color-spread-position", 50);
        showColorOptions = sharedPreferences.getBoolean("p-show-color-options", true);
        applySelectedColor = sharedPreferences.getBoolean("p-apply-selected-color", true);

    }

    /**
     * Maps progress on a log scale from 500 to 30000. Progress 0 gives 500, progress 50 gives
     * sqrt(500 × 30000) ≈ 3872, and progress 100 gives about 30000. Each step multiplies the
     * result by about 1.042. Values outside 0–100 extrapolate along the same curve.
     */
    public static int computeSpread(int progress) {

        final float min = 0;

        final float max = 100;

        final float scale = max - min;

        final float position = progress - min;

        final float min_val = 500;

        final float max_val = 30000;

        double v = Math.log(min_val) + (Math.log(max_val) - Math.log(min_val)) / scale * position;

        return (int) Math.exp(v);
    }

    private int[] computePopupPosition(int popupX, int popupY) {

        // Measures again with unspecified specs to get the panel's natural size for the gap
        // calculation.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int measuredWidth = contentView.getMeasuredWidth();
        final int measuredHeight = contentView.getMeasuredHeight();

        final int left = popupX;
        final int top = popupY;
        final int right = screenWidth - (popupX + measuredWidth);
        final int bottom = screenHeight - (popupY + measuredHeight);

        final int[] margins = new int[]{left, top, right, bottom};

        int maxIndex = 0;
        int maxValue = 0;

        // Picks the largest of the left, top, right and bottom gaps. Ties go to the earlier side,
        // and if no gap is positive, left is used.
        for (int i = 0; i < margins.length; i++) {

            if (margins[i] > maxValue) {

                maxValue = margins[i];
                maxIndex = i;
            }
        }

        // The space given to the companion is half the widest gap, capped at two buttons plus two
        // margins. Example: on a 1080 × 2160 screen, a 400 × 600 panel at 0,192 leaves a bottom
        // gap of 1368. With buttons of 143 and margins of 22, the cap is 330. The result is left
        // 375 and top 957.
        final int allotedSize = Math.min((maxValue / 2), ((buttonSize * 2) + (margin * 2)));

        int viewLeft = 48;
        int viewTop = 48;

        switch (maxIndex) {
            case 0://left
                viewLeft = (popupX / 2) - (allotedSize / 2);
                viewTop = (screenHeight / 2) - (allotedSize / 2);
                break;
            case 1://top
                viewLeft = (screenWidth / 2) - (allotedSize / 2);
                viewTop = (popupY / 2) - (allotedSize / 2);
                break;
            case 2://right
                viewLeft = popupX + measuredWidth + (allotedSize / 2);
                viewTop = (screenHeight / 2) - (allotedSize / 2);
                break;
            case 3://bottom
                viewLeft = (screenWidth / 2) - (allotedSize / 2);
                viewTop = popupY + measuredHeight + (allotedSize / 2);
                break;
        }

        return new int[]{viewLeft, viewTop};
    }

    /**
     * Brightness is treated on a 0–100 scale. Dark colours (50 or below) get an icon 40 brighter,
     * and lighter colours get 90 minus their brightness. So value 20 gives 60, value 80 gives 10,
     * and value 95 gives -5, which is clamped to 0.001.
     */
    private void updateButtonTint(int color) {

        final HsvColor hsvColor = new HsvColor(color);

        final float brightness = hsvColor.getValue();

        final int tintColor;

        if (brightness <= 50) {

            tintColor = hsvColor.withValue(clamp(brightness + 40));

        } else {

            tintColor = hsvColor.withValue(clamp(90 - brightness));
        }

        DrawableCompat.setTint(expandButton.getDrawable(), tintColor);

        DrawableCompat.setTint(compareButton.getDrawable(), tintColor);


    }

    /**
     * Keeps the value strictly inside 0–100, at 0.001 or more and 99.99 or less.
     */
    private static float clamp(float val) {

        return Math.max(0.001f, Math.min(99.99f, val));
    }

    /**
     * Returns the pixel size of one dp. It is added to the measured width so the content is not
     * clipped.
     */
    private static float dpToPx(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes depend on the shorter screen side in dp. Above 600 dp, buttons are 68 dp. From above
     * 400 up to 600 dp, buttons are 52 dp with 8 dp margins. Below 400 dp, buttons are 30 dp with
     * 4 dp margins and 9 sp text. Exactly 400 dp keeps 80 dp buttons and 12 dp margins. Returns
     * the density.
     */
    private float initDimensions() {

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        final float scale = displayMetrics.density;

        final float dpWidth = displayMetrics.widthPixels / scale;

        final float dpHeight = displayMetrics.heightPixels / scale;

        final float minWidth = Math.min(dpWidth, dpHeight);

        screenWidth = displayMetrics.widthPixels;

        screenHeight = displayMetrics.heightPixels;

        buttonSize = (int) ((80 * scale) + 0.5f);

        margin = (int) ((12 * scale) + 0.5f);

        if (minWidth > 600) {
            buttonSize = (int) ((68 * scale) + 0.5f);

        } else if (minWidth > 400 && minWidth <= 600) {

            margin = (int) ((8 * scale) + 0.5f);

            buttonSize = (int) ((52 * scale) + 0.5f);
        } else if (minWidth < 400) {

            margin = (int) ((4 * scale) + 0.5f);

            buttonSize = (int) ((30 * scale) + 0.5f);

            textSize = 9;
        }
        return scale;
    }

    /**
     * Same pattern as toggleCompare: opening closes any compare popup and places a new tile.
     * Closing only posts a dismiss_tile pair, and the reference is cleared later by the
     * tile_dismissed event.
     */
    private void toggleTile(ViewGroup parent, View view) {

        tileShown = !tileShown;

        if (tileShown) {

            final int[] location = new int[2];

            if (comparePopup != null) {

                comparePopup.dismiss();

                compareShown = false;

                compareButton.setImageResource(R.mipmap.ic_compare);

                updateButtonTint(color);
            }

            popupWindow.getContentView().getLocationOnScreen(location);

            final int initialX = location[0];

            final int initialY = location[1];

            final int[] xy = computePopupPosition(initialX, initialY);

            tilePopup = new ChosenTilePopup(context, parent, color, xy[0], xy[1], margin);

            // Called right after construction so the new tile lays itself out before it is used.
            tilePopup.updateTileLayout();

            expandButton.setImageResource(R.mipmap.ic_restoresize);

            updateButtonTint(color);

        } else {

            expandButton.setImageResource(R.mipmap.ic_resize);

            updateButtonTint(color);

            final StringPair event = new StringPair("show_color_popup", "dismiss_tile");

            EventBus.getDefault().post(event);

        }
    }

    /**
     * Saves the slider and option settings, then leaves the bus. The companion popups are closed
     * only if the inner window was still showing.
     */
    @Override
    public void dismiss() {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("p-color-spread-position", spreadPosition);
        editor.putBoolean("p-show-color-options", showColorOptions);
        editor.putBoolean("p-apply-selected-color", applySelectedColor);

        editor.apply();

        EventBus.getDefault().unregister(this);

        if (popupWindow != null && popupWindow.isShowing()) {

            popupWindow.dismiss();

            if (tilePopup != null) {

                tilePopup.dismiss();
                tilePopup = null;
            }

            if (comparePopup != null) {

                comparePopup.dismiss();
                comparePopup = null;
            }
        }
    }

    /**
     * A chosen colour from a Level event recolours both buttons and is marked as not coming from
     * the original image.
     */
    public void onEvent(Level chosenColor) {

        updateButtonTint(chosenColor.getLevel());

        expandButton.setBackgroundColor(chosenColor.getLevel());

        compareButton.setBackgroundColor(chosenColor.getLevel());

        color = chosenColor.getLevel();

        fromOriginal = false;
    }

    /**
     * Closes and drops the inner window, asks the tile popup to close through the bus, and leaves
     * the bus. Preferences are not written here.
     */
    public void dismissAll() {

        if (showColorOptions) {

            optionsGroup.setVisibility(View.VISIBLE);

        } else {

            optionsGroup.setVisibility(View.GONE);
        }

        if (popupWindow != null) {

            popupWindow.dismiss();
            popupWindow = null;
        }

        if (tilePopup != null) {

            final StringPair event = new StringPair("show_color_popup", "dismiss_tile");

            EventBus.getDefault().post(event);

            tilePopup = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Like the Level handler, but the colour is marked as coming from the original image.
     */
    public void onEvent(IntValue integer) {

        updateButtonTint(integer.getValue());

        expandButton.setBackgroundColor(integer.getValue());

        compareButton.setBackgroundColor(integer.getValue());

        fromOriginal = true;

        color = integer.getValue();
    }

    /**
     * Creates a compare popup at the coordinates carried by the event and replaces any reference
     * already held.
     */
    public void onEvent(PopupMovedEvent popupMovedEvent) {
        int popupX = popupMovedEvent.getX();
        int popupY = popupMovedEvent.getY();

        comparePopup = new ColorComparePopup(context, parentGroup, color, popupX, popupY, margin);
    }

    /**
     * Resets the expand button to its resize icon whenever a tile_dismissed pair arrives from
     * tile_popup.
     */
    public void onEvent(StringPair stringPair) {

        if (stringPair.getFirst().equals("tile_popup")) {

            if (stringPair.getSecond().equals("tile_dismissed")) {

                expandButton.setImageResource(R.mipmap.ic_resize);

                updateButtonTint(color);

                // Only while a tile is held: the compare popup posts the same pair when it
                // closes, also from toggleTile just before the new tile opens.
                if (tilePopup != null) {

                    tilePopup = null;
                    tileShown = false;
                }
            }
        }
    }

    /**
     * Leaves the bus and hides only the inner window.
     */
    public void onEvent(DismissEvent dismissEvent) {

        EventBus.getDefault().unregister(this);

        if (popupWindow != null && popupWindow.isShowing()) {

            popupWindow.dismiss();
        }
    }
}

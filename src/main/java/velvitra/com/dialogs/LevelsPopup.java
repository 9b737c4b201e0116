package velvitra.com.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Objects;

import velvitra.com.ExpandableHeightGridView;
import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.events.Amount;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.LabelledFlags;

/**
 * Floating, draggable strip of tone-level swatches. Tapping a swatch toggles its selection, and
 * the SHOW button posts the selection as LabelledFlags. The popup shown is the inner popupWindow.
 * Its screen position is kept separately for portrait and landscape and saved to preferences in
 * dismiss.
 */
public class LevelsPopup extends PopupWindow {
    private final Context context;
    private final PopupWindow popupWindow;
    private final View contentView;
    private final ViewGroup anchor;
    private final LinearLayout container;
    private final LevelsAdapter adapter;
    private final ExpandableHeightGridView levelsGrid;
    private final LinearLayout gridWrapper;
    private final AppCompatButton updateButton;

    private int portraitX = 30;
    private int portraitY = 120;
    private int landscapeX = 30;
    private int landscapeY = 120;
    private int orientation;
    private int gridCellSize = 80; // grid cell dimensions in pixels
    private int buttonHeight = 48;
    private int maxColumns = 3;
    private int padding;
    private int textSize = 12; //sp
    private final float density;
    private float availableWidth; // screen width minus the scrollbar size
    private float availableHeight; // screen height minus the status bar

    private float toneMin = 0.001f;
    private float toneMax = 0.999f;
    private int colorType = 0; //0: greyscale levels, otherwise the saturation is used
    private float hue = 12.0f; // hue of the level colours
    private float saturation = 38.0f; //saturation percent

    private ArrayList<LevelItem> levelItems; //set of colours displayed

    @SuppressLint("ClickableViewAccessibility")
    public LevelsPopup(Context context, ViewGroup anchor, boolean[] flags) {
        this.context = context;
        this.anchor = anchor;
        // levelItems must exist before the adapter is created, since getCount and getView read it.
        readNotanSettings(flags);

        // Inflate the popup layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        container = inflater.inflate(R.layout.popup_levels, null).findViewById(R.id.popupLevelsLayout);
        // The container, padded and laid out below, is the content shown.
        contentView = container;
        levelsGrid = contentView.findViewById(R.id.levelsGridView);
        gridWrapper = contentView.findViewById(R.id.levelsGridWrapper);
        updateButton = contentView.findViewById(R.id.levelsUpdate);

        loadPreferences();
        // Must run after levelsGrid is found, because it reads the grid's scrollbar size. The
        // density it returns is needed for the text paint below and for layoutGrid.
        density = computeSizes();
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize * density);
        String text = "SHOW";
        float textWidth = textPaint.measureText(text);
        // The button is twice the measured width of the SHOW label, to leave room around the text.
        int minWidth = (int) (textWidth * 2);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(minWidth, buttonHeight);
        updateButton.setLayoutParams(buttonParams);
        container.setPadding(padding, padding, padding, padding);

        layoutGrid();
        adapter = new LevelsAdapter(context);
        levelsGrid.setAdapter(adapter);
        levelsGrid.setOnItemClickListener(this::toggleLevel);

        // Initialize the popup window
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        // Set elevation for shadow on API 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5);
        }
        EventBus.getDefault().register(this);

        // Show it from a background thread through the main thread handler
        Handler handler = new Handler();
        // post queues the show on the handler's thread, so it runs after the constructor returns.
        // The Handler binds to the constructing thread's looper, so the constructor must run on a
        // looper thread.
        Thread runThread = new Thread(() -> {
            showDelayed(handler, anchor);
        });
        runThread.start();

        // Drag the popup around
        contentView.setOnTouchListener(new View.OnTouchListener() {
            int initialX;
            int initialY;
            int initialTouchX;
            int initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Record the touch coordinates.
                        initialTouchX = (int) event.getX();
                        initialTouchY = (int) event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Calculate new coordinates for the popup window.
                        initialX = (int) event.getRawX() - initialTouchX;
                        initialY = (int) event.getRawY() - initialTouchY;
                        // Width and height of -1 keep the current size; only the position changes.
                        popupWindow.update(initialX, initialY, -1, -1, true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Store the final position for the current orientation.
                        int[] finalCoord = new int[2];
                        popupWindow.getContentView().getLocationOnScreen(finalCoord);
                        int x = finalCoord[0];
                        int y = finalCoord[1];
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitX = x;
                            portraitY = y;
                        } else {
                            landscapeX = x;
                            landscapeY = y;
                        }
                        break;
                }
                // Consuming the down event is what makes MOVE and UP reach this listener.
                return true;
            }
        });

        // BUTTON TOUCH LISTENER
        updateButton.setOnTouchListener(this::onUpdateButtonTouch);

        EventBus.getDefault().post(new Amount(2));
    }

    private boolean onUpdateButtonTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down and up consumes the gesture, so the button's own click
                // handling never runs. The tint marks the pressed state.
                updateButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                updateButton.getBackground().clearColorFilter();
                updateButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColor),
                        PorterDuff.Mode.SRC_IN);
                // Has a fixed length of ten, so more than ten levels would overflow this loop.
                boolean[] flags = {false, false, false, false, false, false, false, false, false, false};
                for (int i = 0; i < levelItems.size(); i++) {
                    if (levelItems.get(i).isSelected()) {
                        flags[i] = true;
                    }
                }
                // The label tells receivers where the flags came from.
                EventBus.getDefault().post(new LabelledFlags("LevelsPopup", flags));
                return true;
        }
        return false;
    }

    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        portraitX = prefs.getInt("p-levels-pop-x-portrait", 30);
        portraitY = prefs.getInt("p-levels-pop-y-portrait", 120);
        landscapeX = prefs.getInt("p-levels-pop-x-landscape", 30);
        landscapeY = prefs.getInt("p-levels-pop-y-landscape", 120);
        maxColumns = prefs.getInt("p-notan-levels", 3);
        orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridCellSize = prefs.getInt("p-portrait-small-grid-size", 80);
        } else {
            gridCellSize = prefs.getInt("p-landscape-small-grid-size", 80);
        }
    }

    private void readNotanSettings(boolean[] flags) {
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        int levels = prefs.getInt("p-notan-levels", 3);
        int toneLo = prefs.getInt("p-notan-tonebar-index", 80);
        // Tonebar index 0 gives 0.5 and index 100 gives 0.0. Lower indexes therefore raise the
        // darkest level.
        toneMin = 0.5f - toneLo * 0.5f / 100f; //range 0.5-0, 0-100%
        int toneHi = prefs.getInt("p-notan-tintbar-index", 20);
        // Tintbar index 100 gives 0.5 and index 0 gives 1.0. The default indexes, 80 and 20 as the
        // app's first run writes them, give toneMin 0.1 and toneMax 0.9.
        toneMax = 1f - toneHi * 0.5f / 100f;   //range 1-0.5, 0-100%
        colorType = prefs.getInt("p-notan-color-type", 0);
        hue = prefs.getFloat("p-custom-hue", 12.0f);
        saturation = prefs.getFloat("p-custom-sat", 38.0f);
        buildLevels(levels, flags);
    }

    /**
     * Function
     * layoutGrid
     * purpose
     * set dimensions for the levelsGrid gridview and the parent container for the current orientation
     */
    private void layoutGrid() {
        int sidePadding;
        float updateButtonWidth = 0;
        int cols;
        int rows;
        orientation = context.getResources().getConfiguration().orientation;
        // 23 dp on each side, rounded to pixels and doubled. At density 2 this is 46 * 2 = 92 px.
        sidePadding = (int) (23 * density + 0.5f) *2;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize * density);
            String text = "SHOW";
            updateButtonWidth = textPaint.measureText(text);
            //extra padding around the text
            cols = (int) (availableWidth - updateButtonWidth * 1.5 - sidePadding)/gridCellSize;
            rows = 1;
        } else {
            //portrait and landscape require variations depending on the orientation
            rows = (int) (availableHeight - (buttonHeight *1.5) - sidePadding) / gridCellSize;
            cols = 1;
        }
        //handle layout
        int width;
        int height;
        int wrapperWidth;
        int wrapperHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            container.setOrientation(LinearLayout.HORIZONTAL);
            gridWrapper.setOrientation(LinearLayout.HORIZONTAL);

            // Never lays out more columns than the stored level count, nor more than fit on
            // screen.
            if (maxColumns < cols) {
                width = gridCellSize * maxColumns;
                levelsGrid.setNumColumns(maxColumns);
            } else {
                width = gridCellSize * cols;
                levelsGrid.setNumColumns(cols);
            }
            height = gridCellSize;
            // Leaves room beside the grid for the button, 1.5 times its label width.
            wrapperWidth = width + (int)(updateButtonWidth * 1.5);
            wrapperHeight = height;

        } else {
            container.setOrientation(LinearLayout.VERTICAL);
            gridWrapper.setOrientation(LinearLayout.VERTICAL);

            // In landscape the level count caps rows instead of columns.
            if (maxColumns < rows) {
                height = gridCellSize * maxColumns;
            } else {
                height = gridCellSize * rows;
            }
            levelsGrid.setNumColumns(1);
            wrapperWidth = gridCellSize;
            width = gridCellSize;
            wrapperHeight = height + buttonHeight;
        }

        //set size of levelsGrid
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(width, height);
        levelsGrid.setLayoutParams(gridParams);
        //reset parent container layout to suit the children size. The container is the popup's
        // content and the popup's own frame lays it out, so the size is given as a minimum.
        container.setMinimumWidth(wrapperWidth);
        container.setMinimumHeight(wrapperHeight);
    }

    /**
     * Function
     * clampPercent
     * clamp a percent value between 0.001 and 99.99
     * @param value float percent value
     * @return clamped float percent
     */
    private static float clampPercent(float value) {
        return Math.max(0.001F, Math.min(99.99F, value));
    }

    /**
     * Function
     * buildLevels
     * purpose
     * assemble the list of level items and set their selection according to flags
     * @param levels integer number of levels
     * @param flags boolean[] selection state of each level
     */
    private void buildLevels(int levels, boolean[] flags) {
        // Clear existing items or initialize list
        if (levelItems != null) {
            levelItems.clear();
        } else {
            levelItems = new ArrayList<>(levels);
        }

        // Calculate brightness increment between levels
        float valueStep = (toneMax - toneMin) / (levels - 1);

        float lightness;
        float sat = saturation;
        for (int i = 0; i < levels; i++) {
            // HsvColor takes lightness as a percent, so the 0..1 tone is scaled by 100.
            lightness = (toneMin + (i * valueStep)) * 100f;
            float[] hsl = new float[3];
            hsl[0] = hue;
            if (colorType == 0) { //greyscale
                // Zero saturation yields grey whatever the hue.
                hsl[1] = 0.0f;
            } else {
                hsl[1] = sat;
            }
            hsl[2] = lightness;

            HsvColor color = new HsvColor(hsl);
            LevelItem item = new LevelItem(i, color.toColor(), i < flags.length && flags[i]);
            levelItems.add(item);
        }
    }

    /**
     * Function
     * computeSizes
     * purpose
     * set preferential sizes, use display metrics to override and provide suitable size of Views
     * @return float density; also sets the available area, grid cell, button, padding and text sizes
     */
    private float computeSizes() {
        final float scale;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        scale = displayMetrics.density;
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float widthDp = width / scale;
        float heightDp = height / scale;
        availableWidth = width - levelsGrid.getScrollBarSize();
        availableHeight = displayMetrics.heightPixels - getStatusBarHeight();
        float smallestWidth = Math.min(widthDp, heightDp);

        gridCellSize = (int) (100 * scale + 0.5f);
        buttonHeight = (int) (86 * scale + 0.5f);
        padding = (int) (12 * scale + 0.5f);
        //adjust sizes to the smallest screen width in dp:
        if (smallestWidth > 600) {
            //tablet
            gridCellSize = (int) (80 * scale + 0.5f);
            buttonHeight = (int) (68 * scale + 0.5f);
            padding = (int) (12 * scale + 0.5f);
        } else if (smallestWidth > 400 && smallestWidth <= 600) {
            //phon xl
            gridCellSize = (int) (56 * scale + 0.5f);
            buttonHeight = (int) (52 * scale + 0.5f);
            padding = (int) (8 * scale + 0.5f);
        } else if (smallestWidth < 400) {
            //phone
            gridCellSize = (int) (35 * scale + 0.5f);
            buttonHeight = gridCellSize;
            padding = (int) (4 * scale + 0.5f);
            // Applied before the constructor sets the button text size, so phones get 9 sp text.
            textSize = 9;
        }
        return scale;
    }

    /**
     * Function
     * getStatusBarHeight
     * @return integer describing the height of the internal device status bar in pixels
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, and the status bar height is then
        // taken as 0.
        if (resourceId > 0) {
            result = this.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Function
     * showPopup
     * purpose
     * Show the popup screen at the specified location
     */
    private void showPopup() {
        // Measure the dialog to get its natural width and height
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        // Set the measured size as the PopupWindow's width and height
        popupWindow.setContentView(contentView);
        // Resizes the already shown window to the remeasured content.
        popupWindow.update(width, height);

        //the default position 30,120 is given in dp
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Only the untouched default 30,120 is scaled from dp. Positions stored after a drag
            // come from getLocationOnScreen and are already pixels.
            if (portraitX == 30 && portraitY == 120) {
                portraitX = (int) (portraitX * density + 0.5f);
                portraitY = (int) (portraitY * density + 0.5f);
            }
            popupWindow.update(portraitX, portraitY, -1, -1);
        } else {
            if (landscapeX == 30 && landscapeY == 120) {
                landscapeX = (int) (landscapeX * density + 0.5f);
                landscapeY = (int) (landscapeY * density + 0.5f);
            }
            popupWindow.update(landscapeX, landscapeY, -1, -1);
        }
    }

    /**
     * Function
     * toggleLevel
     * purpose
     * On clicking an item, toggle the level and refresh the adapter
     */
    private void toggleLevel(AdapterView<?> parent, View view, int index, long id) {
        boolean flag = levelItems.get(index).isSelected();
        LevelItem item = levelItems.get(index);
        item.setSelected(!flag);
        levelItems.set(index, item);
        adapter.notifyDataSetChanged();
    }

    private void showDelayed(Handler handler, ViewGroup anchor) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Measure the dialog to get its natural width and height
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int width = contentView.getMeasuredWidth();
                int height = contentView.getMeasuredHeight();
                // Set the measured size as the PopupWindow's width and height
                popupWindow.setContentView(contentView);
                popupWindow.setWidth(width);
                popupWindow.setHeight(height);
                //the default position 30,120 is given in dp
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (portraitX == 30 && portraitY == 120) {
                        portraitX = (int) (portraitX * density + 0.5f);
                        portraitY = (int) (portraitY * density + 0.5f);
                    }
                    popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, portraitX, portraitY);
                } else {
                    if (landscapeX == 30 && landscapeY == 120) {
                        landscapeX = (int) (landscapeX * density + 0.5f);
                        landscapeY = (int) (landscapeY * density + 0.5f);
                    }
                    popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, landscapeX, landscapeY);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Save the popup positions for both orientations.
        editor.putInt("p-levels-pop-x-portrait", portraitX);
        editor.putInt("p-levels-pop-y-portrait", portraitY);
        editor.putInt("p-levels-pop-x-landscape", landscapeX);
        editor.putInt("p-levels-pop-y-landscape", landscapeY);
        // apply writes in the background without blocking dismiss.
        editor.apply();

        // Unregistering here matches the single registration in the constructor.
        EventBus.getDefault().unregister(this);
        popupWindow.dismiss();
    }

    public void onEvent(DismissEvent m) {
        dismiss();
    }

    public void refreshLayout() {
        computeSizes();
        layoutGrid();
        // Posting waits for the new layout params before the popup is measured and resized.
        contentView.post(this::showPopup);
    }

    /**
     * Function
     * onEvent
     * purpose
     * set selected levels according to the event message
     * @param msg LabelledFlags with a label and a flags array of levels
     */
    public void onEvent(LabelledFlags msg) {
        // Only flags from NotanImageFragment are applied. This popup is itself registered, so it
        // also receives its own "LevelsPopup" posts, and this check ignores them.
        if (msg.getLabel().equals("NotanImageFragment")) {
            boolean[] flags = msg.getFlags();
            // Levels past the end of the incoming flags are unselected.
            for (int i = 0; i < levelItems.size(); i++) {
                LevelItem item = levelItems.get(i);
                item.setSelected(i < flags.length && flags[i]);
            }
            adapter.notifyDataSetChanged();
            // Setting the adapter again makes the grid rebuild every cell, so borders are added or
            // removed at once.
            levelsGrid.setAdapter(adapter);
        }
    }

    /**
     * Inner class description
     * LevelItem - 'data objects' for the grid items
     *
     */
    private static class LevelItem {
        int color;
        boolean selected;

        LevelItem(int level, int color, boolean selected) {
            this.color = color;
            this.selected = selected;
        }

        private int getColor() {
            return color;
        }

        private boolean isSelected() {
            return selected;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Inner class
     * LevelsAdapter
     * purpose
     * Simplistic BaseAdapter showing a card for each level.
     */
    class LevelsAdapter extends BaseAdapter {
        private final Context context;  //current context in which it has been created

        LevelsAdapter(Context context) {
            this.context = context;
        }

        CardView card;

        @Override
        public int getCount() {
            return levelItems.size();
        }

        @Override
        public Object getItem(int i) {
            return card;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                card = new CardView(context);
                // Cells are square at the current grid cell size, matching the grid dimensions set
                // in layoutGrid.
                card.setLayoutParams(new AbsListView.LayoutParams(gridCellSize, gridCellSize));
                card.setUseCompatPadding(true);
                // 6dp content padding
                final float scale = context.getResources().getDisplayMetrics().density;
                int pixels = (int) (6 * scale + 0.5f);
                card.setContentPadding(pixels, pixels, pixels, pixels);
                card.setRadius(2);
                card.isClickable();
            } else {
                card = (CardView) convertView;
            }

            int levelColor = levelItems.get(i).getColor();
            card.setCardBackgroundColor(levelColor);

            // draw border around the image
            if (levelItems.get(i).isSelected()) {
                ImageView imageView = new ImageView(context);
                // mutate() gives this card its own stroke; the loaded drawable state is shared.
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.value_card, null).mutate();
                //cast the drawable variable to a GradientDrawable
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                final float scale = context.getResources().getDisplayMetrics().density;
                int pixels = (int) (6 * scale + 0.5f);
                HsvColor color = new HsvColor(levelColor);
                float lightness = color.getValue();
                // Border lightness contrasts with the swatch. Lightness 20 gives a border at 60,
                // 55 gives 5, and 80 gives -20, which is clamped to 0.001.
                if (lightness <= 50) {
                    gradientDrawable.setStroke(pixels, color.withValue(clampPercent(lightness + 40)));
                } else {
                    gradientDrawable.setStroke(pixels, color.withValue(clampPercent(60 - lightness)));
                }
                imageView.setImageDrawable(drawable);
                card.addView(imageView);
            } else {
                // Unselected cells drop every child view, which removes any border image added
                // while the cell was selected.
                card.removeAllViews();
            }
            return card;
        }
    }
}

/*
 * Shows a draggable floating panel with the chosen color, a button painted with its complement
 * blend, and a button painted with a nine-stop hue spread, and remembers where the user dropped it
 * for each orientation. The constructor inflates the layout, sizes and shows an inner PopupWindow
 * at a saved or supplied position, and registers with the default EventBus. After that, the
 * onEvent overloads either recolor everything through applyColor or close the window. Three mode
 * flags decide what the large expanded view draws, and the click handlers switch between them.
 * Every gradient is built by a ShaderFactory, so it reads the current color and widths only when
 * the drawable is resized.
 */
package velvitra.com.dialogs;

import androidx.core.graphics.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.events.IntValue;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.Amount;
import velvitra.com.events.Level;
import velvitra.com.events.StringPair;

public class ChosenTilePopup extends PopupWindow {

    /**
     * This inner window, not this object, is the one shown, dragged and closed; dismiss and the
     * event handlers all act on this field.
     */
    private final PopupWindow popupWindow;
    /**
     * The current base color; the shader factories read this field at resize time, so a gradient
     * redrawn later uses whatever value it holds then.
     */
    private int color;
    /**
     * Always the complement of color; applyColor recomputes it together with color so the two stay
     * paired.
     */
    private int accentColor;

    private final ImageButton complementsButton;
    private final ImageButton triadsButton;
    private final ImageButton chosenColorButton;
    private final LinearLayout colorButtonsLayout;
    private final ImageView expandedColorView;
    /**
     * The right end of the gradients in the expanded view, copied from the button row's width on
     * each click or recolor; it is 0 if the row has not been laid out yet.
     */
    private int expandedWidth;
    /**
     * Mode flags for the expanded view, starting in solid mode. Turning one on clears the other
     * two, and turning one off leaves all three false.
     */
    private boolean solidMode = true;
    private boolean complementsMode = false;
    private boolean triadsMode = false;
    /**
     * Saved screen positions for each orientation; a pair of 0 and 0 is treated as "nothing
     * saved", so a real drop at exactly 0,0 is not restored.
     */
    private int portraitX;
    private int portraitY;
    private int landscapeX;
    private int landscapeY;
    private final Context context;
    /**
     * Captured once at construction; it picks both the restore branch and the preference keys the
     * drag writes.
     */
    private final int orientation;

    /**
     * x and y are the fallback position when nothing is saved for the current orientation; width
     * is applied as padding on all four sides of the inflated group.
     */
    ChosenTilePopup(Context context, ViewGroup parent, int imageColor, int x, int y, int width) {

        this.context = context;

        //----- Inflate Layout -----
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout once only to obtain the popupChosenTile group, which then acts as
        // the parent for the second inflate. Because attachToRoot is false, the container gets
        // layout params from that parent without being added to it.
        ViewGroup popupContent = Objects.requireNonNull(layoutInflater).inflate(R.layout.popup_chosen_tile, null)
                .findViewById(R.id.popupChosenTile);
        View container = layoutInflater.inflate(R.layout.popup_chosen_tile, popupContent, false);

        //----- Identify Color Buttons -----
        colorButtonsLayout = container.findViewById(R.id.layout_color_buttons);
        expandedColorView = container.findViewById(R.id.expanded_color);

        //----- Set Chosen Color -----
        color = imageColor;
        expandedColorView.setBackgroundColor(imageColor);

        // Seeds the accent so the complement gradients have a second color before any recolor
        // event arrives.
        accentColor = new HsvColor(imageColor).getComplementColor();

        //----- Identify Content Views -----
        complementsButton = container.findViewById(R.id.btn_complements);
        triadsButton = container.findViewById(R.id.btn_triads);
        chosenColorButton = container.findViewById(R.id.btn_chosen_color);

        //----- Set Chosen Color -----
        chosenColorButton.setBackgroundColor(imageColor);

        // This padding goes on the first inflated group, which is never set as the window content.
        popupContent.setPadding(width,width,width,width);

        //----- Initialize Popup Window (touchable area) -----
        popupWindow = new PopupWindow(context);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Measures with no constraints to get the natural width before showing. The window width
        // adds one dp in pixels; for example, density 2.0 with a measured width of 300 gives 302.
        container.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        popupWindow.setWidth((int)dpToPixels(context) + container.getMeasuredWidth());
        popupWindow.setContentView(container);

        //----- Setup Popup Window Features -----
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The window neither takes focus nor closes on outside touches, so it stays open until
        // code dismisses it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        // Registers before showing so that color and dismiss events reach the onEvent overloads
        // from the start; dismiss and the close handlers undo this.
        EventBus.getDefault().register(this);

        // Must run before the orientation branches, which test the loaded fields.
        loadPopupPosition();
        orientation = context.getResources().getConfiguration().orientation;

        // Fires on every way the inner window closes, telling other subscribers that the tile
        // panel is gone.
        popupWindow.setOnDismissListener(() -> EventBus.getDefault().post(new StringPair("tile_popup", "tile_dismissed")));

        // Shows the window only when the orientation is portrait or landscape; any other
        // configuration value matches neither branch, so the window is not shown.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (portraitX == 0 && portraitY == 0){
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
            } else {
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, portraitX, portraitY);
            }
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeX == 0 && landscapeY == 0){
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
            } else {
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, landscapeX, landscapeY);
            }
        }

        //----- Setup touch listener -----
        container.setOnTouchListener(new View.OnTouchListener() {

            // Kept in the listener across the events of one gesture: the grab offset from
            // ACTION_DOWN is reused by each ACTION_MOVE.
            int lastMovedX;
            int lastMovedY;
            int initialTouchX;
            int initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // These are coordinates local to the container, so they record where
                        // inside the panel the finger went down.
                        initialTouchX = (int) event.getX();
                        initialTouchY = (int) event.getY();

                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Subtracting the grab offset from the raw screen position keeps the same
                        // point of the panel under the finger. For example, a grab at (20,10) with
                        // the finger at raw (300,400) moves the window to (280,390).
                        lastMovedX = (int) event.getRawX() - initialTouchX;
                        lastMovedY = (int) event.getRawY() - initialTouchY;
                        // Passing -1 for width and height keeps the current size, and true forces
                        // the update to apply.
                        popupWindow.update(lastMovedX, lastMovedY, -1, -1, true);

                        break;
                    case MotionEvent.ACTION_UP:

                        //----- Get popup window's x and y coordinates -----
                        int[] location = new int[2];
                        // Reads where the content actually ended up on screen rather than trusting
                        // lastMoved, then stores it in the fields and in preferences for the next
                        // popup.
                        popupWindow.getContentView().getLocationOnScreen(location);
                        int popupX = location[0];
                        int popupY = location[1];

                        if (ChosenTilePopup.this.orientation == Configuration.ORIENTATION_PORTRAIT){
                            portraitX = popupX;
                            portraitY = popupY;
                            SharedPreferences.Editor editor =
                                    ChosenTilePopup.this.context.getSharedPreferences(
                                            "myAppPrefs",Context.MODE_PRIVATE).edit();
                            editor.putInt("p-tile-pop-x-portrait", portraitX);
                            editor.putInt("p-tile-pop-y-portrait", portraitY);
                            // apply writes asynchronously, so the drag does not wait on storage.
                            editor.apply();
                        } else {
                            landscapeX = popupX;
                            landscapeY = popupY;
                            SharedPreferences.Editor editor =
                                    ChosenTilePopup.this.context.getSharedPreferences(
                                            "myAppPrefs",Context.MODE_PRIVATE).edit();
                            editor.putInt("p-tile-pop-x-landscape", landscapeX);
                            editor.putInt("p-tile-pop-y-landscape", landscapeY);
                            editor.apply();
                        }
                        break;
                }
                // Returning true for every action keeps the container receiving the rest of the
                // gesture after ACTION_DOWN, which the drag needs.
                return true;
            }
        });

        chosenColorButton.setOnClickListener(ChosenTilePopup.this::onChosenColorClicked);

        complementsButton.setOnClickListener(ChosenTilePopup.this::onComplementsClicked);

        triadsButton.setOnClickListener(ChosenTilePopup.this::onTriadsClicked);

        // Announces to other subscribers, once setup is finished, that this panel is open.
        EventBus.getDefault().post(new Amount(2));
    }

    /**
     * Central recolor path for incoming color events. It updates the color and accent, repaints
     * both buttons, and then redraws the expanded view according to whichever mode flag is set.
     */
    private void applyColor(int newColor){

        color = newColor;

        expandedColorView.setBackgroundColor(color);
        chosenColorButton.setBackgroundColor(color);

        // Matches the expanded view's width to the button row as it is laid out now.
        expandedWidth = colorButtonsLayout.getWidth();
        ViewGroup.LayoutParams layoutParams = expandedColorView.getLayoutParams();
        layoutParams.width = expandedWidth;

        HsvColor currentColor = new HsvColor(color);
        accentColor = currentColor.getComplementColor();

        // Complement gradient for the button, running horizontally from 0 to the button width.
        // With stops at 0.25, 0.5 and 0.75 and CLAMP, a 200-pixel button is solid base up to 50,
        // shows the blend at 100 and is solid accent from 150.
        ShapeDrawable.ShaderFactory sf1 = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {

                float[] complementsPositions = new float[] { 0.25f, 0.5f, 0.75f };
                int mixColor = ColorUtils.blendARGB(color,accentColor, 0.5f);
                int[] complementsColors = new int[]{ color , mixColor, accentColor };

                return new LinearGradient(0,height, complementsButton.getWidth(), height, complementsColors,
                        complementsPositions, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint1 = new PaintDrawable();
        paint1.setShape(new RectShape());
        paint1.setShaderFactory(sf1);
        complementsButton.setBackground(paint1);

        // Hue offsets of 160 down to 40 and of 320 down to 200 surround the unrotated base color,
        // which sits in the middle of the array.
        int color0 = currentColor.rotateHue(160f);
        int color1 = currentColor.rotateHue(120f);
        int color2 = currentColor.rotateHue(80f);
        int color3 = currentColor.rotateHue(40f);

        int color5 = currentColor.rotateHue(320f);
        int color6 = currentColor.rotateHue(280f);
        int color7 = currentColor.rotateHue(240f);
        int color8 = currentColor.rotateHue(200f);

        int[] triadsColors = new int[] { color0, color1, color2, color3, color, color5, color6, color7, color8 };

        ShapeDrawable.ShaderFactory sf2 = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                // Neighbouring stops are 0.08 apart, but the base color at 0.50 has a 0.18 run on
                // each side, so it takes the widest stretch at the centre.
                float[] triadsPositions = new float[] { 0.08f, 0.16f, 0.24f, 0.32f, 0.50f, 0.68f, 0.76f, 0.84f, 0.92f };
                return new LinearGradient(0,height, triadsButton.getWidth(), height, triadsColors,
                        triadsPositions, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint2 = new PaintDrawable();
        paint2.setShape(new RectShape());
        paint2.setShaderFactory(sf2);
        triadsButton.setBackground(paint2);

        //----- Apply new color to expanded layout -----
        if (solidMode) expandedColorView.setBackgroundColor(color);

        // Uses the same stops as the button gradient but stretches them over the expanded view's
        // width instead.
        if (complementsMode){

            //----- Generate complements based on new color -----
            ShapeDrawable.ShaderFactory shaderFactory3 = new ShapeDrawable.ShaderFactory() {

                @Override
                public Shader resize(int width, int height) {

                    float[] complementsPositions = new float[] { 0.25f, 0.5f, 0.75f };
                    int mixColor = ColorUtils.blendARGB(color,accentColor, 0.5f);
                    int[] complementsColors = new int[]{ color , mixColor, accentColor };

                    return new LinearGradient(0,height, expandedWidth, height, complementsColors,
                            complementsPositions, Shader.TileMode.CLAMP);
                }
            };
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(shaderFactory3);
            expandedColorView.setBackground(paint);
        }

        // Reuses the triadsColors array computed above, so the expanded view and the triads button
        // show the same nine colors.
        if (triadsMode){

            //----- Generate triads based on new color -----
            ShapeDrawable.ShaderFactory shaderFactory4 = new ShapeDrawable.ShaderFactory() {

                @Override
                public Shader resize(int width, int height) {
                    float[] triadsPositions = new float[] { 0.08f, 0.16f, 0.24f, 0.32f, 0.50f, 0.68f, 0.76f, 0.84f, 0.92f };
                    return new LinearGradient(0,height, expandedWidth, height, triadsColors,
                            triadsPositions, Shader.TileMode.CLAMP);
                }
            };
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(shaderFactory4);
            expandedColorView.setBackground(paint);
        }
    }

    /**
     * Converts exactly one dp to pixels with the current display metrics; callers scale or add the
     * result themselves.
     */
    private static float dpToPixels(Context context){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Toggles solid mode and clears the other modes only when it turns on. In both cases it
     * repaints the expanded view and the button with the plain current color.
     */
    private void onChosenColorClicked(View view) {

        solidMode = !this.solidMode;
        //----- Close other submenus -----
        if (solidMode) {
            complementsMode = false;
            triadsMode = false;
        }

        //----- Apply chosen color to expanded layout -----
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);
        expandedColorView.setBackground(colorDrawable);

        chosenColorButton.setBackgroundColor(color);

        //----- Adjust expanded color view width to fit color buttons -----
        expandedWidth = colorButtonsLayout.getWidth();
        ViewGroup.LayoutParams layoutParams = expandedColorView.getLayoutParams();
        layoutParams.width = expandedWidth;
    }

    /**
     * Toggles complement mode and clears the other two modes when it turns on. It then paints the
     * complement gradient on both the expanded view and the complements button.
     */
    private void onComplementsClicked(View view) {

        complementsMode = !this.complementsMode;

        //----- Close other submenus -----
        if (complementsMode){
            solidMode = false;
            triadsMode = false;
        }

        //----- Adjust expanded color view width to fit color buttons -----
        expandedWidth = colorButtonsLayout.getWidth();
        ViewGroup.LayoutParams layoutParams = expandedColorView.getLayoutParams();
        layoutParams.width = expandedWidth;

        //----- Generate complements based on new color -----
        ShapeDrawable.ShaderFactory shaderFactory3 = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {

                float[] complementsPositions = new float[] { 0.25f, 0.5f, 0.75f };
                int mixColor = ColorUtils.blendARGB(color,accentColor, 0.5f);
                int[] complementsColors = new int[]{ color , mixColor, accentColor };

                return new LinearGradient(0,height, expandedWidth, height, complementsColors,
                        complementsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory3);
        expandedColorView.setBackground(paint);

        //----- Generate complements based on new color -----
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {

                float[] complementsPositions = new float[] { 0.25f, 0.5f, 0.75f };
                int mixColor = ColorUtils.blendARGB(color,accentColor, 0.5f);
                int[] complementsColors = new int[]{ color , mixColor, accentColor };

                return new LinearGradient(0,height, complementsButton.getWidth(), height, complementsColors,
                        complementsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint1 = new PaintDrawable();
        paint1.setShape(new RectShape());
        paint1.setShaderFactory(shaderFactory);
        complementsButton.setBackground(paint1);
    }

    /**
     * Toggles triad mode the same way, rebuilds the nine hue stops from the current color, and
     * paints them over both the expanded view and the triads button.
     */
    private void onTriadsClicked(View v) {

        triadsMode = !triadsMode;

        //----- Close other submenus -----
        if (triadsMode) {
            solidMode = false;
            complementsMode = false;
        }

        //----- Adjust expanded layout width to fit color buttons -----
        expandedWidth = colorButtonsLayout.getWidth();
        ViewGroup.LayoutParams layoutParams = expandedColorView.getLayoutParams();
        layoutParams.width = expandedWidth;

        // Recomputed on every click because color may have changed through an event since the last
        // build.
        HsvColor currentColor = new HsvColor(color);

        int color0 = currentColor.rotateHue(160f);
        int color1 = currentColor.rotateHue(120f);
        int color2 = currentColor.rotateHue(80f);
        int color3 = currentColor.rotateHue(40f);

        int color5 = currentColor.rotateHue(320f);
        int color6 = currentColor.rotateHue(280f);
        int color7 = currentColor.rotateHue(240f);
        int color8 = currentColor.rotateHue(200f);

        int[] triadsColors = new int[] { color0, color1, color2, color3, color,
                color5, color6, color7, color8 };

        // Spans expandedWidth, so the nine stops spread across the whole expanded view.
        ShapeDrawable.ShaderFactory sf4 = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                float[] triadsPositions = new float[] { 0.08f, 0.16f, 0.24f, 0.32f, 0.50f, 0.68f, 0.76f, 0.84f, 0.92f };
                return new LinearGradient(0,height, expandedWidth, height, triadsColors,
                        triadsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint2 = new PaintDrawable();
        paint2.setShape(new RectShape());
        paint2.setShaderFactory(sf4);
        expandedColorView.setBackground(paint2);

        // Same colors and stops as the expanded view's factory, but ending at the triads button's
        // own width.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                float[] triadsPositions = new float[] { 0.08f, 0.16f, 0.24f, 0.32f, 0.50f, 0.68f, 0.76f, 0.84f, 0.92f };
                return new LinearGradient(0,height, triadsButton.getWidth(), height, triadsColors,
                        triadsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint3 = new PaintDrawable();
        paint3.setShape(new RectShape());
        paint3.setShaderFactory(sf);
        triadsButton.setBackground(paint3);
    }

    /**
     * Missing keys read as 0, which the constructor treats as "no saved position" and replaces
     * with the supplied x and y.
     */
    private void loadPopupPosition() {

        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);

        portraitX = prefs.getInt("p-tile-pop-x-portrait", 0);
        portraitY = prefs.getInt("p-tile-pop-y-portrait", 0);

        landscapeX = prefs.getInt("p-tile-pop-x-landscape", 0);
        landscapeY = prefs.getInt("p-tile-pop-y-landscape", 0);
    }

    /**
     * Unregisters first so no further events reach this panel, then closes the inner window only
     * if it is still showing. Closing it fires the dismiss listener set in the constructor.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    /**
     * A Level event carries a color int in getLevel, and the panel recolors to it.
     */
    @SuppressWarnings("unused")
    public void onEvent(Level colorPickerEvent){

        applyColor(colorPickerEvent.getLevel());
    }

    /**
     * Sizes the expanded view to the row's measured width with half that as its height; for
     * example, 400 gives 400 by 200. It also rebuilds both button gradients from the current
     * color, but leaves the expanded view's background as it is.
     */
    void updateTileLayout() {

        ViewGroup.LayoutParams solidParams = expandedColorView.getLayoutParams();
        solidParams.width = colorButtonsLayout.getMeasuredWidth();
        // Integer division, so an odd width such as 401 gives a height of 200.
        solidParams.height = colorButtonsLayout.getMeasuredWidth() / 2;

        //----- Generate complements based on new color -----
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {

                float[] complementsPositions = new float[] { 0.25f, 0.5f, 0.75f };
                int mixColor = ColorUtils.blendARGB(color,accentColor, 0.5f);
                int[] complementsColors = new int[]{ color , mixColor, accentColor };

                return new LinearGradient(0,height, complementsButton.getWidth(), height, complementsColors,
                        complementsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory);
        complementsButton.setBackground(paint);

        HsvColor currentColor = new HsvColor(color);
        int color0 = currentColor.rotateHue(160f);
        int color1 = currentColor.rotateHue(120f);
        int color2 = currentColor.rotateHue(80f);
        int color3 = currentColor.rotateHue(40f);

        int color5 = currentColor.rotateHue(320f);
        int color6 = currentColor.rotateHue(280f);
        int color7 = currentColor.rotateHue(240f);
        int color8 = currentColor.rotateHue(200f);

        int[] triadsColors = new int[] { color0, color1, color2, color3, color,
                color5, color6, color7, color8 };

        ShapeDrawable.ShaderFactory sf4 = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                float[] triadsPositions = new float[] { 0.08f, 0.16f, 0.24f, 0.32f, 0.50f, 0.68f, 0.76f, 0.84f, 0.92f };
                return new LinearGradient(0,height, triadsButton.getWidth(), height, triadsColors,
                        triadsPositions, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint3 = new PaintDrawable();
        paint3.setShape(new RectShape());
        paint3.setShaderFactory(sf4);
        triadsButton.setBackground(paint3);
    }

    /**
     * Handles another color source the same way as Level: the carried int becomes the new base
     * color.
     */
    @SuppressWarnings("unused")
    public void onEvent(IntValue intValue){

        applyColor(intValue.getValue());
    }

    /**
     * Only the pair "show_color_popup" with "dismiss_tile" closes the panel; any other pair,
     * including the one this panel posts when it is dismissed, is ignored.
     */
    @SuppressWarnings("unused")
    public void onEvent(StringPair pair){

        String key = pair.getFirst();
        String value = pair.getSecond();

        if (key.equals("show_color_popup")){
            if (value.equals("dismiss_tile")){
                EventBus.getDefault().unregister(this);
                if (popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        }
    }

    /**
     * Closes the panel unconditionally, with the same unregister-then-dismiss order as dismiss().
     */
    @SuppressWarnings("unused")
    public void onEvent(DismissEvent input){

        EventBus.getDefault().unregister(this);
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
}

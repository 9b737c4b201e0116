/*
 * Shows the colours of a PaletteStore as a grid of swatches in a draggable floating window, with a
 * toolbar whose buttons change with a menu mode that one chooser button cycles through: grid
 * sizing, filter marking, sorting, delete marking and bitmap export. The constructor reads screen
 * metrics and saved preferences, sizes the grid, shows the inner popup and registers on the
 * default EventBus; dismiss, release and a DismissEvent unregister it. The grid's shape is held in
 * rows, columns and gridSize, which are copied to and from per-orientation normal and expanded
 * fields written to SharedPreferences. Swatch taps post the colour or toggle store flags, and
 * StatusMessage events reload the grid.
 */
package velvitra.com.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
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

import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;

import com.google.android.flexbox.FlexboxLayout;
import com.velvitra.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import velvitra.com.ExpandableHeightGridView;
import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.TouchableButton;
import velvitra.com.TouchableImageButton;
import velvitra.com.events.IntValue;
import velvitra.com.events.StatusMessage;
import velvitra.com.events.Amount;
import velvitra.com.events.ValuesHolder;
import velvitra.com.events.DismissEvent;
import velvitra.com.palette.PaletteColor;
import velvitra.com.palette.PaletteStore;

/**
 * The window that appears is the inner popup field, opened in the constructor; dismiss is
 * overridden so that callers holding this object close that window and persist state.
 */
public class PalettePopup extends PopupWindow {

    /**
     * Used for resources, SharedPreferences and the window manager; updateDensityMetrics casts it
     * to Activity, so it must be one.
     */
    private final Context context;
    /**
     * Owns the colours and their "filter" and "delete" flags; the popup reads its visible list and
     * asks it to remove, clear or save colours and to rebuild the filter array.
     */
    private final PaletteStore paletteStore;
    /**
     * Its expanded flag is set by expandGrid and cleared by updateGridLayout.
     */
    private final ExpandableHeightGridView gridView;
    /**
     * Holds the toolbar buttons; its width is tied to the grid width and its height is added to
     * the popup height, so buttons wrapping onto more lines make the popup taller.
     */
    private final FlexboxLayout iconArea;
    private final TouchableButton menuChooser;
    /**
     * Cycles resizeMode; resizePlus and resizeMinus act on the dimension it selects.
     */
    private final TouchableImageButton resizeChooser;
    private final TouchableImageButton resizePlus;
    private final TouchableImageButton resizeMinus;
    /**
     * Switches between the saved normal grid and the screen-filling expanded grid.
     */
    private final TouchableImageButton jumpResize;
    private final TouchableButton filterSettings;
    private final TouchableButton hueButton;
    private final TouchableButton satButton;
    private final TouchableButton valButton;
    private final TouchableButton warmButton;
    private final TouchableImageButton deleteTile;
    private final TouchableImageButton groupDeleteTile;
    private final TouchableButton exportValButton;
    private final TouchableButton exportValbandButton;
    private final TouchableButton exportHueButton;
    private final TouchableButton exportSatButton;
    /**
     * The window actually shown; release sets it to null.
     */
    private PopupWindow popup;
    /**
     * Shared with SwatchAdapter and the sort handlers, which sort it in place; replaced on a
     * "changed" StatusMessage. The constructor only assigns it when the store returns a non-null
     * list.
     */
    private ArrayList<PaletteColor> colors;
    /**
     * Filter colour window opened by the filter button; null while it is closed.
     */
    private ColorPopup filterPopup;
    private final SwatchAdapter adapter;
    /**
     * When false, menu mode 1 is skipped both in the chooser cycle and when the saved mode is
     * restored.
     */
    private final boolean filterAllowed;
    /**
     * Saved window positions per orientation, in screen pixels once dragged; 96 is the default Y,
     * read as density-independent units and scaled when the window first opens at the default.
     */
    private int portraitX = 0;
    private int portraitY = 96;
    private int landscapeX = 0;
    private int landscapeY = 96;
    /**
     * Configuration orientation constant, refreshed before each per-orientation read or write.
     */
    private int orientation;
    /**
     * True while the grid fills the screen through expandGrid; toggled on the press of the jump
     * button.
     */
    private boolean expanded = false;
    /**
     * 0 resizes tiles, 1 rows, 2 columns; only read while menuMode is 0.
     */
    private int resizeMode = 0;
    /**
     * 0 size, 1 filter, 2 sort, 3 delete, 4 export, going by the chooser labels and the buttons
     * each mode shows; values above 4 wrap to 0 in updateToolbarVisibility.
     */
    private int menuMode = 0;
    /**
     * Current grid shape in cells and pixels per cell; these starting values are replaced by
     * updateDensityMetrics and loadPreferences before the grid is sized.
     */
    private int columns = 3;
    private int rows = 3;
    private int gridSize = 80;
    private int padding = 12;
    /**
     * Tile size of the normal, non-expanded grid for each orientation, persisted by dismiss.
     */
    private int portraitGridSize = 80;
    private int landscapeGridSize = 80;
    /**
     * Pixel step for growing and shrinking tiles, set per screen band.
     */
    private int gap = 10;
    /**
     * Grid shape that expandGrid starts from in each orientation once the matching expanded flag
     * is true; set by row or column steps taken while expanded.
     */
    private int landscapeExpandRows = 2;
    private int landscapeExpandCols = 2;
    private int portraitExpandRows = 2;
    private int portraitExpandCols = 2;
    private boolean portraitExpanded = false;
    private boolean landscapeExpanded = false;
    /**
     * Normal grid shape per orientation, written to preferences on every row or column step.
     */
    private int landscapeRows = 2;
    private int landscapeCols = 3;
    private int portraitRows = 3;
    private int portraitCols = 2;
    /**
     * Usable screen size in pixels: the width less the grid scroll bar, the height less the status
     * bar.
     */
    private float screenWidth;
    private float screenHeight;
    /**
     * Padding and edge length in pixels of the square toolbar buttons; the text buttons share the
     * height.
     */
    private int tilePadding = 2;
    private int tileSize = 68;
    /**
     * One of "none", "hue", "sat", "val" or "wrm"; persisted by dismiss and restored by applySort.
     */
    private String sortOrder = "none";

    /**
     * Lowest and highest band values as fractions of full value; loadPreferences derives them from
     * two saved slider indexes.
     */
    private float toneMin = 0.001f;
    private float tintMax = 0.999f;
    /**
     * One colour per band, darkest first, built by buildHueSteps and indexed by findBandColor.
     */
    private ArrayList<Integer> hueList;
    /**
     * 0 makes the band colours grey by zeroing their saturation in buildHueSteps.
     */
    private int colorType = 0;
    private float customHue = 12f;
    private float customSat = 38f;
    /**
     * Band count for value-band export; the list and arrays below have this length once built.
     */
    private int levels;
    /**
     * Per band: the luminance range in percent, and the reference colour's channels as 0..1
     * fractions.
     */
    private float[] lowerBounds;
    private float[] upperBounds;
    private float[] redSteps;
    private float[] greenSteps;
    private float[] blueSteps;

    /**
     * Order matters: the views are found first, then metrics and preferences fix padding, tile and
     * grid sizes, then the buttons and grid are sized and the window is shown, and only then are
     * the bus registration and touch listeners added. parent anchors the window and is handed on
     * to the filter popup.
     */
    @SuppressLint("ClickableViewAccessibility")
    public PalettePopup(Context context, ViewGroup parent, PaletteStore paletteStore, boolean allowFilter) {
        filterAllowed =allowFilter;
        this.context = context;
        this.paletteStore = paletteStore;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Throws NullPointerException rather than continuing without an inflater.
        Objects.requireNonNull(layoutInflater);
        // The layout padded below is the one shown.
        @SuppressLint("InflateParams") ViewGroup layout = layoutInflater.inflate(R.layout.popup_palette, null).findViewById(R.id.popupPaletteLayout);
        View view = layout;
        gridView = view.findViewById(R.id.paletteGridView);
        iconArea = view.findViewById(R.id.paletteIconArea);
        menuChooser = view.findViewById(R.id.paletteMenuChooser);
        resizeChooser = view.findViewById(R.id.paletteResizeChooser);
        resizePlus = view.findViewById(R.id.paletteResizePlus);
        resizeMinus = view.findViewById(R.id.paletteResizeMinus);
        jumpResize = view.findViewById(R.id.paletteJumpResize);
        filterSettings = view.findViewById(R.id.filterSettings);
        hueButton = view.findViewById(R.id.paletteHue);
        satButton = view.findViewById(R.id.paletteSat);
        valButton = view.findViewById(R.id.paletteVal);
        warmButton = view.findViewById(R.id.paletteWrm);
        deleteTile = view.findViewById(R.id.paletteDeleteTile);
        groupDeleteTile = view.findViewById(R.id.paletteGroupDelete);
        exportValButton= view.findViewById(R.id.paletteExportVal);
        exportValbandButton= view.findViewById(R.id.paletteExportValband);
        exportHueButton= view.findViewById(R.id.paletteExportHue);
        exportSatButton= view.findViewById(R.id.paletteExportSat);
        if (paletteStore.getVisibleColors()!= null) {
            colors = paletteStore.getVisibleColors();
        }
        adapter = new SwatchAdapter(context);
        gridView.setAdapter(adapter);
        // Item taps go to onItemClick, which acts according to menuMode.
        gridView.setOnItemClickListener((adapterView, itemView, position, id) -> onItemClick(adapterView, itemView, position, id));
        // The returned density is capped at 2 and is only used here to scale the default Y.
        float density = updateDensityMetrics();
        popup = new PopupWindow(context);
        // Runs updateDensityMetrics again and then replaces rows, columns and gridSize with the
        // saved values for the current orientation.
        loadPreferences();
        layout.setPadding(padding, padding, padding, padding);


        // One LayoutParams instance of tileSize by tileSize is shared by the six square buttons.
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(tileSize, tileSize);
        resizeChooser.setLayoutParams(params);
        resizeChooser.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        resizePlus.setLayoutParams(params);
        resizePlus.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        resizeMinus.setLayoutParams(params);
        resizeMinus.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        jumpResize.setLayoutParams(params);
        jumpResize.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        deleteTile.setLayoutParams(params);
        deleteTile.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        groupDeleteTile.setLayoutParams(params);
        groupDeleteTile.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);
        // Text buttons keep their own width but match the height of the square buttons.
        FlexboxLayout.LayoutParams p2 = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tileSize);
        menuChooser.setLayoutParams(p2);
        hueButton.setLayoutParams(p2);
        satButton.setLayoutParams(p2);
        valButton.setLayoutParams(p2);
        warmButton.setLayoutParams(p2);
        exportValButton.setLayoutParams(p2);
        exportValbandButton.setLayoutParams(p2);
        exportHueButton.setLayoutParams(p2);
        exportSatButton.setLayoutParams(p2);
        // Shows only the buttons of the restored menuMode.
        updateToolbarVisibility();
        // Restores the saved order; applySort also tints the active sort button.
        if (!sortOrder.equals("none")) {
            applySort(this.sortOrder);
        }
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(gridSize);
        // The grid is columns × gridSize wide and rows × gridSize tall, so 3 columns of 80 px give
        // 240 px; the toolbar gets the same width, so its buttons wrap under the grid.
        int tempWidth = columns * gridSize;
        int tempHeight = rows *gridSize;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tempWidth, tempHeight);
        gridView.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tempWidth,
                AbsListView.LayoutParams.WRAP_CONTENT);
        iconArea.setLayoutParams(params2);
        // Wraps its content at first; later resizes set explicit sizes through updateGridLayout or
        // expandGrid.
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(view);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The window neither takes input focus nor receives touches made outside it.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        // At the default position Y is first scaled from 96 to pixels, 192 at the capped density
        // of 2, and the window is shown with x at the parent's width; the next showAtLocation
        // passes the stored coordinates. The scaled Y stays in the field but is only saved after a
        // drag.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if ((portraitX == 0) && (portraitY == 96)) {
                portraitY = (int) ((portraitY * density) + 0.5f);
                popup.showAtLocation(parent, Gravity.NO_GRAVITY, parent.getWidth(), portraitY);
            }
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, portraitX, portraitY);
        }
        else {
            if ((landscapeX == 0) && (landscapeY == 96)){
                landscapeY = (int) ((landscapeY * density) + 0.5f);
                popup.showAtLocation(parent, Gravity.NO_GRAVITY, parent.getWidth(), landscapeY);
            }
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, landscapeX, landscapeY);
        }
        // Pairs with EventBus.getDefault().unregister(this) in dismiss, release and the DismissEvent handler.
        EventBus.getDefault().register(this);
        // Drags the window. Between events it keeps the finger's offset inside the view rather
        // than screen coordinates, because getX and getY are relative to the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            int dx;
            int dy;
            int startX;
            int startY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where inside the content the finger landed.
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new window origin is the finger position minus that offset, so the
                        // grabbed point follows the finger: grabbing at (20, 10) with the finger
                        // at (300, 400) moves the window to (280, 390).
                        dx = ((int) event.getRawX() - startX);
                        dy = ((int) event.getRawY() - startY);
                        popup.update(dx, dy, -1, -1, true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Reads the final on-screen position and saves it for the current
                        // orientation only, so each orientation keeps its own place.
                        int[] location = new int[2];
                        popup.getContentView().getLocationOnScreen(location);
                        int xPos = location [0];
                        int yPos = location [1];
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitX = xPos;
                            portraitY = yPos;
                            // Stored in "myAppPrefs", where loadPreferences reads it on the next
                            // opening.
                            SharedPreferences sharedPref =context. getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("p-palette-pop-x-portrait", portraitX);
                            editor.putInt("p-palette-pop-y-portrait", portraitY);
                            editor.apply();
                        }
                        else {
                            landscapeX = xPos;
                            landscapeY = yPos;
                            SharedPreferences sharedPref =context. getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("p-palette-pop-x-landscape", landscapeX);
                            editor.putInt("p-palette-pop-y-landscape", landscapeY);
                            editor.apply();
                        }
                        break;
                }
                // Consumes every event so that the drag keeps receiving moves.
                return true;
            }
        });
        // Each handler returns true for press and release, which is what lets the same button
        // receive the release after the press.
        menuChooser.setOnTouchListener((v, event) -> onMenuTouch(v, event));
        resizeChooser.setOnTouchListener((v, event) -> onResizeTouch(v, event));
        resizePlus.setOnTouchListener((v, event) -> onResizePlusTouch(v, event));
        resizeMinus.setOnTouchListener((v, event) -> onResizeMinusTouch(v, event));
        jumpResize.setOnTouchListener((v, event) -> onJumpResizeTouch(v, event));
        filterSettings.setOnTouchListener((v, event) -> onFilterTouch(parent, v, event));
        hueButton.setOnTouchListener((v, event) -> onHueTouch(v, event));
        satButton.setOnTouchListener((v, event) -> onSatTouch(v, event));
        valButton.setOnTouchListener((v, event) -> onValTouch(v, event));
        warmButton.setOnTouchListener((v, event) -> onWarmTouch(v, event));
        deleteTile.setOnTouchListener((v, event) -> onDeleteTouch(v, event));
        groupDeleteTile.setOnTouchListener((v, event) -> onGroupDeleteTouch(v, event));
        exportValButton.setOnTouchListener((v, event) -> onExportValTouch(v, event));
        exportValbandButton.setOnTouchListener((v, event) -> onExportValbandTouch(v, event));
        exportHueButton.setOnTouchListener((v, event) -> onExportHueTouch(v, event));
        exportSatButton.setOnTouchListener((v, event) -> onExportSatTouch(v, event));
        EventBus.getDefault().post(new Amount(1));
    }

    /**
     * Advances menuMode on release. With filtering allowed the order is 0, 1, 2, 3, 4, then 5,
     * which updateToolbarVisibility turns into 0; without it 0 jumps to 2, giving 0, 2, 3, 4, 0.
     * Entering sort mode asks the store to clear filter flags and closes the filter window;
     * entering export mode clears the delete flags.
     */
    private boolean onMenuTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                menuChooser.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                menuChooser.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColor),
                        PorterDuff.Mode.SRC_IN);
                if (filterAllowed) {
                    menuMode += 1;
                } else {
                    if (menuMode == 0) {
                        menuMode = 2;
                    } else {
                        menuMode += 1;
                    }
                }
                if (menuMode == 2) {
                    paletteStore.clearFlag("filter");
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                }
                if (menuMode == 4) {
                    paletteStore.clearFlag("delete");
                }
                updateToolbarVisibility();
                return true;
            default:
                return false;
        }
    }

    /**
     * Sort button pattern shared with the hue, saturation and value buttons. The press tints this
     * button and the release greys the other three, so this one stays tinted as the active order;
     * it then sorts colors in place, re-sets the adapter to redraw, and records sortOrder for
     * dismiss to save.
     */
    private boolean onWarmTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                warmButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                        PorterDuff.Mode.SRC_IN);
                warmButton.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                valButton.getBackground().clearColorFilter();
                valButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                valButton.invalidate();
                hueButton.getBackground().clearColorFilter();
                hueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                hueButton.invalidate();
                satButton.getBackground().clearColorFilter();
                satButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                satButton.invalidate();
                // The in-place sort also changes which PaletteColor each grid position maps to in
                // onItemClick.
                Collections.sort(colors, PaletteColor.hueWrapOrder);
                gridView.setAdapter(adapter);
                sortOrder = "wrm";
                return true;
            default:
                return false;
        }
    }

    /**
     * The release restores the grey tint before the removal; the grid is not refreshed here but by
     * onEventMainThread when a "changed" StatusMessage arrives.
     */
    private boolean onDeleteTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                deleteTile.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                deleteTile.getBackground().clearColorFilter();
                deleteTile.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                // Only the tiles marked in delete mode are removed. The group delete button clears
                // every colour.
                paletteStore.removeDeleted("delete");
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts on release after restoring the grey tint; as with onDeleteTouch, the grid refresh comes
     * from a StatusMessage rather than from this method.
     */
    private boolean onGroupDeleteTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                groupDeleteTile.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                groupDeleteTile.getBackground().clearColorFilter();
                groupDeleteTile.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                paletteStore.clearColors();
                return true;
            default:
                return false;
        }
    }


    /**
     * Export buttons share one pattern: an accent tint while pressed, grey on release, then
     * exportPalette with the mode "val", "valband", "hue" or "sat".
     */
    private boolean onExportValTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                exportValButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                exportValButton.getBackground().clearColorFilter();
                exportValButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                exportPalette("val");
                return true;
            default:
                return false;
        }
    }

    /**
     * Exports with a value-band strip across the top of each swatch; findBandColor picks the strip
     * colour.
     */
    private boolean onExportValbandTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                exportValbandButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                exportValbandButton.getBackground().clearColorFilter();
                exportValbandButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                exportPalette("valband");
                return true;
            default:
                return false;
        }
    }


    /**
     * Exports the colours in hue order.
     */
    private boolean onExportHueTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                exportHueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                exportHueButton.getBackground().clearColorFilter();
                exportHueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                exportPalette("hue");
                return true;
            default:
                return false;
        }
    }


    /**
     * Exports the colours in saturation order.
     */
    private boolean onExportSatTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                exportSatButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                exportSatButton.getBackground().clearColorFilter();
                exportSatButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                exportPalette("sat");
                return true;
            default:
                return false;
        }
    }


    /**
     * Cycles resizeMode on release from 0 to 1 to 2 and back to 0, showing the vertical icon for
     * rows, the horizontal icon for columns and the grid tile icon for tile size. Only the colour
     * filter is cleared, so the button goes back to its plain background.
     */
    private boolean onResizeTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resizeChooser.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                resizeChooser.getBackground().clearColorFilter();
                // Pre-increment: from 2 the count reaches 3, which wraps to 0.
                if (++resizeMode > 2) {
                    resizeMode = 0;
                    resizeChooser.setImageResource(R.mipmap.ic_resize_grid_tile);
                }
                if (resizeMode == 1) {
                    resizeChooser.setImageResource(R.drawable.ic_resize_vertical);
                }
                if (resizeMode == 2) {
                    resizeChooser.setImageResource(R.drawable.ic_resize_horizontal);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts on the press, so each tap is one step, and only in menu mode 0, where the resize
     * buttons are visible. Each case tests the grown shape against the screen before applying it,
     * rebuilds the grid with updateGridLayout and setAdapter, and records the result in the normal
     * or expanded fields of the current orientation.
     */
    private boolean onResizePlusTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resizePlus.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                orientation = context.getResources().getConfiguration().orientation;
                // Shorter screen side, so the tile cap is the same in both orientations.
                float width = Math.min(screenWidth, screenHeight);
                if (menuMode == 0) {

                    switch (resizeMode) {
                        case 0:
                            // The grown tile is refused if it is larger than a third of the
                            // shorter side less padding, if the popup would reach the screen
                            // height, or if the current popup width already reaches the screen
                            // width. With a 1080 px short side and 24 px of padding on each side
                            // the cap is (1080 - 48) / 3 = 344.
                            int testGridSize = gridSize + gap;
                            iconArea.invalidate();
                            iconArea.requestLayout();
                            // getHeight returns the size from the last layout pass, because
                            // requestLayout only schedules a new one.
                            int iconHeight = iconArea.getHeight();
                            int testLandscapeRows = rows;
                            int scrollBarSize = gridView.getScrollBarSize();
                            int tempWidth = columns * gridSize + (padding * 2) + scrollBarSize;
                            int maxGridSize = (int) ((width - (padding * 2)) / 3.0F);
                            if (!((testGridSize > maxGridSize) || (((testGridSize * (testLandscapeRows)) + (padding * 2)) + iconHeight + ((testLandscapeRows) * 2 * 12) >= screenHeight ||
                                    (tempWidth >= screenWidth)))) {
                                gridSize = testGridSize;
                            }
                            // The layout is refreshed even when the step was refused.
                            updateGridLayout();
                            gridView.setAdapter(adapter);
                            // Expanded tiles are not stored as normal sizes, so the normal size
                            // survives a jump back.
                            if (!expanded) {
                                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    portraitGridSize = gridSize;
                                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    landscapeGridSize = gridSize;
                                }
                            }
                            break;
                        case 1:
                            // A row costs gridSize plus 24 px of card spacing and is added only
                            // while the whole popup stays below the usable screen height.
                            int testLandscapeRows1 = rows + 1;
                            iconArea.invalidate();
                            iconArea.requestLayout();
                            int iconHeight1 = iconArea.getHeight();
                            int maxHeight = ((gridSize * testLandscapeRows1) +
                                    (padding * 2) + iconHeight1 + (testLandscapeRows1 * 2 * 12));
                            if (maxHeight < screenHeight) {
                                rows = testLandscapeRows1;
                                updateGridLayout();
                                gridView.setAdapter(adapter);
                                // Outside expanded mode the count becomes the orientation's normal
                                // rows; inside it becomes the expanded rows and sets the expanded
                                // flag, so expandGrid starts from it next time.
                                if (!expanded) {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        portraitRows = rows;
                                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        landscapeRows = rows;
                                    }
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    portraitExpandRows = testLandscapeRows1;
                                    portraitExpanded = true;
                                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    landscapeExpandRows = testLandscapeRows1;
                                    landscapeExpanded = true;
                                }
                            }
                            // The row fields of both orientations are written, even when no row
                            // was added.
                            SharedPreferences sharedPref = context.getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("p-landscape-pref-rows", landscapeRows);
                            editor.putInt("p-portrait-pref-rows", portraitRows);
                            editor.putBoolean("p-landscape-expansion-pref", landscapeExpanded);
                            editor.putBoolean("p-portrait-expansion-pref", portraitExpanded);
                            editor.putInt("p-landscape-expansion-pref-rows", landscapeExpandRows);
                            editor.putInt("p-portrait-expansion-pref-rows", portraitExpandRows);
                            editor.apply();
                            break;
                        case 2:
                            SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            // For example, 4 columns of 160 px, 24 px of padding on each side and
                            // a 10 px scroll bar give 5 × 160 + 48 + 10 = 858, which is accepted
                            // on a screen 1080 px wide.
                            int testLandscapeCols1 = columns + 1;
                            int tempWidth1 = testLandscapeCols1 * gridSize + (padding * 2) + gridView.getScrollBarSize();
                            if (tempWidth1 < screenWidth) {
                                columns = testLandscapeCols1;
                                updateGridLayout();
                                gridView.setAdapter(adapter);
                                if (!expanded) {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        portraitCols = columns;
                                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        landscapeCols = columns;
                                    }
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    portraitExpandCols = testLandscapeCols1;
                                    portraitExpanded = true;
                                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    landscapeExpandCols = testLandscapeCols1;
                                    landscapeExpanded = true;
                                }

                            }

                            edit.putInt("p-landscape-pref-cols", landscapeCols);
                            edit.putInt("p-portrait-pref-cols", portraitCols);
                            edit.putBoolean("p-landscape-expansion-pref", landscapeExpanded);
                            edit.putBoolean("p-portrait-expansion-pref", portraitExpanded);
                            edit.putInt("p-landscape-expansion-pref-cols", landscapeExpandCols);
                            edit.putInt("p-portrait-expansion-pref-cols", portraitExpandCols);
                            edit.apply();
                            break;
                        default:
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                resizePlus.getBackground().clearColorFilter();
                resizePlus.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                return true;
            default:
                return false;
        }
    }

    /**
     * Mirror of onResizePlusTouch, acting on the press in menu mode 0, but with floors instead of
     * screen limits: tiles stay above 20 px, rows above 0, and columns narrow only while the
     * toolbar still fits.
     */
    private boolean onResizeMinusTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                orientation = context.getResources().getConfiguration().orientation;
                resizeMinus.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                if (menuMode == 0) {
                    switch (resizeMode) {
                        case 0:
                            // With a 30 px gap a 50 px tile stops shrinking, since 20 is not above
                            // 20.
                            int testGridSize = gridSize - gap;
                            if (testGridSize>20) {
                                gridSize = testGridSize;
                                updateGridLayout();
                                gridView.setAdapter(adapter);
                                if (!expanded) {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        portraitGridSize = gridSize;
                                    } else {
                                        landscapeGridSize = gridSize;
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Outside expanded mode a removed row becomes the normal row count and
                            // clears the orientation's expanded flag, so expandGrid starts from
                            // the current shape next time.
                            int testLandscapeRows =rows - 1;
                            if (testLandscapeRows > 0) {
                                rows = testLandscapeRows;
                                updateGridLayout();
                                gridView.setAdapter(adapter);
                                if (!expanded) {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        portraitExpanded = false;
                                        portraitRows = rows;
                                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        landscapeRows = rows;
                                        landscapeExpanded = false;
                                    }
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    portraitExpandRows = testLandscapeRows;
                                    portraitExpanded = true;
                                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    landscapeExpandRows  = testLandscapeRows;
                                    landscapeExpanded = true;
                                }
                            }
                            SharedPreferences sharedPref = context.getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("p-landscape-pref-rows", landscapeRows);
                            editor.putInt("p-portrait-pref-rows", portraitRows);
                            editor.putBoolean("p-landscape-expansion-pref", landscapeExpanded);
                            editor.putBoolean("p-portrait-expansion-pref", portraitExpanded);
                            editor.putInt("p-landscape-expansion-pref-rows", landscapeExpandRows);
                            editor.putInt("p-portrait-expansion-pref-rows", portraitExpandRows);
                            editor.apply();
                            break;
                        case 2:
                            SharedPreferences sharedPreferences = context.getSharedPreferences("myAppPrefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            // A column is removed if the toolbar's longest flex line plus half a
                            // tile fits in the narrower width, or else only if the popup, with the
                            // toolbar wrapping onto more lines, still leaves free height. For
                            // example, 3 columns of 100 px, 12 px of padding on each side and a 10
                            // px scroll bar give 334 px, and a 250 px line plus 34 px fits.
                            int testLandscapeCols = columns - 1;
                            boolean proportionOK;
                            boolean heightOK = false;
                            int width = gridSize * testLandscapeCols + (padding * 2) + gridView.getScrollBarSize();
                            proportionOK = (iconArea.getLargestMainSize() + (int) (tileSize * .5f)) < (width);
                            if (proportionOK == false) {
                                iconArea.invalidate();
                                iconArea.requestLayout();
                                int iconHeight = iconArea.getHeight();
                                int workingHeight = gridSize * (rows) + (padding * 2) + iconHeight + ((rows) * 2 * 12);
                                // The spare height takes the current layout and two toolbar tiles
                                // off the screen height.
                                float spareHeight = (int) (screenHeight - workingHeight) - (tileSize * 2f);
                                heightOK = spareHeight > 0;
                            }
                            if (proportionOK || heightOK) {
                                if (testLandscapeCols > 0) {
                                    columns = testLandscapeCols;
                                    updateGridLayout();
                                    gridView.setAdapter(adapter);
                                    if (!expanded) {
                                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            portraitCols = columns;
                                        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            landscapeCols = columns;
                                            landscapeExpanded = false;
                                        }
                                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        portraitExpandCols = testLandscapeCols;
                                        portraitExpanded = true;
                                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        landscapeExpandCols = testLandscapeCols;
                                        landscapeExpanded = true;
                                    }
                                }
                            }
                            edit.putInt("p-landscape-pref-cols", landscapeCols);
                            edit.putInt("p-portrait-pref-cols", portraitCols);
                            edit.putBoolean("p-landscape-expansion-pref", landscapeExpanded);
                            edit.putBoolean("p-portrait-expansion-pref", portraitExpanded);
                            edit.putInt("p-landscape-expansion-pref-cols", landscapeExpandCols);
                            edit.putInt("p-portrait-expansion-pref-cols", portraitExpandCols);
                            edit.apply();
                            break;
                        default:
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                resizeMinus.getBackground().clearColorFilter();
                resizeMinus.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                return true;
            default:
                return false;
        }
    }

    /**
     * The press toggles expanded and the release applies it. Entering expanded mode stores the
     * current shape as the orientation's normal shape, lets expandGrid fill the screen, then
     * narrows the tiles by half a gap, 344 to 329 with a 30 px gap; leaving restores the stored
     * normal shape. updateGridLayout then resets the grid's expanded flag and sizes the window
     * from the final gridSize.
     */
    private boolean onJumpResizeTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                expanded = !expanded;
                jumpResize.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
                return true;
            case MotionEvent.ACTION_UP:
                jumpResize.getBackground().clearColorFilter();
                jumpResize.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray), PorterDuff.Mode.SRC_IN);
                orientation = context.getResources().getConfiguration().orientation;
                if (!expanded) {
                    jumpResize.setImageResource(R.mipmap.ic_resize);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        columns = portraitCols;
                        rows = portraitRows;
                        gridSize = portraitGridSize;
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        columns = landscapeCols;
                        rows = landscapeRows;
                        gridSize = landscapeGridSize;
                    }
                } else {
                    jumpResize.setImageResource(R.mipmap.ic_restoresize);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        portraitCols = columns;
                        portraitRows = rows;
                        portraitGridSize = gridSize;
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        landscapeCols = columns;
                        landscapeRows = rows;
                        landscapeGridSize = gridSize;
                    }
                    expandGrid();
                    gridSize = gridSize - (gap / 2);
                }
                updateGridLayout();
                gridView.setAdapter(adapter);
                return true;
            default:
                return false;
        }
    }

    /**
     * Toggles the filter colour window on release: the first release creates a ColorPopup over
     * parent and leaves this button tinted; the next dismisses it and greys the button. Leaving
     * filter mode through the chooser also closes it.
     */
    private boolean onFilterTouch(ViewGroup parent, View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                filterSettings.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                        PorterDuff.Mode.SRC_IN);
                filterSettings.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (filterPopup == null) {
                    filterPopup = new ColorPopup(context, parent, Color.GRAY, true);
                } else {
                    filterPopup.dismiss();
                    filterPopup = null;
                    filterSettings.getBackground().clearColorFilter();
                    filterSettings.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                            PorterDuff.Mode.SRC_IN);
                    filterSettings.invalidate();
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Sorts by hueOrder, in the same pattern as onWarmTouch, and saves the order as "hue".
     */
    private boolean onHueTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                        PorterDuff.Mode.SRC_IN);
                hueButton.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                satButton.getBackground().clearColorFilter();
                satButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                satButton.invalidate();
                valButton.getBackground().clearColorFilter();
                valButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                valButton.invalidate();
                warmButton.getBackground().clearColorFilter();
                warmButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                warmButton.invalidate();
                Collections.sort(colors, PaletteColor.hueOrder);
                gridView.setAdapter(adapter);
                sortOrder = "hue";
                return true;
            default:
                return false;
        }
    }

    /**
     * Sorts by saturationOrder; unlike the other sort buttons, the press clears the old filter
     * before it tints.
     */
    private boolean onSatTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                satButton.getBackground().clearColorFilter();
                satButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                        PorterDuff.Mode.SRC_IN);
                satButton.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                hueButton.getBackground().clearColorFilter();
                hueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                hueButton.invalidate();
                valButton.getBackground().clearColorFilter();
                valButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                valButton.invalidate();
                warmButton.getBackground().clearColorFilter();
                warmButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                warmButton.invalidate();
                Collections.sort(colors, PaletteColor.saturationOrder);
                gridView.setAdapter(adapter);
                sortOrder = "sat";
                return true;
            default:
                return false;
        }
    }

    /**
     * Sorts by luminanceOrder and saves the order as "val".
     */
    private boolean onValTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                valButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                        PorterDuff.Mode.SRC_IN);
                valButton.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                satButton.getBackground().clearColorFilter();
                satButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                satButton.invalidate();
                hueButton.getBackground().clearColorFilter();
                hueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                hueButton.invalidate();
                warmButton.getBackground().clearColorFilter();
                warmButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.lightGray),
                        PorterDuff.Mode.SRC_IN);
                warmButton.invalidate();
                Collections.sort(colors, PaletteColor.luminanceOrder);
                gridView.setAdapter(adapter);
                sortOrder = "val";
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads every saved setting from the "myAppPrefs" file; a missing key gives its default, such
     * as the position (0, 96) or two rows and two columns per orientation.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = context.getSharedPreferences("myAppPrefs",
                Context.MODE_PRIVATE);
        portraitX = sharedPref.getInt("p-palette-pop-x-portrait", 0);
        portraitY = sharedPref.getInt("p-palette-pop-y-portrait", 96);
        landscapeX = sharedPref.getInt("p-palette-pop-x-landscape", 0);
        landscapeY = sharedPref.getInt("p-palette-pop-y-landscape", 96);
        landscapeExpanded = sharedPref.getBoolean("p-landscape-expansion-pref", false);
        landscapeExpandCols = sharedPref.getInt("p-landscape-expansion-pref-cols", 2);
        landscapeExpandRows = sharedPref.getInt("p-landscape-expansion-pref-rows", 2);
        portraitExpanded = sharedPref.getBoolean("p-portrait-expansion-pref", false);
        portraitExpandCols = sharedPref.getInt("p-portrait-expansion-pref-cols", 2);
        portraitExpandRows = sharedPref.getInt("p-portrait-expansion-pref-rows", 2);
        landscapeCols = sharedPref.getInt("p-landscape-pref-cols", 2);
        landscapeRows = sharedPref.getInt("p-landscape-pref-rows", 2);
        portraitCols = sharedPref.getInt("p-portrait-pref-cols", 2);
        portraitRows = sharedPref.getInt("p-portrait-pref-rows", 2);
        // This replaces columns, rows, tileSize, padding, gap and both per-orientation grid sizes
        // with the values of the matching screen band. The saved grid sizes read next replace the
        // band's, and the lines at the end take rows, columns and grid size from the
        // per-orientation fields.
        updateDensityMetrics();
        portraitGridSize = sharedPref.getInt("p-portrait-small-grid-size", 80);
        landscapeGridSize = sharedPref.getInt("p-landscape-small-grid-size", 80);
        // A saved filter mode falls back to size mode when filtering is not allowed, so mode 1 is
        // not restored without its button.
        int prefMenu = sharedPref.getInt("p-palette-menu", 0);

        if ((prefMenu == 1)  && !(filterAllowed)){
            menuMode = 0;
        } else {
            menuMode = prefMenu;
        }
        sortOrder = sharedPref.getString("p-palette-sort", "none");
        // With the default slider indexes, toneMin = 0.5 - 80 × 0.5 / 100 = 0.1 and tintMax = 1.0
        // - 20 × 0.5 / 100 = 0.9.
        levels = sharedPref.getInt("p-notan-levels", 3);
        toneMin = 0.5f - ((sharedPref.getInt("p-notan-tonebar-index", 80) * 0.5f) / 100f);
        tintMax = 1.0f - ((sharedPref.getInt("p-notan-tintbar-index", 20) * 0.5f) / 100f);
        colorType = sharedPref.getInt("p-notan-color-type", 0);
        customHue = sharedPref.getFloat("p-custom-hue", 12f);
        customSat = sharedPref.getFloat("p-custom-sat", 38f);
        // Any orientation other than portrait or landscape keeps the band's rows, columns and grid
        // size.
        orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rows = portraitRows;
            columns = portraitCols;
            gridSize = portraitGridSize;
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rows = landscapeRows;
            columns = landscapeCols;
            gridSize = landscapeGridSize;
        }
    }

    /**
     * Applies rows, columns and gridSize to the grid, the toolbar and the window. The window width
     * is the grid plus padding on both sides plus the scroll bar, and the height adds padding, the
     * toolbar and 24 px per row of card spacing: 3 × 3 tiles of 80 px, 12 px of padding, a 10 px
     * scroll bar and an 80 px toolbar give 274 × 416.
     */
    private void updateGridLayout() {
        gridView.setExpanded(false);
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(gridSize);
        int tempWidth = columns * gridSize;
        int tempHeight = rows *gridSize;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tempWidth, tempHeight);
        gridView.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tempWidth,
                AbsListView.LayoutParams.WRAP_CONTENT);
        iconArea.setLayoutParams(params2);
        iconArea.invalidate();
        iconArea.requestLayout();
        // getMeasuredHeight gives the height from the last measure pass, not one that reflects the
        // width just set.
        int iconHeight = iconArea.getMeasuredHeight();
        int tempWidth2 = gridSize*columns + (padding *2) + gridView.getScrollBarSize();
        int tempHeight2 = (gridSize * rows) + (padding *2) + iconHeight + (rows * 2 * 12);
        popup.setHeight(tempHeight2);
        popup.setWidth(tempWidth2);

    }

    /**
     * Rounds half up on the decimal text of the float, so 33.335f, printed as "33.335", becomes
     * 33.34 at two places.
     */
    private static float roundFloat(float d, int decimalPlace){
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Caps density at 2, measures the default display through the Activity, stores the usable
     * screen size, and picks a size band from the shorter side in capped units: above 600 is
     * large, above 400 up to 600 medium, below 400 small. For example, 1080 × 2340 px at density
     * 2.625 counts as 540 × 1170, which is medium: 112 px tiles, 16 px padding, 5 px button
     * padding and a 24 px gap. A side of exactly 400 matches no band and leaves the fields
     * unchanged.
     */
    private float updateDensityMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;
        // The cap keeps density-based sizes from growing past twice their value on dense screens.
        if (density > 2.0f) {
            density = 2.0f;
        }
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels / density;
        screenWidth = width - gridView.getScrollBarSize();
        screenHeight = displayMetrics.heightPixels - getStatusBarHeight();
        width = Math.min(displayMetrics.widthPixels / density, height);
        if (width > 600) {
            columns = 5;
            rows = 5;
            gridSize = (int) ((80 * density) + 0.5f);
            portraitGridSize = gridSize;
            landscapeGridSize = gridSize;
            tileSize = (int) ((68 * density) + 0.5f);
            padding = (int) ((12 * density) + 0.5f);
            tilePadding = (int) ((3 * density) + 0.5f);
            gap = (int) ((15 * density) + 0.5f);
        } else if ((width > 400) && (width <= 600)) {
            columns = 4;
            rows = 4;
            gridSize = (int) ((56 * density) + 0.5f);
            portraitGridSize = gridSize;
            landscapeGridSize = gridSize;
            tileSize = gridSize;
            padding = (int) ((8 * density) + 0.5f);
            tilePadding = (int) ((2.5 * density) + 0.5f);
            gap = (int) ((12 * density) + 0.5f);
        } else if (width < 400) {
            columns = 5;
            rows = 2;
            gridSize = (int) ((35 * density) + 0.5f);
            portraitGridSize = gridSize;
            landscapeGridSize = gridSize;
            tileSize = gridSize;
            padding = (int) ((4 * density) + 0.5f);
            tilePadding = (int) ((2 * density) + 0.5f);
            gap = (int) ((10 * density) + 0.5f);
        }
        return density;
    }

    /**
     * Shows the button set of the current menu mode, hides the rest and labels the chooser with
     * the mode. Mode 1 only reaches here with filtering allowed, since onMenuTouch and
     * loadPreferences skip it otherwise.
     */
    private void updateToolbarVisibility() {

        // Modes above 4 wrap to 0 here, which closes the chooser cycle.
        if ((menuMode == 0) || (menuMode > 4)) {
            menuMode = 0;
            menuChooser.setText(R.string.palette_popup_menu_chooser_size);
            resizeChooser.setVisibility(View.VISIBLE);
            resizePlus.setVisibility(View.VISIBLE);
            resizeMinus.setVisibility(View.VISIBLE);
            jumpResize.setVisibility(View.VISIBLE);
            filterSettings.setVisibility(View.GONE);
            hueButton.setVisibility(View.GONE);
            satButton.setVisibility(View.GONE);
            valButton.setVisibility(View.GONE);
            warmButton.setVisibility(View.GONE);
            deleteTile.setVisibility(View.GONE);
            groupDeleteTile.setVisibility(View.GONE);
            exportValButton.setVisibility(View.GONE);
            exportValbandButton.setVisibility(View.GONE);
            exportHueButton.setVisibility(View.GONE);
            exportSatButton.setVisibility(View.GONE);
            iconArea.invalidate();
        }
        if (menuMode == 1) {
            resizeChooser.setVisibility(View.GONE);
            resizePlus.setVisibility(View.GONE);
            resizeMinus.setVisibility(View.GONE);
            jumpResize.setVisibility(View.GONE);
            if (filterAllowed) {
                menuChooser.setText(R.string.palette_popup_menu_chooser_filter);
                filterSettings.setVisibility(View.VISIBLE);
            }

            hueButton.setVisibility(View.GONE);
            satButton.setVisibility(View.GONE);
            valButton.setVisibility(View.GONE);
            warmButton.setVisibility(View.GONE);
            deleteTile.setVisibility(View.GONE);
            groupDeleteTile.setVisibility(View.GONE);
            exportValButton.setVisibility(View.GONE);
            exportValbandButton.setVisibility(View.GONE);
            exportHueButton.setVisibility(View.GONE);
            exportSatButton.setVisibility(View.GONE);
            iconArea.invalidate();
        }
        if (menuMode == 2) {
            menuChooser.setText(R.string.palette_popup_menu_chooser_sort);
            resizeChooser.setVisibility(View.GONE);
            resizePlus.setVisibility(View.GONE);
            resizeMinus.setVisibility(View.GONE);
            jumpResize.setVisibility(View.GONE);
            filterSettings.setVisibility(View.GONE);
            hueButton.setVisibility(View.VISIBLE);
            satButton.setVisibility(View.VISIBLE);
            valButton.setVisibility(View.VISIBLE);
            warmButton.setVisibility(View.VISIBLE);
            deleteTile.setVisibility(View.GONE);
            groupDeleteTile.setVisibility(View.GONE);
            exportValButton.setVisibility(View.GONE);
            exportValbandButton.setVisibility(View.GONE);
            exportHueButton.setVisibility(View.GONE);
            exportSatButton.setVisibility(View.GONE);
            iconArea.invalidate();
        }
        if (menuMode == 3) {
            menuChooser.setText(R.string.palette_popup_menu_chooser_delete);
            resizeChooser.setVisibility(View.GONE);
            resizePlus.setVisibility(View.GONE);
            resizeMinus.setVisibility(View.GONE);
            jumpResize.setVisibility(View.GONE);
            filterSettings.setVisibility(View.GONE);
            hueButton.setVisibility(View.GONE);
            satButton.setVisibility(View.GONE);
            valButton.setVisibility(View.GONE);
            warmButton.setVisibility(View.GONE);
            deleteTile.setVisibility(View.VISIBLE);
            groupDeleteTile.setVisibility(View.VISIBLE);
            exportValButton.setVisibility(View.GONE);
            exportValbandButton.setVisibility(View.GONE);
            exportHueButton.setVisibility(View.GONE);
            exportSatButton.setVisibility(View.GONE);
            iconArea.invalidate();
        }
        if (menuMode == 4) {
            menuChooser.setText(R.string.palette_popup_menu_chooser_export);
            resizeChooser.setVisibility(View.GONE);
            resizePlus.setVisibility(View.GONE);
            resizeMinus.setVisibility(View.GONE);
            jumpResize.setVisibility(View.GONE);
            filterSettings.setVisibility(View.GONE);
            hueButton.setVisibility(View.GONE);
            satButton.setVisibility(View.GONE);
            valButton.setVisibility(View.GONE);
            warmButton.setVisibility(View.GONE);
            deleteTile.setVisibility(View.GONE);
            groupDeleteTile.setVisibility(View.GONE);
            exportValButton.setVisibility(View.VISIBLE);
            exportValbandButton.setVisibility(View.VISIBLE);
            exportHueButton.setVisibility(View.VISIBLE);
            exportSatButton.setVisibility(View.VISIBLE);
            iconArea.invalidate();
        }
    }

    /**
     * Restores a saved order at construction by tinting the matching button and sorting colors in
     * place; an unknown string does nothing.
     */
    private void applySort(String sort) {

        if (sort.equals("hue")) {
            hueButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                    PorterDuff.Mode.SRC_IN);
            Collections.sort(colors, PaletteColor.hueOrder);
            gridView.setAdapter(adapter);
        }
        if (sort.equals("sat")) {
            satButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                    PorterDuff.Mode.SRC_IN);
            Collections.sort(colors, PaletteColor.saturationOrder);
            gridView.setAdapter(adapter);
        }
        if (sort.equals("val")) {
            valButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                    PorterDuff.Mode.SRC_IN);
            Collections.sort(colors, PaletteColor.luminanceOrder);
            gridView.setAdapter(adapter);
        }
        if (sort.equals("wrm")) {
            warmButton.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight),
                    PorterDuff.Mode.SRC_IN);
            Collections.sort(colors, PaletteColor.hueWrapOrder);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Fills the screen with tiles each a third of the shorter side less padding, (1080 - 48) / 3 =
     * 344 px. It starts from the orientation's expanded shape when one has been saved, or else
     * from the current shape, then removes whole rows and columns until the popup fits, and
     * finally sizes the grid, the toolbar and the window itself.
     */
    private void expandGrid() {

        gridView.setExpanded(true);
        float width = Math.min(screenWidth, screenHeight);
        int maxGridSize = (int) ((width - (padding * 2))/3.0F);
        iconArea.invalidate();
        iconArea.requestLayout();
        int iconHeight = iconArea.getHeight();
        int mWidth;
        int mHeight;
        orientation = context.getResources().getConfiguration().orientation;
        if ((portraitExpanded) && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            rows = portraitExpandRows;
            columns = portraitExpandCols;
        }
        else if ((landscapeExpanded) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            rows = landscapeExpandRows;
            columns = landscapeExpandCols;
        }
        mHeight = (maxGridSize * (rows))+ (padding * 2) + iconHeight + ((rows) *2 * 12);
        //subtract screen height from target height, find an integer multiple of
        // maxGridSize that comes closest to, or exceeds it.
        int heightTest = mHeight - (int) screenHeight;
        // For example, 4 rows of 344 px with 24 px of padding on each side and a 150 px toolbar
        // need 1670 px; on a 1000 px screen that is 670 px too tall, the loop stops at 2 (688 ≥
        // 670), and 2 rows remain. A popup that already fits gives 0.
        int exceedingRowsCount = 0;
        for ( ; (exceedingRowsCount * maxGridSize) < heightTest; exceedingRowsCount++);

        //subtract the integer multiple (minimally enough) to deliver that many fewer rows
        rows = Math.max(rows - exceedingRowsCount, 1);
        mWidth = (columns* maxGridSize) + (padding * 2) + gridView.getScrollBarSize();
        int widthTest = (mWidth - (int) screenWidth);
        int exceedingColumns = 0;
        // Columns are counted the same way with 10 px of slack, and Math.max keeps at least one
        // row and one column.
        for (;((exceedingColumns * maxGridSize) < widthTest-10); exceedingColumns++);
        columns = Math.max(columns - exceedingColumns, 1);

        // When there are more colours than cells, one row or one column is added back if the free
        // space beyond mHeight or mWidth is more than a whole tile.
        if (colors.size() > (columns * rows)) {
            if ((int) screenHeight - mHeight > maxGridSize) {
                rows = rows + 1;
            }
            if ((int) screenWidth - mWidth > maxGridSize) {
                columns = columns + 1;
            }
        }

        gridView.setColumnWidth(maxGridSize);
        int tempWidth = columns * maxGridSize;
        int tempHeight = rows * maxGridSize;
        gridSize = maxGridSize;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tempWidth, tempHeight);
        gridView.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tempWidth,
                AbsListView.LayoutParams.WRAP_CONTENT);
        iconArea.setLayoutParams(params2);
        // The window height uses the toolbar's last laid-out height, and the window width is
        // mWidth.
        int iconHeight2 = iconArea.getHeight();
        int popupHeight =gridSize * rows + (padding * 2) + iconHeight2 + (rows * 2 * 12);
        popup.setHeight(popupHeight);
        popup.setWidth(mWidth);
    }

    /**
     * Draws the colours onto a grey sheet in up to four columns and hands the bitmap to
     * ImageSaver; an empty palette saves nothing, and true is returned in both cases.
     */
    private boolean exportPalette(String exportMode) {

        // The sheet is sorted in a copy, so the grid keeps the order it shows and its taps pick.
        ArrayList<PaletteColor> colors = new ArrayList<>(this.colors);
        int length = colors.size();
        if (length == 0) {
            return true;
        }
        int columnsX;
        // Column count by number of colours: 1 to 9 give 1, 10 to 18 give 2, 19 to 27 give 3, and
        // more give 4. Rows round up, so 12 colours in 2 columns need 6 rows.
        if (length < 10) {
            columnsX = 1;
        } else if (length < 19) {
            columnsX = 2;
        } else if (length < 28) {
            columnsX = 3;
        } else {
            columnsX = 4;
        }
        int rowsX = length;
        int colorCounter = 0;
        rowsX = (rowsX + columnsX - 1) / columnsX;
        int bitmapHeight = ((rowsX + 1) * 60);
        int bitmapWidth = ((columnsX + 1) * 60);
        // Each side of the bitmap is 60 px per swatch plus 60 px for a 30 px
        // grey margin on every side. For example, 3 x 7 swatches give 240 x 480.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint defaultColor = new Paint();
        defaultColor.setStyle(Paint.Style.FILL);
        defaultColor.setColor(Color.rgb (128,128,128));
        // The grey fill forms the margin and fills the unused cells of the last row.
        canvas.drawRect(new Rect(0, 0,bitmapWidth, bitmapHeight), defaultColor);
        // Both rectangles are reused and moved to each cell with offsetTo; the band covers the top
        // quarter of a swatch.
        Rect swatch = new Rect(0, 0,60, 60);
        @SuppressLint("DrawAllocation") Paint swatchPaint = new Paint();
        swatchPaint.setStyle(Paint.Style.FILL);
        Rect band = new Rect(0, 0,60, 15);
        @SuppressLint("DrawAllocation") Paint bandPaint = new Paint();
        bandPaint.setStyle(Paint.Style.FILL);
        switch (exportMode) {
            case "hue":
                // Sorts the copy only, without changing sortOrder.
                Collections.sort(colors, PaletteColor.hueOrder);
                break;
            case "sat":
                Collections.sort(colors, PaletteColor.saturationOrder);
                break;
            case "val":
                Collections.sort(colors, PaletteColor.luminanceOrder);
                break;
            case "valband":
                // findBandColor reads hueList, the bounds and the channel steps, so these must be
                // built before the drawing loop.
                buildHueSteps(levels);
                buildValueSteps();
                Collections.sort(colors, PaletteColor.luminanceOrder);
                break;
            default:
                break;
        }
        // Fills row by row; cell (x, y) starts at (60x + 30, 60y + 30), so cell (2, 1) starts at
        // (150, 90). The counter stops the drawing once every colour is placed.
        for (int y = 0; y < rowsX; y++) {
            for (int x = 0; x < columnsX; x++) {
                if (colorCounter < length) {
                    int colorTemp = colors.get(colorCounter).getColor();
                    if (exportMode.equals("valband")) {
                        int bandColor = findBandColor(colorTemp);
                        swatchPaint.setColor(colorTemp);
                        bandPaint.setColor(bandColor);
                    } else {
                        swatchPaint.setColor(colorTemp);
                    }
                    colorCounter++;
                    int leftTemp = (x * 60) + 30;
                    int topTemp = (y * 60) +30;
                    swatch.offsetTo(leftTemp, topTemp);
                    band.offsetTo(leftTemp, topTemp);
                    canvas.drawRect(swatch, swatchPaint);
                    if (exportMode.equals("valband")) {
                        // Drawn after the swatch, so the band covers the swatch's top 15 px.
                        canvas.drawRect(band, bandPaint);
                    }
                }
            }
        }
        // ImageSaver receives the bitmap with the name "palette".
        new ImageSaver(context, bitmap, "palette");
        return true;
    }

    /**
     * Builds one band colour per level, with values spaced evenly from toneMin to tintMax on a 0
     * to 100 scale, darkest first. With the defaults and 3 bands the step is 0.4 and the values
     * are 10, 50 and 90. The spacing needs at least two bands. An existing list is cleared and
     * refilled.
     */
    private void buildHueSteps(int bands) {

        if (hueList != null) {
            hueList.clear();
        } else {
            hueList = new ArrayList<>(bands);
        }

        float tintSpread = tintMax - toneMin;
        float stepY = tintSpread / (bands - 1);
        float satVal = customSat;
        for (int i = 0; i < bands; i++) {
            float newVal = toneMin + i * stepY;
            newVal = newVal * 100.0f;
            //noinspection SpellCheckingInspection
            float[] hsvTemp= { customHue, satVal, newVal};
            // Colour type 0 drops the saturation, so the bands are greys.
            if (colorType == 0) {
                hsvTemp[1] = 0;
            }
            HsvColor temp = new HsvColor(hsvTemp);
            int newColor = temp.toColor();
            hueList.add(newColor);
        }
    }

    /**
     * Builds a luminance range in percent and a reference colour for each level. The ranges split
     * toneMin..tintMax into equal slices; with the defaults and 3 levels they are 10 to 36.67,
     * 36.67 to 63.33 and 63.33 to 90. The reference values use the same spacing as buildHueSteps,
     * 10, 50 and 90, but keep customSat whatever colorType is.
     */
    private void buildValueSteps() {

        lowerBounds = null;
        upperBounds = null;
        redSteps = null;
        greenSteps = null;
        blueSteps = null;
        float maxRange = (tintMax - toneMin) * 100.0f;
        float halfLevelWidth = maxRange / levels;
        float toneWidth = maxRange / (levels - 1);
        lowerBounds = new float[levels];
        upperBounds = new float[levels];
        redSteps = new float[levels];
        greenSteps = new float[levels];
        blueSteps = new float[levels];
        //noinspection SpellCheckingInspection
        float[] hsvTemp = new float[3];
        for (int i = 0; i < levels; i++) {
            lowerBounds[i] = roundFloat(toneMin * 100.0f + halfLevelWidth * i, 2);
            upperBounds[i] = roundFloat(toneMin * 100.0f + (i + 1) * halfLevelWidth, 2);
            hsvTemp[0] = customHue;
            hsvTemp[1] = customSat;
            hsvTemp[2] = roundFloat(toneMin * 100.0f + i * toneWidth, 4);
            HsvColor tempHSV = new HsvColor(hsvTemp);
            // Channels are stored as 0..1 fractions so that findBandColor can compare them with
            // its normalised channels.
            redSteps[i] = (float) tempHSV.getRed() / 255.0f;
            greenSteps[i] = (float) tempHSV.getGreen() / 255.0f;
            blueSteps[i] = (float) tempHSV.getBlue() / 255.0f;
        }
    }

    /**
     * Maps a colour to a band colour in one of three ways. A near-grey colour, where every pair of
     * channels differs by less than 2, is placed by its luminance in the band ranges. A colour
     * whose channel ratios are each under twice those of the customHue and customSat reference is
     * matched to a reference step. Any other colour gets luminance × levels, rounded down.
     */
    private int findBandColor(int color) {

        int index;
        float[] hsvTemp;
        float threshold = 1.0f / levels;
        //noinspection SpellCheckingInspection
        hsvTemp = new float[]{customHue, customSat, 0};

        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);
        // Float division by a zero channel gives infinity or NaN instead of throwing, and such
        // ratios fail the tolerance test below.
        float ratioR1 = red / green;
        float ratioR2 = green / blue;
        float ratioR3 = blue / red;
        float normalise = 255.0f;
        float normalR = red / normalise;
        float normalG = green / normalise;
        float normalB = blue / normalise;

        // Weighted luminance using the standard 0.299, 0.587, 0.114 luma weights, kept as a 0..1
        // fraction and as a percentage.
        float luminanceFraction = (0.299f * normalR) + (0.587f * normalG) + (0.114f * normalB);
        float luminance = luminanceFraction * 100;

        HsvColor hsv = new HsvColor(hsvTemp);
        int tempRed = hsv.getRed();
        int tempGreen = hsv.getGreen();
        int tempBlue = hsv.getBlue();
        float testRedG = (float) tempRed / tempGreen;
        float testGreenB = (float) tempGreen / tempBlue;
        float testBlueR = (float) tempBlue / tempRed;
        testRedG = (ratioR1 / testRedG);
        testGreenB = (ratioR2 / testGreenB);
        testBlueR = (ratioR3 / testBlueR);
        int tolerance = 2;

        // rule 1: channel ratios close to the reference colour, rule 0: near-grey, rule 2: anything else
        int rule = 2;
        if ((Math.abs(testRedG) < tolerance) && (Math.abs(testGreenB) < tolerance) && (Math.abs(testBlueR) < tolerance)) {
            rule = 1;
        }

        float difR1 = Math.abs(red - green);
        float difR2 = Math.abs(green - blue);
        float difR3 = Math.abs(blue - red);
        float maximum = 2.0f;
        float greyscaleVariance = 2;
        // Checked after the ratio rule, so a near-grey colour such as (120, 121, 120) ends up in
        // rule 0 even if it also passed the ratios.
        if ((difR1 < maximum) && (difR2 < maximum) && (difR3 < maximum)) {
            rule = 0;
        }

        if (rule == 1) {
            // Takes the first step whose three channels are each within 0.02 of the colour's; if
            // none matches, the loop runs to the end and band 0 is used.
            for (index = 0; index < levels; index++) {
                difR1 = Math.abs(normalR - redSteps[index]);
                difR2 = Math.abs(normalG - greenSteps[index]);
                difR3 = Math.abs(normalB - blueSteps[index]);
                greyscaleVariance = 0.02f;
                if ((difR1 < greyscaleVariance) && (difR2 < greyscaleVariance) && (difR3 < greyscaleVariance)) {
                    break;
                }
            }
            if (index >= levels) {
                index = 0;
            }
            //noinspection ConstantConditions
            index = index < 0 ? 0 : index;
            index = index >= levels ? levels - 1 : index;
        } else if (rule == 0) {
            // Later matches override earlier ones, and the first band also takes everything at or
            // below its top while the last takes everything above its bottom. Grey 128 has
            // luminance 50.2, which lies in 36.67 to 63.33 with the defaults, so it gets band 1; a
            // luminance under 10 stays at band 0.
            float halfPoint = roundFloat(luminance, 2);
            index = 0;
            for (int i = 0; i < levels; i++) {
                if (i == 0) {
                    if (halfPoint <= upperBounds[i]) {
                        index = i;
                    }
                } else if (i == levels - 1) {
                    if (halfPoint > lowerBounds[i]) {
                        index = i;
                    }
                } else if ((halfPoint >= lowerBounds[i]) && (halfPoint <= upperBounds[i])) {
                    index = i;
                }
            }
            //noinspection ConstantConditions
            index = index < 0 ? 0 : index;
            index = index >= levels ? levels - 1 : index;
        } else {
            // Dividing by 1/levels multiplies by levels: luminance 0.7 with 3 levels gives
            // floor(2.1) = 2, and a full 1.0 gives 3, which is clamped to 2.
            index = (int) Math.floor(luminanceFraction / threshold);
            index = index >= levels ? levels - 1 : index;
        }
        // The index picks from hueList, which must therefore hold at least levels entries.
        return hueList.get(index);
    }

    /**
     * Reads the platform's status bar height by resource name; returns 0 when that resource is not
     * found.
     */
    private int getStatusBarHeight() {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Acts on a swatch according to menu mode. Filter mode toggles the swatch's filter flag,
     * redraws, rebuilds the store's filter array and posts it in a ValuesHolder; delete mode
     * toggles the delete flag that the delete button later acts on; every other mode posts the
     * colour as an IntValue. position indexes colors, so it follows any sort applied in place.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PaletteColor temp = colors.get(position);
        if (menuMode == 1) {
            temp.setFlag(!colors.get(position).isFlagged("filter"), "filter");
            colors.set(position, temp);
            adapter.notifyDataSetChanged();
            paletteStore.rebuildFilterArray();
            EventBus.getDefault().post(new ValuesHolder(paletteStore.getFilterArray()));
        } else {
            if (menuMode == 3) {
                temp.setFlag(!colors.get(position).isFlagged("delete"), "delete");
                colors.set(position, temp);
                adapter.notifyDataSetChanged();
            } else {
                EventBus.getDefault().post(new IntValue(temp.getColor()));
            }
        }
    }

    /**
     * Saves the grid shape, the per-orientation tile sizes, the menu mode and the sort order, asks
     * the store to save its colours, then closes the inner window if it is still showing and
     * closes the filter window.
     */
    @Override
    public void dismiss() {
        SharedPreferences sharedPref = context.getSharedPreferences("myAppPrefs",
                Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("p-palette-columns", columns);
        editor.putInt("p-palette-rows", rows);
        editor.putInt("p-palette-menu", menuMode);
        editor.putString("p-palette-sort", sortOrder);
        editor.putInt("p-portrait-small-grid-size", portraitGridSize);
        editor.putInt("p-landscape-small-grid-size", landscapeGridSize);
        editor.apply();
        paletteStore.saveColors();
        EventBus.getDefault().unregister(this);
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
        if (filterPopup != null) {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }

    /**
     * Called on the main thread by EventBus for a StatusMessage. "changed" takes a fresh list from
     * the store, shown in the store's order because sortOrder is not reapplied here; "invalidated"
     * re-sets the adapter and signals that its data is invalid. Any status redraws the grid.
     */
    public void onEventMainThread(StatusMessage event) {
        String action = event.getStatus();
        if (action.equals("changed")) {
            colors = paletteStore.getVisibleColors();
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        if (action.equals("invalidated")) {
            gridView.setAdapter(adapter);
            adapter.notifyDataSetInvalidated();
        }
        gridView.invalidate();
    }

    /**
     * Closes the windows and unregisters without saving preferences or colours, unlike dismiss.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        if (popup != null) {
            popup.dismiss();
        }
        // popup is nulled, so later dismiss or DismissEvent calls skip closing it.
        popup = null;
        if (filterPopup != null) {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }

    /**
     * Delivered by EventBus on the posting thread. It goes through dismiss, so state is saved, but
     * only while the inner window is showing; the unregister runs in either case.
     */
    public void onEvent(DismissEvent event) {
        EventBus.getDefault().unregister(this);
        if (popup != null) {
            if (popup.isShowing()) {
                dismiss();
            }
        }
    }

    /**
     * Lists colors as square CardView swatches filled with each colour and adds a tinted mark in
     * filter or delete mode. card holds the most recently returned view; getItem returns it, and
     * every id is 0.
     */
    class SwatchAdapter extends BaseAdapter {
        private final Context context;
        androidx.cardview.widget.CardView card;

        SwatchAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the outer colors field, so a replaced list is picked up on the next layout.
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return card;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new card takes its size when created: the grid's requested column width normally,
            // gridSize when expanded. The resize handlers call setAdapter, which drops recycled
            // views so that new cards get the new size.
            if (convertView == null) {
                card = new androidx.cardview.widget.CardView(context);
                if (!expanded) {
                    final int requestedColumnWidth = gridView.getRequestedColumnWidth();
                    card.setLayoutParams(new AbsListView.LayoutParams(requestedColumnWidth, requestedColumnWidth));
                } else {
                    card.setLayoutParams(new AbsListView.LayoutParams(gridSize, gridSize));
                }

                card.setUseCompatPadding(true);
                // 12 px of content padding on each side insets the mark icon from the card edge.
                card.setContentPadding(12, 12,12,12);
                card.isClickable();

            } else {
                card = (androidx.cardview.widget.CardView) convertView;
            }
            int backgroundNormal = colors.get(position).getColor();
            card.setCardBackgroundColor(backgroundNormal);
            boolean deleteMarked = colors.get(position).isFlagged("delete");
            boolean filterMarked = colors.get(position).isFlagged("filter");
            // The mark is tinted to stand out: a background with value 50 or less gets the same
            // colour at value 80, and a brighter one gets a darker shade.
            if ((filterMarked) && (menuMode == 1)) {
                ImageView mImageView = new ImageView(context);
                mImageView.setImageResource(R.drawable.ic_choosecolor);
                HsvColor backgroundHsvColor = new HsvColor(backgroundNormal);
                int markColor = (backgroundHsvColor.getValue() <= 50.0f) ? backgroundHsvColor.withValue(80.0f) : backgroundHsvColor.darker();
                mImageView.getDrawable().setColorFilter(markColor, PorterDuff.Mode.SRC_ATOP);
                card.addView(mImageView);

            }
            else if ((deleteMarked) && (menuMode == 3)){
                ImageView mImageView = new ImageView(context);
                mImageView.setImageResource(R.drawable.ic_clear_black_24dp);
                HsvColor backgroundHsvColor = new HsvColor(backgroundNormal);
                int markColor = (backgroundHsvColor.getValue() <= 50.0f) ? backgroundHsvColor.withValue(80.0f) : backgroundHsvColor.darker();
                mImageView.getDrawable().setColorFilter(markColor, PorterDuff.Mode.SRC_ATOP);
                card.addView(mImageView);

            } else {
                // Removes marks left on a recycled card when this swatch needs none.
                card.removeAllViews();
            }
            return card;
        }
    }
}

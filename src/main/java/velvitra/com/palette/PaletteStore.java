/*
 * Holds the palette as a list of PaletteColor taken from the host ImageCacheFragment and edits it:
 * adding single colors or swatches with size and duplicate checks, clearing, removing
 * delete-flagged entries and clearing flags. Most edits post StatusMessage and SavePaletteEvent on
 * the EventBus so views refresh and the palette is saved, and saveColors writes the list back to
 * the host. In "notan" mode colors are also grouped into luma bins: setBinCount fixes the bin
 * width, setActiveBins picks bins and fills matches, and getVisibleColors then returns only
 * matches. matches and filteredIds are created only in "notan" mode, so setActiveBins,
 * refreshMatches and rebuildFilterArray need that mode.
 */
package velvitra.com.palette;

import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import velvitra.com.ImageCacheFragment;
import velvitra.com.dialogs.MessageDialog;
import velvitra.com.events.SavePaletteEvent;
import velvitra.com.events.StatusMessage;

public class PaletteStore {
    /**
     * Width of one luma bin as a fraction of 1; stays 0 until setBinCount runs.
     */
    private float binSize;
    /**
     * Null until setActiveBins; indexed by the computed bin number, so its length must be at least
     * the bin count.
     */
    private boolean[] activeBins;

    /**
     * Starts as the very list returned by host.getItems(), so adds and clears change the host's
     * list directly; removeDeleted swaps in a new list that reaches the host only through
     * saveColors.
     */
    private ArrayList<PaletteColor> colors;
    private ArrayList<PaletteColor> matches;

    /**
     * Package-visible and null until rebuildFilterArray runs.
     */
    int[] filteredColors;
    private ArrayList<Integer> filteredIds;

    private final WeakReference<Context> contextRef;
    private final Context context;
    private final String mode;
    private final ImageCacheFragment host;

    public PaletteStore(WeakReference<Context> contextRef, ImageCacheFragment host, String mode) {
        this.mode = mode;
        this.host = host;
        this.contextRef = contextRef;
        // Resolved once and then held strongly; it is null if the referent was already cleared.
        context = contextRef.get();
        colors = host.getItems();

        if (mode.equals("notan")) {
            matches = new ArrayList<>();
            filteredIds = new ArrayList<>();
        }
    }

    /**
     * setBinCount must have run first. Luma uses the 0.299/0.587/0.114 weights scaled to 0..1.
     * With 4 bins, gray 128 gives l ≈ 0.502 and bin 2, and white (l = 1) the last bin, 3. The
     * outer loop repeats the whole scan once per active bin, and contains() keeps each color in
     * matches only once.
     */
    private void refreshMatches() {
        int r, g, b, i;
        matches.clear();

        for (boolean on:activeBins) {
            if (on) {
                for (PaletteColor sw : colors) {
                    i = sw.getColor();
                    r = Color.red(i);
                    g = Color.green(i);
                    b = Color.blue(i);
                    float l = (0.299f * r + 0.587f * g + 0.114f * b) / 255;
                    int n = Math.min((int) Math.floor(l / binSize), Math.round(1 / binSize) - 1);

                    if (activeBins[n] && !matches.contains(sw)) {
                        matches.add(sw);
                    }
                }
            }
        }
    }

    public void addColor(int color) {

        // Adding is allowed while the count is below 36, so the list stops at 36. An exact
        // duplicate is not added, but both events are still posted.
        if (colors.size() < 36) {
            // Built before the duplicate check, so it is dropped when the color is already
            // present.
            PaletteColor paletteColor = new PaletteColor(color);

            boolean found = false;
            for (PaletteColor s : colors) {
                if (s.getColor() == color) {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                colors.add(paletteColor);
            }

            // update views with palette
            EventBus.getDefault().post(new StatusMessage());
            EventBus.getDefault().post(new SavePaletteEvent());
        }
        else {
            String title = context.getString(R.string.p_add_alert_title);
            String message = context.getString(R.string.p_add_alert_text);
            // The cast requires the context to be a FragmentActivity, or a ClassCastException is
            // thrown.
            FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            MessageDialog dialog = MessageDialog.newInstance(title, message);
            dialog.show(transaction, "dialog");
        }
    }

    public void addColors(ArrayList<PaletteSwatch> swatches) {

        // The limit is checked once, before the loop: the dialog appears only when more than 36
        // colors are already present, and otherwise every new swatch is added, so 30 colors plus
        // 20 new swatches give 50.
        if (colors.size() > 36) {
            String title = context.getString(R.string.p_add_alert_title);
            String message = context.getString(R.string.p_add_alert_text);
            FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            MessageDialog dialog = MessageDialog.newInstance(title, message);
            dialog.show(transaction, "dialog");
        }
        else {
            for (PaletteSwatch s : swatches) {

                int color = s.getColor();
                PaletteColor paletteColor = new PaletteColor(color);

                // colors grows inside the loop, so two swatches with the same color in one batch
                // add it only once.
                boolean found = false;
                for (PaletteColor c : colors) {
                    if (c.getColor() == color) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    colors.add(paletteColor);
                }
            }

            // update views with palette
            EventBus.getDefault().post(new StatusMessage());
            EventBus.getDefault().post(new SavePaletteEvent());
        }
    }

    public void rebuildFilterArray() {

        // filteredIds exists only in "notan" mode, so this throws a NullPointerException in other
        // modes.
        filteredIds.clear();

        for (PaletteColor color : colors) {
            if (color.isFlagged("filter")) {
                filteredIds.add(color.getColor());
            }
        }

        // Unboxes the collected ids into a fresh int array in palette order, replacing any earlier
        // array.
        filteredColors = new int[filteredIds.size()];
        Iterator<Integer> iterator = filteredIds.iterator();

        for (int i = 0; i < filteredColors.length; i++) {
            filteredColors[i] = iterator.next();
        }
    }

    public void clearColors() {
        colors.clear();
        EventBus.getDefault().post(new StatusMessage());
        EventBus.getDefault().post(new SavePaletteEvent());
    }

    /**
     * The parameter shadows the mode field; only "delete" has any effect, other values leave the
     * list and post nothing.
     */
    public void removeDeleted(String mode) {
        ArrayList<PaletteColor> palette = new ArrayList<>();

        if (mode.equals("delete")) {
            for (PaletteColor paletteColor : colors) {
                if (!paletteColor.isFlagged(mode)) palette.add(paletteColor);
            }
            colors = palette;
            EventBus.getDefault().post(new StatusMessage());
            EventBus.getDefault().post(new SavePaletteEvent());
        }
    }

    public void clearFlag(String mode) {
        for (PaletteColor paletteColor : colors) {
            // Colors not flagged for this mode are left untouched.
            if (paletteColor.isFlagged(mode)) paletteColor.setFlag(false, mode);
        }
        // Only StatusMessage is posted here, not SavePaletteEvent.
        EventBus.getDefault().post(new StatusMessage());
    }

    public int getColorCount() {
        return colors.size();
    }

    public ArrayList<PaletteColor> getVisibleColors() {
        ArrayList<PaletteColor> visible;

        // "image", "palette" and any unknown mode all show the full list.
        switch (mode) {
            case "image":
            case "palette":
            default:
                visible = colors;
                break;

            case "notan":
                // Until setActiveBins has run, "notan" shows every color; afterwards matches is
                // recomputed on each call and the same list object is returned.
                if (activeBins != null) {
                    refreshMatches();
                    visible = matches;
                }
                else {
                    visible = colors;
                }
                break;
        }

        return (visible);
    }

    // Colors flagged for filtering, as built by rebuildFilterArray
    public int[] getFilterArray() {
        return filteredColors;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public void saveColors() {
        if (colors != null) {
            // Hands the current list to the host, which matters after removeDeleted has replaced
            // it.
            host.setItems(colors);
        }
    }

    public void setBinCount(int binCount) {
        // binCount must be positive; 4 gives bins 0.25 wide, so the last bin, 3, spans 0.75 to 1.
        binSize = 1f/binCount;
    }

    public void setActiveBins(boolean[] t) {
        int r, g, b, n, i;
        float l;

        // Keeps the caller's array itself, so later changes to it alter which bins count without
        // refreshing matches.
        activeBins = t;
        matches.clear();

        // Same scan as refreshMatches, followed by a StatusMessage so views redraw with the new
        // matches.
        for (boolean on: activeBins) {
            if (on) {   // found an active bin
                for (PaletteColor sw : colors) {
                    i = sw.getColor();
                    r = Color.red(i);
                    g = Color.green(i);
                    b = Color.blue(i);
                    l = (0.299f * r + 0.587f * g + 0.114f * b) / 255;
                    n = Math.min((int) Math.floor(l / binSize), Math.round(1 / binSize) - 1);

                    if (activeBins[n] && !matches.contains(sw)) {
                        matches.add(sw);
                    }
                }
            }
        }

        EventBus.getDefault().post(new StatusMessage());
    }

}

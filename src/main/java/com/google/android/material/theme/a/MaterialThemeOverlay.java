/*
 * Builds the context a view inflates with when the theme overlay is on. wrap is the only entry
 * point. It first reads materialThemeOverlay, including values from the default style, and only
 * when an overlay is set and not already in place does it read the view's own theme attribute.
 * Each reader recycles its TypedArray after copying the resource id out.
 */
package com.google.android.material.theme.a;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class MaterialThemeOverlay 
{
    /**
     * Index 0 is android:theme and index 1 is R.attr.theme. The getResourceId calls below read them by
     * these positions.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    /**
     * Read at index 0 by obtainMaterialThemeOverlayId.
     */
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    // Theme resource from the attributes, falling back to the second attribute
    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attributeSet) 
    {
        // This read passes no default style, so only values from the attribute set or the
        // context's theme count.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, ANDROID_THEME_OVERLAY_ATTRS);
        int resourceId = typedArray.getResourceId(0, 0);
        int resourceId2 = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        // android:theme wins when set. The second attribute is used only when android:theme
        // resolves to 0.
        if (resourceId == 0)
        {
            resourceId = resourceId2;
        }

        return resourceId;
    }

    /**
     * Reads only R.attr.materialThemeOverlay, resolved through the default style attribute and resource. Returns 0 when
     * it is unset.
     */
    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) 
    {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    // Wraps the context with the overlay theme unless it already uses it
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) 
    {
        int overlayResId = obtainMaterialThemeOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        // A context that is already a ContextThemeWrapper with the same resource is returned as is, so the same
        // overlay is not stacked twice.
        boolean alreadyThemed = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayResId;

        // An unset overlay (0) always returns the incoming context unchanged, whatever
        // alreadyThemed says.
        if (overlayResId != 0 && !alreadyThemed) 
        {
            Context overlayContext = new ContextThemeWrapper(context, overlayResId);
            // The view's theme attribute is looked up through the original context, not through
            // the overlay context just built.
            int themeResId = obtainAndroidThemeOverlayId(context, attributeSet);

            if (themeResId != 0) 
            {
                // Forcing the style lets the view's own theme attribute override values from the
                // overlay.
                overlayContext.getTheme().applyStyle(themeResId, true);
            }

            // When a theme attribute was found, the returned wrapper carries the overlay with that
            // style forced on top.
            return overlayContext;
        }
        else return context;
    }
}

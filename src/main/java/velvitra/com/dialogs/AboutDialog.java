/*
 * Shows a dialog whose content is a WebView loading an HTML page bundled in the app's assets. The
 * dialog window does not dim what is behind it and sits at the top end of the screen, below the
 * activity's toolbar. updateLayout sizes the window and the WebView from the display width, capped
 * at 720 dp, and raises the text zoom on wider screens. onCreateView assigns the WebView and then
 * calls updateLayout, and a configuration change runs updateLayout again.
 */
package velvitra.com.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import com.velvitra.R;

import java.util.Objects;

import de.greenrobot.event.EventBus;

import velvitra.com.events.Amount;

public class AboutDialog extends AppCompatDialogFragment {

    /**
     * Assigned in onCreateView. updateLayout reads and changes its layout params, so layout cannot
     * run before the view is inflated.
     */
    private WebView webView;

    public AboutDialog() {

        setStyle(STYLE_NORMAL, R.style.AppTheme);

    }

    public static AboutDialog newInstance() {

        return new AboutDialog();

    }

    /**
     * Example at density 2 on a 2560 px wide screen: 1280 dp is capped to 720 dp, so the width is
     * 1440 px. On a 1440 px wide screen, 720 dp is not capped, so the width is the full 1440 px.
     */
    private void updateLayout() {

        // Throws if the fragment has no dialog.
        final Window dialogWindow = Objects.requireNonNull(getDialog()).getWindow();

        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The toolbar is looked up in the host activity, not in this dialog. Its last measured
        // height sets both the window height and the offset from the edges.
        final Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);

        final int toolbarHeight = toolbar.getMeasuredHeight();

        final DisplayMetrics displayMetrics = new DisplayMetrics();

        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final float scale = displayMetrics.density;

        // Converts the screen width from pixels to dp so that it can be compared with the 720 dp
        // cap.
        final float dpWidth = displayMetrics.widthPixels / scale;

        final int maxWidth = 720;

        final float finalWidth = Math.min(dpWidth, maxWidth);

        final int width = (int) Math.ceil(finalWidth * scale);

        // The window sits 24 dp plus the toolbar height below the top, so it is that much shorter
        // than the screen.
        final int height = displayMetrics.heightPixels - toolbarHeight - (int) (24 * scale);

        final ViewGroup.LayoutParams lp = webView.getLayoutParams();

        lp.height = height;

        // Converts the uncapped dp width back to pixels. The cast width matches this value only
        // when no cap was applied.
        final float screenWidth = dpWidth * scale;

        final int finalWidthPixels;

        // Width equals the screen only when the screen is at most 720 dp wide. It is then reduced
        // by 24 dp plus the toolbar height, the x offset set below.
        if (width == screenWidth) {//fullscreen

            final int margins = (int) (24 * scale) + toolbarHeight;//toolbar height + 24dp

            finalWidthPixels = width - margins;

        } else {

            finalWidthPixels =  width;

        }

        webView.setLayoutParams(lp);

        final int minWidth = 360;

        // Text zoom grows 35 percentage points for each 360 dp above 360 dp. At 720 dp the result
        // is 35, giving a zoom of 135. At 392.7 dp it is about 3.2, giving 103. Below 360 dp the
        // result is negative, so the zoom drops under 100.
        final float eta = (finalWidth - minWidth) * (1f / minWidth) * 0.35f * 100;

        final int finalFontSize = (int) eta + 100;

        webView.getSettings().setTextZoom(finalFontSize);

        final WindowManager.LayoutParams wmlp = dialogWindow.getAttributes();

        wmlp.gravity = Gravity.END | Gravity.TOP;

        wmlp.height = height;

        if (finalWidthPixels == screenWidth) {//fullscreen

            final int margins = (int) (24 * scale) + toolbarHeight;//toolbar height + 24dp

            wmlp.width = finalWidthPixels - margins;

        } else {

            wmlp.width = finalWidthPixels;
        }

        // With END|TOP gravity, x is measured from the end edge. The window therefore keeps the
        // same gap from the side and from the top.
        wmlp.x = wmlp.y = toolbarHeight + (int) (scale * 24);//pad from edge of toolbar

        dialogWindow.setAttributes(wmlp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_about, container, false);

        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);

        webView = view.findViewById(R.id.about_web_view);

        webView.setVerticalScrollBarEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);

        // Loads a page bundled in the app's assets, with JavaScript enabled on the line above.
        webView.loadUrl("file:///android_asset/scene_sketcher_about/scene_sketcher_about.html");

        webView.setBackgroundColor(Color.rgb(224, 224, 224));

        // Must run after webView is assigned, because updateLayout resizes it.
        updateLayout();

        // Posts an Amount of 6 on the default EventBus each time the view is created.
        EventBus.getDefault().post(new Amount(6));

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies sizing, because density, width and toolbar height can differ after a rotation.
        updateLayout();

    }
}

package velvitra.com.dialogs;

import android.app.Dialog;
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

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.events.Amount;

/**
 * Help dialog showing the bundled HTML help pages in a web view.
 */
public class HelpDialog extends AppCompatDialogFragment {

  private WebView webView;

  // Mandatory empty constructor per framework
  public HelpDialog() {
    setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.AppTheme);
  }

  /**
   * New instance help dialog.
   *
   * @return HelpDialog
   */
  public static HelpDialog newInstance() {
    return new HelpDialog();
  }

  /**
   * Sizes and places the window; it needs webView to be assigned first, and it runs again on every
   * configuration change.
   */
  private void adjustDialogLayout() {

    Dialog dialog = this.getDialog();
    Objects.requireNonNull(dialog);
    Window thisWindow = dialog.getWindow();

    // Clears dimming so the screen behind the help stays undimmed.
    thisWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);

    // This is 0 until the toolbar has been measured, and then the margins below shrink to 24 dp.
    int toolbarHeight = toolbar.getMeasuredHeight();
    int width;
    int height;

    DisplayMetrics metrics = new DisplayMetrics();
    thisWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float logicalDensity = metrics.density;

    // calculate the dialog width in dp, max width is 720
    float screenWidthInDp = metrics.widthPixels / metrics.density;
    // Width is capped at 720 dp. For example, 1080 px at density 2.625 is about 411 dp, so the
    // dialog keeps the full 1080 px.
    float widthInDp = (screenWidthInDp >= 720) ? 720 : screenWidthInDp;

    // calculate dialog width in pixels
    width = (int) Math.ceil(widthInDp * metrics.density);

    // The window sits 24 dp plus the toolbar height below the top, so it is that much shorter
    // than the screen.
    height = metrics.heightPixels - toolbarHeight - (int) (24 * logicalDensity);

    // adjust webView size to dialog size
    ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
    webviewLayoutParams.height = height;
    // This is true only when the width was not capped. The window is then narrowed by 24 dp plus
    // the toolbar height, the same amount as the x offset set below, so its far edge stays on
    // screen.
    width = (width == screenWidthInDp * metrics.density)
        ? width - (int)(24 * logicalDensity) - toolbarHeight
        : width;
    webviewLayoutParams.width = width;
    webView.setLayoutParams(webviewLayoutParams);

    // adjust text size in a range from 100 to 135%, steps 35%
    float scaleFactor = .35f;
    // 360 dp gives zoom 100 and 720 dp gives 135. 540 dp gives 0.5 * 0.35 = 0.175, so zoom 117.
    // Widths under 360 dp give less than 100.
    scaleFactor = ((widthInDp - 360) / (720 - 360)) * scaleFactor;
    int textZoom = 100 + (int)(100 * scaleFactor);
    webView.getSettings().setTextZoom(textZoom);

    // set the dialog's alignment and dimensions
    WindowManager.LayoutParams layoutParams = thisWindow.getAttributes();
    // With TOP | END, x and y are offsets from the top and end edges.
    layoutParams.gravity = Gravity.TOP | Gravity.END;

    layoutParams.height = height;

    layoutParams.width = width;
    layoutParams.width = width == screenWidthInDp * metrics.density
        ? layoutParams.width - (int)(24 * logicalDensity) - toolbarHeight
        : layoutParams.width;

    // set dialog margins - top, right
    layoutParams.x = layoutParams.y = toolbarHeight + (int) (24 * logicalDensity);

    thisWindow.setAttributes(layoutParams);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    View rootView;

    rootView = inflater.inflate(R.layout.dialog_help, container, false);

    Dialog dialog = this.getDialog();
    Objects.requireNonNull(dialog);
    dialog.setTitle(" Help");

    this.getDialog().setCanceledOnTouchOutside(true);

    webView = rootView.findViewById(R.id.help_web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl("file:///android_asset/scene_sketcher_help/scene_sketcher_help.html");
    webView.setBackgroundColor(Color.rgb(224, 224, 224));

    adjustDialogLayout();

    EventBus.getDefault().post(new Amount(6));

    return rootView;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);

    adjustDialogLayout();
  }
}

/*
 * Lets the user pick an image scale code from 0 to 3, a zoom and a view resolution from 0.25 to
 * 1.00, with one scale and resolution for the app and, for upgraded users, a second pair for
 * layouts. Values start from the "myAppPrefs" shared preferences or the saved instance state and
 * are edited through radio groups and seek bars. Each scale change, and each finished resolution
 * drag, is posted on the EventBus as a WeightHolder with the scale code and resolution of
 * whichever target is checked. onPause writes the values back through applySettings, and onDestroy
 * notifies the hosting MainActivity.
 */
package velvitra.com.dialogs;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;
import velvitra.com.events.WeightHolder;

/**
 * Image scale dialog lets the user set the image scale, the zoom and the
 * view resolution [25% - 100%].
 * There are separate scales and resolutions for the app and the layout
 * resolution, saved in the shared preferences.
 *
 * <p>It sends a 'weight holder' event with scale and resolution when they change.
 */
public class ImageScaleDialog extends AppCompatDialogFragment {

  /**
   * Scale code for the app target: 0 full, 1 optimal, 2 medium, 3 small, matching the four radio
   * buttons; the stored default is 1.
   */
  private int imageScale;
  /**
   * Zoom value; its seek bar position is zoom minus 5, so the default zoom of 5 sits at position
   * 0.
   */
  private int zoom;
  /**
   * App resolution; its seek position is resolution times 100 minus 25, so 0.75 maps to position
   * 50.
   */
  private float viewResolution;
  /**
   * Layout-target counterpart of imageScale, using the same 0 to 3 codes.
   */
  private int layoutImageScale;
  private float layoutViewResolution;
  private int zoomSeekPos = 0;
  private int viewResolutionSeekPos = 0;
  private int layoutViewResolutionSeekPos = 0;
  /**
   * Taken from the "upgraded" argument; only when true is the App/Layout target row made visible.
   */
  private boolean upgraded = false;
  /**
   * Read from preferences only; it picks which target's scale and resolution are displayed first.
   */
  private boolean hasLayoutResolution = false;
  /**
   * True until the user presses the snackbar action, after which false is stored so neither the
   * hint nor the widened window appears again.
   */
  private boolean showResolutionHint;
  /**
   * Set in onCreateView and used later by the snackbar text and its dismiss action.
   */
  private Context context;

  public ImageScaleDialog() {
    setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
  }

  /**
   * Approximate per-app memory limit of the device in megabytes, used to decide whether full scale
   * is offered.
   */
  private int getMemoryClass() {
    ActivityManager am = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
    Objects.requireNonNull(am);
    return am.getMemoryClass();
  }

  /**
   * The checked id gives the code 0 to 3, the App/Layout buttons pick which field stores it, and a
   * WeightHolder with that code and the same target's resolution is posted. An id matching none of
   * the four buttons, such as the -1 a cleared group reports, changes nothing and posts nothing.
   */
  private void onScaleRadioChecked(final RadioButton rbLayoutRes,
                                   final RadioButton rbAppRes,
                                   final RadioGroup group, final int checkedId) {

    if (checkedId == R.id.radioFull) {

      if (rbAppRes.isChecked()) {
        EventBus.getDefault().post(new WeightHolder(0, viewResolution));
        imageScale = 0;
      }
      else {
        EventBus.getDefault().post(new WeightHolder(0, layoutViewResolution));
        layoutImageScale = 0;
      }
    }

    else if (checkedId == R.id.radioOptimal) {
      if (rbAppRes.isChecked()) {
        EventBus.getDefault().post(new WeightHolder(1, viewResolution));
        imageScale = 1;

      }
      else {
        EventBus.getDefault().post(new WeightHolder(1, layoutViewResolution));
        layoutImageScale = 1;
      }
    }

    else if (checkedId == R.id.radioMedium) {
      if (rbAppRes.isChecked()) {
        EventBus.getDefault().post(new WeightHolder(2, viewResolution));
        imageScale = 2;

      }
      else {
        EventBus.getDefault().post(new WeightHolder(2, layoutViewResolution));
        layoutImageScale = 2;
      }
    }
    else if (checkedId == R.id.radioSmall) {

      if (rbAppRes.isChecked()) {
        EventBus.getDefault().post(new WeightHolder(3, viewResolution));
        imageScale = 3;

      }
      else {
        EventBus.getDefault().post(new WeightHolder(3, layoutViewResolution));
        layoutImageScale = 3;
      }
    }
  }

  /**
   * Runs when the App/Layout target changes and shows that target's stored scale, resolution text
   * and seek position. Checking a different scale button here fires the scale listener, which
   * posts a WeightHolder for the newly chosen target. A stored code outside 0 to 3 leaves the
   * scale group as it was.
   */
  private void updateScaleSelection(final RadioGroup rgImageScale,
                                    final TextView tvViewResolution,
                                    final SeekBar resolutionSeekBar,
                                    final RadioGroup  rgImageScaleLayout,
                                    final int checkedId) {

    if (checkedId == R.id.rb_app_res) {

      switch (imageScale) {
        case 0:
          rgImageScale.check(R.id.radioFull);
          break;
        case 1:
          rgImageScale.check(R.id.radioOptimal);
          break;
        case 2:
          rgImageScale.check(R.id.radioMedium);
          break;
        case 3:
          rgImageScale.check(R.id.radioSmall);
      }

      tvViewResolution.setText(String.format(Locale.getDefault(), "%.2f", viewResolution));
      resolutionSeekBar.setProgress(viewResolutionSeekPos);
    }

    else {
      switch (layoutImageScale) {
        case 0:
          rgImageScale.check(R.id.radioFull);
          break;
        case 1:
          rgImageScale.check(R.id.radioOptimal);
          break;
        case 2:
          rgImageScale.check(R.id.radioMedium);
          break;
        case 3:
          rgImageScale.check(R.id.radioSmall);
      }

      tvViewResolution.setText(String.format(Locale.getDefault(), "%.2f", layoutViewResolution));
      resolutionSeekBar.setProgress(layoutViewResolutionSeekPos);
    }
  }

  /**
   * Snackbar action: stores the hint as dismissed so later openings skip both the hint and the
   * doubled window width.
   */
  private void onResolutionHintDismissed(final View view) {

    showResolutionHint = false;
    context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("p-show-resolution-hint", showResolutionHint)
        .apply();
  }

  /**
   * Reads every value with its default, then derives seek positions: resolution 0.75 gives 75 - 25
   * = 50, and zoom 5 gives 5 - 5 = 0.
   */
  private void loadPreferences() {

    androidx.fragment.app.FragmentActivity activity = getActivity();
    Objects.requireNonNull(activity);
    SharedPreferences pref = activity
        .getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
    imageScale = pref.getInt("p-image_scale", 1);
    viewResolution = pref.getFloat("p-view-resolution", .75f);
    layoutViewResolution = pref.getFloat("p-layout_view_resolution", .75f);
    layoutImageScale = pref.getInt("p-layout_image_scale", 1);
    viewResolutionSeekPos = (int)(viewResolution * 100) - 25;
    layoutViewResolutionSeekPos = (int)(layoutViewResolution * 100) - 25;
    zoom = pref.getInt("p-zoom", 5);
    zoomSeekPos = zoom - 5;
    hasLayoutResolution = pref.getBoolean("p-has_layout_resolution", false);
    showResolutionHint = pref.getBoolean("p-show-resolution-hint", true);
  }

  /**
   * Creates the dialog.
   *
   * @param u whether the user has upgraded
   * @return a new ImageScaleDialog
   */
  public static ImageScaleDialog newInstance(boolean u) {

    ImageScaleDialog imageScaleDialog = new ImageScaleDialog();

    // A freshly constructed fragment has no arguments yet, so a new Bundle is made to carry the
    // flag that onCreateView reads.
    Bundle args = imageScaleDialog.getArguments();

    if (args == null) {
      args = new Bundle();
    }

    args.putBoolean("upgraded", u);

    imageScaleDialog.setArguments(args);

    return imageScaleDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // Only app-target values are saved; the seek positions use the same formulas as
    // loadPreferences.
    outState.putInt("selected_scale", imageScale);
    outState.putInt("zoom_seek_pos", zoom - 5);
    outState.putInt("zoom", zoom);
    outState.putFloat("view_resolution", viewResolution);
    outState.putInt("resolution_seek_pos", (int) (viewResolution * 100) - 25);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    context = getContext();

    if (args != null) {
      upgraded = args.getBoolean("upgraded");
    }

    View layout = inflater.inflate(R.layout.dialog_image_scale, container, false);

    Dialog dialog = this.getDialog();
    Objects.requireNonNull(dialog);
    dialog.setTitle("image size settings");

    this.getDialog().setCanceledOnTouchOutside(true);

    // Set start position of this dialog at the start side with a horizontal margin.
    Window window = this.getDialog().getWindow();

    // No dimming, so the content behind stays visible while values change.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.START;
    // horizontalMargin is a fraction of the screen width, so the window sits a quarter of the
    // width in from the start edge.
    wlp.horizontalMargin = 0.25f;
    window.setAttributes(wlp);

    final RadioGroup rgImageScale = layout.findViewById(R.id.radioImageScale);
    final RadioButton radioFull = layout.findViewById(R.id.radioFull);
    final SeekBar zoomSeekBar = layout.findViewById(R.id.zoomSeekBar);
    final SeekBar resolutionSeekBar = layout.findViewById(R.id.resolutionSeekBar);
    final TextView tvViewResolution = layout.findViewById(R.id.viewResolutionDisplay);
    final LinearLayout ll_image_scale_layouts = layout.findViewById(R.id.imageScaleLayouts);
    final RadioGroup rgImageScaleLayout = layout.findViewById(R.id.rgImageScaleLayout);
    final RadioButton rbAppRes = layout.findViewById(R.id.rb_app_res);
    final RadioButton rbLayoutRes = layout.findViewById(R.id.rb_layout_res);
    int memoryClass = getMemoryClass();

    // Devices whose memory class is below 185 MB get the full-scale button disabled.
    if (memoryClass < 185) {
      radioFull.setEnabled(false);
    }

    // Restore the saved state or load the preferences. onPause has saved every value to the
    // preferences, so a restore reads them first for the layout values and seek positions.
    if (savedInstanceState != null) {
      loadPreferences();
      imageScale = savedInstanceState.getInt("selected_scale");
      zoomSeekBar.setProgress(savedInstanceState.getInt("zoom_seek_pos"));
      zoom = savedInstanceState.getInt("zoom");
      viewResolution = savedInstanceState.getFloat("view_resolution");
      resolutionSeekBar.setProgress(savedInstanceState.getInt("resolution_seek_pos"));
    } else {
      loadPreferences();
    }

    // While the hint is pending, the window width is set to twice its current attribute width and
    // the height is kept.
    if (showResolutionHint) {
      WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

      int dialogWidth = (int) (layoutParams.width * 2f);

      getDialog().getWindow().setLayout(dialogWidth, layoutParams.height);
    }

    // set Layout/App resolution RadioButtons status.
    if (upgraded) {
      // Only upgraded users see the App/Layout choice; hasLayoutResolution decides which of the
      // two starts checked.
      ll_image_scale_layouts.setVisibility(View.VISIBLE);
      if (hasLayoutResolution) {
        rbLayoutRes.setChecked(true);
        rbAppRes.setChecked(false);
      }
      else {
        rbLayoutRes.setChecked(false);
        rbAppRes.setChecked(true);
      }

    }

    else {
      ll_image_scale_layouts.setVisibility(View.GONE);
    }

    // Picks the target whose values are shown first from hasLayoutResolution, independent of the
    // upgraded flag.
    int currentImageScale = hasLayoutResolution ? layoutImageScale : imageScale;
    float currentResolution = hasLayoutResolution ? layoutViewResolution : viewResolution;

    tvViewResolution.setText(String.format(Locale.getDefault(), "%.2f", currentResolution));

    // These checks run before the scale listener is attached, so the initial selection posts no
    // event.
    switch (currentImageScale) {
      case 0:
        rgImageScale.check(R.id.radioFull);
        break;
      case 1:
        rgImageScale.check(R.id.radioOptimal);
        break;
      case 2:
        rgImageScale.check(R.id.radioMedium);
        break;
      case 3:
        rgImageScale.check(R.id.radioSmall);
    }

    // images scales box settings
    rgImageScale.setOnCheckedChangeListener((group, checkedId) ->
        onScaleRadioChecked(rbLayoutRes, rbAppRes, group, checkedId));

    // Switching between App and Layout redraws the scale selection, resolution text and seek bar
    // for the chosen target.
    rgImageScaleLayout.setOnCheckedChangeListener((group, checkedId) ->
        updateScaleSelection(rgImageScale, tvViewResolution, resolutionSeekBar, group, checkedId));

    // zoom box settings
    zoomSeekBar.setProgress(zoomSeekPos);
    zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Programmatic setProgress calls are ignored, so only drags change zoom; progress p gives
        // zoom p + 5.
        if (!fromUser) {
          return;
        }

        zoomSeekPos = progress;
        zoom = progress + 5;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Positions the resolution bar for the checked target; with rbAppRes unchecked the layout
    // position is used.
    if (rbAppRes.isChecked()) {
      resolutionSeekBar.setProgress(viewResolutionSeekPos);
    }
    else {
      resolutionSeekBar.setProgress(layoutViewResolutionSeekPos);
    }

    resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only drags update values. Progress p maps to 0.01 * p + 0.25, so 0 gives 0.25 and 50
        // gives 0.75, shown with two decimals in the default locale.
        if (!fromUser) {
          return;
        }

        float displayedValue;

        if (rbAppRes.isChecked()) {
          displayedValue = 0.01f * progress + 0.25f;
          viewResolution = displayedValue;
          viewResolutionSeekPos = progress;
        }

        else {
          displayedValue = 0.01f * progress + 0.25f;
          layoutViewResolution = displayedValue;
          layoutViewResolutionSeekPos = progress;
        }

        String formattedValue = String.format(Locale.getDefault(),
            "%.2f", displayedValue);

        tvViewResolution.setText(formattedValue);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        // Posting only when the drag ends sends one event per drag instead of one per progress
        // step.
        if (rbAppRes.isChecked()) {
          EventBus.getDefault().post(new WeightHolder(imageScale, viewResolution));
        }

        else {
          EventBus.getDefault().post(new WeightHolder(layoutImageScale, layoutViewResolution));
        }
      }
    });

    // The snackbar stays until its action is pressed; upgraded users get extra text and up to 12
    // lines instead of 8.
    if (showResolutionHint) {
      // show the resolution hint until the user dismisses it
      View view = layout.findViewById(R.id.imageScaleSnackbarPosition);

      String text = context.getString(R.string.d_img_scale_snack_base);

      Snackbar snackbar = Snackbar.make(view,
          upgraded ? (text +
              context.getString(R.string.d_img_scale_snack_upgrade))
              : text, Snackbar.LENGTH_INDEFINITE);

      View subview = snackbar.getView();

      TextView textView
          = subview.findViewById(com.google.android.material.R.id.snackbar_text);

      textView.setPadding(0, 0, 0, 0);

      if (upgraded) {
        textView.setMaxLines(12);
      } else {
        textView.setMaxLines(8);
      }

      snackbar.setAction("GOT IT", this::onResolutionHintDismissed);

      snackbar.show();
    }

    // Returning true keeps touches that no child handles at the root view.
    layout.setOnTouchListener(new View.OnTouchListener() {
       @Override
       public boolean onTouch(View v, MotionEvent event) {
         return true; // Consume all touch events
       }
     }
    );

    // Posted every time the view is created, including after recreation.
    EventBus.getDefault().post(new Amount(4));

    return layout;
  }

  /**
   * The host must be a MainActivity, or the cast throws ClassCastException.
   */
  @Override
  public void onDestroy() {

    ((MainActivity) requireActivity()).clearPendingDialog();
    super.onDestroy();
  }

  /**
   * Pausing writes the current values to preferences, which a state restore reads back through
   * loadPreferences.
   */
  @Override
  public void onPause() {

    super.onPause();
    applySettings();
  }

  /**
   * Writes both scale codes, the zoom and both resolutions; hasLayoutResolution and the hint flag
   * are not written here.
   */
  public void applySettings() {

    androidx.fragment.app.FragmentActivity activity = getActivity();
    Objects.requireNonNull(activity);
    SharedPreferences.Editor editor = activity.getSharedPreferences("myAppPrefs",
        Context.MODE_PRIVATE).edit();

    editor.putInt("p-image_scale", imageScale).apply();
    editor.putInt("p-layout_image_scale", layoutImageScale).apply();
    editor.putInt("p-zoom", zoom).apply();
    editor.putFloat("p-view-resolution", viewResolution).apply();
    editor.putFloat("p-layout_view_resolution", layoutViewResolution).apply();
  }
}

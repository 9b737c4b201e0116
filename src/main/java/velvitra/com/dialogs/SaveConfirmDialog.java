/*
 * Shows a save confirmation with save and cancel buttons; save posts a LimitDefault event on the
 * EventBus and cancel only dismisses the dialog.
 */
package velvitra.com.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.events.Amount;
import velvitra.com.events.LimitDefault;

/**
 * Dialog asking the user to confirm a save.
 */
public class SaveConfirmDialog extends AppCompatDialogFragment {

  public SaveConfirmDialog() {
    setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
  }

  /**
   * Builds the AlertDialog that forms the whole dialog; an Amount event with 5 is posted each time
   * it is built, including on fragment recreation.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    androidx.fragment.app.FragmentActivity activity = getActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setMessage("Please confirm save.");

    builder.setPositiveButton("save", (dialog, id) ->
        EventBus.getDefault().post(new LimitDefault())
    );

    builder.setNegativeButton("cancel", (dialog, id) -> dialog.dismiss());

    EventBus.getDefault().post(new Amount(5));

    return builder.create();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // onCreateDialog has already run by this point, so getDialog returns the AlertDialog built
    // there and the title bar is requested off before it is shown.
    Dialog dialog = this.getDialog();
    Objects.requireNonNull(dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // No view of its own is returned. The content is the message and the buttons built in onCreateDialog.
    return null;
  }
}

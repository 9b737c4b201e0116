package velvitra.com.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.j;

import com.velvitra.R;

import java.util.Objects;

import velvitra.com.events.Amount;
import velvitra.com.events.LimitDefault;

/**
 * Dialog asking the user to confirm a save.
 */
public class SaveConfirmDialog extends j {

  public SaveConfirmDialog() {
    F1(j.STYLE_NORMAL, R.style.DialogSlideAnim);
  }

  @Override
  public Dialog D1(Bundle savedInstanceState) {

    super.f0(savedInstanceState);

    androidx.fragment.app.d activity = i();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setMessage("Please confirm save.");

    // Saving is started only by posting LimitDefault. Nothing is saved here directly.
    builder.setPositiveButton("save", (dialog, id) ->
        c.a.a.c_2.b().i(new LimitDefault())
    );

    builder.setNegativeButton("cancel", (dialog, id) -> dialog.dismiss());

    c.a.a.c_2.b().i(new Amount(5));

    return builder.create();
  }

  @Override
  public View j0(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

    super.f0(savedInstanceState);

    Dialog dialog = this.B1();
    Objects.requireNonNull(dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // No view of its own is returned. The content is the message and the buttons built in D1.
    return null;
  }
}

/*
 * Shows a plain alert with a title, a message and an "ok" button that closes it. The text is
 * passed through fragment arguments, so it survives when the fragment is recreated. Without
 * arguments, a fixed file-error message is shown with no title.
 */
package velvitra.com.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velvitra.R;

import java.util.Objects;

public class MessageDialog extends AppCompatDialogFragment {

    private String title;

    public MessageDialog() {

        setStyle(STYLE_NORMAL, R.style.AppCompatAlertDialogStyle);
    }

    public static MessageDialog newInstance(String title, String message) {

        final MessageDialog fragment = new MessageDialog();

        // A freshly made fragment has no arguments yet, so a new Bundle is created.
        Bundle args = fragment.getArguments();

        if (args == null) {

            args = new Bundle();
        }

        args.putString("title", title);

        args.putString("message", message);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String message;

        Bundle args = this.getArguments();

        // If the arguments are missing, title stays null and the alert has no title.
        if (args != null) {

            title = args.getString("title");

            message = args.getString("message");
        } else {

            message = "Sorry, there was a file handling error. Please reload your image and try again.";
        }

        // Throws if the fragment is not attached to an activity.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));//fragment context

        dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(message);

        dialogBuilder.setNegativeButton("ok", (dialog, which) -> dialog.dismiss());

        return dialogBuilder.create();
    }
}

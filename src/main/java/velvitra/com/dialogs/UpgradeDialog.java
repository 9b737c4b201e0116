/*
 * Shows an upgrade panel: its text comes from an HTML string resource, and its purchase and
 * restore buttons call the host activity, which must be a MainActivity. The window does not dim
 * what is behind it, sits at the end edge, and is sized from the display width, capped at 360 dp.
 * Its height is 1.75 times that width, for example 1080 × 1890 px on a 1080 px screen at density
 * 3.
 */
package velvitra.com.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.velvitra.R;

import java.util.Objects;

import de.greenrobot.event.EventBus;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;

public class UpgradeDialog extends AppCompatDialogFragment {

    public UpgradeDialog() {

        // 0 is the value of STYLE_NORMAL.
        setStyle(0, R.style.AppTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_upgrade, container, false);

        final TextView info = view.findViewById(R.id.txtAboutUpgrade);

        final Button purchaseButton = view.findViewById(R.id.btnPurchaseUpgrade);

        final Button restoreButton = view.findViewById(R.id.btnRestorePurchase);

        // Throws if the fragment has no dialog. The same dialog's window is used for the layout
        // below.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);

        final Window dialogWindow = getDialog().getWindow();

        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.gravity = Gravity.END;

        dialogWindow.setAttributes(lp);

        final DisplayMetrics displayMetrics = new DisplayMetrics();

        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final float scale = displayMetrics.density;

        final float width = displayMetrics.widthPixels / scale;

        final int maxWidth = 360;

        final float finalWidth = Math.min(width, maxWidth);

        final float scaledWidth = finalWidth * scale;

        final float phi = 1.75f;

        // Height follows the capped width and not the screen height, so a short landscape screen
        // can be smaller than the window.
        final float height = finalWidth * phi * scale;

        dialogWindow.setLayout((int) Math.ceil(scaledWidth), (int) Math.ceil(height));

        // Renders the resource's HTML markup as styled text.
        info.setText(Html.fromHtml(getString(R.string.d_upgrade_msg)));

        purchaseButton.setOnClickListener(this::onPurchaseClicked);

        restoreButton.setOnClickListener(this::onRestoreClicked);

        Amount event = new Amount(6);

        // Posts the same Amount of 6 that AboutDialog posts when it opens.
        EventBus.getDefault().post(event);

        return view;
    }

    /**
     * The cast fails if the host activity is not a MainActivity, and requireNonNull throws if the
     * fragment is detached.
     */
    private void onPurchaseClicked(View view) {

        ((MainActivity) Objects.requireNonNull(getActivity())).launchPurchaseFlow();
    }

    /**
     * Same host requirement as the purchase button. Here the host's billing connection is started
     * instead.
     */
    private void onRestoreClicked(View view) {

        ((MainActivity) Objects.requireNonNull(getActivity())).connectBilling();
    }
}

package velvitra.com.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;

/**
 * Edits the four save preferences shared with ImageSaver. Changes stay in fields and are persisted
 * in onPause().
 */
public class SaveSettingsDialog extends AppCompatDialogFragment {
    private String saveType;
    private int quality;
    private String galleryName;
    private String filePrefix;

    //constructor
    public SaveSettingsDialog() {
        setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    //the listener for changes to the RadioGroup buttonGroup
    private void onSaveTypeChanged(RadioGroup radioGroup, int checkedId) {
        // Any other id leaves saveType unchanged.
        if (checkedId == R.id.radioJpeg) saveType = "jpeg";
        else if (checkedId == R.id.radioPng) saveType = "png";
    }

    //load the user preferences
    private void loadPreferences() {
        // Uses the same file and keys as ImageSaver.loadPreferences, but the empty-prefix default
        // differs.
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        saveType = prefs.getString("p-save_image_type", "jpeg");
        quality = prefs.getInt("p-save_image_quality", 85);
        galleryName = prefs.getString("p-gallery_name", "PaintThis");
        filePrefix = prefs.getString("p-file_prefix", "");
    }

    /*Only user defined values are saved to the bundle at this stage, the settings are saved to
     * storage in onPause()*/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle keys drop the "p-" prefix. They are read back only in onCreateView().
        outState.putString("save_image_type", saveType);
        outState.putInt("save_image_quality", quality);
        outState.putString("gallery_name", galleryName);
        outState.putString("file_prefix", filePrefix);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //inflate dialog view
        View v = inflater.inflate(R.layout.dialog_save_settings, container, false);
        Objects.requireNonNull(getDialog()).setTitle("image save settings");
        getDialog().setCanceledOnTouchOutside(true);

        //set dialog position
        Window w = getDialog().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WindowManager.LayoutParams params = w.getAttributes();
        params.gravity = Gravity.START;
        params.horizontalMargin = 0.25F;
        w.setAttributes(params);

        //initialize views
        RadioGroup buttonGroup = v.findViewById(R.id.radioGroupSaveType);
        SeekBar seekBar = v.findViewById(R.id.compressionSeekBar);
        TextView seekBarValue = v.findViewById(R.id.imageQualityDisplay);
        EditText galleryNameText = v.findViewById(R.id.galleryName);
        EditText filePrefixText = v.findViewById(R.id.filePrefix);

        // A restored bundle wins over storage, so unsaved edits survive recreation.
        if (savedInstanceState != null) {
            //we have the saved instance state bundle set dialog values
            saveType = savedInstanceState.getString("save_image_type");
            quality = savedInstanceState.getInt("save_image_quality");
            galleryName = savedInstanceState.getString("gallery_name");
            filePrefix = savedInstanceState.getString("file_prefix");
        } else {
            //we don't have bundle, load save settings from storage
            loadPreferences();
        }

        //set UI items based on user choices
        if (saveType.equals("jpeg")) {
            buttonGroup.check(R.id.radioJpeg);
        } else if (saveType.equals("png")) {
            buttonGroup.check(R.id.radioPng);
        }
        //inverse of the progress to quality mapping below
        seekBar.setProgress((quality - 50) * 2);
        galleryNameText.setText(galleryName);
        filePrefixText.setText(filePrefix);
        String value = Integer.toString(quality);
        seekBarValue.setText(value);

        //radio button group listener;
        buttonGroup.setOnCheckedChangeListener((group, checkedId) -> onSaveTypeChanged(group, checkedId));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipping non-user changes keeps the setProgress call above from overwriting the
                // loaded quality.
                if (!fromUser) {
                    return;
                }
                //quality is half the progress plus 50
                quality = (int) (0.5F * progress) + 50;

                String qualityText = Integer.toString(quality);
                seekBarValue.setText(qualityText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Clearing the text also clears galleryName through the watcher below.
        galleryNameText.setOnClickListener(view -> {
            if (view == galleryNameText) galleryNameText.setText("");
        });

        galleryNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                galleryName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        filePrefixText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filePrefix = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        //this will block any events being passed to the parent activities (basically makes sure the Sketch canvas does not Receive events)
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        EventBus.getDefault().post(new Amount(4));
        return v;
    }


    @Override
    public void onDestroy() {
        ((MainActivity) requireActivity()).clearPendingDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Writes all four values every time the fragment is paused, and each apply() commits on
        // its own.
        super.onPause();
        applySettings();
    }

    public void applySettings() {
        //save the user settings, because we don't know if one of the settings was changed
        SharedPreferences.Editor editor = Objects.requireNonNull(getActivity()).getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("p-save_image_type", saveType).apply();
        editor.putInt("p-save_image_quality", quality).apply();
        editor.putString("p-gallery_name", galleryName).apply();
        editor.putString("p-file_prefix", filePrefix).apply();
    }
}

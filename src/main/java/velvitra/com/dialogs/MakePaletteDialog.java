/*
 * Edits six palette settings: accuracy, color priority, whether to merge close colors, merge
 * passes, merge range and merge weighting. It uses seek bars, a switch and radio groups.
 * onCreateView fills the fields from saved state if there is any, otherwise from shared
 * preferences, sets the widgets from them, and only then attaches listeners, which write user
 * changes back into the same fields. Those fields are the one working copy until onPause writes
 * preferences.
 */
package velvitra.com.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;
import velvitra.com.events.GridSettings;

/**
 * Dialog for palette settings. Each seek bar keeps both its position and its derived value, and
 * both go into saved state. onPause stores the derived values in preferences and posts them as
 * GridSettings.
 */
public class MakePaletteDialog extends AppCompatDialogFragment {
	/**
	 * Read from the arguments in onCreateView; in the code here it only chooses between showing
	 * the upgrade hint and hiding it.
	 */
	private boolean upgraded = false;
	private int colorAccuracy;
	private int accuracySeekPos = 0;   //seekbar position; accuracy = position + 4
	private int colorPriority;
	private int prioritySeekPos = 0;   //seekbar position; priority = position
	private boolean mergeCloseColors;
	private int mergePasses;
	private float mergeRange;
	private int mergeRangeSeekPos = 20;   //Default is 8.0. value starts at 6, so (8.0 - 6.0) * 10 = 20
	private boolean weightByColorSpace = true; //default is colorspace weighted

	/**
	 * Fragments are recreated through this no-arg constructor, so the upgraded flag travels in the
	 * arguments set by newInstance, not in constructor parameters.
	 */
	public MakePaletteDialog() {
		//no-arg constructor
		setStyle(STYLE_NORMAL, com.velvitra.R.style.DialogSlideAnim);
	}

	/**
	 * Fires when the merge-similar-colors switch is toggled.
	 */
	private void onMergeCloseColorsChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the field changes here; preferences and the event are written later in onPause.
		mergeCloseColors = isChecked;
	}

	/**
	 * Fires when one of the merge-pass radio buttons is selected.
	 */
	private void onMergePassesChanged(RadioGroup group, int checkedId) {
		// Any other id, including the -1 that RadioGroup reports when cleared, leaves mergePasses
		// as it was.
		if (checkedId == com.velvitra.R.id.rbColorMerge1) {
			mergePasses = 1;
		} else if (checkedId == com.velvitra.R.id.rbColorMerge2) {
			mergePasses = 2;
		} else if (checkedId == com.velvitra.R.id.rbColorMerge3) {
			mergePasses = 3;
		}
	}

	/**
	 * Fires when the merge weight radio buttons are toggled.
	 */
	private void onWeightChanged(RadioGroup group, int checkedId) {
		// Any other id leaves the previous weighting in place.
		if (checkedId == com.velvitra.R.id.rbColorMergeColorSpace) {
			weightByColorSpace = true;
		} else if (checkedId == com.velvitra.R.id.rbColorMergePopulation) {
			weightByColorSpace = false;
		}
	}

	/**
	 * Loads the last-used palette settings from shared preferences.
	 */
	private void loadPrefs() {
		//grab this device's shared preferences
		@Nullable Context context = getActivity();
		Objects.requireNonNull(context);
		// This is the same file and the same keys that onPause writes, so renaming a key in one
		// place means renaming it in both.
		SharedPreferences myPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		//palette accuracy
		//default scan accuracy is 6 -> seekBar position 2
		colorAccuracy = myPrefs.getInt("p-palette_accuracy", 6);
		// This inverts accuracy = position + 4, so 6 gives position 2. A stored value below 4
		// gives a negative position.
		accuracySeekPos = colorAccuracy - 4;
		//palette priority
		//default priority is 25
		colorPriority = myPrefs.getInt("p-palette_color_priority", 25);
		// Priority and position are the same number, so no conversion is needed.
		prioritySeekPos = colorPriority;
		//palette merge settings
		mergeCloseColors = myPrefs.getBoolean("p-palette_merge_colors", false);
		// Passes have no seek position, because onCreateView maps the count straight to a radio
		// button.
		mergePasses = myPrefs.getInt("p-palette_merge_passes", 1);
		// merge range default is 8.0; value starts at 6.0, seek pos = (8-6)*10 = 20
		mergeRange = myPrefs.getFloat("p-palette_merge_range", 8.0f);
		// The cast truncates, so a range that is not an exact tenth above 6.0 lands on the lower
		// step. A range below 6.0 gives a negative position.
		mergeRangeSeekPos = (int) ((mergeRange - 6.0f) * 10);
		// Weighting default is Color Space weighted
		weightByColorSpace = myPrefs.getBoolean("p-palette_merge_colorspace", true);
	}

	/**
	 * Use this rather than the constructor so the flag is kept in the arguments bundle and
	 * survives recreation.
	 */
	public static MakePaletteDialog newInstance(boolean upgraded) {
		// A freshly constructed fragment normally has no arguments, so a new Bundle is made; an
		// existing one would be reused and extended.
		MakePaletteDialog frag = new MakePaletteDialog();
		//set args. null-safe
		@Nullable Bundle args = frag.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// Read back in onCreateView. Without arguments, upgraded stays false.
		args.putBoolean("upgraded", upgraded);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState); // Always call the superclass so it can save the view hierarchy state

		// Save the current palette settings
		outState.putInt("color_accuracy_seek_pos", accuracySeekPos);
		// Keys match those read in onCreateView. Positions and derived values are both kept, so
		// neither has to be recomputed on restore.
		outState.putInt("color_accuracy", colorAccuracy);
		outState.putInt("color_priority_seek_pos", prioritySeekPos);
		outState.putInt("color_priority", colorPriority);
		outState.putBoolean("merge_close_colors", mergeCloseColors);
		outState.putInt("merge_passes", mergePasses);
		outState.putInt("merge_range_seek_pos", mergeRangeSeekPos);
		outState.putFloat("merge_range", mergeRange);
		outState.putBoolean("merge_weight_colorspace", weightByColorSpace);
	}

	/**
	 * Required callback for dialog fragments.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read on each view creation, so the hint follows the arguments after recreation too.
		Bundle mArgs = getArguments();
		// Missing arguments leave upgraded at its default of false.
		if (mArgs != null) {
			// getBoolean returns false when the key is absent.
			upgraded = mArgs.getBoolean("upgraded");
		}
		//Grab the layout for the palette settings dialog
		View viewOurFragment = inflater.inflate(com.velvitra.R.layout.dialog_make_palette, container, false);

		//Set title
		Objects.requireNonNull(getDialog()).setTitle("make palette settings");
		//Make the dialog cancellable
		getDialog().setCanceledOnTouchOutside(true);
		//PUT DIALOG AT LEFT of screen! default is center
		Window window = getDialog().getWindow();
		//AND do not dim the background!
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Get the current layout parameters of the window
		WindowManager.LayoutParams params = window.getAttributes();
		// Set the gravity to left to position the dialog on the left side of the screen
		params.gravity = Gravity.START;
		// Add a margin from the edge
		params.horizontalMargin = 0.25f;
		// Apply the layout parameters to the window
		window.setAttributes(params);

		//set up fields
		TextView premiumFeature          = viewOurFragment.findViewById(com.velvitra.R.id.mkPalettePremiumFeature);
		// findViewById returns null for an id the layout lacks, which would fail at the first use
		// below.
		SeekBar colorAccuracySeekBar     = viewOurFragment.findViewById(com.velvitra.R.id.colorAccuracySeekBar);
		TextView colorAccuracyDisplay    = viewOurFragment.findViewById(com.velvitra.R.id.colorAccuracyDisplay);
		SeekBar colorPrioritySeekBar     = viewOurFragment.findViewById(com.velvitra.R.id.colorSpacePrioritySeekBar);
		TextView colorPriorityDisplay    = viewOurFragment.findViewById(com.velvitra.R.id.colorPriorityDisplay);
		//merge similar colors switch
		SwitchCompat mergeCloseColorsSwitch = viewOurFragment.findViewById(com.velvitra.R.id.mergeColorSwitch);
		RadioGroup mergePassesRadioGroup    = viewOurFragment.findViewById(com.velvitra.R.id.rgPaletteMergePasses);
		//merge range UI
		SeekBar mergeRangeSeekBar        = viewOurFragment.findViewById(com.velvitra.R.id.mergeRangeSeekBar);
		TextView mergeRangeDisplay       = viewOurFragment.findViewById(com.velvitra.R.id.mergeRangeDisplay);
		//weighting strategy UI
		RadioGroup mergeWeightRadioGroup = viewOurFragment.findViewById(com.velvitra.R.id.rgPaletteMergeWeighting);
		//for upgrade hint
		if (!upgraded) {
			// Non-upgraded users see the hint in italics in the accent color; upgraded users have
			// it hidden.
			premiumFeature.setText(com.velvitra.R.string.d_palette_upgrade);
			premiumFeature.setTypeface(null, Typeface.ITALIC);
			premiumFeature.setTextColor(ContextCompat.getColor(requireActivity(), com.velvitra.R.color.colorAccent));
		}
		//otherwise they're premium so don't show hint
		else {
			premiumFeature.setVisibility(View.GONE);
		}

		//try to load saved state
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			accuracySeekPos      = savedInstanceState.getInt("color_accuracy_seek_pos");
			// getInt and getBoolean return 0 or false for any key missing from the bundle.
			colorAccuracy        = savedInstanceState.getInt("color_accuracy");
			// When the bundle exists, preferences are not read at all, so the restored values win
			// over stored ones.
			prioritySeekPos      = savedInstanceState.getInt("color_priority_seek_pos");
			colorPriority        = savedInstanceState.getInt("color_priority");
			mergeCloseColors     = savedInstanceState.getBoolean("merge_close_colors");
			mergePasses          = savedInstanceState.getInt("merge_passes");
			// Position and range are restored separately, so they come back exactly as saved
			// rather than being re-derived from each other.
			mergeRangeSeekPos    = savedInstanceState.getInt("merge_range_seek_pos");
			mergeRange           = savedInstanceState.getFloat("merge_range");
			weightByColorSpace   = savedInstanceState.getBoolean("merge_weight_colorspace");
		}
		//or all data is fresh
		else {
			//see if there's anything saved in sharedPrefs
			loadPrefs();
		}

		//initialize ui to loaded values
		//color accuracy seekbar
		colorAccuracySeekBar.setProgress(accuracySeekPos);
		// Seek bars and groups get their values before any listener is attached below, so setup
		// does not run the handlers.
		colorAccuracyDisplay.setText(Integer.toString(colorAccuracy));
		//color priority
		colorPrioritySeekBar.setProgress(prioritySeekPos);
		// Displays show derived values, not seek positions; for example, accuracy shows 6 while
		// the bar sits at 2.
		colorPriorityDisplay.setText(Integer.toString(colorPriority));
		//merge switch
		mergeCloseColorsSwitch.setChecked(mergeCloseColors);
		//merge passes
		switch (mergePasses) {
			// A pass count outside 1 to 3 leaves no button checked.
			case 1:
				mergePassesRadioGroup.check(com.velvitra.R.id.rbColorMerge1);
				break;
			case 2:
				mergePassesRadioGroup.check(com.velvitra.R.id.rbColorMerge2);
				break;
			case 3:
				mergePassesRadioGroup.check(com.velvitra.R.id.rbColorMerge3);
				break;
		}
		//merge range
		mergeRangeSeekBar.setProgress(mergeRangeSeekPos);
		// One decimal in the device locale, so 8.0 may appear with a comma.
		mergeRangeDisplay.setText(String.format(Locale.getDefault(), "%.1f", mergeRange));
		//Weighting strategy
		if (weightByColorSpace) {
			// The boolean always selects one of the two weighting buttons, unlike passes, where an
			// unexpected count leaves none checked.
			mergeWeightRadioGroup.check(com.velvitra.R.id.rbColorMergeColorSpace);
		}
		else {
			mergeWeightRadioGroup.check(com.velvitra.R.id.rbColorMergePopulation);
		}

		//initialize onChangedListeners
		//color accuracy
		colorAccuracySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser) {
				//ignore programmatic changes
				if (!fromUser) {
					// Only user drags update the fields; programmatic setProgress calls are
					// ignored.
					return;
				}
				//change field values to new progress
				accuracySeekPos = progress;
				// For example, position 2 gives accuracy 6.
				colorAccuracy = accuracySeekPos + 4;
				//update display
				String newVal = Integer.toString(colorAccuracy);
				colorAccuracyDisplay.setText(newVal);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//does nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//does nothing
			}
		});
		//color priority
		colorPrioritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//ignore programmatic changes
				if (!fromUser) {
					// Returning here before any field is touched means the setup setProgress calls
					// leave colorPriority as loaded.
					return;
				}
				//change field values to new progress
				prioritySeekPos = progress;
				// Priority equals the position, so both fields always match.
				colorPriority = progress;
				colorPrioritySeekBar.setProgress(prioritySeekPos);
				//update display
				String newVal = Integer.toString(colorPriority);
				colorPriorityDisplay.setText(newVal);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//does nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//does nothing
			}
		});
		//merge similar colors
		mergeCloseColorsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMergeCloseColorsChanged(buttonView, isChecked));
		//merge passes
		mergePassesRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onMergePassesChanged(group, checkedId));
		//merge range
		mergeRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					// As with the other bars, restored or loaded values are never overwritten by
					// setup.
					return;
				}
				//range = 6.0 + progress * 0.1, e.g. progress 20 -> 8.0
				mergeRangeSeekPos = progress;
				// Steps of 0.1 are not exact in float. loadPrefs truncates when mapping back, so a
				// stored value a hair below a tenth returns one position lower.
				mergeRange = 6.0f + progress * 0.1f;
				// Uses the same format as the first display, so progress 20 shows as 8.0 in a
				// locale that uses a point.
				mergeRangeDisplay.setText(String.format(Locale.getDefault(), "%.1f", mergeRange));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		//Weighting strategy
		mergeWeightRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onWeightChanged(group, checkedId));

		// Consume all touches on the dialog's root view
		viewOurFragment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every touch that reaches the root view as handled, so it
				// goes no further.
				return true;
			}
		});

		// Posted every time the view is built, including after recreation, and before any setting
		// is saved.
		EventBus.getDefault().post(new Amount(4));

		//return it
		return viewOurFragment;
	}

	/**
	 * The host must be a MainActivity; any other host throws ClassCastException.
	 */
	@Override
	public void onDestroy() {
		((MainActivity) requireActivity()).clearPendingDialog();
		// clearPendingDialog runs before super.onDestroy; requireActivity throws
		// IllegalStateException if the fragment is no longer attached.
		super.onDestroy();
	}

	/**
	 * All six settings go through one editor and one apply. The same values are then posted as
	 * GridSettings, so what is posted matches what was stored.
	 */
	@Override
	public void onPause() {
		// Runs on every pause, not only on dismiss, so the settings are stored and posted again
		// each time, even if nothing changed.
		super.onPause();
		//grab this device's shared preferences
		@Nullable Context context = getActivity();
		// Throws NullPointerException if the fragment is no longer attached.
		Objects.requireNonNull(context);
		SharedPreferences myPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		//get an editor to save them again
		SharedPreferences.Editor myEditor = myPrefs.edit();
		// Derived values are stored, not seek positions; loadPrefs turns them back into positions.
		myEditor.putInt("p-palette_accuracy", colorAccuracy);
		myEditor.putInt("p-palette_color_priority", colorPriority);
		myEditor.putBoolean("p-palette_merge_colors", mergeCloseColors);
		myEditor.putInt("p-palette_merge_passes", mergePasses);
		myEditor.putFloat("p-palette_merge_range", mergeRange);
		myEditor.putBoolean("p-palette_merge_colorspace", weightByColorSpace);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next loadPrefs already sees these values.
		myEditor.apply();
		//post the new settings
		EventBus.getDefault().post(new GridSettings(colorAccuracy, colorPriority, mergeCloseColors, mergePasses, mergeRange, weightByColorSpace));
	}
}

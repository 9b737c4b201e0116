package velvitra.com.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import velvitra.com.MainActivity;
import velvitra.com.events.Amount;
import velvitra.com.events.Ratio;

/**
 * Dialog for choosing canvas height and width as whole numbers plus optional quarter fractions, in
 * inches or centimeters. canvasHeight and canvasWidth hold the full value. The coarse pickers show
 * only the whole part, and the fine pickers show the quarter index.
 */
public class CanvasSizeDialog extends AppCompatDialogFragment {
	private float canvasHeight, canvasWidth;
	private NumberPicker heightPicker, widthPicker, heightFinePicker, widthFinePicker;
	private CheckBox tenthsCheckBox;
	private String unit;
	private Context context;
	/**
	 * Index i of this array is the label for fine-picker value i. fractionForIndex and
	 * indexForFraction use the same order, so all three must change together.
	 */
	private final String[] fractionLabels = {"--", "1/4", "1/2", "3/4"};

	public CanvasSizeDialog() {
		//no-arg constructor
		setStyle(STYLE_NORMAL, com.velvitra.R.style.DialogSlideAnim);
	}

	/**
	 * Sets fine-tune pickers to match the already-loaded canvas dimensions.
	 * Shows pickers and checkbox if any fraction is non-zero.
	 */
	private void syncFinePickers() {
		// The fraction is what is left after dropping the whole part, e.g. 11.75 gives 0.75. The
		// 0.001 margin keeps float noise on a whole number from showing the pickers. This only
		// ever shows them and checks the box; it never hides or unchecks. It runs before the
		// listeners are attached, so setChecked here does not reach onTenthsToggled.
		float hFrac = canvasHeight - (int) canvasHeight;
		float wFrac = canvasWidth  - (int) canvasWidth;
		if (hFrac > 0.001f || wFrac > 0.001f) {
			heightFinePicker.setVisibility(View.VISIBLE);
			widthFinePicker.setVisibility(View.VISIBLE);
			heightFinePicker.setValue(indexForFraction(hFrac));
			widthFinePicker.setValue(indexForFraction(wFrac));
			tenthsCheckBox.setChecked(true);
		}
	}

	/**
	 * Fires when the height picker's value changes.
	 */
	private void onHeightChanged(NumberPicker picker, int oldVal, int newVal) {
		// Height is held between a fifth of the width and five times the width. With a width of 14
		// that is 2 (14 * 0.2 = 2.8, truncated) up to 70. The low limit truncates after
		// multiplying, while the high limit truncates the width first, so 14.75 also gives 70.
		int lowLimit = (int) (canvasWidth * 0.2f);
		int highLimit = (int) canvasWidth * 5;
		if (newVal < lowLimit) {
			newVal = lowLimit;
		}
		if (newVal > highLimit) {
			newVal = highLimit;
		}
		// A coarse change drops any fraction from the height. addFractionsToCanvas adds the fine
		// value back before saving.
		canvasHeight = (float) newVal;
		picker.setValue(newVal);
		// The ratio is width over height, e.g. 14 by 11 gives about 1.27.
		float newRatio = canvasWidth / canvasHeight;
		EventBus.getDefault().post(new Ratio(newRatio));
	}

	/**
	 * Fires when the height fine-tune picker's value changes.
	 */
	private void onHeightFineChanged(NumberPicker picker, int oldVal, int newVal) {
		float fraction = fractionForIndex(newVal);
		// Keeps the whole part and replaces only the fraction, e.g. 11.5 with index 3 becomes
		// 11.75.
		canvasHeight = (float) ((int) canvasHeight) + fraction;
		float newRatio = canvasWidth / canvasHeight;
		EventBus.getDefault().post(new Ratio(newRatio));
	}

	/**
	 * Fires when the width picker's value changes.
	 */
	private void onWidthChanged(NumberPicker picker, int oldVal, int newVal) {
		// Same rule as height, mirrored. With a height of 11 the width stays between 2 and 55.
		int lowLimit = (int) (canvasHeight * 0.2f);
		int highLimit = (int) canvasHeight * 5;
		if (newVal < lowLimit) {
			newVal = lowLimit;
		}
		if (newVal > highLimit) {
			newVal = highLimit;
		}
		canvasWidth = (float) newVal;
		widthPicker.setValue(newVal);
		float newRatio = canvasWidth / canvasHeight;
		EventBus.getDefault().post(new Ratio(newRatio));
	}

	/**
	 * Fires when the width fine-tune picker's value changes.
	 */
	private void onWidthFineChanged(NumberPicker picker, int oldVal, int newVal) {
		float fraction = fractionForIndex(newVal);
		canvasWidth = (float) ((int) canvasWidth) + fraction;
		float newRatio = canvasWidth / canvasHeight;
		EventBus.getDefault().post(new Ratio(newRatio));
	}

	/**
	 * Fires when the tenths/fractions checkbox is toggled. Unchecking clears any
	 * fractions, drops them from the canvas dimensions and hides the fine pickers.
	 */
	private void onTenthsToggled(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			heightFinePicker.setVisibility(View.VISIBLE);
			widthFinePicker.setVisibility(View.VISIBLE);
		} else {
			// Only when a fraction was set are the pickers reset, the dimensions truncated and a
			// new ratio posted. Unchecking with both at zero just hides the pickers.
			if (heightFinePicker.getValue() > 0 || widthFinePicker.getValue() > 0) {
				heightFinePicker.setValue(0);
				widthFinePicker.setValue(0);
				Toast.makeText(getActivity(), com.velvitra.R.string.d_canvas_clear_fractions_toast, Toast.LENGTH_SHORT).show();
				canvasHeight = (float) ((int) canvasHeight);
				canvasWidth  = (float) ((int) canvasWidth);
				float newRatio = canvasWidth / canvasHeight;
				EventBus.getDefault().post(new Ratio(newRatio));
			}
			heightFinePicker.setVisibility(View.GONE);
			widthFinePicker.setVisibility(View.GONE);
		}
	}

	/**
	 * Fires when the inches/centimeters toggle is changed.
	 */
	private void onUnitChanged(RadioGroup group, int checkedId) {
		// Only the picker ranges change; canvasHeight and canvasWidth keep their numbers. Any
		// other id leaves the unit and ranges as they were.
		if (checkedId == com.velvitra.R.id.rButton_inches) {
			this.unit = "in";
			heightPicker.setMinValue(4);
			heightPicker.setMaxValue(100);
			widthPicker.setMinValue(4);
			widthPicker.setMaxValue(100);
		}
		else if (checkedId == com.velvitra.R.id.rButton_centimeters) {
			this.unit = "cm";
			heightPicker.setMinValue(10);
			heightPicker.setMaxValue(250);
			widthPicker.setMinValue(10);
			widthPicker.setMaxValue(250);
		}
	}

	/**
	 * Fires when the rotate canvas button is clicked.
	 */
	private void onRotateClicked(View view) {
		// Both values are copied first so the swap reads the old height and width. For example, 11
		// by 14.5 becomes 14.5 by 11: height picker 14, width picker 11, height fine index 2.
		float tempHeight = canvasHeight;
		float tempWidth  = canvasWidth;
		heightPicker.setValue((int) tempWidth);
		widthPicker.setValue((int) tempHeight);
		// Also swap fine pickers if the checkbox is active
		if (tenthsCheckBox.isChecked()) {
			// Fine pickers are swapped only when the checkbox is on. Otherwise they stay at their
			// current index.
			int hFracWidth  = indexForFraction(tempWidth  - (int) tempWidth);
			int wFracHeight = indexForFraction(tempHeight - (int) tempHeight);
			heightFinePicker.setValue(hFracWidth);
			widthFinePicker.setValue(wFracHeight);
		}
		canvasWidth  = tempHeight;
		canvasHeight = tempWidth;
		float newRatio = canvasWidth / canvasHeight;
		EventBus.getDefault().post(new Ratio(newRatio));
	}

	/**
	 * Loads the last-used canvas dimensions and unit preference from shared preferences.
	 */
	private void loadPrefs() {
		//grab this device's shared preferences
		@Nullable Context context = getActivity();
		// Throws NullPointerException if getActivity() returns null. This runs after the pickers are bound
		// in onCreateView, because syncFinePickers writes to them.
		Objects.requireNonNull(context);
		SharedPreferences myPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		//get saved values from preferences.
		//default canvas height, width, and unit.
		canvasHeight = myPrefs.getFloat("p-canvas_f_height", 11.0f);
		canvasWidth  = myPrefs.getFloat("p-canvas_f_width",  14.0f);
		unit         = myPrefs.getString("p-canvas_unit",    "in");
		// Show and populate fine pickers if the loaded dimensions have fractions
		syncFinePickers();
	}

	public static CanvasSizeDialog newInstance() {
		// This dialog stores nothing in its arguments. The bundle is attached so that one is
		// always present.
		CanvasSizeDialog frag = new CanvasSizeDialog();
		@Nullable Bundle args = frag.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Returns a width for the height picker based on the screen width.
	 * Thresholds are expressed in dp so they hold across devices at any density.
	 */
	private int pickerWidthForScreen() {
		// Width in dp is pixels divided by density, e.g. 1080 px at density 2.75 gives 392 dp and
		// a result of 60. The returned number is in dp; the caller turns it into pixels for
		// LayoutParams.width.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float dpToPx = dm.density;
		int   screenWidthDp = (int) (dm.widthPixels / dpToPx);
		if (screenWidthDp <= 400)      return 60;
		else if (screenWidthDp <= 450) return 73;
		else if (screenWidthDp < 600)  return 86;
		else                           return 100;
	}

	/**
	 * Reads the fine picker values, converts them to fractions,
	 * and adds them to canvasHeight and canvasWidth.
	 */
	private void addFractionsToCanvas() {
		// The whole part stays and the fine value replaces the fraction, so calling this twice
		// gives the same result.
		float hFrac = fractionForIndex(heightFinePicker.getValue());
		canvasHeight = (float) ((int) canvasHeight) + hFrac;

		float wFrac = fractionForIndex(widthFinePicker.getValue());
		canvasWidth  = (float) ((int) canvasWidth)  + wFrac;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState); // Always call the superclass so it can save the view hierarchy state

		//clear the pickers' focus
		heightPicker.clearFocus();
		widthPicker.clearFocus();

		// Save the current canvas state
		outState.putFloat("canvas_height", canvasHeight);
		// These keys are separate from the preference keys.
		outState.putFloat("canvas_width", canvasWidth);
		outState.putString("canvas_unit", unit);
	}

	/**
	 * Keeps the context for reading display metrics.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Kept for the display-metrics reads in onCreateView and pickerWidthForScreen, which both
		// run after this.
		this.context = context;
	}

	/**
	 * Required callback for dialog fragments.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		//Grab the layout for the canvas dialog
		View viewOurFragment = inflater.inflate(com.velvitra.R.layout.dialog_canvas, container, false);

		//Set title
		Objects.requireNonNull(getDialog()).setTitle("canvas size");
		//Make the dialog cancellable
		getDialog().setCanceledOnTouchOutside(true);
		//PUT DIALOG AT LEFT of screen! default is center
		//AND do not dim the background!
		Window window = getDialog().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Get the current layout parameters of the window
		WindowManager.LayoutParams params = window.getAttributes();
		// Set the gravity to left to position the dialog on the left side of the screen
		params.gravity = Gravity.START;
		// Add a margin from the edge
		params.horizontalMargin = 0.25f;
		// Apply the layout parameters to the window
		window.setAttributes(params);
		//keep the keyboard hidden
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//set up fields
		heightPicker     = viewOurFragment.findViewById(com.velvitra.R.id.numberPickerHeight);
		widthPicker      = viewOurFragment.findViewById(com.velvitra.R.id.numberPickerWidth);
		heightFinePicker = viewOurFragment.findViewById(com.velvitra.R.id.numberPickerHeightFine);
		widthFinePicker  = viewOurFragment.findViewById(com.velvitra.R.id.numberPickerWidthFine);
		tenthsCheckBox   = viewOurFragment.findViewById(com.velvitra.R.id.chkBox_tenths);
		RadioGroup unitRadioGroup = viewOurFragment.findViewById(com.velvitra.R.id.radioGroup_units);
		Button rotate             = viewOurFragment.findViewById(com.velvitra.R.id.btnRotateCanvas);

		//height and width pickers
		heightPicker.setWrapSelectorWheel(true);
		widthPicker.setWrapSelectorWheel(true);

		// Fine pickers: displayed values show the label; the actual value is the index.
		// Focus is blocked so the pickers can't be edited by keyboard.
		heightFinePicker.setMaxValue(fractionLabels.length - 1);
		heightFinePicker.setMinValue(0);
		// Wrapping is off so the fine picker stops at 3/4 instead of jumping back to none.
		heightFinePicker.setWrapSelectorWheel(false);
		heightFinePicker.setDisplayedValues(fractionLabels);
		heightFinePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		widthFinePicker.setMaxValue(fractionLabels.length - 1);
		widthFinePicker.setMinValue(0);
		widthFinePicker.setWrapSelectorWheel(false);
		widthFinePicker.setDisplayedValues(fractionLabels);
		widthFinePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// On narrow screens, set the height picker's width directly.
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float dpToPx = dm.density;
			int sw_dp = (int) (dm.widthPixels / dpToPx);
			// Only below 600 dp is the height picker's width overridden. Wider screens keep the
			// layout's own widths.
			if (sw_dp < 600) {
				int heightWidth = pickerWidthForScreen();
				ViewGroup.LayoutParams lp = heightPicker.getLayoutParams();
				lp.width = (int) (heightWidth * dpToPx);
				heightPicker.setLayoutParams(lp);

				lp = heightFinePicker.getLayoutParams();
				heightFinePicker.setLayoutParams(lp);

				lp = widthPicker.getLayoutParams();
				widthPicker.setLayoutParams(lp);

				lp = widthFinePicker.getLayoutParams();
				widthFinePicker.setLayoutParams(lp);

				// relayout after changing the pickers' LayoutParams
				viewOurFragment.requestLayout();
			}
		}

		//restore existing canvas height if activity was destroyed
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			canvasHeight = savedInstanceState.getFloat("canvas_height", 11f);
			canvasWidth  = savedInstanceState.getFloat("canvas_width", 14f);
			unit         = savedInstanceState.getString("canvas_unit", "in");
		}
		//or all data is fresh
		else {
			//see if there's anything saved in sharedPrefs
			loadPrefs();
		}

		//set the picker ranges for the canvas unit (in or cm)
		if (unit.equals("in")) {
			// Ranges are set before the setValue calls below, since NumberPicker clamps a value to
			// its current range. Any unit other than "in" gets the centimeter range.
			heightPicker.setMinValue(4);
			heightPicker.setMaxValue(100);
			widthPicker.setMinValue(4);
			widthPicker.setMaxValue(100);
		}
		else {
			heightPicker.setMinValue(10);
			heightPicker.setMaxValue(250);
			widthPicker.setMinValue(10);
			widthPicker.setMaxValue(250);
		}
		//take the canvasHeight and width vals here and put them into fields
		heightPicker.setValue((int) canvasHeight);
		widthPicker.setValue((int) canvasWidth);
		//sync unit radio group with current unit
		if (unit.equals("in")) {
			// This runs before the listeners are attached, so onUnitChanged does not fire during
			// setup. A unit that is neither "in" nor "cm" leaves no button checked.
			unitRadioGroup.check(com.velvitra.R.id.rButton_inches);
		}
		else if (unit.equals("cm")) {
			unitRadioGroup.check(com.velvitra.R.id.rButton_centimeters);
		}

		// Listeners are attached last so the setup calls above do not reach the handlers.
		heightPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHeightChanged(picker, oldVal, newVal));
		heightFinePicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHeightFineChanged(picker, oldVal, newVal));
		widthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onWidthChanged(picker, oldVal, newVal));
		widthFinePicker.setOnValueChangedListener((picker, oldVal, newVal) -> onWidthFineChanged(picker, oldVal, newVal));
		tenthsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onTenthsToggled(buttonView, isChecked));
		unitRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChanged(group, checkedId));
		rotate.setOnClickListener(v -> onRotateClicked(v));

		// Consume all touches on the dialog's root view
		viewOurFragment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every touch that reaches the root view as handled, so it
				// goes no further.
				return true;
			}
		});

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
		super.onDestroy();
	}

	/**
	 * Saves the current size and unit to preferences, which loadPrefs reads next time, then zeroes
	 * both dimensions.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		//clear the pickers' focus
		heightPicker.clearFocus();
		widthPicker.clearFocus();
		applySettings();
		//then reset them
		canvasWidth = 0f;
		canvasHeight = 0f;
	}

	/** Saves the current size and unit to preferences. */
	public void applySettings() {
		//grab this device's shared preferences
		@Nullable Context context = getActivity();
		Objects.requireNonNull(context);
		SharedPreferences myPrefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		//get an editor to save them again
		SharedPreferences.Editor myEditor = myPrefs.edit();
		// merge fractional part of fine pickers into the canvas dimensions before saving
		addFractionsToCanvas();
		//save canvas height
		myEditor.putFloat("p-canvas_f_height", canvasHeight).apply();
		myEditor.putFloat("p-canvas_f_width", canvasWidth).apply();
		myEditor.putString("p-canvas_unit", unit).apply();
	}

	/** Returns the fractional value for a fine-picker index (0=0, 1=0.25, 2=0.5, 3=0.75). */
	private float fractionForIndex(int index) {
		// Any index outside 1 to 3 maps to 0.
		switch (index) {
			case 1: return 0.25f;
			case 2: return 0.5f;
			case 3: return 0.75f;
			default: return 0f;
		}
	}

	/** Returns the fine-picker index closest to the given fractional value. */
	private int indexForFraction(float frac) {
		// Rounds to the nearest quarter, e.g. 0.3 gives 1. Values from 0.875 up stay at 3 rather
		// than rolling over to the next whole number, and negative values give 0.
		if (frac < 0.125f)                         return 0; // 0
		else if (frac >= 0.125f && frac < 0.375f)  return 1; // 1/4
		else if (frac >= 0.375f && frac < 0.625f)  return 2; // 1/2
		else if (frac >= 0.625f)                   return 3; // 3/4
		else                                        return 0;
	}
}

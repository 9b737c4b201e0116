/*
 * Shows a draggable floating colour chooser. It holds a swatch of the starting colour, a swatch of
 * the mixed colour, an optional panel of hue, saturation and value bars, and a button that adds
 * the mixed colour to a PaletteStore. The constructor sizes the swatches and padding from the
 * screen's smallest width, loads the saved per-orientation position, registers on the event bus
 * and shows a collapsed window. Moving any bar recomputes the colour from all three bars and
 * passes it to the other two, while a Level event resets every bar and both swatches. Toggling the
 * HSL switch closes the window and reshows the same content view at the other width.
 */
package velvitra.com.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.util.Objects;

import velvitra.com.HSVchooser.HsvColor;
import velvitra.com.HSVchooser.HueSeekBar;
import velvitra.com.HSVchooser.LightnessSeekBar;
import velvitra.com.HSVchooser.SaturationSeekBar;
import velvitra.com.palette.PaletteStore;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.Amount;
import velvitra.com.events.Level;

public class ColorPickerPopup extends PopupWindow
{

	private int color;
	private final HueSeekBar hueBar;
	private final SaturationSeekBar satBar;
	private final LightnessSeekBar valBar;
	private final ImageView chosenColor;
	private final ImageView mixedColor;
	private final Context context;
	private PopupWindow popup;

	/**
	 * These starting values are replaced by loadPosition before the first show. Its defaults of x
	 * 0 and y 96 are the marker that showPopup looks for to scale y by density.
	 */
	private int portraitX = 194;
	private int portraitY = 280;
	private int landscapeX = 194;
	private int landscapeY = 280;
	private final View contentView;
	private final LinearLayout hslLayout;
	private final int orientation;
	/**
	 * Pixel widths given to hslLayout for the collapsed and expanded states.
	 */
	private final int collapsedWidth;
	private final int expandedWidth;

	/**
	 * Replaced by applyDensity in pixels; buttonTextSize is in sp.
	 */
	private int swatchSize = 48;
	private int padding;
	private int buttonTextSize = 12;
	private boolean hslShown = false;

	/**
	 * Display density, refreshed by applyDensity and screenWidthDp each time they run.
	 */
	float density;

	public ColorPickerPopup(Context context, ViewGroup parent, int initialColor, PaletteStore paletteStore)
	{
		super();
		this.context = context;
		this.color = initialColor;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Objects.requireNonNull(inflater);
		// As in the compare popup, this inflate exists only to obtain a parent for the real
		// inflate below.
		View dummy = inflater.inflate(R.layout.popup_choose_color, null);
		ViewGroup root = dummy.findViewById(R.id.chooseColorLayout);
		contentView = inflater.inflate(R.layout.popup_choose_color, root, false);

		SwitchCompat hslButton = contentView.findViewById(R.id.showHSL);
		hslLayout = contentView.findViewById(R.id.hslLayout);
		hueBar = contentView.findViewById(R.id.hue_bar);
		satBar = contentView.findViewById(R.id.sat_bar);
		valBar = contentView.findViewById(R.id.val_bar);
		hueBar.setColor(initialColor);
		satBar.setColor(initialColor);
		valBar.setColor(initialColor);

		chosenColor = contentView.findViewById(R.id.chosen_color);
		chosenColor.setBackgroundColor(initialColor);
		mixedColor = contentView.findViewById(R.id.mixed_color);
		mixedColor.setBackgroundColor(initialColor);
		AppCompatButton addColorButton = contentView.findViewById(R.id.add_color_to_palette);
		addColorButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
		density = applyDensity();
		root.setPadding(padding, padding, padding, padding);
		chosenColor.getLayoutParams().width = swatchSize;
		chosenColor.getLayoutParams().height = swatchSize;
		mixedColor.getLayoutParams().width = swatchSize;
		mixedColor.getLayoutParams().height = swatchSize;

		// Example: density 2 gives 240 px.
		collapsedWidth = (int) (density * 120);
		// Half the screen width in dp, capped at 250 dp, then converted to px. Example: a 1080 px
		// screen at density 2 is 540 dp, half is 270, capped to 250, giving 500 px.
		expandedWidth = (int) (Math.min((int) (screenWidthDp() * 0.5f), 250) * density);




		EventBus.getDefault().register(this);

		loadPosition();
		// Set before the listener is attached, so this initial state does not trigger
		// onHslToggled.
		hslButton.setChecked(hslShown);

		orientation = context.getResources().getConfiguration().orientation;
		// Shown collapsed first; the toggle handler later rebuilds the window at the expanded
		// width.
		showPopup(parent, collapsedWidth);

		contentView.setOnTouchListener(new View.OnTouchListener()
		{
			int downX;
			int downY;
			int moveX;
			int moveY;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Offset of the touch inside the view, so the window keeps the same point
						// under the finger.
						downX = (int) event.getX();
						downY = (int) event.getY();
						break;

					case MotionEvent.ACTION_MOVE:
						moveX = (int) event.getRawX() - downX;
						moveY = (int) event.getRawY() - downY;
						// popup always holds the latest window from showPopup, so a drag moves the
						// one that is visible.
						popup.update(moveX, moveY, -1, -1, true);
						break;

					case MotionEvent.ACTION_UP:
						int[] location = new int[2];
						// The saved position is read back from the screen, and loadPosition
						// restores it for the next popup.
						popup.getContentView().getLocationOnScreen(location);
						int x = location[0];
						int y = location[1];

						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							portraitX = x;
							portraitY = y;

							SharedPreferences.Editor prefsEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
							prefsEditor.putInt  ("p-color-pop-x-portrait", portraitX);
							prefsEditor.putInt  ("p-color-pop-y-portrait", portraitY);
							prefsEditor.apply();
						} else
						{
							landscapeX = x;
							landscapeY = y;

							SharedPreferences.Editor prefsEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
							prefsEditor.putInt  ("p-color-pop-x-landscape", landscapeX);
							prefsEditor.putInt  ("p-color-pop-y-landscape", landscapeY);
							prefsEditor.apply();
						}

				}
				// Consumes every touch on the content view.
				return true;
			}
		});


		hslButton.setOnCheckedChangeListener((buttonView, isChecked) -> onHslToggled(parent, buttonView, isChecked));


		hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each bar hands the mixed colour to the other two; setCustomColor keeps the hue and
				// saturation of a grey or black.
				color = barsColor();
				satBar.setCustomColor(color);
				valBar.setColor(color);
				mixedColor.setBackgroundColor(color);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});


		satBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				color = barsColor();
				// The saturation bar hands the mixed colour to the hue bar through setCustomColor
				// and to the value bar through setColor.
				hueBar.setCustomColor(color);
				valBar.setColor(color);
				mixedColor.setBackgroundColor(color);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});


		valBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

				// The value bar updates both other bars through setCustomColor and never calls
				// setColor.
				color = barsColor();
				hueBar.setCustomColor(color);
				satBar.setCustomColor(color);
				mixedColor.setBackgroundColor(color);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		addColorButton.setOnClickListener(view -> onAddColorClicked(paletteStore, view));
		EventBus.getDefault().post(new Amount(1));
	}

	/**
	 * The mixed colour: the hue, saturation and value that the three bars show.
	 */
	private int barsColor()
	{
		// The value component is the value bar's raw progress, while hue and saturation come from
		// their bars' getters.
		return new HsvColor(new float[]{hueBar.getHue(), satBar.getSaturation(), valBar.getProgress()}).toColor();
	}


	/**
	 * Sets density, swatch size, padding and button text size from the screen's smallest side in
	 * dp, rounding to the nearest pixel. Example: 1080 x 2340 px at density 2.625 is about 411 dp,
	 * giving 8 dp padding of 21 px and a 52 dp swatch of 137 px.
	 */
	private float applyDensity()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;

		float widthDp = dm.widthPixels / density;
		float heightDp = dm.heightPixels / density;
		float smallestWidth = Math.min(widthDp, heightDp);

		swatchSize = (int) (80 * density + 0.5f);
		padding = (int) (12 * density + 0.5f);

		// Above 600 dp gives 12 and 68; over 400 up to 600 gives 8 and 52; under 400 gives 4 and
		// 30 with 9 sp text. Exactly 400 matches no branch and keeps 12 dp padding with an 80 dp
		// swatch.
		if (smallestWidth > 600.0)
		{
			padding = (int) (12 * density + 0.5f);
			swatchSize = (int) (68 * density + 0.5f);

		} else if (smallestWidth > 400.0 && smallestWidth <= 600.0)
		{
			padding = (int) (8 * density + 0.5f);
			swatchSize = (int) (52 * density + 0.5f);

		} else if (smallestWidth < 400)
		{
			padding = (int) (4 * density + 0.5f);
			swatchSize = (int) (30 * density + 0.5f);
			buttonTextSize = 9;
		}

		return density;
	}


	/**
	 * Screen width in dp, truncated to an integer; it also refreshes density as a side effect.
	 */
	private int screenWidthDp()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		return (int) (dm.widthPixels / density);
	}


	/**
	 * Closes the current window and shows a new one at the width for the new state. When showing
	 * the bars, each is made visible and redrawn before the panel itself.
	 */
	private void onHslToggled(ViewGroup parent , CompoundButton buttonView, boolean isChecked)
	{
		hslShown = isChecked;
		if(popup != null)
			popup.dismiss();

		if (hslShown)
		{
			hueBar.setVisibility(View.VISIBLE);
			hueBar.invalidate();
			satBar.setVisibility(View.VISIBLE);
			satBar.invalidate();
			valBar.setVisibility(View.VISIBLE);
			valBar.invalidate();
			hslLayout.setVisibility(View.VISIBLE);

			showPopup(parent, expandedWidth);

		} else
		{
			hslLayout.setVisibility(View.GONE);

			showPopup(parent, collapsedWidth);

		}
	}




	/**
	 * Adds the current color, as last set by a bar or by a Level event.
	 */
	private void onAddColorClicked(PaletteStore paletteStore, View view)
	{
		paletteStore.addColor(color);
	}


	/**
	 * Missing keys give (0, 96), the unscaled default that showPopup converts by density.
	 */
	private void loadPosition()
	{
		SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		portraitX = prefs.getInt("p-color-pop-x-portrait", 0);
		portraitY = prefs.getInt("p-color-pop-y-portrait", 96);
		landscapeX = prefs.getInt("p-color-pop-x-landscape", 0);
		landscapeY = prefs.getInt("p-color-pop-y-landscape", 96);
	}


	/**
	 * Each call builds a fresh PopupWindow around the same contentView. It sets the panel width,
	 * recomputes density and shows the window at the saved position for the orientation.
	 */
	private void showPopup(View parent, int width)
	{
		// Detach the contentView from its current parent, if it has one
		if (contentView.getParent() != null)
		{
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		// The width is applied to hslLayout, and that is what separates the collapsed and expanded
		// states.
		ViewGroup.LayoutParams layoutParams = hslLayout.getLayoutParams();
		layoutParams.width = width;
		hslLayout.setLayoutParams(layoutParams);

		// Request a layout update for the contentView
		contentView.requestLayout();

		popup = new PopupWindow(context);
		popup.setContentView(contentView);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(false);
		popup.setFocusable(false);
		// setSplitTrack and setElevation exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			hueBar.setSplitTrack(false);
			satBar.setSplitTrack(false);
			valBar.setSplitTrack(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			popup.setElevation(5.0f);
		}



		// Refreshes density and size values before the default position is converted.
		density = applyDensity();
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// The default y of 96 is treated as dp and converted, for example to 288 px at density
			// 3. The converted value is stored back, so later shows no longer match the default.
			if(portraitX == 0 && portraitY == 96)
			{
				portraitY = (int) (portraitY*density + 0.5f);
				popup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, portraitY);
			}
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, portraitX, portraitY);
		}
		else
		{
			if(landscapeX == 0 && landscapeY == 96)
			{
				landscapeY = (int) (landscapeY*density + 0.5f);
				popup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, landscapeY);
			}
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, landscapeX, landscapeY);
		}

	}



	/**
	 * Unregisters and closes a showing window, and keeps the popup reference.
	 */
	@Override
	public void dismiss()
	{
		EventBus.getDefault().unregister(this);
		if (popup != null && popup.isShowing())
			popup.dismiss();
	}

	/**
	 * The level value becomes `color`: both swatches and all bars show it, and adding to the
	 * palette adds it. It is set after the bars, whose listeners store their own rounded colour.
	 */
	public void onEvent(Level level)
	{
		hueBar.setColor(level.getLevel());
		satBar.setColor(level.getLevel());
		valBar.setColor(level.getLevel());
		color = level.getLevel();
		chosenColor.setBackgroundColor(level.getLevel());
		mixedColor.setBackgroundColor(level.getLevel());

	}


	/**
	 * Unlike dismiss, this closes the window even when it is not showing and drops the reference.
	 */
	public void destroy()
	{
		EventBus.getDefault().unregister(this);
		if (popup != null)
		{
			popup.dismiss();
			popup = null;
		}

	}

	/**
	 * Same steps as dismiss(), triggered by a bus event.
	 */
	public void onEvent(DismissEvent event)
	{
		EventBus.getDefault().unregister(this);
		if (popup != null && popup.isShowing())
		{
			popup.dismiss();
		}


	}


}

/*
 * Shows a floating window with a colour swatch beside a live back-camera preview, so a colour can
 * be held up against the camera image. The constructor inflates the layout, sizes the window, and
 * shows it at the saved position for the current orientation or at the caller's fallback. It also
 * registers on the event bus and requests the camera provider, whose completion binds a preview
 * and keeps a CameraControl for the zoom bar. Level and IntValue events recolour the swatch.
 * Dragging moves the window; lifting the finger saves the spot, releases the camera, closes the
 * window and posts PopupMovedEvent, while other closing paths leave colorPicked false so the
 * dismiss listener posts a tile_dismissed StringPair.
 */
package velvitra.com.dialogs;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;

import com.velvitra.R;

import de.greenrobot.event.EventBus;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import velvitra.com.events.IntValue;
import velvitra.com.events.DismissEvent;
import velvitra.com.events.PopupMovedEvent;
import velvitra.com.events.Amount;
import velvitra.com.events.Level;
import velvitra.com.events.StringPair;

public class ColorComparePopup extends PopupWindow
{
	/**
	 * Saved portrait screen position; both zero means nothing was saved, so the caller's fallback
	 * is used instead.
	 */
	private int portraitX;
	private int portraitY;
	/**
	 * Saved landscape position, with the same both-zero rule as the portrait pair.
	 */
	private int landscapeX;
	private int landscapeY;
	private final Context context;
	/**
	 * The window that is actually shown, moved and dismissed; its content view is the inflated
	 * layout.
	 */
	private PopupWindow popup;
	private final ImageView compareColor;
	private final PreviewView cameraPreview;



	private ProcessCameraProvider cameraProvider;
	/**
	 * Control of the bound camera, used only by the zoom seek bar; null until bindCamera has run.
	 */
	private CameraControl camera;
	private final ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
	/**
	 * Read once in the constructor, it picks which coordinate pair is shown and which pair a drag
	 * saves.
	 */
	private final int orientation;
	/**
	 * Set only when the drag gesture closes the window, which stops onPopupDismissed from posting
	 * its dismissal event.
	 */
	private boolean colorPicked = false;

	/**
	 * popupX and popupY are the fallback x and y, used until a position has been
	 * saved. padding is in pixels.
	 */
	ColorComparePopup(Context context, ViewGroup parent, int initialColor, int popupX, int popupY, int padding)
	{
		super();
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Objects.requireNonNull(inflater);
		// This first inflate only supplies a parent ViewGroup, so the second inflate can resolve
		// the root's layout params without being attached.
		View dummy = inflater.inflate(R.layout.popup_compare_color, null);
		ViewGroup root = dummy.findViewById(R.id.popupCompareColor);
		View contentView = inflater.inflate(R.layout.popup_compare_color, root, false);

		compareColor = contentView.findViewById(R.id.compare_color);
		compareColor.setBackgroundColor(initialColor);
		cameraPreview = contentView.findViewById(R.id.camera_preview);
		SeekBar cameraSeekbar = contentView.findViewById(R.id.cameraZoomSeekBar);

		// Starts fetching the camera provider; the listener added later in the constructor binds
		// the camera when it completes.
		cameraProviderFuture = ProcessCameraProvider.getInstance(context);
		contentView.setPadding(padding, padding, padding, padding);

		popup = new PopupWindow(context);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// UNSPECIFIED lets the content report its natural size. Example: 300 px
		// at density 2 gives a 302 px window.
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popup.setWidth(contentView.getMeasuredWidth() + (int) dpToPx(context));
		popup.setContentView(contentView);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(false);
		popup.setFocusable(false);

		// Registered before any event can arrive; the drag release, dismiss and both dismissal
		// events unregister it.
		EventBus.getDefault().register(this);
		// Must run before the orientation checks below, which read the loaded coordinates.
		loadPosition();

		orientation = context.getResources().getConfiguration().orientation;
		popup.setOnDismissListener(this::onPopupDismissed);

		// Only portrait and landscape show the window, and any other orientation value leaves it
		// hidden. A saved (0, 120) counts as saved, because only both zero is treated as unset.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (portraitX != 0 || portraitY != 0)
			{
				popupX = portraitX;
				popupY = portraitY;
			}
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, popupX, popupY);
		}


		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (landscapeX != 0 || landscapeY != 0)
			{
				popupX = landscapeX;
				popupY = landscapeY;
			}
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, popupX, popupY);

		}

		contentView.setOnTouchListener(new View.OnTouchListener()
		{
			// Touch offset inside the content view at ACTION_DOWN, so the grabbed point stays
			// under the finger while dragging.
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
						downX = (int) event.getX();
						downY = (int) event.getY();
						break;

					case MotionEvent.ACTION_MOVE:
						// Example: a finger pressed at (20, 30) in the view and now at raw (220,
						// 430) places the window at (200, 400).
						moveX = (int) event.getRawX() - downX;
						moveY = (int) event.getRawY() - downY;
						// Width and height of -1 keep the current size, and true forces the
						// update.
						popup.update(moveX, moveY, -1, -1, true);
						break;

					case MotionEvent.ACTION_UP:
						int[] location = new int[2];
						// The resting place is read back from the screen rather than from moveX
						// and moveY, so the stored value is the window's real position.
						popup.getContentView().getLocationOnScreen(location);
						int x = location[0];
						int y = location[1];

						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							portraitX = x;
							portraitY = y;

							// These keys match loadPosition; apply writes to disk asynchronously.
							SharedPreferences.Editor prefsEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
							prefsEditor.putInt  ("p-compare-pop-x-portrait", portraitX);
							prefsEditor.putInt  ("p-compare-pop-y-portrait", portraitY);
							prefsEditor.apply();
						} else
						{
							landscapeX = x;
							landscapeY = y;

							SharedPreferences.Editor prefsEditor = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
							prefsEditor.putInt  ("p-compare-pop-x-landscape", landscapeX);
							prefsEditor.putInt  ("p-compare-pop-y-landscape", landscapeY);
							prefsEditor.apply();
						}

						// The provider is unset until its future completes.
						if (cameraProvider != null) cameraProvider.unbindAll();
						// Unregistered before the window closes, so no later colour event reaches
						// the closed swatch.
						EventBus.getDefault().unregister(ColorComparePopup.this);
						// Set before dismiss, whose listener runs at once and reads it.
						colorPicked = true;
						popup.dismiss();
						// Posted after the window is gone and carries the same screen coordinates
						// that were just saved.
						EventBus.getDefault().post(new PopupMovedEvent(x, y));
				}
				// Returning true consumes every touch, including actions other than down, move and
				// up.
				return true;
			}
		});


		// The main executor makes initCamera, and so the camera binding, run on the UI thread.
		cameraProviderFuture.addListener(this::initCamera, androidx.core.content.ContextCompat.getMainExecutor(context));

		cameraSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Example: progress 50 is passed as 0.5f.
				// The camera is unset until it is bound.
				if (camera != null) camera.setLinearZoom(progress / 100f);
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
		EventBus.getDefault().post(new Amount(2));

	}



	/**
	 * Builds a preview use case for the back lens. The cast requires the context to implement
	 * LifecycleOwner, and it throws ClassCastException otherwise.
	 */
	private void bindCamera(ProcessCameraProvider cameraProvider)
	{
		Preview.Builder preview = new Preview.Builder();
		preview.setTargetName("Preview");

		Preview previewUseCase = preview.build();
		previewUseCase.setSurfaceProvider(cameraPreview.getSurfaceProvider());

		CameraSelector.Builder selectorBuilder = new CameraSelector.Builder();
		selectorBuilder.requireLensFacing(CameraSelector.LENS_FACING_BACK);

		CameraSelector cameraSelector = selectorBuilder.build();

		// The camera follows the context's lifecycle; keeping its control is what makes the zoom
		// seek bar work.
		camera = cameraProvider.bindToLifecycle((androidx.lifecycle.LifecycleOwner) context, cameraSelector, previewUseCase).getCameraControl();
	}


	/**
	 * Returns the pixel size of one dp, for example 2.0 at density 2.
	 */
	private static float dpToPx(Context context)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, context.getResources().getDisplayMetrics());
	}


	/**
	 * Runs on every dismissal of the window and posts only when colorPicked is still false.
	 */
	private void onPopupDismissed()
	{
		if (!colorPicked)
		{
			EventBus.getDefault().post(new StringPair("tile_popup", "tile_dismissed"));
		}
	}

	/**
	 * A failed or interrupted future is swallowed, leaving cameraProvider and camera unset; with
	 * no camera to bind, camera stays unset and the preview empty.
	 */
	private void initCamera()
	{
		try
		{
			cameraProvider = cameraProviderFuture.get();
			// A popup closed before the provider was ready binds no camera.
			if (popup != null && popup.isShowing()) bindCamera(cameraProvider);
		} catch (ExecutionException | InterruptedException | IllegalArgumentException e)
		{
		}
	}


	/**
	 * Missing keys read as 0, which the constructor treats as no saved position.
	 */
	private void loadPosition()
	{
		SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		portraitX = prefs.getInt("p-compare-pop-x-portrait", 0);
		portraitY = prefs.getInt("p-compare-pop-y-portrait", 0);
		landscapeX = prefs.getInt("p-compare-pop-x-landscape", 0);
		landscapeY = prefs.getInt("p-compare-pop-y-landscape", 0);
	}



	/**
	 * Closing from outside: the object unregisters first, then a showing window releases the
	 * camera and closes, with colorPicked cleared so the listener posts tile_dismissed.
	 */
	@Override
	public void dismiss()
	{
		EventBus.getDefault().unregister(this);
		if (popup != null && popup.isShowing())
		{
			if (cameraProvider != null) cameraProvider.unbindAll();
			colorPicked = false;
			if (cameraProvider != null) cameraProvider.unbindAll();
			popup.dismiss();
		}
	}


	/**
	 * The level value is used directly as an ARGB colour for the swatch.
	 */
	public void onEvent(Level level)
	{
		compareColor.setBackgroundColor(level.getLevel());
	}

	public void onEvent(IntValue intValue)
	{
		compareColor.setBackgroundColor(intValue.getValue());
	}



	/**
	 * Acts only on the pair show_color_popup and dismiss_compare, and ignores all other pairs.
	 * Because popup is nulled afterwards, later calls to dismiss or to the dismissal events find
	 * no window.
	 */
	public void onEvent(StringPair stringPair)
	{
		if(stringPair.getFirst().equals("show_color_popup") && stringPair.getSecond().equals("dismiss_compare"))
		{
			EventBus.getDefault().unregister(this);
			if (popup != null && popup.isShowing())
			{
				// The provider is unset until its future completes.
				if (cameraProvider != null) cameraProvider.unbindAll();
				popup.dismiss();
				colorPicked = false;
				popup = null;
			}
		}
	}

	/**
	 * Matches dismiss(), but keeps the popup reference.
	 */
	public void onEvent(DismissEvent event)
	{
		EventBus.getDefault().unregister(this);
		if (popup != null && popup.isShowing())
		{
			if (cameraProvider != null) cameraProvider.unbindAll();
			colorPicked = false;
			popup.dismiss();
		}
	}
}

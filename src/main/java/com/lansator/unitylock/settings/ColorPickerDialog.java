/*
 * Builds an AlertDialog in code around one colour, held as hsv plus a separate alpha. The touch
 * listeners on the marker overlay and the hue bar write into hsv, and the alpha slider writes
 * alpha. Each change then calls colorChanged, which redraws the marker and hue bar and repaints
 * the swatch from getColor. The hue is also pushed into the ColorPickerBox with setHue whenever it
 * changes. Nothing is shown until show() is called.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lansator.unitylock.R;

/**
 * Colour picker dialog: a saturation/value square (ColorPickerBox) with a vertical hue bar beside
 * it, an alpha slider when asked for, and a swatch of the chosen colour. OK reports the colour,
 * the neutral button reports defaultColor, Cancel and back report a cancel.
 */
public class ColorPickerDialog {

	public interface ColorListener {
		void onOk(ColorPickerDialog dialog, int color);
		void onCancel(ColorPickerDialog dialog);
	}

	private final AlertDialog dialog;
	/** hue 0..360, saturation and value 0..1 */
	private final float[] hsv = new float[3];
	/**
	 * Holds a value from 0 to 255. Without hasAlpha it is forced to 0xff, so the incoming colour's
	 * own alpha is dropped: 0x80ff0000 comes back from OK as 0xffff0000.
	 */
	private int alpha;
	private final ColorPickerBox box;
	private final View boxMarker;
	private final View hueBar;
	private final View swatch;

	public ColorPickerDialog(Context context, int color, int defaultColor, String title, ColorListener listener, boolean hasAlpha) {
		Color.colorToHSV(color, hsv);
		alpha = hasAlpha ? Color.alpha(color) : 0xff;

		float density = context.getResources().getDisplayMetrics().density;
		// Converts 200 dp and 8 dp to pixels. At density 2.0 the box is 400 px square and the gap
		// is 16 px.
		int size = (int) (200 * density);
		int gap = (int) (8 * density);

		box = new ColorPickerBox(context, null);
		box.setHue(hsv[0]);
		// Drawn over the box: a ring at the current saturation (x) and value (y); touches here
		// pick them.
		boxMarker = new View(context) {
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override
			protected void onDraw(Canvas canvas) {
				// Saturation runs left to right and value runs top (1) to bottom (0). With a 400
				// px view, s = 0.5 and v = 0.75 place the ring at (200, 100).
				float x = hsv[1] * getWidth();
				float y = (1 - hsv[2]) * getHeight();
				paint.setStyle(Paint.Style.STROKE);
				// Two rings are drawn, a black one 2 px wider than a white one, so the marker
				// stays visible on both light and dark areas.
				paint.setStrokeWidth(getWidth() / 60f + 1);
				paint.setColor(Color.BLACK);
				canvas.drawCircle(x, y, getWidth() / 25f + 2, paint);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(x, y, getWidth() / 25f, paint);
			}
		};
		boxMarker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// clamp keeps drags that leave the view inside the 0..1 range. Returning true
				// consumes the touch so that move events keep arriving.
				hsv[1] = clamp(event.getX() / v.getWidth());
				hsv[2] = 1 - clamp(event.getY() / v.getHeight());
				colorChanged();
				return true;
			}
		});

		// Hue from 360 at the top to 0 at the bottom, with a line at the current hue.
		hueBar = new View(context) {
			final Paint paint = new Paint();
			@Override
			protected void onDraw(Canvas canvas) {
				// Seven stops run 360, 300, ..., 0, evenly spaced from top to bottom. Both ends
				// are red, so the bar wraps around the colour wheel.
				int[] hues = new int[7];
				for (int i = 0; i < hues.length; i++) {
					hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1, 1});
				}
				paint.setShader(new LinearGradient(0, 0, 0, getHeight(), hues, null, Shader.TileMode.CLAMP));
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				paint.setShader(null);
				paint.setColor(Color.WHITE);
				// Hue 90 on a 400 px bar puts the 4 px line at y = 300.
				float y = (1 - hsv[0] / 360f) * getHeight();
				canvas.drawRect(0, y - 2, getWidth(), y + 2, paint);
			}
		};
		hueBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The inverse of the line position: a touch at y = 100 on a 400 px bar gives hue
				// 270.
				hsv[0] = 360f * (1 - clamp(event.getY() / v.getHeight()));
				box.setHue(hsv[0]);
				colorChanged();
				return true;
			}
		});

		swatch = new View(context);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(gap, gap, gap, gap);

		LinearLayout row = new LinearLayout(context);
		FrameLayout boxFrame = new FrameLayout(context);
		boxFrame.addView(box, new FrameLayout.LayoutParams(size, size));
		boxFrame.addView(boxMarker, new FrameLayout.LayoutParams(size, size));
		row.addView(boxFrame);
		LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams((int) (30 * density), size);
		hueParams.leftMargin = gap;
		row.addView(hueBar, hueParams);
		root.addView(row);

		if (hasAlpha) {
			SeekBar alphaBar = new SeekBar(context);
			// The maximum of 0xff matches the alpha range, so progress can be used as alpha
			// directly.
			alphaBar.setMax(0xff);
			alphaBar.setProgress(alpha);
			alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					alpha = progress;
					colorChanged();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			root.addView(alphaBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (30 * density));
		swatchParams.topMargin = gap;
		root.addView(swatch, swatchParams);
		// Painted once here so the swatch shows the starting colour before any touch.
		swatch.setBackgroundColor(getColor());

		dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(root)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					listener.onOk(ColorPickerDialog.this, getColor());
				}
			})
			.setNeutralButton(R.string.color_picker_set_defalut, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					listener.onOk(ColorPickerDialog.this, defaultColor);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					listener.onCancel(ColorPickerDialog.this);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					listener.onCancel(ColorPickerDialog.this);
				}
			})
			.create();
	}

	private static float clamp(float f) {
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}

	private int getColor() {
		// Packs alpha and the three hsv values into one ARGB int.
		return Color.HSVToColor(alpha, hsv);
	}

	private void colorChanged() {
		// Both custom views read hsv inside onDraw, so invalidating them is enough to move the
		// marker and the hue line.
		boxMarker.invalidate();
		hueBar.invalidate();
		swatch.setBackgroundColor(getColor());
	}

	public void show() {
		dialog.show();
	}
}

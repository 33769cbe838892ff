/*
 * A preference whose row shows a seek bar with down and up buttons, storing an integer from 0 to
 * the android:max attribute (100 when the attribute is absent). Dragging and button taps both end
 * in onStopTrackingTouch. That method lets the change listener veto the new value and then
 * persists it. progress mirrors the bar and savedValue holds the last accepted value.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lansator.unitylock.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private int maxValue = 100;
	private int savedValue;
	/**
	 * Mirrors the bar position; the buttons step this field and then push it to the bar.
	 */
	private int progress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.preference_widget_seekbar);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		SeekBar seek = (SeekBar)view.findViewById(R.id.pref_seekbar);
        if (seek != null) {
            seek.setMax(maxValue);
            seek.setProgress(progress);
            seek.setOnSeekBarChangeListener(this);
        }

        final SeekBar seekBar = seek;
        ImageButton imageButtonDown = (ImageButton) view.findViewById(R.id.imageButtonDown);
        imageButtonDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progress--;
				// Clamps the value at 0, so tapping down at 0 keeps it at 0.
				if (progress < 0) {
					progress = 0;
				}
				seekBar.setProgress(progress);
				seekBar.invalidate();
				// Calls the release handler directly, so each tap is saved just as if a drag had
				// ended.
				onStopTrackingTouch(seekBar);
			}
		});
        ImageButton imageButtonUp = (ImageButton) view.findViewById(R.id.imageButtonUp);
        imageButtonUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progress++;
				// With max 100, an up tap at 100 makes 101, which is clamped back to 100.
				if (progress > maxValue) {
					progress = maxValue;
				}
				seekBar.setProgress(progress);
				seekBar.invalidate();
				onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Used when the XML gives a default that is not an integer-resolvable value; a missing
		// integer there yields 50.
		return a.getInteger(index, 50);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The current field (0 on first use) is the fallback when nothing is persisted yet.
			progress = getPersistedInt(progress);
		} else {
			// A new default is written immediately, so later restores find a persisted value.
			progress = (Integer) defaultValue;
			persistInt(progress);
		}

		savedValue = progress;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// Only the release of a drag is handled, so intermediate drag positions are never
		// persisted.
		int newValue = seek.getProgress();

		if (!callChangeListener(newValue)) {
			// Restore to old value
			newValue = savedValue;
		}

		progress = newValue;
		persistInt(newValue);
		savedValue = progress;
	}
}

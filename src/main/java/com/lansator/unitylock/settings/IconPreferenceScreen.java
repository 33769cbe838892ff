/*
 * A preference row that uses a custom layout showing an optional icon and a summary. The icon
 * comes from a styled attribute and can be replaced later. The summary comes from either a
 * resource id or a spannable string, and both are applied only when the row is bound.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansator.unitylock.R;

public class IconPreferenceScreen extends Preference {
	private TextView summaryView;
	private Drawable iconDrawable;
	private SpannableString spannedSummary = null;
	/**
	 * Zero means no summary resource has been set.
	 */
	private int summaryResId = 0;

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_icon);

		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.IconPreferenceScreen, defStyle, 0);
		// Stays null when the attribute is absent.
		iconDrawable = array.getDrawable(R.styleable.IconPreferenceScreen_icon);
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		// Passing null clears the icon, but redraws only when there was an icon before.
		if (iconDrawable == null ){
			if(this.iconDrawable != null) {
				this.iconDrawable = iconDrawable;
				notifyChanged();
			}
		} else {
			// notifyChanged is skipped when the drawable equals the current one, which avoids a
			// rebind for the same icon.
			if (!iconDrawable.equals(this.iconDrawable)) {
				this.iconDrawable = iconDrawable;
				notifyChanged();
			}
		}
	}

	public void setSpannedSummary(SpannableString spannedSummary) {
		// This does not call notifyChanged, so the text appears the next time the row is bound.
		this.spannedSummary = spannedSummary;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		ImageView iconImageView = (ImageView) view.findViewById(R.id.preference_icon);
		if (iconImageView != null) {
			// With no drawable, whatever the image view already shows is left in place.
			if (iconDrawable != null) {
				iconImageView.setImageDrawable(iconDrawable);
			}
		}

		summaryView = (TextView) view.findViewById(R.id.summary);
		if (summaryResId != 0) {
			summaryView.setText(summaryResId);
		}
		// Applied after the resource summary, so when both are set the spannable text is what
		// shows.
		if (spannedSummary != null) {
			summaryView.setText(spannedSummary);
		}
	}

	@Override
	public void setSummary(int summaryResId) {
		// Only stores the id and does not call the superclass, so the text reaches the screen
		// through onBindView alone.
		this.summaryResId = summaryResId;
	}
}

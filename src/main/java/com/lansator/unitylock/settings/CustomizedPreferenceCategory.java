/*
 * Preference category header drawn as white text on a fixed blue background. onBindView lets
 * PreferenceCategory bind the view first, then recolors its android.R.id.title TextView every time
 * the view is bound.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomizedPreferenceCategory extends PreferenceCategory {

	public CustomizedPreferenceCategory(Context context) {
		super(context);
	}

	public CustomizedPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	};

	public CustomizedPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setBackgroundColor(Color.parseColor("#ff3399cc"));
		titleView.setTextColor(Color.WHITE);
	}
}

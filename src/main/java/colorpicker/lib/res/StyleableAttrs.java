package colorpicker.lib.res;

import com.lansator.unitylock.R;

/**
 * Styleable attributes of ColorPickerPreference (res/values/attrs.xml).
 */
public final class StyleableAttrs {
	/** [0] alphaSlider (boolean) */
	public static final int[] ColorPickerPreference = R.styleable.ColorPickerPreference;
}

package app.res.attrs;

import com.lansator.unitylock.R;

/**
 * Styleable attributes of LockPinView and IconPreferenceScreen (res/values/attrs.xml).
 */
public final class StyleableAttrs {
	/** [0] aspect (string) */
	public static final int[] LockPinView = R.styleable.LockPinView;
	/** [0] icon (reference) */
	public static final int[] IconPreferenceScreen = R.styleable.IconPreferenceScreen;
}

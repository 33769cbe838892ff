package lockpattern.res.styleable;

import com.lansator.unitylock.R;

/**
 * Styleable attributes of LockPatternView (res/values/attrs.xml).
 */
public final class StyleableAttrs {
	/** [0] aspect (string) */
	public static final int[] LockPatternView = R.styleable.LockPatternView;
}

/*
 * A Preference that stores an int color. Clicking it opens a ColorPickerDialog, and an accepted
 * color is persisted and shown as the background of a swatch view in the widget layout. The
 * starting value comes from storage or the XML default. When the preference is not persistent, the
 * color survives recreation through the nested SavedState parcel.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lansator.unitylock.R;

public class ColorPickerPreference extends Preference
{
	
	boolean hasAlpha;
    int color;
    int defaultColor;

    public ColorPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.colorpicker_pref_widget);
        // Read from the android namespace defaultValue attribute, or -1 when absent, and handed to
        // the dialog as its default.
        defaultColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", -1);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerPreference);
        // The alpha slider is on unless the alphaSlider attribute sets it false.
        hasAlpha = a.getBoolean(R.styleable.ColorPickerPreference_alphaSlider, true);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        View colorBox = view.findViewById(R.id.colorpicker_pref_widget_kotak);
        // The swatch is painted only if the bound layout contains that view.
        if (colorBox != null)
            colorBox.setBackgroundColor(color);
    }

    @Override
    protected void onClick()
    {
        new ColorPickerDialog(getContext(), color, defaultColor, (String) getTitle(), new ColorPickerDialog.ColorListener()
        {
            @Override
            public void onOk(ColorPickerDialog dialog, int chosenColor)
            {
                // A change listener can veto the choice, leaving the color and stored value
                // unchanged.
                if (!callChangeListener(chosenColor))
                    return;
                color = chosenColor;
                persistInt(chosenColor);
                // notifyChanged rebinds the view so the swatch shows the new color.
                notifyChanged();
            }

            @Override
            public void onCancel(ColorPickerDialog dialog)
            {
            }
        }, hasAlpha).show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default is read as an integer, 0 if it is missing.
        return a.getInteger(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // State of any other class came from the superclass path and is passed on unchanged.
        if (!parcelable.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }

        SavedState state = (SavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        this.color = state.color;
        notifyChanged();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        // A persistent preference reloads its color from storage, so only the superclass state is
        // returned.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return parcelable;
        }

        final SavedState myState = new SavedState(parcelable);
        myState.color = this.color;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // On restore, the stored value is read with the current color as fallback. Otherwise the
        // default is assigned and written to storage.
        if (restoreValue)
            color = getPersistedInt(color);
        else
            persistInt(color = (Integer) defaultValue);
    }

	private static class SavedState extends BaseSavedState {

		int color;

		public SavedState(Parcel source) {
			super(source);
			// Reads the color after the superclass fields, the same order writeToParcel uses.
			this.color = source.readInt();
		}

		/**
		 * Creates a state that wraps the superclass state.
		 */
		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		    super.writeToParcel(dest, flags);
		    dest.writeInt(this.color);
		}

		/**
		 * Android rebuilds SavedState from a parcel through this CREATOR.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				
				@Override
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
		};
	}
}

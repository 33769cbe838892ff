/*
 * Draws the saturation–value square of an HSV color picker. A left-to-right gradient from white to
 * the pure hue is multiplied by a top-to-bottom gradient from white to black. For hue 0 the
 * top-right corner is red, and the bottom edge goes to black.
 */
package com.lansator.unitylock.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerBox extends View {
    /**
     * Saturation and value stay at 1 and only the hue changes, so HSVToColor always gives the
     * fully saturated hue.
     */
    final float[] hsv = new float[] {1, 1, 1};
    Paint paint;
    Shader shader;

    public ColorPickerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint();
            // The vertical gradient is built once, on first draw, from the height measured at that
            // time.
            shader = new LinearGradient(0, 0, 0, getMeasuredHeight(),
                    0xFFFFFFFF, 0xFF000000,
                    Shader.TileMode.CLAMP);
        }

        int rgb = Color.HSVToColor(hsv);
        Shader gradient = new LinearGradient(0, 0, getMeasuredWidth(), 0,
                0xFFFFFFFF, rgb,
                Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(this.shader, gradient,
                PorterDuff.Mode.MULTIPLY);
        paint.setShader(shader);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    /**
     * Changes the hue and triggers a redraw.
     */
    void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}

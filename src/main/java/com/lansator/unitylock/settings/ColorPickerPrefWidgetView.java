/*
 * Draws a thin black square outline whose size and line width scale with screen density.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPrefWidgetView extends View
{
    Paint paint;
    float boxSize;
    float strokeWidth;

    public ColorPickerPrefWidgetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 24 dp and 1 dp are rounded to whole pixels. At density 2 the box is 48 px and the stroke
        // 2 px, so the outline runs from 2 to 46.
        boxSize = (float) Math.floor(24f * density + 0.5f);
        strokeWidth = (float) Math.floor(1f * density + 0.5f);
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(strokeWidth, strokeWidth, boxSize - strokeWidth, boxSize - strokeWidth, paint);
    }
}

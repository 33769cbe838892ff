/*
 * A LinearLayout that hands touch events its children leave unhandled to one chosen view.
 * dispatchTouchEvent first tries normal dispatch, and if nothing consumes the event and a
 * recipient is set, it shifts the event into the recipient's coordinates and dispatches it there.
 */
package com.lansator.unitylock.lockscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {
    private View defaultTouchRecepient;
    private final Rect tempRect = new Rect();

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithDefaultTouchRecepient(Context context) {
        super(context);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (defaultTouchRecepient == null) {
            return super.dispatchTouchEvent(ev);
        }
        
        if (super.dispatchTouchEvent(ev)) {
            return true;
        }
        // Offsetting a zero rect gives the shift from this layout to the recipient, which must be
        // a descendant; the event's own location is changed in place.
        tempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(defaultTouchRecepient, tempRect);
        ev.setLocation(ev.getX() + tempRect.left, ev.getY() + tempRect.top);
        return defaultTouchRecepient.dispatchTouchEvent(ev);
    }

    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        this.defaultTouchRecepient = defaultTouchRecepient;
    }
}

/*
 * Image view that draws one or more CropRect frames over a zoomable image and lets the user drag
 * or resize them by touch. Each CropRect keeps its own matrix, and this view keeps it in step with
 * the image. Pans are replayed onto it, while zoom and layout copy the image matrix over it before
 * updateRect recomputes the frame on screen. When a drag ends, the view zooms so the frame fills
 * about 60% of the view and shifts the image to keep the frame inside. setCropImageActivity must
 * run before any touch arrives, because onTouchEvent reads its touchDisabled flag.
 */
package com.lansator.unitylock.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

@SuppressLint("Instantiatable")
public class CropImageView extends ZoomableImageView {

	ArrayList<CropRect> cropRects = new ArrayList<CropRect>();
	int activeHandle;
	float touchX, touchY;
	CropRect activeRect = null;
	CropImageActivity activity;

	public CropImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Example: a 1000×800 view, a 250×400 frame and scale 1 give min(2.4, 1.2) = 1.2. The change
	 * of 0.2/1.2 ≈ 0.17 exceeds 0.1, so the view animates for 300 ms around the frame's center
	 * mapped to screen. The zoom level never drops below 1.
	 */
	private void zoomToRect(CropRect cropRect) {
		Rect rect = cropRect.rect;
		float rectWidth = rect.width();
		float rectHeight = rect.height();

		float zoom = Math.min(getWidth()/rectWidth*0.6f, getHeight()/rectHeight*0.6f);
		float zoomLevel = Math.max(1, zoom*getScale());
		float deltaScale = Math.abs(zoomLevel - getScale())/zoomLevel;
		if(deltaScale > 0.1) {
			float [] mid = new float [] {cropRect.cropRect.centerX(), cropRect.cropRect.centerY() };
			getImageMatrix().mapPoints(mid);
			animateZoomTo(zoomLevel, mid[0], mid[1], 300);
		}
		keepInBounds(cropRect);
	}

	/**
	 * Computes how far the frame sticks out and shifts by that amount; a positive shift moves
	 * right or down. An overflow on the left or top takes precedence over one on the right or
	 * bottom.
	 */
	private void keepInBounds(CropRect cropRect) {
		Rect rect = cropRect.rect;
		int leftMargin = Math.max(0, getLeft()-rect.left);
		int rightMargin = Math.min(0, getRight()-rect.right);
		int topMargin = Math.max(0, getTop()-rect.top);
		int bottomMargin = Math.min(0, getBottom()-rect.bottom);
		int newMarginX = leftMargin != 0 ? leftMargin : rightMargin;
		int newMarginY = topMargin != 0 ? topMargin : bottomMargin;
		if(newMarginX!=0 || newMarginY!=0) {
			translateBy(newMarginX, newMarginY);
		}
	}

	/**
	 * Applies the same pan to every frame's matrix, so the frames stay fixed to the image.
	 */
	@Override
	protected void translateMatrix(float dx, float dy) {
		super.translateMatrix(dx, dy);
		for(int i = 0; i < cropRects.size(); i++) {
			CropRect cropRect = cropRects.get(i);
			cropRect.matrix.postTranslate(dx, dy);
			cropRect.updateRect();
		}
	}

	@Override
	protected void zoomTo(float scale, float focusX, float focusY) {
		super.zoomTo(scale, focusX, focusY);
		for(CropRect cropRect : cropRects) {
			cropRect.matrix.set(getImageMatrix());
			cropRect.updateRect();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for(int i = 0; i < cropRects.size(); i++) {
			CropRect cropRect = cropRects.get(i);
			cropRect.draw(canvas);
		}
	}
	
	/**
	 * Frames are synced only once a bitmap is loaded. A frame flagged zoomOnLayout is zoomed to on
	 * every layout pass.
	 */
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(imageHolder.getBitmap()!=null) {
			for(CropRect cropRect : cropRects) {
				cropRect.matrix.set(getImageMatrix());
				cropRect.updateRect();		
				if(cropRect.zoomOnLayout) {
					zoomToRect(cropRect);
				}
			}
		}
	}

	/**
	 * On ACTION_DOWN, the first frame whose hitTest reports a handle wins: MOVE drags the frame,
	 * any other handle grows it. Each ACTION_MOVE applies only the distance moved since the
	 * previous event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(activity.touchDisabled) return false;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			for(int i = 0; i < cropRects.size(); i++) {
				CropRect cropRect = cropRects.get(i);
				int id = cropRect.hitTest(event.getX(), event.getY());
				if(id != CropRect.NONE) {
					activeHandle = id;
					activeRect = cropRect;
					touchX = event.getX();
					touchY = event.getY();
					activeRect.setMode(
							id == CropRect.MOVE ? CropRect.Mode.Move : CropRect.Mode.Grow);
					return true;			
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (activeRect!=null) {
				activeRect.resize(activeHandle, event.getX()-touchX, event.getY()-touchY);
				touchX = event.getX();
				touchY = event.getY();
				keepInBounds(activeRect);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (activeRect!=null) {
				zoomToRect(activeRect);
				activeRect.setMode(CropRect.Mode.None);
			}
			activeRect = null;
			break;
		}
		
		// Afterwards the image itself is clamped: during a move only at scale 1, and always when
		// the finger lifts.
		switch(event.getAction()) {
		case MotionEvent.ACTION_MOVE :
			if(getScale() == 1) {
				keepImageInBounds(true, true);
			}
			break;
		case MotionEvent.ACTION_UP:
			keepImageInBounds(true, true);
			break;
		}
		// Returning true keeps the following events of the gesture coming to this view.
		return true;
	}
	
	public void addCropRect(CropRect rect) {
		cropRects.add(rect);
		invalidate();
	}

	public void setCropImageActivity(CropImageActivity cropImageActivity) {
		this.activity = cropImageActivity;
	}

}

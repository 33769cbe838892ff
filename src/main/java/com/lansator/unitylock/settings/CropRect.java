/*
 * Holds the crop frame's geometry and draws it: the frame is kept in image pixels and mirrored in
 * view pixels. hitTest sorts a touch into edge flags, MOVE or NONE. resize takes such a value with
 * drag distances in view pixels, converts them to image pixels and applies the move or growth to a
 * copy. It commits the copy only if it stays inside the image and at least MIN_SIZE each way, then
 * refreshes rect and redraws. draw shades everything outside rect and outlines the frame.
 */
package com.lansator.unitylock.settings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame shown by CropImageView. cropRect is the frame in image coordinates, rect the same
 * frame in view coordinates (cropRect mapped through matrix, a copy of the image matrix).
 */
class CropRect {
	enum Mode { None, Move, Grow }

	// hitTest results; the edge values are combined for a corner
	static final int NONE = 1;
	static final int LEFT = 2;
	static final int RIGHT = 4;
	static final int TOP = 8;
	static final int BOTTOM = 16;
	static final int MOVE = 32;

	/**
	 * Smallest width and height in image pixels; a resize that would go below it is dropped whole.
	 */
	private static final float MIN_SIZE = 16f;

	Rect rect = new Rect();
	RectF cropRect;
	Matrix matrix;
	boolean zoomOnLayout = false;

	private final View view;
	private final RectF imageRect;
	private final float aspect;	// width / height to keep, or 0 for a free frame
	private final float touchSlop;
	private Mode mode = Mode.None;
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint();

	CropRect(View view, Matrix matrix, RectF imageRect, RectF cropRect, float aspect) {
		this.view = view;
		// Copied, so later changes to the view's matrix don't shift the frame. After such a
		// change, matrix must be replaced and updateRect called.
		this.matrix = new Matrix(matrix);
		this.imageRect = imageRect;
		this.cropRect = cropRect;
		this.aspect = aspect;
		// A touch tolerance of 20 density-independent pixels, for example 40 view pixels at
		// density 2.
		touchSlop = 20 * view.getResources().getDisplayMetrics().density;
		shadePaint.setColor(0x88000000);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		updateRect();
	}

	/**
	 * Must run after any change to cropRect or matrix, so that rect, which hitTest and draw read,
	 * matches the frame.
	 */
	void updateRect() {
		RectF r = new RectF(cropRect);
		matrix.mapRect(r);
		r.round(rect);
	}

	void setMode(Mode mode) {
		this.mode = mode;
		view.invalidate();
	}

	int hitTest(float x, float y) {
		int edge = 0;
		// An edge counts only within touchSlop of its line and within the frame's extent widened
		// by touchSlop. Example with rect 100..300 both ways and touchSlop 40: (110,110) gives
		// LEFT|TOP = 10, (200,200) gives MOVE and (400,400) gives NONE.
		boolean nearX = x > rect.left - touchSlop && x < rect.right + touchSlop;
		boolean nearY = y > rect.top - touchSlop && y < rect.bottom + touchSlop;
		if (nearY && Math.abs(x - rect.left) < touchSlop) edge |= LEFT;
		if (nearY && Math.abs(x - rect.right) < touchSlop) edge |= RIGHT;
		if (nearX && Math.abs(y - rect.top) < touchSlop) edge |= TOP;
		if (nearX && Math.abs(y - rect.bottom) < touchSlop) edge |= BOTTOM;
		if (edge == 0) {
			edge = rect.contains((int) x, (int) y) ? MOVE : NONE;
		}
		return edge;
	}

	/**
	 * Moves the frame (edge MOVE) or drags the given edges by (dx, dy) view pixels, keeping the
	 * aspect and staying inside the image.
	 */
	void resize(int edge, float dx, float dy) {
		float[] delta = { dx, dy };
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		// mapVectors ignores translation, so only the scale and rotation of matrix turn the drag
		// into image pixels.
		inverse.mapVectors(delta);
		RectF r = new RectF(cropRect);
		if (edge == MOVE) {
			// Each offset is clamped so the frame stops at the image border. With r.left at 10 and
			// a drag of -30, the x offset becomes max(-10, -30) = -10.
			r.offset(Math.max(imageRect.left - r.left, Math.min(imageRect.right - r.right, delta[0])),
					Math.max(imageRect.top - r.top, Math.min(imageRect.bottom - r.bottom, delta[1])));
		} else {
			// Positive growth enlarges the frame, so a leftward drag on the LEFT edge grows it.
			// With no horizontal edge held, growX starts at 0.
			float growX = (edge & LEFT) != 0 ? -delta[0] : (edge & RIGHT) != 0 ? delta[0] : 0;
			float growY = (edge & TOP) != 0 ? -delta[1] : (edge & BOTTOM) != 0 ? delta[1] : 0;
			if (aspect > 0) {
				// The larger change, measured in the aspect, sets the other one: aspect 2 with
				// growX 10 and growY 2 gives growY 5. With only TOP or BOTTOM held, growX follows
				// growY and is applied to the right edge.
				if (Math.abs(growX) >= Math.abs(growY) * aspect) growY = growX / aspect;
				else growX = growY * aspect;
			}
			if ((edge & LEFT) != 0) r.left -= growX; else r.right += growX;
			if ((edge & TOP) != 0) r.top -= growY; else r.bottom += growY;
			// If the copy is too small or leaves the image, the whole step is dropped rather than
			// clamped, and the frame stays as it was.
			if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || !imageRect.contains(r)) {
				return;
			}
		}
		cropRect.set(r);
		updateRect();
		view.invalidate();
	}

	void draw(Canvas canvas) {
		int width = view.getWidth();
		int height = view.getHeight();
		// Four bands shade the view outside the frame: full width above and below it, then left
		// and right of it at the frame's height.
		canvas.drawRect(0, 0, width, rect.top, shadePaint);
		canvas.drawRect(0, rect.bottom, width, height, shadePaint);
		canvas.drawRect(0, rect.top, rect.left, rect.bottom, shadePaint);
		canvas.drawRect(rect.right, rect.top, width, rect.bottom, shadePaint);
		// Orange while the frame is being moved or resized, white otherwise.
		framePaint.setColor(mode == Mode.None ? Color.WHITE : Color.rgb(255, 102, 0));
		canvas.drawRect(rect, framePaint);
	}
}

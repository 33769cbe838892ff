/*
 * Keeps a bitmap together with a quarter-turn rotation and gives the size and matrix for showing
 * it rotated. getWidth and getHeight swap the bitmap's sides for 90 and 270 degrees, and they need
 * a bitmap to be set.
 */
package com.lansator.unitylock.settings;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with a rotation in degrees (a multiple of 90). Width and height are those of the
 * rotated image.
 */
class ImageHolder {
	private Bitmap bitmap;
	private int rotation;

	ImageHolder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	int getRotation() {
		return rotation;
	}

	void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Rotates about the bitmap's centre and moves the result so it starts at (0,0).
	 */
	Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (bitmap != null && rotation != 0) {
			matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postRotate(rotation);
			// Example: a 400x300 bitmap at 90 degrees ends up covering 0..300 by 0..400, and its
			// corner (0,0) goes to (300,0).
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}

	private boolean isSideways() {
		// True for 90, 270 and -90; false for 0 and 180.
		return (rotation / 90) % 2 != 0;
	}

	int getWidth() {
		return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
	}

	int getHeight() {
		return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
	}
}

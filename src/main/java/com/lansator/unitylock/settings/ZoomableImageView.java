/*
 * Abstract ImageView that draws its bitmap through a matrix built from two parts. baseMatrix fits
 * the image to the view, and suppMatrix holds the zoom and pan applied after it.
 * getImageViewMatrix combines them, and each change ends in setImageMatrix. Images set before
 * layout are deferred until onLayout, which also refits baseMatrix for the new size. Zooms are
 * capped at minScale and then pulled back in bounds, and a replaced bitmap goes to the optional
 * BitmapRecycler.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

abstract class ZoomableImageView extends ImageView {
    /**
     * Set from getMaxScale() each time an image is set; zoomTo uses it as the upper cap on the
     * scale.
     */
    float minScale;
    /**
     * A callback to be invoked when the bitmap is about to be dropped.
     */
    public interface BitmapRecycler {
        public void recycle(Bitmap bitmap);
    }

    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused buffer, so reading a matrix entry allocates nothing.
     */
    private final float[] matrixValues = new float[9];

    protected final ImageHolder imageHolder = new ImageHolder(null);
    int viewWidth = -1;
    int viewHeight = -1;
    protected Handler handler = new Handler();

    private BitmapRecycler recycler;
    private Runnable pendingRunnable = null;

    /**
     * Applies the holder's rotate matrix, then fits the image inside the view without enlarging it
     * more than 3x, then centres it. A 200x200 image in a 1080x1920 view gets scale 3 and offsets
     * (240, 660).
     */
    private void applyFitMatrix(ImageHolder holder, Matrix matrix) {
        float vwidth = getWidth();
        float vheight = getHeight();
        float bwidth = holder.getWidth();
        float bheight = holder.getHeight();

        matrix.reset();

        float scale = Math.min(
            Math.min(vwidth / bwidth, 3),
            Math.min(vheight / bheight, 3));

        matrix.postConcat(holder.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((vwidth - (bwidth * scale)) / 2F, (vheight - (bheight * scale)) / 2F);
    }

    protected float getMatrixValue(Matrix matrix, int i) {
        matrix.getValues(matrixValues);
        return matrixValues[i];
    }

    /**
     * Entry 0 is the x scale; suppMatrix receives only uniform scales and translations, so for it
     * this value is the zoom factor.
     */
    protected float getScaleFromMatrix(Matrix matrix) {
        return getMatrixValue(matrix, 0);
    }

    /**
     * Maps the bitmap's bounds through the full matrix, then on each axis centres an image smaller
     * than the view or closes an edge gap on a larger one. With view height 1000 and an image 600
     * high at top 100, dy = 200 - 100 = 100.
     */
    protected void keepImageInBounds(boolean checkX, boolean checkY)
    {
        if (imageHolder.getBitmap() == null)
        {
            return;
        }
        Matrix matrix = getImageViewMatrix();
        float dx = 0.0F;
        float dy = 0.0F;
        RectF rectf = new RectF(0.0F, 0.0F, imageHolder.getBitmap().getWidth(), imageHolder.getBitmap().getHeight());
        matrix.mapRect(rectf);
        float imageHeight = rectf.height();
        float imageWidth = rectf.width();
        if (checkY)
        {
            float height = getHeight();
            if (imageHeight < height)
            {
                dy = ((height - imageHeight) / 2.0F - rectf.top);
            }
            else
            {
                if (rectf.top > 0.0F)
                {
                    dy = -rectf.top;
                }
                else
                if (rectf.bottom < height)
                {
                    dy = getHeight() - rectf.bottom;
                }
            }
        }
        if (checkX)
        {
            float width = getWidth();
            if (imageWidth < width)
            {
                dx = ((width - imageWidth) / 2.0F - rectf.left);
            }
            else
            {
                if (rectf.left > 0.0F)
                {
                    dx = -rectf.left;
                }
                else
                if (rectf.right < width)
                {
                    dx = width - rectf.right;
                }
            }
        }
        translateMatrix(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    private void initMatrixScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Calls super because setImageBitmap here routes back to this method. The previous bitmap goes
     * to the recycler only when a different one replaces it.
     */
    private void setBitmapInternal(Bitmap bitmap, int rotation) {
        super.setImageBitmap(bitmap);
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setDither(true);
        }
        Bitmap old = imageHolder.getBitmap();
        imageHolder.setBitmap(bitmap);
        imageHolder.setRotation(rotation);

        if ((old != null) && (old != bitmap) && (recycler != null)) {
            recycler.recycle(old);
        }
    }

    public void clearImage() {
        setBitmapAndReset(null, true);
    }

    /**
     * Gives the largest bitmap-to-view ratio times 4: a 2000x1000 image in a 1000x1000 view gives
     * 8. Without a bitmap it is 1.
     */
    protected float getMaxScale() {
        if (imageHolder.getBitmap() == null)
        {
            return 1F;
        }
        float ratio = Math.max((float)imageHolder.getWidth() / (float)viewWidth, (float)imageHolder.getHeight() / (float)viewHeight);
        return ratio * 4F;
    }

    /**
     * Returns the shared drawMatrix, which the next call overwrites, so callers must not keep it.
     * suppMatrix is concatenated after baseMatrix, so zoom and pan act in view coordinates.
     */
    protected Matrix getImageViewMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    protected float getScale() {
        return getScaleFromMatrix(suppMatrix);
    }

    public ZoomableImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initMatrixScaleType();
    }

    public void setRecycler(BitmapRecycler bitmaprecycler) {
        recycler = bitmaprecycler;
    }

    protected void translateBy(float dx, float dy) {
        translateMatrix(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Changes only suppMatrix; callers must call setImageMatrix themselves, as translateBy and
     * keepImageInBounds do.
     */
    protected void translateMatrix(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    public void setBitmapAndReset(Bitmap bitmap, boolean flag) {
        setImageHolder(new ImageHolder(bitmap), flag);
    }

    public void setImageHolder(final ImageHolder holder, final boolean reset) {
        // Before layout the width is 0, so the call is stored and replayed from onLayout; a later
        // call replaces an earlier pending one.
        if (getWidth() <= 0) {
            pendingRunnable = new Runnable() {
                public void run() {
                    setImageHolder(holder, reset);
                }
            };
            return;
        }

        if (holder.getBitmap() != null) {
            applyFitMatrix(holder, baseMatrix);
            setBitmapInternal(holder.getBitmap(), holder.getRotation());
        } else {
            baseMatrix.reset();
            setImageBitmap(null);
        }
        // reset discards the user's zoom and pan; without it, the new image keeps the previous
        // suppMatrix.
        if (reset) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        minScale = getMaxScale();
    }

    protected void zoomToCenter(float scale) {
        zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
    }

    /**
     * scale is an absolute scale. Dividing by the current scale gives the relative factor for
     * postScale, so going from 2 to 3 posts 1.5 about (focusX, focusY).
     */
    protected void zoomTo(float scale, float focusX, float focusY) {
        if (scale > minScale) {
            scale = minScale;
        }
        scale /= getScale();
        suppMatrix.postScale(scale, scale, focusX, focusY);
        setImageMatrix(getImageViewMatrix());
        keepImageInBounds(true, true);
    }

    protected void animateZoomTo(final float zoom, final float x,
            final float y, final float duration) {

        // Interpolates linearly from the current scale over duration milliseconds: going from 1 to
        // 3 over 300 ms asks for 2 at 150 ms. Each frame reposts itself until the elapsed time
        // reaches duration, and because currentMs is capped, the last frame asks for exactly zoom.
        final float incrementPerMsec = (zoom - getScale()) / duration;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();

        handler.post(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                float currentMs = Math.min(duration, now - startTime);
                float target = oldScale + (incrementPerMsec * currentMs);
                zoomTo(target, x, y);

                if (currentMs < duration) {
                    handler.post(this);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Tracking the first press makes the matching key-up report isTracking, which onKeyUp
            // requires.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled() && getScale() > 1.0f) {
            // If we're zoomed in, pressing Back jumps out to show the entire
            // image.
            zoomToCenter(1.0f);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        // The deferred holder runs after the size is recorded, so it fits against the new
        // dimensions; the refit below then applies to whatever image is current.
        if (pendingRunnable != null) {
            Runnable runnable = pendingRunnable;
            pendingRunnable = null;
            runnable.run();
        }
        if (imageHolder.getBitmap() != null) {
            applyFitMatrix(imageHolder, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmapInternal(bitmap, 0);
    }
}

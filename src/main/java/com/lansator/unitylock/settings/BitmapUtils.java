/*
 * Image helpers for decoding, resizing and cropping bitmaps, plus a way to run work on a
 * background thread behind a progress dialog. Decoding passes from decodeFromDescriptor or a uri
 * into decodeFromSource. That method reads bounds first, picks a sample size through
 * computeSampleSize and toPowerOfTwoSampleSize, decodes, and always closes the descriptor.
 * scaleAndCrop and cropToCircle each build a new bitmap from an existing one. runWithProgress
 * pairs a worker thread with ProgressTask, which follows the host activity's lifecycle and
 * dismisses the dialog on the handler's thread.
 */
package com.lansator.unitylock.settings;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils {
    /**
     * The source is enlarged by 4/3 and shifted back by a sixth of each side so its centre stays
     * put, then clipped to a circle whose radius is half the shorter side. For 300x300 the image
     * becomes 400x400 shifted by -50, so the outer 50 scaled pixels on each side fall outside the
     * canvas.
     */
    public static Bitmap cropToCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        int radius = Math.min(centerX, centerY);

        // 円形のBitmapを作成
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CCW);

        // Everything drawn after this is limited to the circle; the rest of the new ARGB_8888
        // bitmap keeps its initial transparent pixels.
        canvas.clipPath(path);
        Matrix matrix = new Matrix();
        matrix.postScale(4f/3f,4f/3f);
        matrix.postTranslate(-width / 6.0F, -height / 6.0F);

        canvas.drawBitmap(bitmap, matrix, null);
        return output;
    }

    /**
     * A null descriptor is ignored, and any Throwable from close is swallowed so cleanup in a
     * finally block cannot replace the result or exception already on its way out.
     */
    public static void closeDescriptor(ParcelFileDescriptor descriptor) {
        if (descriptor == null)
        {
            return;
        }
        try {
            descriptor.close();
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Same contract as closeDescriptor for any Closeable: null is ignored and close failures are
     * dropped.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable == null)
        {
            return;
        }
        try {
            closeable.close();
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * minSideLength acts as a minimum side length and maxPixels as a maximum pixel count; -1 means
     * no limit on that measure. For 4000x3000 with maxPixels=1000000, pixelBound = ceil(sqrt(12))
     * = 4. With minSideLength=500, sideBound = min(8, 6) = 6. When sideBound is below pixelBound,
     * the pixel-count bound pixelBound wins. With both limits at -1 the result is 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxPixels) {
        double width = options.outWidth;
        double height = options.outHeight;
        int pixelBound;
        if (maxPixels == -1)
        {
            pixelBound = 1;
        } else
        {
            // Sampling by n divides both sides by n, so the square root of the pixel ratio gives
            // the per-side factor, rounded up to stay within maxPixels.
            pixelBound = (int)Math.ceil(Math.sqrt(width * height / (double)maxPixels));
        }
        int sideBound;
        if (minSideLength == -1)
        {
            // 128 is never returned itself: without a side limit, the later branches yield
            // pixelBound, or 1 when both limits are off.
            sideBound = 128;
        } else
        {
            sideBound = (int)Math.min(Math.floor(width / (double)minSideLength), Math.floor(height / (double)minSideLength));
        }
        if (sideBound < pixelBound)
        {
            return pixelBound;
        }
        if (maxPixels != -1 || minSideLength != -1)
        {
            if (minSideLength == -1)
            {
                return pixelBound;
            } else
            {
                return sideBound;
            }
        } else
        {
            return 1;
        }
    }

    /**
     * Up to 8 the size rounds up to a power of two (3 gives 4, 5 gives 8); above 8 it rounds up to
     * a multiple of 8 (9 gives 16, 17 gives 24). A size of 0 or less yields 1.
     */
    public static int toPowerOfTwoSampleSize(BitmapFactory.Options options, int minSideLength, int maxPixels) {
        int initialSize = computeSampleSize(options, minSideLength, maxPixels);
        if (initialSize <= 8)
        {
            int roundedSize;
            for (roundedSize = 1; roundedSize < initialSize; roundedSize <<= 1) { }
            return roundedSize;
        } else
        {
            return ((7 + initialSize) / 8) * 8;
        }
    }

    public static BitmapFactory.Options newOptions() {
        return new BitmapFactory.Options();
    }

    /**
     * Decodes in two passes: first bounds only, then a full decode at the chosen sample size.
     * minSideLength is used as the side limit and maxPixels as the pixel limit. The descriptor,
     * whether passed in or opened from uri, is always closed in finally. Returns null when no
     * descriptor opens, when decoding is cancelled, when the size is unreadable, or on
     * OutOfMemoryError.
     */
    public static Bitmap decodeFromSource(int minSideLength, int maxPixels, Uri uri, ContentResolver resolver, ParcelFileDescriptor givenDescriptor, BitmapFactory.Options options) {
        ParcelFileDescriptor descriptor = givenDescriptor;
        try {
            if (descriptor == null)
            {
                descriptor = openDescriptor(uri, resolver);
            }
            if (descriptor == null)
            {
                return null;
            }
            if (options == null)
            {
                options = new BitmapFactory.Options();
            }
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            // The bounds pass fills outWidth and outHeight without decoding pixels; the
            // sample-size step reads them from this same options object, so the order of these
            // steps matters.
            options.inJustDecodeBounds = true;
            BitmapDecoder.getInstance().decodeFileDescriptor(fileDescriptor, options);
            // mCancel is set when another thread calls requestCancelDecode on these options.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = toPowerOfTwoSampleSize(options, minSideLength, maxPixels);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            return BitmapDecoder.getInstance().decodeFileDescriptor(fileDescriptor, options);
        } catch (OutOfMemoryError e) {
            Log.e("Util", "Got oom exception ", e);
            return null;
        } finally {
            closeDescriptor(descriptor);
        }
    }

    /**
     * The descriptor is closed after decoding. createOptions only decides whether the Options are
     * created here or inside decodeFromSource.
     */
    public static Bitmap decodeFromDescriptor(int minSideLength, int maxPixels, ParcelFileDescriptor descriptor, boolean createOptions) {
        BitmapFactory.Options options;
        if (createOptions) {
            options = newOptions();
        } else {
            options = null;
        }
        // uri and resolver are null here, so decoding depends on the caller's descriptor; no other
        // source can be opened.
        return decodeFromSource(minSideLength, maxPixels, null, null, descriptor, options);
    }

    /**
     * An IOException, which includes a missing file, becomes null; decodeFromSource turns that
     * into a null bitmap.
     */
    private static ParcelFileDescriptor openDescriptor(Uri uri, ContentResolver resolver) {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
        } catch (IOException ioexception) {
            return null;
        }
        return descriptor;
    }

    /**
     * The dialog is indeterminate and not cancelable, and the runnable runs on a new thread. The
     * handler must run on the thread that owns the dialog, since the dismissal is posted to it.
     */
    public static void runWithProgress(LifecycleActivity host, String title, String message, Runnable runnable, Handler handler) {
        ProgressDialog progressDialog = ProgressDialog.show(host, title, message, true, false);
        (new Thread(new ProgressTask(host, runnable, progressDialog, handler))).start();
    }

    /**
     * scaleUp false with a source smaller than targetWidth by targetHeight on either side: the
     * source is centred, unscaled, on a new targetWidth by targetHeight bitmap. Otherwise it is
     * scaled so it covers the target, then centre-cropped. 800x600 into 400x400 scales by 0.667 to
     * 533x400 and crops from x = 66. Scales from 0.9 to 1.0 are not applied. recycleInput allows
     * the input to be recycled.
     */
    public static Bitmap scaleAndCrop(Matrix matrix, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp, boolean recycleInput) {
        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap centered = Bitmap.createBitmap(targetWidth, targetHeight, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(centered);
            // deltaX / 2 is negative for a narrower source, so the clamp copies its full width;
            // for a wider source the centre strip is taken.
            int srcX = Math.max(0, deltaX / 2);
            int srcY = Math.max(0, deltaY / 2);
            Rect srcRect = new Rect(srcX, srcY, srcX + Math.min(targetWidth, source.getWidth()), srcY + Math.min(targetHeight, source.getHeight()));
            // The destination rect centres the copied area: a 100x300 source into 200x200 copies
            // (0,50)-(100,250) to (50,0)-(150,200).
            int dstX = (targetWidth - srcRect.width()) / 2;
            int dstY = (targetHeight - srcRect.height()) / 2;
            Rect dstRect = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
            canvas.drawBitmap(source, srcRect, dstRect, null);
            if (recycleInput)
            {
                source.recycle();
            }
            return centered;
        }
        float sourceWidthF = source.getWidth();
        float sourceHeightF = source.getHeight();
        float targetWidthF = targetWidth;
        float targetHeightF = targetHeight;
        // scaler only records that the matrix was set; the caller's matrix is modified in place.
        Object scaler = null;
        // A source relatively wider than the target is fitted by height so that its width
        // overflows and can be cropped; otherwise it is fitted by width.
        if (sourceWidthF / sourceHeightF > targetWidthF / targetHeightF) {
            float scale = targetHeightF / sourceHeightF;
            // For scales from 0.9 to 1.0 no resampling happens, and the later crop simply trims
            // the unscaled source to the target size.
            if (scale < 0.9F || scale > 1.0F) {
                scaler = matrix;
                matrix.setScale(scale, scale);
            }
        } else {
            float scale = targetWidthF / sourceWidthF;
            if (scale < 0.9F || scale > 1.0F) {
                scaler = matrix;
                matrix.setScale(scale, scale);
            }
        }
        Bitmap scaled = source;
        if (scaler != null) {
            scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        // When no copy was made, scaled is the source and is still needed for the crop, so it must
        // not be recycled yet.
        if (recycleInput && scaled != source) {
            source.recycle();
        }
        int scaledDeltaX = Math.max(0, scaled.getWidth() - targetWidth);
        deltaY = Math.max(0, scaled.getHeight() - targetHeight);
        // Half of each overflow is trimmed from both sides to centre the crop.
        Bitmap cropped = Bitmap.createBitmap(scaled, scaledDeltaX / 2, deltaY / 2, targetWidth, targetHeight);
        // The identity check covers a crop that returns the same object; scaled is recycled when
        // it is an intermediate copy or when the caller allowed recycling the input.
        if (cropped != scaled && (recycleInput || scaled != source)) {
            scaled.recycle();
        }
        return cropped;
    }

    /**
     * Registers with the host on construction and hides or shows the dialog as the host does. It
     * removes itself through dismissAction when the work ends or the host finishes, whichever
     * comes first.
     */
    private static class ProgressTask extends LifecycleActivity.LifecycleCallback implements Runnable {

        public ProgressTask(LifecycleActivity activity, Runnable runnable, ProgressDialog progressDialog, Handler handler) {
            host = activity;
            dialog = progressDialog;
            task = runnable;
            host.addLifecycleCallback(this);
            mHandler = handler;
        }

        @Override
        public void onHide(LifecycleActivity activity) {
            dialog.hide();
        }

        @Override
        public void onShow(LifecycleActivity activity) {
            dialog.show();
        }

        @Override
        public void onFinish(LifecycleActivity activity) {
            // Dismisses at once on finish and drops any posted copy of the same action so it does
            // not run a second time.
            dismissAction.run();
            mHandler.removeCallbacks(dismissAction);
        }

        public void run() {
            try {
                task.run();
                return;
            } finally {
                // Posting from finally dismisses the dialog even if the task throws; the exception
                // still propagates on the worker thread.
                mHandler.post(dismissAction);
            }
        }

        private final Handler mHandler;
        private final LifecycleActivity host;
        private final ProgressDialog dialog;
        private final Runnable task;
        /**
         * Runs on the handler's thread; the window check skips dismissing a dialog whose window no
         * longer exists.
         */
        private final Runnable dismissAction = new Runnable() {
                public void run() {
                    host.removeLifecycleCallback(ProgressTask.this);
                    if (dialog.getWindow() != null) {
                        dialog.dismiss();
                    }
                }
            };
    }

}

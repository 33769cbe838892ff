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

/**
 * Static helpers for decoding, sizing and cropping bitmaps, and for running work behind a progress
 * dialog.
 */
public class BitmapUtils {
    /**
     * The result keeps the source size. Only pixels inside the circle centred on the bitmap are
     * drawn, and the rest stay transparent.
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

        canvas.clipPath(path);
        Matrix matrix = new Matrix();
        // The source is enlarged by 4/3 and then shifted back by a sixth of each side, so its
        // middle stays centred. For a width of 300 the scaled width is 400, the shift is -50, and
        // the centre lands at 150*4/3-50 = 150.
        matrix.postScale(4f/3f,4f/3f);
        matrix.postTranslate(-width / 6.0F, -height / 6.0F);

        canvas.drawBitmap(bitmap, matrix, null);
        return output;
    }

    /**
     * Closes without failing. Null is ignored and any Throwable from close is swallowed.
     */
    public static void closeDescriptor(ParcelFileDescriptor parcelfiledescriptor) {
        if (parcelfiledescriptor == null)
        {
            return;
        }
        try {
            parcelfiledescriptor.close();
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Same as closeDescriptor, for any Closeable.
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
     * i acts as a minimum side length and j as a maximum pixel count; -1 means no limit on that
     * measure. For 4000x3000 with j=1000000, i1 = ceil(sqrt(12)) = 4. With i=500, byte0 = min(8,
     * 6) = 6. When byte0 is below i1, the pixel-count bound i1 wins. With both limits at -1 the
     * result is 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int i, int j) {
        double d = options.outWidth;
        double d1 = options.outHeight;
        int i1;
        if (j == -1)
        {
            i1 = 1;
        } else
        {
            i1 = (int)Math.ceil(Math.sqrt(d * d1 / (double)j));
        }
        int byte0;
        if (i == -1)
        {
            byte0 = 128;
        } else
        {
            byte0 = (int)Math.min(Math.floor(d / (double)i), Math.floor(d1 / (double)i));
        }
        if (byte0 < i1)
        {
            return i1;
        }
        if (j != -1 || i != -1)
        {
            if (i == -1)
            {
                return i1;
            } else
            {
                return byte0;
            }
        } else
        {
            return 1;
        }
    }

    /**
     * Results up to 8 round up to a power of two (3 becomes 4, 5 becomes 8). Larger results round
     * up to a multiple of 8 (9 becomes 16, 17 becomes 24).
     */
    public static int toPowerOfTwoSampleSize(BitmapFactory.Options options, int i, int j) {
        int i1 = computeSampleSize(options, i, j);
        if (i1 <= 8)
        {
            int j1;
            for (j1 = 1; j1 < i1; j1 <<= 1) { }
            return j1;
        } else
        {
            return ((7 + i1) / 8) * 8;
        }
    }

    public static BitmapFactory.Options newOptions() {
        return new BitmapFactory.Options();
    }

    /**
     * Decodes in two passes: first bounds only, then a full decode at the chosen sample size. w is
     * used as the side limit and h as the pixel limit. The descriptor, whether passed in or opened
     * from uri, is always closed in finally. Returns null when no descriptor opens, when decoding
     * is cancelled, when the size is unreadable, or on OutOfMemoryError.
     */
    public static Bitmap decodeFromSource(int w, int h, Uri uri, ContentResolver contentresolver, ParcelFileDescriptor parcelfiledescriptor, BitmapFactory.Options options) {
        ParcelFileDescriptor parcelfiledescriptor1 = parcelfiledescriptor;
        try {
            if (parcelfiledescriptor1 == null)
            {
                parcelfiledescriptor1 = openDescriptor(uri, contentresolver);
            }
            if (parcelfiledescriptor1 == null)
            {
                return null;
            }
            if (options == null)
            {
                options = new BitmapFactory.Options();
            }
            FileDescriptor filedescriptor = parcelfiledescriptor1.getFileDescriptor();
            options.inJustDecodeBounds = true;
            BitmapDecoder.getInstance().decodeFileDescriptor(filedescriptor, options);
            // BitmapFactory leaves outWidth and outHeight at -1 when the header cannot be decoded.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = toPowerOfTwoSampleSize(options, w, h);
            // The bounds-only flag must be cleared, or the second pass would again return sizes
            // without pixels.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            return BitmapDecoder.getInstance().decodeFileDescriptor(filedescriptor, options);
        } catch (OutOfMemoryError e) {
            Log.e("Util", "Got oom exception ", e);
            return null;
        } finally {
            closeDescriptor(parcelfiledescriptor1);
        }
    }

    /**
     * The descriptor is closed after decoding. flag only decides whether the Options are created
     * here or inside decodeFromSource.
     */
    public static Bitmap decodeFromDescriptor(int i, int j, ParcelFileDescriptor parcelfiledescriptor, boolean flag) {
        BitmapFactory.Options options;
        if (flag) {
            options = newOptions();
        } else {
            options = null;
        }
        return decodeFromSource(i, j, null, null, parcelfiledescriptor, options);
    }

    /**
     * Returns null when the resolver throws IOException, which includes FileNotFoundException.
     * Other exceptions propagate.
     */
    private static ParcelFileDescriptor openDescriptor(Uri uri, ContentResolver contentresolver) {
        ParcelFileDescriptor parcelfiledescriptor;
        try {
            parcelfiledescriptor = contentresolver.openFileDescriptor(uri, "r");
        } catch (IOException ioexception) {
            return null;
        }
        return parcelfiledescriptor;
    }

    /**
     * The dialog is indeterminate and cannot be cancelled. The task runs on a new thread, and the
     * dialog is dismissed through the handler once the task ends.
     */
    public static void runWithProgress(LifecycleActivity host, String s, String s1, Runnable runnable, Handler handler) {
        ProgressDialog progressdialog = ProgressDialog.show(host, s, s1, true, false);
        (new Thread(new ProgressTask(host, runnable, progressdialog, handler))).start();
    }

    /**
     * flag false with a source smaller than i by j on either side: the source is centred,
     * unscaled, on a new i by j bitmap. Otherwise it is scaled so it covers the target, then
     * centre-cropped. 800x600 into 400x400 scales by 0.667 to 533x400 and crops from x = 66.
     * Scales from 0.9 to 1.0 are not applied. flag1 allows the input to be recycled.
     */
    public static Bitmap scaleAndCrop(Matrix matrix, Bitmap bitmap, int i, int j, boolean flag, boolean flag1) {
        int k = bitmap.getWidth() - i;
        int l = bitmap.getHeight() - j;
        if (!flag && (k < 0 || l < 0)) {
            Bitmap bitmap8 = Bitmap.createBitmap(i, j, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap8);
            // On a side where the source is larger, its centred part is taken.
            int i1 = Math.max(0, k / 2);
            int j1 = Math.max(0, l / 2);
            Rect rect = new Rect(i1, j1, i1 + Math.min(i, bitmap.getWidth()), j1 + Math.min(j, bitmap.getHeight()));
            int k1 = (i - rect.width()) / 2;
            int l1 = (j - rect.height()) / 2;
            Rect rect1 = new Rect(k1, l1, i - k1, j - l1);
            canvas.drawBitmap(bitmap, rect, rect1, null);
            if (flag1)
            {
                bitmap.recycle();
            }
            return bitmap8;
        }
        float f = bitmap.getWidth();
        float f1 = bitmap.getHeight();
        float f2 = i;
        float f3 = j;
        Object obj = null;
        if (f / f1 > f2 / f3) {
            float f5 = f3 / f1;
            if (f5 < 0.9F || f5 > 1.0F) {
                obj = matrix;
                matrix.setScale(f5, f5);
            }
        } else {
            float f4 = f2 / f;
            if (f4 < 0.9F || f4 > 1.0F) {
                obj = matrix;
                matrix.setScale(f4, f4);
            }
        }
        Bitmap bitmap1 = bitmap;
        if (obj != null) {
            bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // The input is recycled only when a scaled copy has replaced it.
        if (flag1 && bitmap1 != bitmap) {
            bitmap.recycle();
        }
        int k2 = Math.max(0, bitmap1.getWidth() - i);
        l = Math.max(0, bitmap1.getHeight() - j);
        Bitmap bitmap7 = Bitmap.createBitmap(bitmap1, k2 / 2, l / 2, i, j);
        // The intermediate is recycled only when it is not the result itself and is either a
        // scaled copy or an input the caller allowed to be recycled.
        if (bitmap7 != bitmap1 && (flag1 || bitmap1 != bitmap)) {
            bitmap1.recycle();
        }
        return bitmap7;
    }

    /**
     * Hides and shows the dialog with the host's visibility, and leaves the host's callback list
     * on dismissal.
     */
    private static class ProgressTask extends LifecycleActivity.LifecycleCallback implements Runnable {

        public ProgressTask(LifecycleActivity lifecycleactivity, Runnable runnable, ProgressDialog progressdialog, Handler handler) {
            host = lifecycleactivity;
            dialog = progressdialog;
            task = runnable;
            host.addLifecycleCallback(this);
            mHandler = handler;
        }

        @Override
        public void onHide(LifecycleActivity lifecycleactivity) {
            dialog.hide();
        }

        @Override
        public void onShow(LifecycleActivity lifecycleactivity) {
            dialog.show();
        }

        @Override
        public void onFinish(LifecycleActivity lifecycleactivity) {
            // If the host finishes first, dismiss now and drop any dismissal already posted.
            dismissAction.run();
            mHandler.removeCallbacks(dismissAction);
        }

        public void run() {
            try {
                task.run();
                return;
            } finally {
                // Dismissal is posted to the handler's thread and happens even when the task
                // throws.
                mHandler.post(dismissAction);
            }
        }

        private final Handler mHandler;
        private final LifecycleActivity host;
        private final ProgressDialog dialog;
        private final Runnable task;
        private final Runnable dismissAction = new Runnable() {
                public void run() {
                    host.removeLifecycleCallback(ProgressTask.this);
                    // Dismiss only while the dialog still has a window.
                    if (dialog.getWindow() != null) {
                        dialog.dismiss();
                    }
                }
            };
    }

}

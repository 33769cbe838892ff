/*
 * Converts the confirmed drawable to a bitmap, saves it as a PNG under one fixed file name through
 * saveBitmapToMediaStore, and returns its Uri as RESULT_OK data. Whether or not the save throws,
 * it then clears iconsLoaded and finishes the activity.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

class SaveIconRunnable implements Runnable {
    final ConfirmIconClickListener listener;
    SaveIconRunnable( ConfirmIconClickListener listener ) {
        this.listener =listener;
    }
    public void run() {
        Bitmap bitmap = listener.activity.drawableToBitmap(listener.drawable);
        ContentResolver contentResolver = listener.activity.getContentResolver();
        try {
            Uri saveUri
                    = listener.activity.saveBitmapToMediaStore(contentResolver, "",
                    0, "switch_icon_app_icon_temp_filename.png", bitmap);
            // drawableToBitmap returns a BitmapDrawable's own bitmap, so only a bitmap drawn just
            // for saving is recycled.
            if (!(listener.drawable instanceof BitmapDrawable)) {
                bitmap.recycle();
            }
            Intent data = new Intent();
            data.setData(saveUri);
            listener.activity.setResult(Activity.RESULT_OK, data);
        } catch (Exception ignore){/**/}
        listener.activity.iconsLoaded = false;
        listener.activity.finish();
    }
}

/*
 * Handles OK in the confirm dialog: clears the preview, closes the dialog, fills the activity's
 * shared progressDialog and hides the grid. It then posts a SaveIconRunnable to this thread's
 * looper, so the save runs after this click callback returns.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

// 選択したアイコンを保存して結果を返す
class ConfirmIconClickListener implements DialogInterface.OnClickListener {
    final ApplicationExtractImagePickerActivity activity;
    final ImageView iconView;
    final AlertDialog dialog;
    /**
     * The unscaled drawable from the grid's list; SaveIconRunnable turns it into the saved bitmap.
     */
    final Drawable drawable;

    ConfirmIconClickListener(
            ApplicationExtractImagePickerActivity activity,
            ImageView iconView, AlertDialog dialog, Drawable drawable ) {
        this.activity = activity;
        this.iconView = iconView;
        this.dialog = dialog;
        this.drawable = drawable;
    }

    public void onClick(DialogInterface d, int which) {
        // 画像を解除し、ダイアログを閉じる
        iconView.setImageDrawable(null);
        dialog.dismiss();
        // 保存し、終了する
        if (!activity.isFinishing()) {
            activity.progressDialog = new ProgressDialog(activity.activityContext);
            activity.progressDialog.setMessage("Updating info...");
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
        if (activity.contentLayout != null)
            activity.contentLayout.setVisibility(View.INVISIBLE);
        final Handler handler = new Handler();
        handler.post(new SaveIconRunnable(this));
    }
} // class ConfirmIconClickListener

/*
 * Lets the user drag a crop frame over the image named by the intent's data Uri and writes the
 * chosen area out as a PNG. onCreate decodes the bitmap, builds the first frame and gives it to
 * CropImageView as a CropRect, so the view and this activity share one frame object. save() later
 * reads that frame's image-space rectangle, cuts and scales the bitmap, stores it through
 * saveToMediaStore and finishes. touchDisabled is also shared with the view and stays set from the
 * first OK tap on, so a second tap can't start another save.
 */
package com.lansator.unitylock.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import com.lansator.unitylock.R;

import java.io.OutputStream;

/**
 * Crops the image given as data. The frame keeps the aspectX:aspectY ratio and the result is
 * scaled to outputX x outputY. All callers send scale=true, return-data=false, output="" and
 * outputFormat=PNG, so the result is always a PNG returned as RESULT_OK with a MediaStore image
 * Uri whose DATA column is the PNG's path; the caller copies that file and deletes the row.
 * Backing out gives RESULT_CANCELED.
 */
public class CropImageActivity extends LifecycleActivity {
	// Largest source read into memory; bigger images are decoded subsampled.
	private static final int MAX_PIXELS = 4 * 1024 * 1024;
	private static final String FILE_NAME = "crop_image_result.png";

	/**
	 * Set while the result is being saved, so CropImageView ignores touches.
	 */
	boolean touchDisabled = false;

	private final Handler handler = new Handler();
	private Bitmap bitmap;
	private CropRect cropRect;
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		// Missing extras read as 0. An outputX or outputY of 0 keeps the crop at its own size, and
		// an aspectX or aspectY of 0 leaves the frame free.
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		if (intent.getData() != null) {
			bitmap = BitmapUtils.decodeFromSource(-1, MAX_PIXELS, intent.getData(), getContentResolver(), null, null);
		}
		// Finishes at once when there is no data Uri or decoding fails; no result is set, so the
		// caller gets RESULT_CANCELED.
		if (bitmap == null) {
			finish();
			return;
		}

		// The first frame is the largest one of the aspect that fits 80% of the image, centred.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float cropWidth = width * 0.8f;
		float cropHeight = height * 0.8f;
		float aspect = (aspectX > 0 && aspectY > 0) ? (float) aspectX / aspectY : 0;
		if (aspect > 0) {
			// Shrinks whichever side is too long for the aspect. Example: a 1000x500 image with
			// aspect 1 starts at 800x400; since 800 > 400 the width becomes 400, giving left 300
			// and top 50.
			if (cropWidth > cropHeight * aspect) cropWidth = cropHeight * aspect;
			else cropHeight = cropWidth / aspect;
		}
		float left = (width - cropWidth) / 2;
		float top = (height - cropHeight) / 2;

		CropImageView imageView = (CropImageView) findViewById(R.id.crop_image_view);
		imageView.setCropImageActivity(this);
		imageView.setBitmapAndReset(bitmap, true);
		// The CropRect copies the image matrix as it stands here, after setBitmapAndReset. A later
		// change to the view's matrix reaches the frame only if its matrix is replaced and
		// updateRect is called.
		cropRect = new CropRect(imageView, imageView.getImageMatrix(), new RectF(0, 0, width, height),
				new RectF(left, top, left + cropWidth, top + cropHeight), aspect);
		imageView.addCropRect(cropRect);

		findViewById(R.id.crop_image_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!touchDisabled) save();
			}
		});
		findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save() {
		touchDisabled = true;
		BitmapUtils.runWithProgress(this, null, getString(R.string.crop_image_saving), new Runnable() {
			public void run() {
				Rect r = new Rect();
				// CropRect.resize only commits frames inside the image bounds, and the first frame
				// is inside too, so the rounded rectangle is a valid area for createBitmap.
				cropRect.cropRect.round(r);
				Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
				if (outputX > 0 && outputY > 0) {
					// Scaling ignores the frame's shape, so the output has exactly outputX by
					// outputY pixels.
					cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
				}
				Uri uri = saveToMediaStore(cropped);
				// When saving fails no result is set and the activity still finishes, so the
				// caller sees RESULT_CANCELED.
				if (uri != null) {
					setResult(RESULT_OK, new Intent().setData(uri));
				}
				// handler was created with the activity on the main thread, so finish runs there
				// whichever thread runs this Runnable.
				handler.post(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}, handler);
	}

	/**
	 * On API 29+ the row is inserted under Pictures/unitylock and the PNG written through it.
	 * Below 29 the PNG goes to the app's files and the row's DATA points there. Null on failure.
	 */
	private Uri saveToMediaStore(Bitmap cropped) {
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, FILE_NAME);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		OutputStream stream = null;
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/unitylock");
				uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				stream = resolver.openOutputStream(uri);
			} else {
				// Below 29 the private file is opened before the row is inserted, so a failure to
				// open it leaves no row behind.
				values.put(MediaStore.Images.Media.DATA, getFileStreamPath(FILE_NAME).getPath());
				stream = openFileOutput(FILE_NAME, MODE_PRIVATE);
				uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			// PNG is lossless, so the quality of 100 has no effect. The private FILE_NAME is
			// reused and MODE_PRIVATE truncates it, so each save below 29 overwrites the last one.
			cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return uri;
		} catch (Exception e) {
			return null;
		} finally {
			BitmapUtils.closeStream(stream);
		}
	}
}

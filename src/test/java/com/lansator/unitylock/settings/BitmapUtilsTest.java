/*
 * Checks the power-of-two sample size that BitmapUtils picks from a picture's reported width and
 * height. The picture has no side limit (-1) and a 4,194,304-pixel cap. Each case fills in only
 * outWidth and outHeight on a BitmapFactory.Options, so no real image is decoded.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample size CropImageActivity's picture is decoded at (no side limit, 4M pixels at most). */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
	/**
	 * 4 × 1024 × 1024 = 4,194,304 pixels.
	 */
	private static final int MAX_PIXELS = 4 * 1024 * 1024;

	private static int sampleFor(int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return BitmapUtils.toPowerOfTwoSampleSize(options, -1, MAX_PIXELS);
	}

	@Test
	public void sampleSizeKeepsThePictureUnderTheLimitInPowersOfTwoThenEights() {
		assertEquals(1, sampleFor(2048, 2048));
		// 4000×3000 is 12M pixels. At sample 2 it is 2000×1500, or 3M pixels, which fits.
		assertEquals(2, sampleFor(4000, 3000));
		assertEquals(4, sampleFor(8000, 6000));
		// 12000×9000 at sample 4 is 3000×2250, or 6.75M pixels, which is too many. At sample 8 it
		// is 1500×1125, or about 1.7M pixels, which fits.
		assertEquals(8, sampleFor(12000, 9000));
		// At sample 16 it is 2500×1875, or about 4.69M pixels, which is still too many. Past 8 the
		// sample grows by 8 at a time, so 24 gives about 1667×1250, which fits.
		assertEquals(24, sampleFor(40000, 30000));
	}
}

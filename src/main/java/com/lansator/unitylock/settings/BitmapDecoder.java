/*
 * Holds one shared instance whose decodeFileDescriptor hands the descriptor and caller's options
 * straight to BitmapFactory.decodeFileDescriptor with a null padding rectangle, so settings such
 * as inJustDecodeBounds take effect exactly as the caller set them.
 */
package com.lansator.unitylock.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Shared decoder for BitmapUtils.decodeFromSource. The descriptor's position is not changed, so
 * the same descriptor can be decoded twice (bounds, then pixels).
 */
class BitmapDecoder {
	private static final BitmapDecoder instance = new BitmapDecoder();

	static BitmapDecoder getInstance() {
		return instance;
	}

	Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}

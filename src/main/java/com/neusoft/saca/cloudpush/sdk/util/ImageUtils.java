package com.neusoft.saca.cloudpush.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Decodes local images at a reduced size.
 */
public class ImageUtils {

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * width x height; null when the file is missing or not an image.
	 */
	public static Bitmap decodeScaleImage(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The image cut and scaled to exactly width x height.
	 */
	public static Bitmap decodeThumbnailScaleImage(String path, int width, int height) {
		Bitmap bitmap = decodeScaleImage(path, width, height);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}
}

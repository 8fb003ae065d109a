package com.neusoft.sdk.codeless;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Screenshots for the codeless socket: a view drawn at scale, sent as Base64 JPEG.
 */
public class ImgCompressNeu {

	/**
	 * Size of the screenshot against the screen; the server gets it with the view tree, whose
	 * coordinates stay unscaled.
	 */
	public static float scale = 0.5f;

	public static Bitmap getViewBitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap((int) (view.getWidth() * scale),
				(int) (view.getHeight() * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		view.draw(canvas);
		return bitmap;
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}

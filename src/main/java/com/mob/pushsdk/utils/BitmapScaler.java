package com.mob.pushsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mob.MobSDK;

/**
 * Scales and decodes bitmaps for the custom notification views.
 */
public class BitmapScaler {

	public static Bitmap scale(Bitmap src, float scale) {
		// At least 1 pixel a side, as createScaledBitmap rejects zero; e.g. 100 x 3 at 0.1 gives
		// 10 x 1.
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * Decodes a resource sampled down to about w x h.
	 */
	public static Bitmap decode(int res, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(MobSDK.getContext().getResources(), res, options);
		int sample = 1;
		// Doubles while the halved size still covers w x h; e.g. 1000 x 800 for 200 x 200 gives 4,
		// decoding 250 x 200.
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeResource(MobSDK.getContext().getResources(), res, options);
	}
}

/*
 * Decodes images downsampled to a requested size and rescales bitmaps. Both decode methods first
 * read only the bounds, compute a power-of-two inSampleSize from them, then decode for real with
 * that factor. A large image is therefore never decoded at full size when a smaller one will do.
 */
package com.telvavio.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * 图片解码和缩放
 */
public class ImageUtil {

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request means no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// For 2000x1500 scaled to 400x300: 2 gives 1000x750, which is kept; 4 gives 500x375, which
		// is kept; 8 gives 250x187, which is too small. The result is 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResFile(Resources res,
			int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this fills outWidth and outHeight without allocating
		// pixels.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// The second decode uses the computed factor, so the bitmap comes out at least the
		// requested size.
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromlocalFile(String path,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 缩放到指定宽高，图片为null时返回null
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// A null bitmap or a non-positive size returns the input unchanged.
		if (bm == null || newWidth <= 0 || newHeight <= 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		// The axes scale independently, so the aspect ratio can change: 200x100 to 100x100 scales
		// by 0.5 and 1.0.
		matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
		// Filtering smooths the result, and the original bitmap is left as it was.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
}

/*
 * Blurs bitmaps and writes each result as a JPEG in the cache directory's blur folder. doBlur
 * copies the pixels into an int array, runs a horizontal and then a vertical running-sum box blur
 * three times, writes the pixels back and saves the file.
 */
package com.telvavio.tool;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片模糊处理，模糊后的图片同时保存在缓存目录blur下
 */
public class FastBlur {
	private File blurDir;

	private FastBlur(Context context) {
		blurDir = new File(context.getCacheDir(), "blur");
	}

	public static FastBlur init(Context context) {
		return new FastBlur(context);
	}

	/**
	 * Blurs with three box-blur passes each way (close to a Gaussian). With canReuseInBitmap the
	 * pixels of a mutable src are replaced; otherwise a new bitmap is returned and src is left
	 * as it was. The result is also written as blur/fileName in the cache directory.
	 */
	public Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap, String fileName) {
		// A copy is made when src is immutable, even if reuse was asked for.
		Bitmap bitmap = canReuseInBitmap && src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
		// Below 1, the copy or src comes back unblurred and nothing is saved.
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pixels, temp, w, h, radius, 1, w);// 横向
			// Vertical pass: lines are columns, step w walks down a column and lineStep 1 moves to
			// the next one. It writes back into pixels, so pixels holds the result of each pass.
			boxBlur(temp, pixels, h, w, radius, w, 1);// 纵向
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		save(bitmap, fileName);
		return bitmap;
	}

	/**
	 * One pass of a running-sum box blur along lines of the given length. step moves along a
	 * line and lineStep from one line to the next; edge pixels are repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius,
			int step, int lineStep) {
		int size = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the window for position 0 with clamped indices; with radius 1 and values 0,
			// 30, 60 it sums 0+0+30 = 30, so the first output is 10.
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + Math.min(Math.max(i, 0), length - 1) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | b / size;
				// Slides the window by adding the pixel that enters and dropping the one that
				// leaves, both clamped; continuing the example gives 90/3 = 30, then 150/3 = 50.
				int add = in[start + Math.min(i + radius + 1, length - 1) * step];
				int remove = in[start + Math.max(i - radius, 0) * step];
				a += (add >>> 24) - (remove >>> 24);
				r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
				b += (add & 0xff) - (remove & 0xff);
			}
		}
	}

	private void save(Bitmap bitmap, String fileName) {
		if (fileName == null) {
			return;
		}
		blurDir.mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(new File(blurDir, fileName));
			// JPEG keeps no alpha, and an existing file of the same name is replaced.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

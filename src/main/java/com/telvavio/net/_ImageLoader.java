/*
 * Loads avatars decoded to a requested size. Each instance has its own memory map, but the image
 * files are the same ones ImageLoader uses, so a URL fetched by either loader is read from disk by
 * both. Bitmaps are kept by URL alone until clear, so asking one instance for the same URL at
 * another size or roundness returns the bitmap cached first.
 */
package com.telvavio.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telvavio.util.ImageUtil;
import com.telvavio.util.MethodUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;

/**
 * 头像加载：按指定大小采样解码，使用与ImageLoader相同的文件缓存
 */
public class _ImageLoader {
	private static AsyncHttpClient client = new AsyncHttpClient();
	/** The avatar each view should show now, shared by all instances. */
	private static Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Context context;
	private File cacheDir;
	private Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();

	public _ImageLoader(Context context) {
		this.context = context.getApplicationContext();
		cacheDir = ImageLoader.getCacheDir(this.context);
	}

	/**
	 * Shows the image at url decoded to about size x size pixels, as a circle when isRound.
	 */
	public void DisplayImage(final String url, final ImageView imageView,
			final boolean isRound, final int size) {
		// Claims the view for this URL before any early return, so a pending result for another
		// URL then skips this view.
		views.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		final File file = ImageLoader.getCacheFile(cacheDir, url);
		if (file.exists()) {
			show(url, file, imageView, isRound, size);
			return;
		}
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (ImageLoader.saveFile(file, responseBody)) {
					show(url, file, imageView, isRound, size);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	private void show(String url, File file, ImageView imageView, boolean isRound, int size) {
		Bitmap bitmap = ImageUtil.decodeSampledBitmapFromlocalFile(file.getPath(), size, size);
		// An undecodable file is removed so the next request downloads it again.
		if (bitmap == null) {
			file.delete();
			return;
		}
		if (isRound) {
			// The radius is half the shorter side, e.g. 75 for a 200x150 bitmap.
			bitmap = MethodUtil.init(context).toRoundBitmap(bitmap,
					Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
		}
		// Entries are never evicted here; only clear empties the map.
		memoryCache.put(url, bitmap);
		if (url.equals(views.get(imageView))) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 释放内存缓存
	 */
	public void clear() {
		memoryCache.clear();
	}
}

/*
 * Loads images into ImageViews through one app-wide instance, which init must create before
 * getInstances returns it. A request first tries the LRU memory cache. On a miss it shows a
 * default picture, then decodes the cached file if one exists, or downloads the image, saves the
 * body to that file and decodes it from there. Decoded bitmaps go into memory and onto the view
 * only while the view still wants that key.
 */
package com.telvavio.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telvavio.travel.R;
import com.telvavio.util.CacheConfig;
import com.telvavio.util.ImageUtil;
import com.telvavio.util.MethodUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;

/**
 * 全局图片加载：内存缓存（大小由CacheConfig决定）和文件缓存，加载前显示分类默认图
 */
public class ImageLoader {
	private static ImageLoader imageLoader;
	private Context context;
	private CacheConfig config;
	/**
	 * Bounded by bytes: sizeOf counts each bitmap as rowBytes times height, for example 400 x 100
	 * = 40000 for a 100x100 ARGB_8888 image.
	 */
	private LruCache<String, Bitmap> memoryCache;
	private File cacheDir;
	private AsyncHttpClient client = new AsyncHttpClient();
	/** The image each view should show now, so a late download does not overwrite a reused view. */
	private Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private ImageLoader(Context context, CacheConfig config) {
		this.context = context.getApplicationContext();
		this.config = config;
		memoryCache = new LruCache<String, Bitmap>((int) Math.min(
				config.getMemoryCachelimit(), Integer.MAX_VALUE)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		cacheDir = getCacheDir(this.context);
	}

	public static void init(Context context, CacheConfig config) {
		imageLoader = new ImageLoader(context, config);
	}

	public static ImageLoader getInstances() {
		return imageLoader;
	}

	/** Downloaded images of both loaders, one file per URL. */
	static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "images");
	}

	static File getCacheFile(File cacheDir, String url) {
		// The name is the decimal string of url.hashCode(), which may start with a minus sign; the
		// URL itself is not stored.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * Creates the parent folders, then overwrites the file; false means the write failed, and the
	 * caller then skips decoding.
	 */
	static boolean saveFile(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(file);
			os.write(data);
			os.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows the image at url, with rounded corners when isRound. Until it is loaded the view shows
	 * the category's default picture (the configured default image for any other category).
	 */
	public void displayImage(String category, final String url,
			final ImageView imageView, final boolean isRound) {
		// The round and square forms of one URL are cached in memory under separate keys but share
		// one downloaded file.
		final String key = isRound ? url + "#round" : url;
		// Recorded before any early return, so a result for an older request on this view sees a
		// different key and leaves the view alone.
		views.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if ("eat".equals(category)) {
			imageView.setImageResource(R.drawable.default_eat);
		} else if ("stay".equals(category)) {
			imageView.setImageResource(R.drawable.default_stay);
		} else if ("play".equals(category)) {
			imageView.setImageResource(R.drawable.default_play);
		} else {
			imageView.setImageResource(config.getDefaultResId());
		}
		// A file already on disk is decoded at once on the calling thread.
		final File file = getCacheFile(cacheDir, url);
		if (file.exists()) {
			show(key, file, imageView, isRound);
			return;
		}
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (saveFile(file, responseBody)) {
					show(key, file, imageView, isRound);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The default picture stays.
			}
		});
	}

	private void show(String key, File file, ImageView imageView, boolean isRound) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size, so the sample size can be chosen before any pixels
		// are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = ImageUtil.calculateInSampleSize(options,
				config.getDefRequiredSize(), config.getDefRequiredSize());
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = config.getBitmapConfig();
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			// Not an image: fetch it again next time.
			file.delete();
			return;
		}
		if (isRound) {
			bitmap = MethodUtil.init(context).toRoundBitmap(bitmap, 20);
		}
		// Cached even when the view has moved on, so the next request for this key is served from
		// memory.
		memoryCache.put(key, bitmap);
		if (key.equals(views.get(imageView))) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 清空内存缓存，文件缓存保留
	 */
	public void clearBitmap() {
		memoryCache.evictAll();
	}
}

/*
 * Image-loading settings as a chained builder. Each setter returns this so calls can be strung
 * together, and the getters read the values back. The defaults are a target size of 500, RGB_565
 * bitmaps and one sixteenth of the maximum heap for the memory cache.
 */
package com.telvavio.util;

import android.graphics.Bitmap;

/**
 * 图片加载的配置
 */
public class CacheConfig {
	private int defRequiredSize = 500;
	/**
	 * 0 until setDefaultResId is called.
	 */
	private int defaultResId;
	/**
	 * RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
	 */
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	/**
	 * For example, a 64 MB maximum heap gives a 4 MB cache limit.
	 */
	private long memoryCachelimit = Runtime.getRuntime().maxMemory() / 16;

	/** 解码时图片的目标边长 */
	public CacheConfig setDefRequiredSize(int defRequiredSize) {
		this.defRequiredSize = defRequiredSize;
		return this;
	}

	/** 加载失败或没有分类时显示的图片 */
	public CacheConfig setDefaultResId(int defaultResId) {
		this.defaultResId = defaultResId;
		return this;
	}

	public CacheConfig setBitmapConfig(Bitmap.Config bitmapConfig) {
		this.bitmapConfig = bitmapConfig;
		return this;
	}

	/** 内存缓存的字节数上限 */
	public CacheConfig setMemoryCachelimit(long memoryCachelimit) {
		this.memoryCachelimit = memoryCachelimit;
		return this;
	}

	public int getDefRequiredSize() {
		return defRequiredSize;
	}

	public int getDefaultResId() {
		return defaultResId;
	}

	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}

	public long getMemoryCachelimit() {
		return memoryCachelimit;
	}
}

/*
 * Network checks, a private preferences store, the app's version code and rounded bitmaps, all
 * through one cached instance. init returns the cached instance while it belongs to the same
 * application context. clear drops the instance so the next init builds a new one.
 */
package com.telvavio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 常用方法：网络判断、数据存储、版本号、圆角图片
 */
public class MethodUtil {
	private static MethodUtil methodUtil;
	private Context context;

	private MethodUtil(Context context) {
		// The application context keeps the stored data independent of the screen that asks.
		this.context = context.getApplicationContext();
	}

	public static MethodUtil init(Context context) {
		// Bound to one application context; a different one gets a new instance.
		if (methodUtil == null || methodUtil.context != context.getApplicationContext()) {
			methodUtil = new MethodUtil(context);
		}
		return methodUtil;
	}

	/**
	 * 网络是否可用
	 */
	public boolean isPhoneNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network gives false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 保存数据，clear()之后仍然保留
	 */
	public void saveDataShared(String key, String value) {
		// "data_shared" is a separate file from "theme_style", where the login is kept. commit
		// writes synchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"data_shared", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 读取数据，没有时返回""
	 */
	public String getDataShared(String key) {
		return context.getSharedPreferences("data_shared", Context.MODE_PRIVATE)
				.getString(key, "");
	}

	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the app's own package cannot be found.
			return 0;
		}
	}

	/**
	 * 圆角图片
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 is needed so that the cut-off corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded shape is drawn first as a mask. SRC_IN then keeps the bitmap's pixels only
		// where the mask was drawn, so this order matters.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 释放缓存的实例，保存的数据不受影响
	 */
	public void clear() {
		methodUtil = null;
	}
}

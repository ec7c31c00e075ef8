/*
 * Runs once per process before any activity. It sets up ImageLoader with a cache config and
 * creates and registers the WX API object. It then stores the default display's pixel size in
 * Const.width and Const.height for other code to read.
 */
package com.telvavio.travel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telvavio.net.ImageLoader;
import com.telvavio.util.CacheConfig;
import com.telvavio.util.Const;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MyApplication extends Application {
	private IWXAPI api;

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化图片框架
		ImageLoader.init(
				getApplicationContext(),
				new CacheConfig()
						.setDefRequiredSize(500)
						.setDefaultResId(R.drawable.ic_launcher)
						.setBitmapConfig(Bitmap.Config.RGB_565)
						.setMemoryCachelimit(
								Runtime.getRuntime().maxMemory() / 16));

		// 初始化微信
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			// 将该app注册到微信
			api.registerApp("YOUR_WX_APP_ID");
		}
		
		// 获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		
		// Captured once at startup, in pixels, in whatever orientation the display had at that
		// moment.
		Const.width=dm.widthPixels;
		Const.height=dm.heightPixels;
	}
}

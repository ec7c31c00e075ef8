/*
 * Shows a splash screen with a fixed background image sized to the screen height, an overlay
 * button image and a 3-2-1 countdown that then opens MainActivity. Images come from files named in
 * the launch settings saved under "launchInfo", or from bundled drawables when none are saved.
 * onCreate runs initView, which measures the screen and posts the first countdown tick, then
 * initData, which resets the shared counter, then getSplashImageByheight, which decodes and places
 * the images. Tapping the button may open a web page or an activity detail screen, and the skip
 * area goes straight to MainActivity.
 */
package com.telvavio.android.control.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.android.entity.LaunchImageDowloadEntity;
import com.telvavio.android.savedatautil.Imagesave.ImageSaveUtil;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.util.ImageUtil;

public class SplashScreenActivityStaticImage extends Activity {
	private ImageButton splashImageButton;
	private ImageView splashImageView;
	private TextView skipTextView;
	private RelativeLayout skipRelativeLayout;
	private View spaceView;
	int screenWidth;
	float screenheight;
	Handler handler = new Handler();
	/**
	 * Shared by all instances of this class; initData puts it back to 3 before the first tick,
	 * which fires a second after initView posts it.
	 */
	static int time;
	/**
	 * Shows the counter and then decrements it: ticks show 3, 2 and 1, and after showing 1 the
	 * counter is 0, so MainActivity opens about three seconds after the first post.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			skipTextView.setText(String.valueOf(time--));
			if (time < 1) {
				handler.removeCallbacks(runnable);
				Intent intentFrist = new Intent(SplashScreenActivityStaticImage.this, MainActivity.class);
				startActivity(intentFrist);
				finish();
			} else
				handler.postDelayed(this, 1000);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_static_image);
		initView();
		initData();
		getSplashImageByheight();
	}

	private void initData() {
		time = 3;

	}

	private void initView() {
		splashImageButton = (ImageButton) findViewById(R.id.splashStaticImageButton);
		splashImageView = (ImageView) findViewById(R.id.splashStaticImage);

		skipTextView = (TextView) findViewById(R.id.splashskipsectext);
		skipRelativeLayout = (RelativeLayout) findViewById(R.id.splashskipbuttonlayout);
		spaceView = (View) findViewById(R.id.splashstaticview);
		splashImageButton.setOnClickListener(new imageButtonClickListener());
		skipRelativeLayout.setOnClickListener(new skipButtonClickListener());
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenheight = metric.heightPixels; // 屏幕高度height
		screenWidth = metric.widthPixels; // 屏幕宽度width

		RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) spaceView.getLayoutParams();
		// The spacer is 12% of the screen height, for example 230 pixels on a 1920-pixel-high
		// screen after truncation.
		viewParams.height = (int) (screenheight * 0.12);
		spaceView.setLayoutParams(viewParams);
		// Starts the countdown one second from now.
		handler.postDelayed(runnable, 1000);
	}

	/**
	 * 获得启动图片
	 */
	@SuppressLint("NewApi")
	public void getSplashImageByheight() {
		// Measures the screen again into a local height equal to screenheight from initView; the
		// default branch decodes with height and zooms with screenheight, while the stored branch
		// uses only screenheight.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float height = metric.heightPixels; // 屏幕高度height
		LaunchImageDowloadEntity netentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(SplashScreenActivityStaticImage.this, "launchInfo");
		if (netentity == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode: options receives outWidth and outHeight, and bmp stays null
			// until the sampled decode below replaces it.
			options.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.launch, options); // 解码文件

			float bmpheight = options.outHeight;
			float bmpwidth = options.outWidth;
			// Fits the image to the screen height and keeps its aspect ratio: a 1000x1500 image on
			// a 1920-pixel-high screen gives rate 1.28 and imageWidth 1280.
			float rate = height / bmpheight;
			int imageWidth = (int) (bmpwidth * rate);
			bmp = ImageUtil.decodeSampledBitmapFromResFile(getResources(), R.drawable.launch, imageWidth, (int) (height));
			Bitmap tmp = ImageUtil.zoomImg(bmp, imageWidth, (int) (screenheight));
			// The scaled bitmap is set as the image content of the view, with no panning on this
			// screen.
			splashImageView.setImageBitmap(tmp);

			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.launch_text, options1); // 解码文件
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) splashImageButton.getLayoutParams(); // 取按钮当前的布局参数
			lParams.width = screenWidth; // 宽度设为屏幕宽度
			// The button spans the screen width and keeps its aspect ratio: a 720x200 drawable on
			// a 1080-pixel-wide screen gives rate 1.5 and a height of 300.
			rate = (float) screenWidth / options1.outWidth;
			lParams.height = (int) (options1.outHeight * rate); // 高度按比例缩放
			splashImageButton.setLayoutParams(lParams);
			// The bitmap is decoded and zoomed to the same width and height just set on the
			// layout, so it matches the button's size.
			Bitmap fontbmp = ImageUtil.decodeSampledBitmapFromResFile(getResources(), R.drawable.launch_text, lParams.width,
					lParams.height);
			Bitmap fonttmp = ImageUtil.zoomImg(fontbmp, lParams.width, lParams.height);
			splashImageButton.setBackground(new BitmapDrawable(getResources(), fonttmp));
		} else {
			// 读取存储图片
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The stored background file is found by the name in start_screen.back; the button
			// image below uses start_screen.front.
			BitmapFactory.decodeFile(ImageSaveUtil.getPicturePath(netentity.start_screen.back), options); // 解码文件

			float bmpheight = options.outHeight;
			float bmpwidth = options.outWidth;
			// Same height-fitting scale as the default branch, based here on screenheight.
			float rate = screenheight / bmpheight;
			int imageWidth = (int) (bmpwidth * rate);
			Bitmap bmp = ImageUtil.decodeSampledBitmapFromlocalFile(
					ImageSaveUtil.getPicturePath(netentity.start_screen.back), imageWidth, (int) (screenheight));
			Bitmap tmp = ImageUtil.zoomImg(bmp, imageWidth, (int) (screenheight));
			splashImageView.setImageBitmap(tmp);

			/**
			 * 按钮背景图
			 */
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(ImageSaveUtil.getPicturePath(netentity.start_screen.front), options1); // 解码文件
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) splashImageButton.getLayoutParams(); // 取按钮当前的布局参数
			lParams.width = screenWidth; // 宽度设为屏幕宽度
			rate = (float) screenWidth / options1.outWidth;
			lParams.height = (int) (options1.outHeight * rate); // 高度按比例缩放
			splashImageButton.setLayoutParams(lParams);

			Bitmap fontbmp = ImageUtil.decodeSampledBitmapFromlocalFile(
					ImageSaveUtil.getPicturePath(netentity.start_screen.front), lParams.width, lParams.height);
			Bitmap fonttmp = ImageUtil.zoomImg(fontbmp, lParams.width, lParams.height);
			splashImageButton.setBackground(new BitmapDrawable(getResources(), fonttmp));
		}
	}

	@Override
	protected void onDestroy() {
		// A screen left before the countdown ends opens nothing.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * Acts only when saved settings carry a jump target: "url" and "activity" stop the countdown,
	 * open their screen and close this one, while "poi" and any other type return and the
	 * countdown runs on.
	 */
	class imageButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LaunchImageDowloadEntity netentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
					.readObject(SplashScreenActivityStaticImage.this, "launchInfo");
			if (netentity != null && netentity.start_screen.jump != null) {
				if (netentity.start_screen.jump.type.equals("url")) {
					handler.removeCallbacks(runnable);
					Intent intent = new Intent();
					// The page address is scheme, "://" and location joined, passed to
					// SplashWebview under the "splashurl" extra it reads.
					String urlString = netentity.start_screen.jump.scheme + "://" + netentity.start_screen.jump.location;
					intent.putExtra("splashurl", urlString);
					intent.setClass(SplashScreenActivityStaticImage.this, SplashWebview.class);
					startActivity(intent);

				} else if (netentity.start_screen.jump.type.equals("poi")) {
					return;
				} else if (netentity.start_screen.jump.type.equals("activity")) {

					handler.removeCallbacks(runnable);
					Intent intent = new Intent();
					// ActiveDetailsActivity receives the location as its id and "splash" as where
					// it was opened from.
					intent.putExtra("id", netentity.start_screen.jump.location);
					intent.putExtra("from", "splash");
					intent.setClass(SplashScreenActivityStaticImage.this, ActiveDetailsActivity.class);
					startActivity(intent);
				} else {
					return;
				}
				// Reached only after one of the two branches above started a screen; the other
				// branches returned first.
				finish();
			}
		}
	}

	class skipButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Removes the pending tick first so the countdown cannot open MainActivity a second
			// time after this click does.
			handler.removeCallbacks(runnable);
			Intent intentFrist = new Intent(SplashScreenActivityStaticImage.this, MainActivity.class);
			startActivity(intentFrist);
			finish();
		}
	}

}

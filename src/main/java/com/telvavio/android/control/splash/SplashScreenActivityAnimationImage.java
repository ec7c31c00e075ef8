/*
 * Shows a splash screen whose background image is scaled to the screen height and pans sideways
 * for three seconds while a 3-2-1 countdown runs, then opens MainActivity. The image and an
 * overlay button come from files named in the launch settings saved under "launchInfo", or from
 * bundled drawables when none are saved. onCreate must run its steps in order: initView measures
 * the screen and posts the first countdown tick, initData resets the shared counter,
 * getSplashImageByheight sets imageWidth, and splashAnimation pans by the amount imageWidth
 * exceeds the screen width. Tapping the overlay can open a web page or an activity detail screen
 * instead, and the skip area goes straight to MainActivity.
 */
package com.telvavio.android.control.splash;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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

public class SplashScreenActivityAnimationImage extends Activity {
	private ImageView splashImageButton;
	private ImageView splashImageView;
	private RelativeLayout skipBarLayout;
	private RelativeLayout skipRelativeLayout;
	private TextView skipTextView;
	private View spaceView;
	/**
	 * Screen size in pixels, filled by initView; screenheight is a float so the scale ratios
	 * computed from it keep their fraction.
	 */
	int screenWidth;
	float screenheight;
	/**
	 * Width of the background image once scaled to the screen height, set by
	 * getSplashImageByheight and read by splashAnimation.
	 */
	int imageWidth;
	private ValueAnimator animator;
	Handler handler = new Handler();
	/**
	 * Countdown value shown in the skip area; being static it is shared by every instance of this
	 * class, so initData resets it to 3 on each launch.
	 */
	static int time;
	/**
	 * Ticks once per second: with time at 3 it shows 3, 2 and 1 on successive ticks, and on the
	 * tick that shows 1 the counter falls to 0, so it opens MainActivity about three seconds after
	 * the first post instead of rescheduling.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			skipTextView.setText(String.valueOf(time));
			time--;
			if (time < 1) {
				time = 1;
				handler.removeCallbacks(runnable);
				Intent intentFrist = new Intent(SplashScreenActivityAnimationImage.this, MainActivity.class);
				startActivity(intentFrist);
				finish();
			} else
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_animation_image);
		initView();
		// initData runs after the first tick is posted but a second before it fires, so that tick
		// still shows 3.
		initData();
		getSplashImageByheight();
		splashAnimation();
	}

	private void initData() {
		time = 3;
	}

	/**
	 * View初始化
	 */
	private void initView() {
		splashImageButton = (ImageView) findViewById(R.id.splashImageButton);
		splashImageView = (ImageView) findViewById(R.id.splashimage);
		skipBarLayout = (RelativeLayout) findViewById(R.id.splashskipbuttonlayoutlayout);
		skipRelativeLayout = (RelativeLayout) findViewById(R.id.splashskipbuttonlayout);
		skipTextView = (TextView) findViewById(R.id.splashskipsectext);
		spaceView = (View) findViewById(R.id.splashview);
		splashImageButton.setOnClickListener(new imageButtonClickListener());
		skipRelativeLayout.setOnClickListener(new skipButtonClickListener());
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenheight = metric.heightPixels; // 屏幕高度height
		screenWidth = metric.widthPixels; // 屏幕宽度width
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) skipBarLayout.getLayoutParams();
		lParams.width = screenWidth;
		skipBarLayout.setLayoutParams(lParams);
		RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) spaceView.getLayoutParams();
		// The spacer takes 12% of the screen height, for example 230 pixels on a 1920-pixel-high
		// screen after truncation.
		viewParams.height = (int) (screenheight * 0.12);
		spaceView.setLayoutParams(viewParams);
		// Starts the countdown; the first tick comes one second after the views are set up.
		handler.postDelayed(runnable, 1000);
	}

	@Override
	protected void onDestroy() {
		// A screen left before the countdown ends opens nothing.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * 设置启动图片
	 */
	@SuppressLint("NewApi")
	public void getSplashImageByheight() {
		// The saved launch settings decide the source: bundled drawables when none are stored,
		// otherwise the files named by start_screen.back for the background and start_screen.front
		// for the button.
		LaunchImageDowloadEntity netentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(SplashScreenActivityAnimationImage.this, "launchInfo");
		if (netentity == null) {
			/**
			 * 默认背景图
			 */
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode fills only outWidth and outHeight and yields
			// no bitmap, so bmp stays null until the sampled decode below replaces it.
			options.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.launch, options); // 解码文件

			float bmpheight = options.outHeight;
			float bmpwidth = options.outWidth;
			// Fills the screen height and keeps the aspect ratio: a 1500x1000 image on a 1080x1920
			// screen gives rate 1.92 and imageWidth 2880, wider than the screen so there is room
			// to pan.
			float rate = screenheight / bmpheight;
			imageWidth = (int) (bmpwidth * rate);
			bmp = ImageUtil.decodeSampledBitmapFromResFile(getResources(), R.drawable.launch, imageWidth,
					(int) (screenheight));
			Bitmap tmp = ImageUtil.zoomImg(bmp, imageWidth, (int) (screenheight));
			splashImageView.setBackground(new BitmapDrawable(getResources(), tmp));

			/**
			 * 默认按钮背景图
			 */
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.launch_text, options1); // 解码文件
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) splashImageButton.getLayoutParams(); // 取按钮当前的布局参数
			lParams.width = screenWidth; // 宽度设为屏幕宽度
			// The button spans the screen width and keeps its aspect ratio: a 720x200 image on a
			// 1080-pixel-wide screen gives rate 1.5 and a height of 300.
			rate = (float) screenWidth / options1.outWidth;
			lParams.height = (int) (options1.outHeight * rate); // 高度按比例缩放

			splashImageButton.setLayoutParams(lParams);
			// In this default branch the drawable is set as a resource background rather than
			// decoded at the computed size as the stored-image branch does.
			splashImageButton.setBackgroundResource(R.drawable.launch_text);
		} else {
			// 读取存储图片
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// ImageSaveUtil turns the stored image name into a local file path for both the bounds
			// decode and the sampled decode.
			String imagePath = ImageSaveUtil.getPicturePath(netentity.start_screen.back);
			BitmapFactory.decodeFile(imagePath, options); // 解码文件

			float bmpheight = options.outHeight;
			float bmpwidth = options.outWidth;
			float rate = screenheight / bmpheight;
			imageWidth = (int) (bmpwidth * rate);
			Bitmap bmp = ImageUtil.decodeSampledBitmapFromlocalFile(
					ImageSaveUtil.getPicturePath(netentity.start_screen.back), imageWidth, (int) (screenheight));
			Bitmap tmp = ImageUtil.zoomImg(bmp, imageWidth, (int) (screenheight));
			splashImageView.setBackground(new BitmapDrawable(getResources(), tmp));

			// 按钮背景图
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(ImageSaveUtil.getPicturePath(netentity.start_screen.front), options1); // 解码文件
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) splashImageButton.getLayoutParams(); // 取按钮当前的布局参数
			lParams.width = screenWidth; // 宽度设为屏幕宽度
			rate = (float) screenWidth / options1.outWidth;
			lParams.height = (int) (options1.outHeight * rate); // 高度按比例缩放
			splashImageButton.setLayoutParams(lParams);

			// The button bitmap is decoded and zoomed to exactly the width and height just given
			// to its layout, so the background fills it.
			Bitmap fontbmp = ImageUtil.decodeSampledBitmapFromlocalFile(
					ImageSaveUtil.getPicturePath(netentity.start_screen.front), lParams.width, lParams.height);
			Bitmap fonttmp = ImageUtil.zoomImg(fontbmp, lParams.width, lParams.height);
			splashImageButton.setBackground(new BitmapDrawable(getResources(), fonttmp));
		}
	}

	/**
	 * 平移动画
	 */
	public void splashAnimation() {
		// 左右移动
		animator = ValueAnimator.ofFloat(0, 0 - (imageWidth - screenWidth));
		// The animator runs from 0 to minus the overflow: with imageWidth 2880 and screen width
		// 1080 the image moves 1800 pixels left over 3000 ms, ending with its right edge on the
		// screen's right edge.
		animator.setTarget(splashImageView);
		animator.setDuration(3000).start();
		// Each frame's value becomes the image's horizontal translation; the value is a Float
		// because the animator was built with ofFloat.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				splashImageView.setTranslationX(cVal);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Acts only when saved settings carry a jump target: "url" and "activity" stop the countdown,
	 * open their screen and close this one, while "poi" and any other type return without effect
	 * and the countdown runs on.
	 */
	class imageButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LaunchImageDowloadEntity netentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
					.readObject(SplashScreenActivityAnimationImage.this, "launchInfo");
			if (netentity != null && netentity.start_screen.jump != null) {
				if (netentity.start_screen.jump.type.equals("url")) {
					handler.removeCallbacks(runnable);
					Intent intent = new Intent();
					// The page address is scheme, "://" and location joined, passed to
					// SplashWebview under the "splashurl" extra it reads.
					String urlString = netentity.start_screen.jump.scheme + "://" + netentity.start_screen.jump.location;
					intent.putExtra("splashurl", urlString);
					intent.setClass(SplashScreenActivityAnimationImage.this, SplashWebview.class);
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
					intent.setClass(SplashScreenActivityAnimationImage.this, ActiveDetailsActivity.class);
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
			// Stops the pan and the pending tick before leaving, so the countdown cannot open
			// MainActivity a second time after this click does.
			animator.cancel();
			handler.removeCallbacks(runnable);
			Intent intentFrist = new Intent(SplashScreenActivityAnimationImage.this, MainActivity.class);
			startActivity(intentFrist);
			finish();
		}
	}
}

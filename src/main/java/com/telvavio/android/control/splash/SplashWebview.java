/*
 * Loads the page whose address the splash screens pass in the "splashurl" extra, and leaves for
 * MainActivity, closing itself, when the close image is tapped or Back is pressed.
 */
package com.telvavio.android.control.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;

public class SplashWebview extends Activity {
	private WebView splashWebView;
	private ImageView closeImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_webview);
		initView();
		// initData runs after initView because it uses both views that initView looks up.
		initData();
	}

	void initView() {
		closeImageView = (ImageView) findViewById(R.id.splashwebviewclose);
		splashWebView = (WebView) findViewById(R.id.splashwebview);
	}

	void initData() {
		String urlString = getIntent().getStringExtra("splashurl");
		splashWebView.loadUrl(urlString);
		closeImageView.setOnClickListener(new imageCloseClick());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key down and, like the close image, opens MainActivity and closes
		// this page instead of only closing it; other keys keep their default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Intent intent = new Intent();
			intent.setClass(SplashWebview.this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public class imageCloseClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SplashWebview.this, MainActivity.class);
			startActivity(intent);
			finish();

		}
	}
}

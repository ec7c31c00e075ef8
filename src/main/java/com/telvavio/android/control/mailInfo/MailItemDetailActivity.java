package com.telvavio.android.control.mailInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavio.android.entity.MailItemDetailWebViewEntity;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MailItemDetailActivity extends Activity {
	private WebView webView;
	private TextView navigationTitleTextView;
	/**
	 * Back arrow in the title bar; tapping it finishes this screen.
	 */
	private ImageView navigationReturnImageView;
	private TextView navigationRightTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailinfo_detail);
		initView();
		initData();
	}

	void initView() {
		navigationTitleTextView = (TextView) findViewById(R.id.tv_personal_title);
		navigationReturnImageView = (ImageView) findViewById(R.id.iv_back);
		navigationRightTextView = (TextView) findViewById(R.id.tv_right);
		webView = (WebView) findViewById(R.id.mail_detail_webview);
		navigationReturnImageView.setOnClickListener(new imageButtonClickListener());
		navigationRightTextView.setText("");
		navigationTitleTextView.setText("消息正文");
		webView.setWebViewClient(new WebviewClient());
		webView.setWebChromeClient(new WebchromeClient());
	}

	void initData() {
		Intent intent = getIntent();
		// The page comes only from this intent extra; nothing else sets what the WebView shows.
		String weburl = intent.getStringExtra("MailDetailUrl");
		webView.loadUrl(weburl);
	}

	class WebchromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}
	}

	class WebviewClient extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return (super.shouldInterceptRequest(view, url));

		}

		public void onPageFinished(WebView view, String url) {

		}

		/**
		 * Returning true for every link keeps the WebView on the message page; a null type or any
		 * type other than the three below leads nowhere.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String substr = null;
			try {
				substr = URLDecoder.decode(url, "utf-8");
				// Keeps the decoded text from index 7 to the end, and that remainder is what
				// toObject parses.
				substr = substr.substring(7, substr.length());
				Log.d("aaa", substr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			MailItemDetailWebViewEntity entity = MailItemDetailWebViewEntity.toObject(substr);
			if (entity.type != null && entity.type.equals("url")) {
				Intent intent = new Intent();
				String urlString = entity.scheme + "://" + entity.location;
				intent.putExtra("mailitemurl", urlString);
				intent.setClass(MailItemDetailActivity.this, MailItemDetailWebview.class);
				startActivity(intent);
			} else if (entity.type != null && entity.type.equals("poi")) {
				Intent intent = new Intent(MailItemDetailActivity.this, DetailsActivity.class);
				intent.putExtra("id", entity.location);
				intent.setFlags(101);
				startActivity(intent);
			} else if (entity.type != null && entity.type.equals("activity")) {
				Intent intent = new Intent();
				intent.putExtra("id", entity.location);
				intent.setClass(MailItemDetailActivity.this, ActiveDetailsActivity.class);
				startActivity(intent);
			}
			return true;
		}
	}

	class imageButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MailItemDetailActivity.this.finish();
		}
	}
}

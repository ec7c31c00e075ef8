/*
 * Opens the address from the "mailitemurl" extra in a full-screen WebView with app cache and DOM
 * storage turned on, and lets links inside it load in the same view. The close image finishes the
 * screen; its listener is attached in initData, after initView has found it.
 */
package com.telvavio.android.control.mailInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.telvavio.travel.R;

public class MailItemDetailWebview extends Activity {
	private WebView webView;
	
	private ImageView closeImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailitemdetail_webview);
		initView();
		initData();
	}

	void initView() {
		closeImageView = (ImageView) findViewById(R.id.mailitemwebviewdetailclose);
		webView = (WebView) findViewById(R.id.mailitemdetailwebview);
		WebSettings webSettings = webView.getSettings();
		// Pages that rely on the app cache or DOM storage need these on before loading, so they
		// are set in initView ahead of the loadUrl in initData.
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebviewClient());
		webView.setWebChromeClient(new WebchromeClient());
	
	}

	void initData() {
		Intent intent = getIntent();
		String urlString = intent.getStringExtra("mailitemurl");
		webView.loadUrl(urlString);
		closeImageView.setOnClickListener(new imageCloseClick());
	}

	public class imageCloseClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			MailItemDetailWebview.this.finish();
		}
		
	}
	
	
	
	class WebchromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}
	}

	class WebviewClient extends WebViewClient {

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return (super.shouldInterceptRequest(view, url));

		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // Returning false lets the WebView load every link itself rather than passing it to
			 // another app.
			 return false;
		}
	}
}

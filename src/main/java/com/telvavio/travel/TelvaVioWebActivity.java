/*
 * Displays a recommended link's page in a WebView, with a title bar themed by the "category" extra
 * and a caption from "link_name". A progress bar shows while pages load and hides at 100%. Every
 * link the page follows opens in the same WebView, so the hardware back key steps back through
 * that history before it leaves the activity. The title bar's back area always closes the
 * activity, whatever the history.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.util.ThemeSetting;

/**
 * (界面名称)：app内部推荐，加载标签上的正文
 * 
 */
public class TelvaVioWebActivity extends Activity {
	private RelativeLayout titleRel;
	private LinearLayout backLin;
	private TextView titleNameTxt;
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telvavio_web);
		titleRel = (RelativeLayout) findViewById(R.id.telvavio_web_title_rel);
		backLin = (LinearLayout) findViewById(R.id.telvavio_web_back_lin);
		titleNameTxt = (TextView) findViewById(R.id.telvavio_web_title_name_txt);
		progressBar = (ProgressBar) findViewById(R.id.telvavio_web_pbar);
		webView = (WebView) findViewById(R.id.telvavio_web);

		Intent intent = getIntent();
		String category = intent.getStringExtra("category");
		String link_name = intent.getStringExtra("link_name");
		String link = intent.getStringExtra("link");
		// 设置标题样式
		ThemeSetting.init(getApplicationContext()).setTitleTheme(titleRel,
				category);
		titleNameTxt.setText(link_name);

		// 网页加载
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress below 100 makes the bar visible again, so it reappears for each new
				// navigation after a finished load.
				if(newProgress==100)
				{
					progressBar.setVisibility(View.GONE);
				}else{
					if(progressBar.getVisibility()==View.GONE)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
			
		});
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;//webview会接着自己解决url中所有的request网络请求
			}
			
		});
		webView.loadUrl(link);
		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle;
		// Back moves through WebView history first; only when there is none left does the default
		// handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			isHandle = true;
		} else {
			isHandle = super.onKeyDown(keyCode, event);
		}
		return isHandle;
	}
}

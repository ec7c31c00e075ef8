/*
 * Shows the page named by the "url" extra in a WebView behind a loading dialog, and switches to
 * the black_bg panel when there is no URL, no network or the page loads too slowly. Each page
 * start sets up a Timer whose task moves to the main thread through mHandler. If the load is slow,
 * the task sends message 1, which hides the WebView and dismisses the dialog. onPageFinished and
 * onDestroy stop the timer, and onDestroy also drops any queued handler work.
 */
package com.telvavio.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.telvavio.util.MethodUtil;
import com.telvavio.view.MyLoading;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 旅游攻略
 */
public class RaidersActivity extends Activity{
	private WebView webview;
    private RelativeLayout backRel,black_bg;
    private MyLoading loading;
	/**
	 * Holds only the latest load check; it is read and replaced on the main thread, in
	 * onPageStarted, in the posted check and in onPageFinished.
	 */
	private  Timer timer ;  
	private Handler mHandler ;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		webview = (WebView) findViewById(R.id.webview);
		black_bg =  (RelativeLayout) findViewById(R.id.black_bg);
		backRel = (RelativeLayout) findViewById(R.id.phone_back_rel);
		
		final String url = getIntent().getStringExtra("url");
		// A null or empty URL only shows the panel; the WebView itself stays visible.
		if("".equals(url)||url==null){
			black_bg.setVisibility(View.VISIBLE);
		}
		
		// 网络检测
		if (!MethodUtil.init(this).isPhoneNetAvailable()) {
			black_bg.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
		}
		
		mHandler = new Handler(){ 
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1:
				
                 // Message 1 replaces the page with the panel and dismisses the loading dialog.
                 black_bg.setVisibility(View.VISIBLE);
                 webview.setVisibility(View.GONE);
                 loading.dissmiss();
				break;

			default:
				break;
			}
		};
		};
		
		
		webview.loadUrl(url);
		// The WebViewClient callbacks run on the main thread after onCreate returns, so loading is
		// already assigned when they use it, even though the load is requested first.
		loading = new MyLoading(this);
		// The dialog is shown only if the activity is not already closing.
		if (!isFinishing()) {
			loading.showProgress();
		}
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon)   
		    {   
		        super.onPageStarted(view, url, favicon); 
		        
		        // The check starts 10 s after the page starts and repeats every second. Progress
		        // under 100 posts message 1 and stops the timer. Once progress reaches 100, it
		        // keeps ticking until onPageFinished cancels it.
		        // A new start (a redirect) replaces the earlier timer.
		        if (timer != null) {
		            timer.cancel();
		        }
		        timer = new Timer();  
		        TimerTask tt = new TimerTask()  
		        { 
		            @Override  
		            public void run()  
		            {        
		                // The WebView may be read only on its own thread, so the check runs there.
		                mHandler.post(new Runnable() { public void run() {
		                if(webview.getProgress()<100 )  
		                {  
		                    Log.d("testTimeout","timeout...........");     
		                    Message msg = new Message();
		                    msg.what=1;
		                    mHandler.sendMessage(msg);   
		                    
		                    // Example: at 10 s with progress at 60, message 1 is sent and this
		                    // timer stops; at progress 100, nothing is sent.
		                    timer.cancel();  
		                    timer.purge();  
		                }  
		                } });
		            }  
		        };  
		          
		        timer.schedule(tt, 10000, 1000);  
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Called for each finished page, so the dialog is also dismissed after each
				// redirect.
				loading.dissmiss();
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}

		});

		backRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(
				R.string.travel_strategy));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(
				R.string.travel_strategy));
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The load check must not outlive the screen.
		if (timer != null) {
			timer.cancel();
		}
		// Drops pending checks and any queued message 1, so nothing touches the views after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	
	
}

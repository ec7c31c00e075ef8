/*
 * Login screen that offers a WX login when Util.isHasWX reports it is available, and closes itself
 * once the login work is done. A UserLogin built with MainActivity.handler1 performs the login.
 * The screen finishes through UserLogin's finishActivity callback, through the back button, or
 * when a "com.telvavio.travel.finishactivity" broadcast arrives. The receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.tool.UserLogin;
import com.telvavio.util.Util;

public class UserLoginActivity extends Activity implements View.OnClickListener,UserLogin.FinishActivityListener{

	private Button btn_back;
	private RelativeLayout login_rel;
	//微信登录图标和text
	private ImageView login_img;
	private TextView login_txt;
	private UserLogin userLogin;
	private Receiver receiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlogin);
		userLogin=new UserLogin(this, MainActivity.handler1);
		initView();
		// Registers this screen so UserLogin can call finishActivity when it is done.
		userLogin.setFinishActivityListener(this);
		
		IntentFilter filter=new IntentFilter("com.telvavio.travel.finishactivity");
		receiver=new Receiver();
		registerReceiver(receiver, filter);
	}

	private void initView(){
		login_rel=(RelativeLayout) findViewById(R.id.login_rel);
		btn_back=(Button) findViewById(R.id.btn_back);
		
		login_img=(ImageView) findViewById(R.id.nickname_login_img);
		login_txt=(TextView) findViewById(R.id.nickname_login_txt);

		// Without WX support the row keeps its layout's default look, and clicking it does
		// nothing.
		if(Util.isHasWX(this)){
			login_img.setBackgroundResource(R.drawable.login_wx);
			login_txt.setText("微信登录");
			login_rel.setBackgroundResource(R.drawable.userlogin_wx_btn_corner);
		}
		
		login_rel.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.login_rel:

			if(Util.isHasWX(this)){
				userLogin.WXLogin();
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void finishActivity() {
		finish();

	}
	
	class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			UserLoginActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
	}
	
}

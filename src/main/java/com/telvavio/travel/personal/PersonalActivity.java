/*
 * Shows a personal menu screen. Taps on its rows open the collection screen, the user's activity
 * list or the nickname editor, and the back row closes the screen. The login flag from the
 * launching intent is read in onCreate before initView runs, because initView uses it to decide
 * whether the nickname row is clickable and how it is styled. onResume and onPause pair Umeng page
 * and session tracking under one page name.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.R;
import com.umeng.analytics.MobclickAgent;

public class PersonalActivity extends Activity implements View.OnClickListener {
	private RelativeLayout back_rel;
	private RelativeLayout rl_myCollection;
	private RelativeLayout rl_myActivity;
	private TextView tv_updateNickname;
	private RelativeLayout rl_updateNickname;
	private ImageView iv_updatename;
	/**
	 * Defaults to false when the launching intent lacks the "isWXLogin" extra, which leaves the
	 * nickname row editable.
	 */
	private boolean isWXLogin;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		isWXLogin = getIntent().getBooleanExtra("isWXLogin", false);
		initView();
	}

	private void initView() {
		back_rel = (RelativeLayout) findViewById(R.id.date_back_rel);
		rl_myCollection = (RelativeLayout) findViewById(R.id.rl_myCollection);
		rl_myActivity = (RelativeLayout) findViewById(R.id.rl_myActivity);
		tv_updateNickname = (TextView) findViewById(R.id.tv_updateNickname);
		rl_updateNickname = (RelativeLayout) findViewById(R.id.rl_updateNickname);
		iv_updatename = (ImageView) findViewById(R.id.iv_updatename);
		
		back_rel.setOnClickListener(this);
		rl_myCollection.setOnClickListener(this);
		rl_myActivity.setOnClickListener(this);
		//只有非微信登录暴露修改用户名的接口
		if (!isWXLogin) {
			rl_updateNickname.setOnClickListener(this);
			tv_updateNickname.setTextColor(getResources().getColor(R.color.black_script));
		} else {
			// Clearing the listener means the rl_updateNickname case in onClick is not reached for
			// this login type; gray text and the set_up background mark the row as inactive.
			rl_updateNickname.setOnClickListener(null);
			tv_updateNickname.setTextColor(getResources().getColor(R.color.gray_script));
			iv_updatename.setBackgroundResource(R.drawable.set_up);
			
		}

	}

	@Override
	public void onClick(View v) {
		// Any id not listed matches no case, so the tap does nothing.
		switch (v.getId()) {
		case R.id.date_back_rel:
			finish();
			break;
		case R.id.rl_myCollection:
			Intent intentCollection = new Intent(this, CollectionActivity.class);
			startActivity(intentCollection);
			break;
		case R.id.rl_myActivity:
			Intent intentActivity = new Intent(this, MyActivityActivity.class);
			startActivity(intentActivity);
			break;
		case R.id.rl_updateNickname:
			// 直接进入修改用户名的页面
			Intent intent_login = new Intent(this, LoginNicknameActivity.class);
			intent_login.putExtra("update", "update");
			startActivity(intent_login);
			break;
		}
	}
	
	
	
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(getResources().getString(R.string.personal)); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	public void onPause() {
	    super.onPause();
	    // Uses the same page name string as onPageStart in onResume so the analytics library can
	    // match the start and end of this page view.
	    MobclickAgent.onPageEnd(getResources().getString(R.string.personal));
	    MobclickAgent.onPause(this);
	}
}

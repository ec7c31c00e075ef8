/*
 * Collects an activity's name, description, contact, date range and header-image type, checks
 * them, then posts them with a stored token to the activities API. Dates come back from
 * DateActivity with result 100 and are held as "yyyy-MM-dd" strings in startT and endT, which
 * compareTime orders. The image chooser returns 200 with an index that selects type_ac.
 * launchActivity turns off the submit button until the request's onFinish and reports through the
 * shared HintDialog, whose finish callback closes this screen.
 */
package com.telvavio.travel.actives;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.R;
import com.telvavio.travel.UserLoginActivity;
import com.telvavio.util.Const;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class LaunchActivesActivity extends Activity implements View.OnClickListener , HintDialog.finishActivityListener{
	private RelativeLayout rl_start_time , rl_end_time, rl_launchActivity;
	private ImageView back_iv , details_iv;
	private TextView tv_start , tv_end;
	private HintDialog dialog;
	/**
	 * Request codes that onActivityResult uses to tell the date pickers and the image chooser
	 * apart.
	 */
	private static final int START_TIME = 0 , END_TIME = 1 , GET_ACT_TYPE_IMG = 3;
	private EditText et_activeCon , et_activeDesc , et_activeName;
	private String category , location_key , poi_id;
	private MyLoading loadingDialog;
	/**
	 * Both hold "yyyy-MM-dd" text, the only shape compareTime and changeTimeFormat can split into
	 * three parts.
	 */
	String startT = null , endT = null;
	/**
	 * Stays "default" until an image is chosen, and submitting is refused while it is.
	 */
	private String type_ac = "default";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_actives);
		initView();
		// Both dates start as today, so compareTime has input to split before any pick.
		startT = getLocalTime();
		endT = getLocalTime();
		
		Intent data =getIntent();
		// Extras are sent unchanged in the request; a missing extra is null.
		location_key = data.getStringExtra("location_key");
		poi_id = data.getStringExtra("poi_id");
		category = data.getStringExtra("category");
		
	}

	private void initView() {
		details_iv = (ImageView) findViewById(R.id.details_iv);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) details_iv
				.getLayoutParams();
		lp.width = Const.width;
		// Integer division comes before the multiply, so a width of 1000 gives 333 * 2 = 666, not
		// 667.
		lp.height = Const.width / 3 * 2;
		details_iv.setLayoutParams(lp);
		back_iv = (ImageView) findViewById(R.id.back_iv);
		
		et_activeName = (EditText) findViewById(R.id.et_activeName);
		et_activeDesc = (EditText) findViewById(R.id.et_activeDesc);
		et_activeCon = (EditText) findViewById(R.id.et_activeCon);
		rl_start_time = (RelativeLayout) findViewById(R.id.rl_start_time);
		tv_start = (TextView) findViewById(R.id.tv_start);
		rl_end_time = (RelativeLayout) findViewById(R.id.rl_end_time);
		tv_end = (TextView) findViewById(R.id.tv_end);
		tv_start.setText(changeTimeFormat(getLocalTime()));
		tv_end.setText(changeTimeFormat(getLocalTime()));
		rl_launchActivity = (RelativeLayout) findViewById(R.id.rl_launchActivity);
		
		dialog = new HintDialog(this);
		details_iv.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		rl_start_time.setOnClickListener(this);
		rl_end_time.setOnClickListener(this);
		rl_launchActivity.setOnClickListener(this);
		dialog.setListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.rl_start_time:
			Intent date_intent = new Intent(this , DateActivity.class);
			startActivityForResult(date_intent, START_TIME);
			break;
		case R.id.rl_end_time:
			Intent date_end_intent = new Intent(this , DateActivity.class);
			// Only the end-date picker gets the current start date, as the "time" extra.
			date_end_intent.putExtra("time", startT);
			startActivityForResult(date_end_intent, END_TIME);
			break;
		case R.id.details_iv:
			
			Intent list_intent = new Intent(this , ActivesImageActivity.class);
			startActivityForResult(list_intent, GET_ACT_TYPE_IMG);
			
			break;
		case R.id.rl_launchActivity:
			// Checks run in order (image type, empty name, name length, empty description), and
			// only the first failure is shown; the contact field is not checked.
			if ("default".equals(type_ac)) {
				dialog.setTitle("内容错误");
				dialog.setMessage("请根据您的活动类型选择首图");
				dialog.showProgress();
			}else if ("".equals(et_activeName.getText().toString().trim())) {
				dialog.setMessage("活动名称不能为空");
				dialog.setTitle("内容错误");
				dialog.showProgress();
			} else if (et_activeName.getText().toString().length() > 255) {
				dialog.setMessage("活动名称不能超过255个字符");
				dialog.setTitle("内容错误");
				dialog.showProgress();
			} else if ("".equals(et_activeDesc.getText().toString().trim())) {
				dialog.setMessage("活动详情不能为空");
				dialog.setTitle("内容错误");
				dialog.showProgress();
			}
			else {
				launchActivity();
			}
		default:
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than 100, such as a cancelled picker, leaves both dates unchanged.
		if (requestCode == START_TIME && resultCode == 100) {			
			String start_time = data.getStringExtra("time");
			startT = start_time;
			// Equal dates pass, since compareTime accepts start <= end.
			if (compareTime(startT, endT)) {
				tv_start.setText(changeTimeFormat(start_time));
				
			} else {
				// a start after the current end moves the end along with it
				tv_start.setText(changeTimeFormat(start_time));
				startT = start_time;
				tv_end.setText(changeTimeFormat(start_time));
				endT = start_time;
			}
		}
		if (requestCode == END_TIME && resultCode == 100) {
			String end_time = data.getStringExtra("time");
			// endT takes the pick before the check, so after a rejected end the label and endT
			// differ until a valid end is chosen; launchActivity checks the pair again.
			endT = end_time;
			
			if (compareTime(startT, endT)) {
				
				tv_end.setText(changeTimeFormat(end_time));
			} else {
				HintDialog dialog = new HintDialog(this);
				dialog.setMessage("请选择正确的活动时间");
				dialog.showProgress();
			}
		}
		// A missing "i" extra reads as -1 and resets to the default image; an index outside -1..4
		// changes nothing.
		if (requestCode == GET_ACT_TYPE_IMG && resultCode == 200) {
			
			
			int typeIndex = data.getIntExtra("i", -1);
			switch (typeIndex) {
			case -1:
				details_iv.setBackgroundResource(R.drawable.default_activity);
				type_ac = "default";
				break;
			case 0:
				details_iv.setBackgroundResource(R.drawable.party);
				type_ac = "party";
				break;
			case 1:
				details_iv.setBackgroundResource(R.drawable.trip);
				type_ac = "trip";
				break;
			case 2:
				details_iv.setBackgroundResource(R.drawable.shopping);
				type_ac = "shopping";
				break;
			case 3:
				details_iv.setBackgroundResource(R.drawable.couch);
				type_ac = "couch";
				break;
			case 4:
				details_iv.setBackgroundResource(R.drawable.more);
				// Index 4 shows the "more" drawable but sends "other" as the type.
				type_ac = "other";
				break;
			}
		}
	}

	// compares two "yyyy-MM-dd" dates as yyyyMMdd numbers
	private boolean compareTime(String startT, String endT) {
		
		// Joining the zero-padded year, month and day gives an eight-digit number whose numeric
		// order matches date order; a string with fewer than three dash parts throws.
		String[] st = startT.split("-");
		String st1 = st[0] + st[1] + st[2];
		Long st2 = Long.parseLong(st1);
		String [] et = endT.split("-");
		String et1 = et[0] + et[1] + et[2];
		Long et2 = Long.parseLong(et1);
		
		
		if (st2 <= et2) {
			return true;
		} else {
			return false;
		}
	}
	private String getLocalTime() {
		String format = "yyyy-MM-dd";
		// Uses the device's default locale and time zone, so "today" is the local date.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(new Date());
	}
	
	private String changeTimeFormat(String time) {		
		String[] timeArr = time.split("-");	
		// Turns "yyyy-MM-dd" into "yyyy年MM月dd日" for the labels.
		String timeRes = timeArr[0] + "年" +timeArr[1] + "月" + timeArr[2] +"日";
		return timeRes;
	}
	private void launchActivity() {
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Mode 0 is MODE_PRIVATE; a missing token reads as "" and sends the user to the login
		// screen.
		SharedPreferences sh = getSharedPreferences("theme_style", 0);
		String private_token = sh.getString("private_token", "");
		
		
		// Checked again here because endT can still hold an end date that was rejected.
		if(!compareTime(startT, endT)) {
			HintDialog dialog = new HintDialog(this);
			dialog.showProgress();
			dialog.setMessage("请选择正确的活动时间");
		}else if (private_token != null && !"".equals(private_token)) {
			loadingDialog = new MyLoading(this);
			loadingDialog.showProgress();
			// Removing the listener blocks a second submit while the request runs; onFinish puts
			// it back.
			rl_launchActivity.setOnClickListener(null);
			RequestParams params = new RequestParams();
			params.put("private_token", private_token);
			params.put("poi_id", poi_id);
			params.put("category", category);
			params.put("location_key", location_key);
			// Only the name is trimmed; description and contact are sent as typed.
			params.put("name", et_activeName.getText().toString().trim());
			params.put("description", et_activeDesc.getText().toString());
			params.put("contact", et_activeCon.getText().toString());
			params.put("activity_type", type_ac);
			params.put("started_at", startT);
			params.put("ended_at", endT);
			
			client.post("https://www.example-host.example/api/activities.json",
					params, new AsyncHttpResponseHandler() {				
						private JSONObject jo;
						@Override
						public void onFinish() {
							super.onFinish();
							// loopj calls onFinish after both success and failure, so the loader
							// is closed and the button re-enabled either way.
							loadingDialog.dissmiss();
							rl_launchActivity.setOnClickListener(LaunchActivesActivity.this);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// A success callback with any other status code shows nothing.
							if (statusCode == 200) {
								try {
									
									String jsons = new String(responseBody);
									jo = new JSONObject(jsons);
									// A missing or non-numeric "error" throws, and the catch below
									// shows the network dialog; codes other than 0, 3, 5 and 12
									// show no message.
									int error = Integer.parseInt(jo.getString("error"));
									switch(error) {
									case 0:
										dialog.setMessage("您的活动已成功发布");
										dialog.setTitle("发布成功");
										dialog.setInfo(1);
										dialog.showProgress();
										// Result 301 tells the calling screen that an activity was
										// published.
										setResult(301);
										break;
									case 5:
										Util.checkNetDiolog(LaunchActivesActivity.this);
										break;
									case 3:
										dialog.setMessage("发送未成功");
										dialog.showProgress();
										break;
									case 12:
										new BackMainDialog(LaunchActivesActivity.this).showProgress("错误",
												"当前帐号已在其他地方登陆！", true);
										break;
									}
									
								}catch(Exception e) {
									e.printStackTrace();
									Util.checkNetDiolog(LaunchActivesActivity.this);
								}															
							}							
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Transport failures and error statuses both end in the same network
							// dialog.
							Util.checkNetDiolog(LaunchActivesActivity.this);
						}
						
					});
			
		} else {
			Intent intent_login = new Intent(this, UserLoginActivity.class);
			startActivity(intent_login);
		}
	}
	public void onResume() {
		super.onResume();
		// The page name comes from a string resource and is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(getResources().getString(R.string.launch_actives));
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.launch_actives));
		MethodUtil.init(this).clear();
		MobclickAgent.onPause(this);
	}
	@Override
	public void finishActivity() {
		finish();
	}
}

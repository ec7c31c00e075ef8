/*
 * Converts an amount typed by the user between CNY and one selected currency, using rates kept in
 * the "sharedPreferencesJson" preferences file. onCreate picks an image directory and binds the
 * views. initData then fills the header, update date, flag and animations from the stored
 * preferences, and getExchange starts an asynchronous rate query. A parsed reply with real values
 * overwrites the stored rates and date and updates the database row for the currency code. The
 * callback then reruns initData and calculationRate so the screen shows the new numbers. The
 * countryType flag, flipped by the switch button, sets the conversion direction, and each
 * recalculation rereads both rates from preferences.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.locationInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/***********************************************************************************************************
 * @description:汇率Activity
 ***********************************************************************************************************/
public class ExchangeRateActivity extends Activity implements OnClickListener {

	/**
	 * Shows the flag for the current rate id: a bundled drawable for the ids handled in initData,
	 * or a bitmap file from cacheDir for any other id.
	 */
	private ImageView countryImg;
	// 返回按钮
	private RelativeLayout backRel;
	// 切换汇率按钮
	private RelativeLayout switchRel;
	// 人名币汇率按钮
	private RelativeLayout cnRel;
	// 泰铢元人名币汇率按钮
	private RelativeLayout thRel;
	// 币种代码
	private TextView tv_code;
	// 原币种输入框
	private EditText editEdt;
	// 兑换后币种
	private TextView showTxt;
	// 更新汇率上一次更新时间
	private TextView timeTxt;
	// 提示txt
	private TextView hintTxt;
	// 切换汇率动画
	private Animation cnAnimationDown, cnAnimationUp, thAnimationDown,
			thAnimationUp;
	// 点击切换按钮汇率状态初始为按人名币
	private boolean countryType;
	/**
	 * Shared instance from getInstance; onSuccess writes rate updates through it and onDestroy
	 * calls clear on it.
	 */
	private SearchWorldDB db;
	/**
	 * Folder where initData looks for "iconurl_<rate_id>" bitmap files.
	 */
	private File cacheDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_rate);
		// The external path is used only when storage is mounted; otherwise the lookup falls back
		// to the app's own cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/Android/data/com.android.system/imageBg");
		} else
			cacheDir = getCacheDir();
		db=SearchWorldDB.getInstance(this);
		// Order matters: initView binds the views that initData writes to, and initData loads the
		// animations before any switch click can use them.
		initView();
		initData();
		getExchange();
	}

	private void initView() {
		backRel = (RelativeLayout) findViewById(R.id.title_back_rel);
		switchRel = (RelativeLayout) findViewById(R.id.title_x_rel);
		cnRel = (RelativeLayout) findViewById(R.id.rate_cn_rel);
		thRel = (RelativeLayout) findViewById(R.id.rate_th_rel);
		tv_code = (TextView) findViewById(R.id.tv_code);
		editEdt = (EditText) findViewById(R.id.rate_edt);
		showTxt = (TextView) findViewById(R.id.rate_txt);
		timeTxt = (TextView) findViewById(R.id.rate_time_txt);
		hintTxt = (TextView) findViewById(R.id.rate_hint_txt);
		countryImg=(ImageView) findViewById(R.id.rate_country_th_img);
		backRel.setOnClickListener(this);
		switchRel.setOnClickListener(this);
		editEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Every edit recomputes the converted amount; calculationRate treats an empty field or
			// a lone "." as zero, so clearing the field shows 0.00.
			@Override
			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				Log.e("txt", txt);
				calculationRate(txt);
			}
		});
	}

	private void initData() {
		// The string defaults stand in until a network reply has stored real values, and they
		// match the defaults in calculationRate.
		double cnth = Double.valueOf(getSharedPreferences(
				"sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("rate_cnth", "5.3693"));
		hintTxt.setText("1 CNY = "
				+ cnth
				+ " "
				+ getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("currency_code","JPY"));
		String fileName=cacheDir+"/iconurl_"+getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("rate_id", "7");
		tv_code.setText(getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("currency_code","JPY"));
		String rateID=getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE).getString(
				"rate_id", "7");
		String date=getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("update_up","20150422");
		// rate_id must be a numeric string for parseInt. Ids below 7, and ids 7, 22 and 9, each
		// get a bundled drawable with the bitmap cleared first. Any other id loads the cached file
		// instead.
		if(Integer.parseInt(rateID)<7){
			countryImg.setImageBitmap(null);
			countryImg.setBackgroundResource(R.drawable.thailand);
		}else
			if(Integer.parseInt(rateID)==7){
				countryImg.setImageBitmap(null);

				countryImg.setBackgroundResource(R.drawable.japan);

			}
		else
			if(Integer.parseInt(rateID)==22){
				countryImg.setImageBitmap(null);

				countryImg.setBackgroundResource(R.drawable.australia);

			}
		else
			if(Integer.parseInt(rateID)==9){
				countryImg.setImageBitmap(null);

				countryImg.setBackgroundResource(R.drawable.korea);

			}
		else{
		// decodeFile returns null when the file is missing or unreadable; the view then keeps
		// whatever it showed before.
		Bitmap bm=BitmapFactory.decodeFile(fileName);
			if(bm!=null)
				countryImg.setImageBitmap(bm);
		}
		String sysDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		date=getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("update_up","20150422");
		// The stored value is eight yyyyMMdd digits written by onSuccess. The default or an empty
		// value shows today's date instead. Otherwise the string is cut at 4 and 6 to form
		// yyyy/MM/dd.
		if ("20150422".equals(date) || date.length() == 0) {
			timeTxt.setText(sysDate);
		} else {
			String y = date.substring(0, 4);
			String m = date.substring(4, 6);
			String d = date.substring(6, 8);
			timeTxt.setText(y + "/" + m + "/" + d);
		}
		cnAnimationDown = AnimationUtils.loadAnimation(this,
				R.anim.rate_cn_down_anim);
		// setFillAfter keeps each panel at its end position after the animation, so the swapped
		// layout stays on screen.
		cnAnimationDown.setFillAfter(true);
		cnAnimationUp = AnimationUtils.loadAnimation(this,
				R.anim.rate_cn_up_anim);
		cnAnimationUp.setFillAfter(true);
		thAnimationDown = AnimationUtils.loadAnimation(this,
				R.anim.rate_th_down_anim);
		thAnimationDown.setFillAfter(true);
		thAnimationUp = AnimationUtils.loadAnimation(this,
				R.anim.rate_th_up_anim);
		thAnimationUp.setFillAfter(true);
	}

	/**
	 * One request asks for both pairs, code-to-CNY and CNY-to-code. The currency code is pasted
	 * straight into the query string.
	 */
	private void getExchange() {
		final SharedPreferences sPreferences=getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE);
		final String code=sPreferences.getString("currency_code","JPY");
		System.out.println(code);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://query.yahooapis.com/v1/public/yql?q=select%20*" +
				"%20from%20yahoo.finance.xchange%20where%20pair%20in%20%28%22"+code+"CNY" +
				"%22,%22CNY"+code+"%22%29&format=json&env=store://datatables.org/" +
				"alltableswithkeys&callback=", new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				final String json = new String(body);
				System.out.println("exchange=" + json);
				try {
					JSONObject data = new JSONObject(json);
					JSONObject query = data.getJSONObject("query");
					JSONObject results = query.getJSONObject("results");
					JSONArray rate = results.getJSONArray("rate");
					// Entry 0 is read as code-to-CNY and entry 1 as CNY-to-code, matching the
					// order of the pairs in the query. The date comes from the second entry.
					String THtoCN = rate.getJSONObject(0).getString("Rate");
					String CNtoTH = rate.getJSONObject(1).getString("Rate");
					String date = rate.getJSONObject(1).getString("Date");
					// 任一值为N/A时不更新本地汇率
					if (!"N/A".equals(THtoCN) && !"N/A".equals(CNtoTH) && !"N/A"
							.equals(date)) {
						// The date arrives as month/day/year with unpadded parts. For example, the
						// parts "3" and "7" become "03" and "07", giving year + "0307".
						String[] dates = date.split("/");
						String year = dates[2];
						String month = dates[0];
						String day = dates[1];
						if (month.length() < 2) {
							month = "0" + month;
						}
						if (day.length() < 2) {
							day = "0" + day;
						}
						String newdate = year + month + day;
						SharedPreferences.Editor editor=sPreferences.edit();
						editor.putString(
								"rate_cnth", CNtoTH);
						editor.putString("rate_thcn", THtoCN);
						editor.putString(
								"update_up", newdate);
						// commit writes synchronously, so the initData call below already reads
						// the new rates and date.
						editor.commit();
						// The database row for this currency code receives the same two rates and
						// the new date as the preferences.
						locationInfo info=new locationInfo();
						locationInfo.Exchange exchange=info.exchange;
						exchange.other_to_rmb=THtoCN;
						exchange.rmb_to_other=CNtoTH;
						exchange.updated_at=newdate;
						info.setExchange(exchange);
						db.updateRate(code,info);
					}
					// This is reached even when a value was "N/A", so the screen is refreshed from
					// the stored values after every reply that parses. A missing JSON key throws
					// before this point, and the catch below only prints the error.
					initData();
					// The header and amount then follow the chosen direction and the stored rates.
					calculationRate(editEdt.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored, so the screen keeps the stored or default rates.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击回退按钮
		case R.id.title_back_rel:
			finish();
			break;
		// 点击切换汇率按钮
		case R.id.title_x_rel:
			// false, the initial value, converts CNY to the other currency; true converts the
			// other currency to CNY.
			if (!countryType) {
				countryType = true;
			} else {
				countryType = false;
			}
			addAnim(countryType);
			// The amount is recalculated right away so the result matches the new direction
			// without another edit.
			calculationRate(editEdt.getText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * 添加切换汇率动画
	 * 
	 * @param type
	 *            当前汇率状态
	 */
	private void addAnim(boolean type) {
		// true moves the CNY panel down and the other panel up; false plays the reverse pair.
		if (type) {
			cnRel.startAnimation(cnAnimationDown);
			thRel.startAnimation(thAnimationUp);
		} else {
			thRel.startAnimation(thAnimationDown);
			cnRel.startAnimation(cnAnimationUp);
		}
	}

	/**
	 * 汇率计算
	 * 
	 * @param txt
	 *            原币种编辑框txt文本值
	 */
	private void calculationRate(String txt) {
		String strShowTxt = "";
		// Worked example: with txt "10", countryType false and the default cnth 5.3693, the result
		// is 53.693, shown as "53.69".
		double edt = Double.valueOf(txt.equals("") || txt.equals(".") ? "0"
				: txt);
		double cnth = Double.valueOf(getSharedPreferences(
				"sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("rate_cnth", "5.3693"));
		double thcn = Double.valueOf(getSharedPreferences(
				"sharedPreferencesJson", Context.MODE_PRIVATE)
				.getString("rate_thcn", "0.1864"));
		if (countryType) {
			strShowTxt = String.format("%.2f", edt * thcn);
			hintTxt.setText("1 "+getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
					.getString("currency_code","JPY")+" = " + thcn + " CNY");
		} else {
			strShowTxt = String.format("%.2f", edt * cnth);
			hintTxt.setText("1 CNY = " + cnth + " "+getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE)
			.getString("currency_code","JPY"));
		}
		showTxt.setText(strShowTxt);
	}

	@Override
	public void onResume() {
		// The page start and resume calls here pair with the page end and pause calls in onPause,
		// so time on this screen is measured.
		super.onResume();
		//友盟统计时长
		MobclickAgent.onPageStart(getResources().getString(R.string.rate));
		//友盟统计时长
		MobclickAgent.onResume(this);
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计时长
		MobclickAgent.onPageEnd(getResources().getString(R.string.rate));
		//友盟统计时长
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared database instance obtained in onCreate.
		if(db!=null)
			db.clear();
	}
	
}

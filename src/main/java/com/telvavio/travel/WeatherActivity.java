/*
 * Shows one city's weather: current conditions, a three-day forecast row, a description and a best
 * season, over a blurred city background. onCreate renders the weather JSON cached in preferences
 * through parserJson and inputData. Pulling to refresh, or starting with the isRefresh extra,
 * fetches fresh JSON, rewrites that cache with a timestamp and renders it again, while
 * getLocationInfo fills the description fields on its own. The background is either a bundled
 * drawable or a cached image that a worker thread blurs and passes to the main thread through
 * handler and the shared temp field. Leaving by the location row or by back stores a from_weather
 * flag and sends a message to MainActivity's handler.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.WeatherInfo;
import com.telvavio.tool.FastBlur;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气
 */
public class WeatherActivity extends Activity implements View.OnClickListener {

	/**
	 * Only pulling from the top triggers a refresh. Its spinner is stopped only by the weather
	 * request's callbacks, not by getLocationInfo.
	 */
	private PullToRefreshScrollView sv_weather;

	private TextView tv_city,tv_current_temper,tv_temper, tv_tomorrow_temper,
			tv_aftertomorrow_temper, tv_bigaftertomorrow_temper,
			tv_tomorrow_date, tv_aftertomorrow_date,
			tv_bigaftertomorrow_date,tv_updateTime;
	
	private TextView tv_description,tv_goodtime;

	private ImageView iv_tomorrow_type, iv_aftertomorrow_type,
			iv_bigaftertomorrow_type,iv_type;

	private RelativeLayout rl_location;
	/**
	 * sp holds the selected city ("world_city", "world_id", "chineseName"). sp_json holds the
	 * cached weather response ("weatherinfo"), its fetch time ("update_time") and the
	 * "from_weather" flag.
	 */
	private SharedPreferences sp,sp_json;
	/**
	 * Index 0 is the current condition carrying today's high and low. Later indexes are the
	 * following forecast days. Each parse replaces the whole list.
	 */
	private List<WeatherInfo> infos;
	private TextView no_type,tv_type;
	private RelativeLayout title_back_rel;
	
	private ImageView mainRel;
	
	private SearchWorldDB db;
	private String newWorldCity;
	/**
	 * Folder that setBackground reads "imageurl_<world_id>" files from.
	 */
	private File cacheDir;
	/**
	 * Written by the worker thread in setBackground and read by handler on the main thread. Any
	 * previous bitmap is recycled before it is replaced.
	 */
	private Bitmap temp =null;
	private static final int HANDLER_ENDAN=0;
	/**
	 * Created with the activity on the main thread, so the blurred bitmap is applied to the view
	 * from there rather than from the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case HANDLER_ENDAN:
					if(temp!=null){
								BitmapDrawable bmpDraw = new BitmapDrawable(temp);
								mainRel.setBackgroundDrawable(bmpDraw);
					}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_weather);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Used when external storage is mounted; otherwise the app's internal cache directory
			// is used.
			cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/Android/data/com.android.system"+"/imageBg");
		} else {
			cacheDir = getCacheDir();
		}
		db=SearchWorldDB.getInstance(this);
		sp = getSharedPreferences("theme_style", 0);
		sp_json = getSharedPreferences("json_cache", 0);
		// When true, both network requests start before the cached data is drawn. Their callbacks
		// arrive later, so the cached values show first and are then overwritten.
		boolean isRefresh=getIntent().getBooleanExtra("isRefresh", false);
		initView();
		setBackground();
		if(isRefresh==true){
			getWeatherInfo();
			getLocationInfo(); 
		}
		initData();
	}

	private void initData() {
		// With no cached response the empty default fails to parse, infos comes back empty and
		// inputData shows the no-data view.
		String json = sp_json.getString("weatherinfo", "");
		long updateT=sp_json.getLong("update_time", 0);
		if (infos != null && infos.size() > 0) {
			infos.clear();
		}
		infos = parserJson(json);
		// A zero time means no fetch has been stored yet, or the last one failed, because
		// onFailure writes 0.
		if(updateT==0){
			tv_updateTime.setText("Unknow");
		}else{
			tv_updateTime.setText(Util.friendly_time(updateT));
		}
		inputData();
		getLocationInfo();
	}

	@SuppressWarnings("deprecation")
	private void inputData() {
		// At least two entries are needed: the current condition plus at least one forecast day. A
		// response whose forecast holds only today gives a list of size 1 and shows the no-data
		// view.
		if (infos.size() > 1) {
			// The placeholder appears only when code, temp, high and low are all empty. If any of
			// them is filled, the values are shown.
			if("".equals(infos.get(0).getCode())&&"".equals(infos.get(0).getTemp())
					&&"".equals(infos.get(0).getHigh())&&"".equals(infos.get(0).getLow())){
				no_type.setVisibility(View.VISIBLE);
				iv_type.setVisibility(View.GONE);
				tv_type.setVisibility(View.GONE);
			}else{
				tv_current_temper.setText(Util.f2c(infos.get(0).getTemp()) + "°");
				tv_temper.setText(Util.f2c(infos.get(0).getLow())+"°"+"/" + Util.f2c(infos.get(0).getHigh()) + "°");
				iv_type.setVisibility(View.VISIBLE);
				tv_type.setVisibility(View.VISIBLE);
				iv_type.setBackgroundResource(Util.weatherColorfulIcon(infos.get(0).getCode()));
				tv_type.setText(Util.Code2Chinese(infos.get(0).getCode()));
				no_type.setVisibility(View.GONE);
			}
			// The three-day row is rewritten when any code, high or low in entries 1 to 3 is
			// non-empty. Otherwise the row keeps whatever it showed before.
			// A forecast cut short (fewer than three days ahead) leaves the row as it is too.
			if(infos.size() > 3 && (!"".equals(infos.get(1).getCode())||!"".equals(infos.get(1).getHigh())||!"".equals(infos.get(1).getLow())||
					!"".equals(infos.get(2).getCode())||!"".equals(infos.get(2).getHigh())||!"".equals(infos.get(2).getLow())||
					!"".equals(infos.get(3).getCode())||!"".equals(infos.get(3).getHigh())||!"".equals(infos.get(3).getLow()))){
				tv_tomorrow_temper.setText(Util.f2c(infos.get(1).getLow())+"°"+ "/" + Util.f2c(infos.get(1).getHigh()) + "°");
				iv_tomorrow_type.setBackgroundResource(Util.weatherIcon(infos.get(1).getCode()));
				tv_aftertomorrow_temper.setText(Util.f2c(infos.get(2).getLow())+"°"+ "/"+ Util.f2c(infos.get(2).getHigh()) + "°");
				iv_aftertomorrow_type.setBackgroundResource(Util.weatherIcon(infos.get(2).getCode()));
				tv_bigaftertomorrow_temper.setText(Util.f2c(infos.get(3).getLow())+"°"+ "/"+ Util.f2c(infos.get(3).getHigh()) + "°");
				iv_bigaftertomorrow_type.setBackgroundResource(Util.weatherIcon(infos.get(3).getCode()));
				tv_tomorrow_date.setText("明天");
				tv_aftertomorrow_date.setText(Util.month2num(infos.get(2).getDate()));
				tv_bigaftertomorrow_date.setText(Util.month2num(infos.get(3).getDate()));
			}
			
			// The city label is set only when weather data exists. It comes from "chineseName",
			// not from the queried "world_city".
			tv_city.setText(sp.getString("chineseName", ""));
		} else {
			no_type.setVisibility(View.VISIBLE);
			iv_type.setVisibility(View.GONE);
			tv_type.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the list from the query → results → channel → item path. The item's condition becomes
	 * entry 0 with high and low taken from forecast[0], and forecast[1..n-1] follow in order. For
	 * example, a forecast of 5 days gives 5 entries: the current condition plus 4 later days. Any
	 * missing key or bad JSON ends parsing and returns whatever was added so far.
	 */
	private List<WeatherInfo> parserJson(String json) {
		List<WeatherInfo> weathers = new ArrayList<WeatherInfo>();
		try {
			JSONObject jsonRoot = new JSONObject(json);
			JSONObject jsonQuery = jsonRoot.getJSONObject("query");
			JSONObject jsonResults = jsonQuery.getJSONObject("results");
			if (null != jsonResults && !"".equals(jsonResults)) {
				JSONObject jsonChannel = jsonResults.getJSONObject("channel");
				JSONObject jsonItem = jsonChannel.getJSONObject("item");

				String condition = jsonItem.getString("condition");
				WeatherInfo weatherInfo = JSONUtil.toBean(condition, WeatherInfo.class);
				JSONArray arr = jsonItem.getJSONArray("forecast");

				// If the forecast array is empty this throws before entry 0 is added, so the list
				// stays empty.
				JSONObject today_for = arr.getJSONObject(0);
				weatherInfo.setHigh(today_for.getString("high"));
				weatherInfo.setLow(today_for.getString("low"));

				weathers.add(weatherInfo);
				for (int i = 1; i < arr.length(); i++) {
					WeatherInfo info = JSONUtil.toBean(arr.getString(i), WeatherInfo.class);
					weathers.add(info);
				}
			}
		} catch (Exception e) {
			// Errors are only printed; the caller gets a possibly empty list and never null.
			e.printStackTrace();
		}
		return weathers;
	}

	
	private void initView() {

		tv_city = (TextView) findViewById(R.id.tv_city);
		sv_weather = (PullToRefreshScrollView) findViewById(R.id.sv_weather);
		sv_weather.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		sv_weather.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		sv_weather.getLoadingLayoutProxy().setReleaseLabel("放开以刷新");
		sv_weather.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
		// A refresh resends both requests. Only the weather request affects the cache and the
		// update time.
		sv_weather.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getWeatherInfo();
				getLocationInfo();
			}
		});

		rl_location = (RelativeLayout) findViewById(R.id.rl_location);
		rl_location.setOnClickListener(this);
		title_back_rel= (RelativeLayout) findViewById(R.id.title_back_rel);
		title_back_rel.setOnClickListener(this);
		
		mainRel= (ImageView) findViewById(R.id.main_rel2);
		tv_updateTime= (TextView) findViewById(R.id.tv_updateTime);
		tv_current_temper = (TextView) findViewById(R.id.tv_current_temper);
		tv_temper = (TextView) findViewById(R.id.tv_temper);
		iv_type = (ImageView) findViewById(R.id.iv_type);
		no_type = (TextView) findViewById(R.id.no_type);
		tv_type = (TextView) findViewById(R.id.tv_type);
		
		iv_tomorrow_type = (ImageView) findViewById(R.id.iv_tomorrow_type);
		tv_tomorrow_temper = (TextView) findViewById(R.id.tv_tomorrow_temper);
		tv_tomorrow_date = (TextView) findViewById(R.id.tv_tomorrow_date);

		iv_aftertomorrow_type = (ImageView) findViewById(R.id.iv_aftertomorrow_type);
		tv_aftertomorrow_temper = (TextView) findViewById(R.id.tv_aftertomorrow_temper);
		tv_aftertomorrow_date = (TextView) findViewById(R.id.tv_aftertomorrow_date);

		tv_tomorrow_date = (TextView) findViewById(R.id.tv_tomorrow_date);

		iv_bigaftertomorrow_type = (ImageView) findViewById(R.id.iv_bigaftertomorrow_type);
		tv_bigaftertomorrow_temper = (TextView) findViewById(R.id.tv_bigaftertomorrow_temper);
		tv_bigaftertomorrow_date = (TextView) findViewById(R.id.tv_bigaftertomorrow_date);
		
		tv_description= (TextView) findViewById(R.id.tv_description);
		tv_goodtime= (TextView) findViewById(R.id.tv_goodtime);
	}

	public void getWeatherInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The city comes from "world_city" (default "bangkok") and is placed inside the quoted
		// text of the place lookup. The response JSON has the query/results shape that parserJson
		// reads.
		params.put("q","select * from weather.forecast where woeid in (select woeid from geo.places(1) where text='"
						+ sp.getString("world_city", "bangkok") + "')");
		params.put("format", "json");
		client.get("https://query.yahooapis.com/v1/public/yql", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String json = new String(arg2);
				// The response is cached with the current time before it is parsed, so the next
				// onCreate shows it even if it cannot be parsed.
				SharedPreferences.Editor ed = sp_json.edit();
				ed.putString("weatherinfo", json);
				ed.putLong("update_time", System.currentTimeMillis());
				ed.commit();
				System.out.println("resullt=" + json);
				// infos is not null here because the callbacks run on the main thread after
				// onCreate, where initData has already set it.
				if (infos.size() > 0) {
					infos.clear();
				}
				infos = parserJson(json);
				inputData();
				long updateT=sp_json.getLong("update_time", 0);
				tv_updateTime.setText(Util.friendly_time(updateT));
				sv_weather.onRefreshComplete();
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				sv_weather.onRefreshComplete();
				// A failure erases the cached response and its time. The empty string then parses
				// to an empty list and inputData shows the no-data view. Earlier data is not kept.
				SharedPreferences.Editor ed = sp_json.edit();
				ed.putString("weatherinfo","");
				ed.putLong("update_time", 0);
				ed.commit();
				if (infos.size() > 0) {
					infos.clear();
				}
				String json = sp_json.getString("weatherinfo", "");
				infos = parserJson(json);
				inputData();
				Toast.makeText(WeatherActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
				try {
				    String  rResult = new String(arg2);
				} catch (Exception e) {
					
				}
			}
		});
	}
	/**
	 * Picks the background image. If the stored time for the city in db equals the fixed newDate,
	 * a bundled fuzzy drawable is used. Otherwise a cached image is blurred off the main thread.
	 * The city defaults to "tokyo" here, not "bangkok" as in the requests.
	 */
	private void setBackground() {
		newWorldCity=sp.getString("world_city", "tokyo");
		final String id=sp.getString("world_id", "7");
		String lastDate=db.queryTime(newWorldCity);
		final String newDate="20150422";
		if(newDate.equals(lastDate)){
			// The earlier blurred bitmap is released and the image cleared so the drawable set
			// below is what shows.
			if(temp!=null){
				temp.recycle();
				temp=null;
			}
			mainRel.setImageBitmap(null);
			// Only these nine city keys have a bundled drawable. Any other key leaves the
			// background unchanged.
			if(newWorldCity.equals("phuket")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_phuket_fuzzy));
			}else if(newWorldCity.equals("bangkok")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_bangkok_fuzzy));
			}else if(newWorldCity.equals("chiang_mai")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_chiang_mai_fuzzy));
			}else if(newWorldCity.equals("tokyo")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_tokyo_fuzzy));
			}else if(newWorldCity.equals("seoul")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_seoul_fuzzy));
			}else if(newWorldCity.equals("sydney")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_sydney_fuzzy));
			}else if(newWorldCity.equals("hua_hin")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_hua_hin_fuzzy));
			}else if(newWorldCity.equals("ko_samui")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_ko_samui_fuzzy));
			}else if(newWorldCity.equals("pattaya")){
				mainRel.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_pattaya_fuzzy));
			}
			// temp was just set to null, so handler finds nothing to apply for this message.
			handler.sendEmptyMessage(HANDLER_ENDAN);
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// With "world_id" at its default "7", the file read is cacheDir +
					// "/imageurl_7".
					String fileName="imageurl_"+id;
					String file=cacheDir+"/"+fileName;
					Bitmap bmp=BitmapFactory.decodeFile(file);
					// A missing or undecodable file gives null, and the background stays as it
					// was.
					if(bmp!=null){
						if(temp!=null){
							temp.recycle();
							temp=null;
						}
						// Blurs with radius 10, then frees the source bitmap. Only the blurred
						// copy, kept in temp, is used afterwards.
						temp=FastBlur.init(WeatherActivity.this).doBlur(bmp, 10, false,fileName);
						bmp.recycle();
						Message msg=Message.obtain();
						msg.what=HANDLER_ENDAN;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * Both exits save from_weather to sp_json, send an empty message to MainActivity's handler and
	 * close with the same transition. The location row stores true and sends 3; the back row
	 * stores false and sends 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_location:
			finish();
			overridePendingTransition(R.anim.x_tran_middle, R.anim.x_tran_out);
			MainActivity.getHandler().sendEmptyMessage(3);
			SharedPreferences.Editor ed=sp_json.edit();
			ed.putBoolean("from_weather", true);
			ed.commit();
			break;
		case R.id.title_back_rel:
			SharedPreferences.Editor ed2=sp_json.edit();
			ed2.putBoolean("from_weather", false);
			ed2.commit();
			MainActivity.getHandler().sendEmptyMessage(2);
			finish();
			overridePendingTransition(R.anim.x_tran_middle, R.anim.x_tran_out);
			break;
		}
	}

	/**
	 * Posts the city key ("world_city", default "bangkok") and fills the description and
	 * best-season fields. It does not touch the cache, the update time or the refresh spinner.
	 */
	private void getLocationInfo() {
		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("location_key",sp.getString("world_city", "bangkok"));
		client.post("http://www.trip-api.example/api/weather_infos/detail.json", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String result=new String(arg2);
				try {
					JSONObject json=new JSONObject(result);
					String error=json.getString("error");
					// Fields change only when "error" is "0". Other values, failures and parse
					// errors leave the previous text in place.
					if("0".equals(error)){
					String local=json.getString("local");
					String best_season=json.getString("best_season");
					tv_description.setText(local);
					tv_goodtime.setText(best_season);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				try {
				    String  rResult = new String(arg2);
				} catch (Exception e) {}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the hardware back key the same way as the title back row: from_weather is false
		// and message 2 is sent. Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			SharedPreferences.Editor ed=sp_json.edit();
			ed.putBoolean("from_weather", false);
			ed.commit();
			finish();
			MainActivity.getHandler().sendEmptyMessage(2);
			overridePendingTransition(R.anim.x_tran_middle, R.anim.x_tran_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("weather结束了");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// db is released whenever the screen pauses, not only when it is destroyed.
		if(db!=null){
			db.clear();
		}
	}
}

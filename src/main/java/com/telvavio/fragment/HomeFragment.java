/*
 * Runs the home screen. Views are looked up once in initView, then filled by worker threads, Timer
 * tasks and HTTP callbacks, and every UI change passes through one Handler keyed by message codes.
 * At start-up a worker either opens the guide screen or starts the background fade, and after the
 * guide returns, HANDLER_HOME decides whether to run that fade. The "theme_style" preferences hold
 * the selected city (world_city) and the last applied one (default_world_city). When the two
 * differ as the fragment is shown, onHiddenChanged records the new city and reloads activities,
 * weather and background. Two Timers post carousel steps and clock updates, and each starts only
 * while its task field is null.
 */
package com.telvavio.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telvavio.adapter.MyAdapter;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.ActivitysInfo;
import com.telvavio.model.WeatherInfo;
import com.telvavio.model.locationInfo;
import com.telvavio.tool.FastBlur;
import com.telvavio.travel.BodyMapWebActivity;
import com.telvavio.travel.ExchangeRateActivity;
import com.telvavio.travel.GuideActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.PhoneActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.RaidersActivity;
import com.telvavio.travel.WeatherActivity;
import com.telvavio.travel.actives.ActiveListActivity;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.telvavio.view.FixedSpeedScroller;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页fragment
 * @ClassName: HomeFragment
 *
 */
public class HomeFragment extends Fragment implements OnClickListener,OnPageChangeListener{
	/**
	 * Holds one dot ImageView per carousel page. initViewPager rebuilds it, and onPageSelected
	 * moves the enabled state between dots.
	 */
	private LinearLayout lin_pois;
	private ViewPager viewPager;
	private RelativeLayout rl_weather;
	private RelativeLayout rl_eatfood;
	private RelativeLayout rl_relax_play;
	private RelativeLayout rl_travelhotel;
	private RelativeLayout rl_bodymap;
	private RelativeLayout rl_exchangemoney;
	private RelativeLayout rl_phone911;
	private RelativeLayout rl_travelbook;
	private RelativeLayout rl_locationactivity;
	private ArrayList<View> pagerList;
	/**
	 * Activities parsed from the list response. The list is cleared before each refill, and
	 * initViewPager grows it in place when it holds exactly two entries.
	 */
	private ArrayList<ActivitysInfo> list_activities;
	private ImageView iv_icon_weather;
	private TextView tv_type;
	private TextView tv_current_temper;
	private ImageView iv_high_icon;
	private ImageView iv_low_icon;
	private TextView tv_high_temper;
	private TextView tv_low_temper;
	private ImageView iv_bodymap;
	private Intent intent;
	private ImageView searchImg;
	private TextView tv_cityname;
	private LocationManager lm;
	private ImageView mainRel;
	private ImageView bg_rel;
	private LinearLayout animEnterRel;
	/**
	 * Frame animation taken from iv_bodymap in setAnimation. STOP_ANIMA stops it and shows the
	 * static image.
	 */
	private AnimationDrawable animationDrawable;
	private locationInfo info;
	
	/**更新时间*/
	private TextView tv_time;
	/**更新日期*/
	private TextView tv_date;
	
	/**新世界城市*/
	private String newWorldCity;
	/**上世界城市*/
	private String lastWorldCity;
	private ActionBar actionBar;
	private SearchWorldDB db;
	/**
	 * task/timer drive the clock and task_car/timer_car drive the carousel. A non-null task means
	 * its timer is scheduled, and the stop methods null both fields so the next start schedules
	 * again.
	 */
	private TimerTask task;
	private TimerTask task_car;
	private Timer timer;
	private Timer timer_car;
	private SharedPreferences sp;
	private FixedSpeedScroller scroller;
	/**
	 * Set by getActivitysList and consumed by initViewPager, which resets each flag once it has
	 * added the matching placeholder page.
	 */
	private boolean isNoNet;
	private boolean isNoactivity;
	private boolean isLogin;
	private View view_null;
	/**
	 * Stays true until the first activities request fails or succeeds. On that first failure the
	 * early clear-and-rebuild is skipped.
	 */
	private boolean isFirst;
	public boolean opendwelcome;

	/**
	 * Message codes for the handler below. CAROUSEL_UPDATE and GET_BGPIG both equal 10, and
	 * neither is a case in the switch, so the shared value causes no clash there.
	 */
	protected static final int BEIJINGTIME = 11;
	protected static final int CAROUSEL_UPDATE = 10;
	protected static final int GET_BGPIG = 10;
	protected static final int INTENT_WELCOME_CODE = 17;
	/**
	 * Also used as the request code checked in onActivityResult.
	 */
	protected static final int LAUNCH_ACTIVITY = 9;
	protected static final int STOP_ANIMA = 12;
	private static final int VIEW_MOVE = 19;
	/** 滚动广告handler传递的标识：跳转下一个页面*/
	protected static final int NEXT_PAGER = 4;
	/** 滚动广告更新viewpager标识*/
	protected final int UPDATE_VIEWPAGER = 3;
	
	/**
	 * These codes share one switch with the constants above, so each value used as a case must
	 * stay distinct.
	 */
	private final int HANDLER_GRADIENT = 0;
	private final int HANDLER_GUIDE = 1;
	private final int HANDLER_HOME = 2;
	private final int INTENT_GUIDE_CODE = 30;
	
	/**
	 * Blurred bitmap that mainRel shows. A worker thread in setBackground writes it, and
	 * HANDLER_ENDAN reads it on the handler's thread.
	 */
	private Bitmap temp = null;
	/**
	 * Directory holding the cached background images, chosen in onCreateView.
	 */
	private File cacheDir;
	/**不同城市的换背景handler*/
	private final int HANDLER_ENDAN = 20;
	
	/** 首页轮播路膊(ViewPager)的播放位置 */
	private int previousPosition = 0;

	/**
	 * new Handler() binds to the Looper of the thread that constructs the fragment. Messages from
	 * worker threads and Timer tasks therefore apply their view changes on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void dispatchMessage(android.os.Message msg) {
			// The base dispatch runs first. With no callback and no handleMessage override it does
			// nothing for these messages, so all the work happens in the switch.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case BEIJINGTIME:
				// The string comes from setBeijingTime in "yyyy-MM-dd HH:mm" form. Splitting on
				// the space puts the date at index 0 and the time at index 1.
				String[] times = ((String) msg.obj).split(" ");
				tv_time.setText(times[1]);
				tv_date.setText(times[0]);
				break;
			case UPDATE_VIEWPAGER:
                /** 初始化viewpager*/
				initViewPager();
				break;
			case NEXT_PAGER://轮播图处理
				
				// 对当前活动的图片的position进行默认值初始化
                int currentPosition = viewPager.getCurrentItem();
                // Each carousel tick moves one page forward from wherever the pager currently is,
                // animated over the 1200 ms set on the FixedSpeedScroller in initViewPager.
                currentPosition += 1;
                
                viewPager.setCurrentItem(currentPosition);
				break;
				
			case HANDLER_GRADIENT:
				// The layer behind mainRel is made visible before mainRel fades, so it shows
				// through during the animation.
				bg_rel.setVisibility(View.VISIBLE);
                Animation alphaAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.welcome_alpha_in);
                alphaAnimation.setFillEnabled(true);
                alphaAnimation.setFillAfter(true);
                mainRel.startAnimation(alphaAnimation);
                alphaAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation arg0) {

                            }

                            public void onAnimationRepeat(Animation arg0) {

                            }

                            // The background is swapped only after mainRel finishes its fade. The
                            // selected city is first copied into the newWorldCity field.
                            public void onAnimationEnd(Animation arg0) {
                                SharedPreferences sharedPreferences = getActivity()
                                        .getSharedPreferences("theme_style",
                                                Context.MODE_PRIVATE);
                                newWorldCity = sharedPreferences.getString(
                                        "world_city", "tokyo");
                                setBackground();
                            }
                        });;

				break;
			case HANDLER_GUIDE:
                Intent intentGuide = new Intent(getActivity(), GuideActivity.class);
				// The guide's result returns through onActivityResult with INTENT_GUIDE_CODE,
				// which posts HANDLER_HOME.
				startActivityForResult(intentGuide, INTENT_GUIDE_CODE);
				break;
				
			case HANDLER_HOME:
				SharedPreferences sharedPreferences = getActivity()
                        .getSharedPreferences("theme_style",
                                Context.MODE_PRIVATE);
				// These locals shadow the fields of the same names, so the fields are left
				// unchanged here.
				String lastWorldCity = sharedPreferences.getString(
                        "default_world_city", "");
				String newWorldCity = sharedPreferences.getString(
                        "world_city", "tokyo");
				// Equal keys mean the selected city is already applied. The content is hidden and
				// the chain gaoSiBg → HANDLER_GRADIENT → setBackground → HANDLER_ENDAN reveals it
				// again. When the keys differ, this case does nothing.
				if(lastWorldCity.equals(newWorldCity)){
					animEnterRel.setVisibility(View.GONE);
					gaoSiBg();//默认的蒙层背景
				}
				
				break;
			case HANDLER_ENDAN:
				// temp is null after the bundled-drawable branch of setBackground. The background
				// drawable set there then stays visible.
				if(temp != null){
					mainRel.setImageBitmap(temp);
				}
				// The bitmap shown before is recycled only now that the view no longer draws it.
				if(msg.obj != null){
					((Bitmap) msg.obj).recycle();
				}
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.welcome_alpha_out);
                alphaAnimation2.setFillEnabled(true);
                alphaAnimation2.setFillAfter(true);
                mainRel.startAnimation(alphaAnimation2);
                
                // The content layout is revealed and slides in with main_enter_anim while the
                // background image fades out.
                animEnterRel.setVisibility(View.VISIBLE);
				Animation aa = AnimationUtils.loadAnimation(getActivity(), R.anim.main_enter_anim);
				aa.setFillEnabled(true);
				aa.setFillAfter(true);
				animEnterRel.startAnimation(aa);
				break;
			case STOP_ANIMA:
				animationDrawable.stop();
				iv_bodymap.setImageResource(R.drawable.body_map);
				break;
			case VIEW_MOVE:
				// Plays the same entry animation as HANDLER_ENDAN without touching the background.
				animEnterRel.setVisibility(View.VISIBLE);
				Animation animationEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.main_enter_anim);
				animationEnter.setFillEnabled(true);
				animationEnter.setFillAfter(true);
				animEnterRel.startAnimation(animationEnter);
				break;
				
			case LAUNCH_ACTIVITY:
				// No UI work is tied to this code in the handler.
				break;

			}
		}

	};
	public boolean isStop;
	/**
	 * Started on its own thread by initData. It chooses between the guide and the background fade,
	 * then hands that choice to the handler.
	 */
	Runnable run = new Runnable() {
		
		@Override
		public void run() {
			if(getActivity() == null) return;
			SharedPreferences sp_json = getActivity().getSharedPreferences("sharedPreferencesJson",
					Context.MODE_PRIVATE);
			// With nothing stored the default is -1. Unless getVersionCode also returns -1, the
			// codes differ and the guide opens. Equal codes go straight to the fade.
			int lastCode = sp_json.getInt("version_code",-1);
			int currentCode = MethodUtil.init(getActivity()).getVersionCode();
			if(lastCode!=currentCode){
				handler.sendEmptyMessage(HANDLER_GUIDE);
			}else{
				handler.sendEmptyMessage(HANDLER_GRADIENT);
			}
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These "theme_style" preferences are reused by initData, setAnimation, setBackground and
		// onClick.
		sp = getActivity().getSharedPreferences("theme_style",
                Context.MODE_PRIVATE);
		// With external storage mounted, the background images are read from a fixed folder on it.
		// Otherwise the app's internal cache directory is used. setBackground reads
		// "imageurl_<world_id>" from here.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/com.android.system/" + "imageBg");
		}else{
			cacheDir=getActivity().getCacheDir();
		}
		
		isLogin = sp.getBoolean("isUserLogin", false);
		
		isFirst = true;
		db = SearchWorldDB.getInstance(getActivity());
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		list_activities = new ArrayList<ActivitysInfo>();
		// initView must run first, because initData writes tv_cityname and resizes view_null, and
		// both are found there.
		initView(view);
		initData();
		return view;
	}
	private void setAnimation(){
		// first_anima defaults to true. Tapping the body-map tile stores false, so later resumes
		// show the static image instead of the animation.
		boolean isFirstAnima = sp.getBoolean("first_anima", true);
		iv_bodymap.setImageResource(R.drawable.gif_anim);
		// The cast holds only while gif_anim is an animation-list drawable.
		animationDrawable = (AnimationDrawable)iv_bodymap.getDrawable();
		if(isFirstAnima){
			animationDrawable.start();
		}else{
			animationDrawable.stop();
			iv_bodymap.setImageResource(R.drawable.body_map);
		}
		
	}
	private void initView(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.vp_activity_images);
		
		viewPager.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 阻止外层滚动控件拦截轮播图的滑动
				viewPager.getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false leaves the event to the ViewPager, so it still swipes. The four
				// getParent calls depend on the pager sitting exactly four levels below the
				// scrolling ancestor in fragment_home, so changing that nesting changes which view
				// receives the request.
				return false;
			}
		});
		rl_weather = (RelativeLayout) view.findViewById(R.id.rl_weather);
		rl_weather.setOnClickListener(this);
		iv_icon_weather = (ImageView) view.findViewById(R.id.iv_icon_weather);
		tv_type = (TextView) view.findViewById(R.id.tv_type);
		tv_current_temper = (TextView) view.findViewById(R.id.tv_current_temper);
		iv_high_icon = (ImageView) view.findViewById(R.id.iv_high_icon);
		tv_high_temper = (TextView) view.findViewById(R.id.tv_high_temper);
		iv_low_icon = (ImageView) view.findViewById(R.id.iv_low_icon);
		tv_low_temper = (TextView) view.findViewById(R.id.tv_low_temper);
		
		//更新的时间和日期
		tv_time = (TextView) view.findViewById(R.id.tv_time);
		tv_date = (TextView) view.findViewById(R.id.tv_date);
		
		rl_eatfood = (RelativeLayout) view.findViewById(R.id.rl_eatfood);
		rl_relax_play = (RelativeLayout) view.findViewById(R.id.rl_relax_play);
		rl_travelhotel = (RelativeLayout) view.findViewById(R.id.rl_travelhotel);
		rl_bodymap = (RelativeLayout) view.findViewById(R.id.rl_bodymap);
		iv_bodymap = (ImageView) view.findViewById(R.id.iv_bodymap);
		rl_exchangemoney = (RelativeLayout) view.findViewById(R.id.rl_exchangemoney);
		rl_phone911 = (RelativeLayout) view.findViewById(R.id.rl_phone911);
		rl_travelbook = (RelativeLayout) view.findViewById(R.id.rl_travelbook);
		rl_locationactivity = (RelativeLayout) view.findViewById(R.id.rl_locationactivity);
		
		rl_eatfood.setOnClickListener(this);
		rl_relax_play.setOnClickListener(this);
		rl_travelhotel.setOnClickListener(this);
		rl_bodymap.setOnClickListener(this);
		rl_exchangemoney.setOnClickListener(this);
		rl_phone911.setOnClickListener(this);
		rl_travelbook.setOnClickListener(this);
		rl_locationactivity.setOnClickListener(this);
		lin_pois = (LinearLayout) view.findViewById(R.id.lin_images_pois);
		setScrollView(view);
		mainRel = (ImageView) view.findViewById(R.id.main_rel);
		bg_rel = (ImageView) view.findViewById(R.id.bg_rel);
		animEnterRel = (LinearLayout) view.findViewById(R.id.home_rel);
		// Kept hidden until HANDLER_ENDAN or VIEW_MOVE reveals it with the entry animation.
		animEnterRel.setVisibility(View.GONE);
		
		// The hosting activity must already have set an action bar custom view that contains
		// tv_cityname and view_null. Otherwise these lookups fail.
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		tv_cityname = (TextView) actionBar.getCustomView().findViewById(R.id.tv_cityname);
		
		view_null = actionBar.getCustomView().findViewById(R.id.view_null);
	}
	
	/**
	 * 设置下拉上啦样式
	 */
	private void setScrollView(View view){
		PullToRefreshScrollView home_scroll = (PullToRefreshScrollView) view.findViewById(R.id.home_scroll);
		// Build.VERSION.SDK is the API level as a string. Over-scroll mode exists from level 9, so
		// it is only changed there.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			home_scroll.setOverScrollMode(PullToRefreshScrollView.OVER_SCROLL_NEVER);
		}
		// BOTH allows pulling from the top and the bottom. The null drawable and empty labels
		// below leave the indicators with no icon and no text.
		home_scroll.setMode(PullToRefreshBase.Mode.BOTH);
		home_scroll.getLoadingLayoutProxy().setLoadingDrawable(null);
		home_scroll.getLoadingLayoutProxy(true, false).setPullLabel("");
		home_scroll.getLoadingLayoutProxy(true, false).setReleaseLabel("");
		home_scroll.getLoadingLayoutProxy(false, true).setPullLabel("");
		home_scroll.getLoadingLayoutProxy(false, true).setReleaseLabel("");
	}

	public void initData() {
		// Falls back to the built-in default name when no city name is stored.
		tv_cityname.setText(sp.getString("chineseName", "东京"));
		// Must follow setText, because the bar width is computed from the length of the name just
		// set.
		setHomeBarTextLayout();
		
		// This one Intent is reused by every tile in onClick.
		intent = new Intent();
		// The version check runs off the handler's thread and reports back through messages.
		new Thread(run).start();
		
	}
	public void getWeatherInfo() {
		SharedPreferences sp = this.getActivity().getApplicationContext()
				.getSharedPreferences("theme_style",
						Context.MODE_PRIVATE);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The query text embeds the world_city key (default "tokyo"), and geo.places(1) takes the
		// woeid of the first matching place. The JSON format is requested so parserWeather can
		// read the reply.
		params.put("q","select * from weather.forecast where woeid in (select woeid from geo.places(1) where text='"
						+ sp.getString("world_city", "tokyo")
						+ "')");
		params.put("format", "json");
		client.get("https://query.yahooapis.com/v1/public/yql", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The raw reply is cached under json_cache/"weatherinfo" with update_time.
						// onResume can then redraw the panel without a network call.
						String json = new String(responseBody);
						SharedPreferences sp_json = HomeFragment.this.getActivity().getSharedPreferences("json_cache", Context.MODE_PRIVATE);
						Editor ed = sp_json.edit();
						ed.putString("weatherinfo", json);
						ed.putLong("update_time",System.currentTimeMillis());
						ed.commit();
						System.out.println("resullt=" + json);
						parserWeather(json);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The failure body is read and dropped, so the panel keeps whatever it
						// showed before.
						try {
                            String error_json = new String(responseBody);
                        } catch (Exception e) {
                        }
					}
				});
	}

	private void parserWeather(String json) {
		try {
			// optJSONObject returns null when "results" is absent or is not an object. That case
			// leads to the "?" branch below.
			JSONObject results = (new JSONObject(json)).getJSONObject("query").optJSONObject(
							"results");
			if(results != null && !"".equals(results)){
				JSONObject item = results.getJSONObject("channel").getJSONObject("item");
				String condition = item.getString("condition");
				WeatherInfo weatherInfo = JSONUtil.toBean(condition,
						WeatherInfo.class);
				// The current temperature comes from condition, while today's high and low come
				// from the first forecast entry.
				JSONObject today_for = item.getJSONArray("forecast").getJSONObject(0);
				// The panel is filled when at least one of the four condition fields is not the
				// empty string.
				if (!"".equals(weatherInfo.getCode())
						|| !"".equals(weatherInfo.getTemp())
						|| !"".equals(weatherInfo.getHigh())
						|| !"".equals(weatherInfo.getLow())) {
					tv_type.setText(Util.Code2Chinese(weatherInfo.getCode()));
					tv_current_temper.setText(Util.f2c(weatherInfo.getTemp())
							+ "°");
					tv_high_temper.setText(Util.f2c(today_for.getString("high"))
							+ "°");
					tv_low_temper.setText(Util.f2c(today_for.getString("low"))
							+ "°");
					if (!"".equals(weatherInfo.getCode()) && weatherInfo.getCode() != null) {
						iv_icon_weather.setBackgroundResource(Util
								.weatherIcon(weatherInfo.getCode()));
					}
				}
			}else{
				// A reply without results shows "?" in every field but leaves the icon as it was.
				tv_type.setText("?");
				tv_current_temper.setText("?");
				tv_high_temper.setText("?");
				tv_low_temper.setText("?");
			}
			
		} catch (Exception e) {
			// Any parse failure is caught here and the views keep their text. This includes the
			// empty string onResume passes when nothing is cached.
			e.printStackTrace();
		}
	}
	
	private void initViewPager() {
		// A fresh list is built each time, so earlier page views are discarded along with their
		// adapter.
		pagerList = new ArrayList<View>();
		if(pagerList.size() > 0){
			pagerList.clear();
		}
		if (list_activities.size() > 0) {
			for (int i = 0; i < list_activities.size(); i++) {
				View view = LayoutInflater.from(
						getActivity().getApplicationContext()).inflate(
						R.layout.activity_pager_item, null);
				pagerList.add(view);
			}
		}else{
			// With no activities, the no-network page and the no-activity page are added only if
			// their flag is set. Neither flag gives zero pages, and both give two.
			if (isNoNet) {
				View view = LayoutInflater.from(
						getActivity().getApplicationContext()).inflate(
						R.layout.activity_pager_nonet, null);
				pagerList.add(view);
				isNoNet = false;
			}
			if(isNoactivity){
				View view = LayoutInflater.from(
						getActivity().getApplicationContext()).inflate(
						R.layout.activity_pager_noactivity, null);
				pagerList.add(view);
				isNoactivity = false;
			}
			
		}
		/**
		 * 动态创建小圆点的数目
		 * 
		 */
		lin_pois.removeAllViews();
		previousPosition = 0;
		// A single page gets no dots. Zero pages also gives none, because the loop does not run.
		if(pagerList.size() != 1){//不是一张图片页面
			for (int i = 0; i < pagerList.size(); i++) {
				ImageView iv = new ImageView(getActivity().getApplicationContext());
				iv.setBackgroundResource(R.drawable.home_point_background);
				iv.setEnabled(false);
				iv.setScaleType(ScaleType.FIT_XY);
				// Each dot is a third of activity_horizontal_margin with a sixth as margin on
				// every side. A 48 px dimension gives 16 px dots with 8 px margins.
				int width = (int)((getResources().getDimension(R.dimen.activity_horizontal_margin)/3));
				int hight = (int)((getResources().getDimension(R.dimen.activity_horizontal_margin)/3));
				int margin = (int)((getResources().getDimension(R.dimen.activity_horizontal_margin)/6));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
				lp.setMargins(margin, margin, margin, margin);
				iv.setLayoutParams(lp);
				lin_pois.addView(iv);
			}
		}
		
		// With exactly two activities, both the pages and the list entries are duplicated to four.
		// The dots stay at two, which selects the two-dot branch of onPageSelected.
		if(list_activities.size() == 2){
            for (int i = 0; i < 2; i++) {
				View view = LayoutInflater.from(
						getActivity().getApplicationContext()).inflate(
						R.layout.activity_pager_item, null);
				pagerList.add(view);
			}
			list_activities.add(list_activities.get(0));
			list_activities.add(list_activities.get(1));
		}
	    
	    // A new scroller is installed on every rebuild, so each page change animates over 1200 ms.
	    scroller = new FixedSpeedScroller(getActivity());
		scroller.setScrollDuration(1200);
		scroller.initViewPagerScroll(viewPager);
	    	    
		MyAdapter myAdapter = new MyAdapter(this.getActivity(),
				pagerList, list_activities);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(this);
		if(pagerList.size()>1){
			// Operators run left to right, so the expression is N*5000 - (N*5000 % N) = N*5000.
			// For N = 4 the pager starts at 20000, whose remainder modulo the dot count is 0,
			// matching the first dot.
			int currentItem = pagerList.size() * 10000/ 2 - pagerList.size() * 10000 / 2 % pagerList.size();
			/**设置当前的页面为中间巨大值  + 划动整页的小点数 */
			viewPager.setCurrentItem(currentItem);
			// With two dots, their state comes from preP and nextP in onPageSelected instead.
			if(lin_pois.getChildCount() != 2){
				lin_pois.getChildAt(0).setEnabled(true);
			}
			
			// Does nothing if a carousel timer is already running. onHiddenChanged stops it first
			// so a city change gets a fresh timer.
			setCarouselUpdate();
		}
		
	}
	public void getActivitysList() {
		// Without a network the no-network page is shown immediately. The request below is still
		// sent, and its callback rebuilds the pager again.
		if(!MethodUtil.init(getActivity()).isPhoneNetAvailable()){
			if(list_activities.size()>0){
	        	list_activities.clear();
	        }
	        isNoNet = true;
	        handler.sendEmptyMessage(UPDATE_VIEWPAGER);
		}
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			SharedPreferences sp = getActivity().getSharedPreferences(
					"theme_style", Context.MODE_PRIVATE);
			String newWorldCity = sp.getString("world_city",
					"tokyo");
			// Asks for the entries from 1 to 5 for the selected city, with an empty poi_id.
			params.put("location_key", newWorldCity);
			params.put("poi_id", "");
			params.put("begin", 1);
			params.put("end", 5);
			client.post("http://www.travel-app.example/api/activities/list.json", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
	                        error.printStackTrace();
	                        // On the first failure the list is not cleared here. isFirst is set to
	                        // false just below, so later failures clear it first.
	                        if (!isFirst) {
	                        	list_activities.clear();
		                        handler.sendEmptyMessage(UPDATE_VIEWPAGER);
							}
	                        isNoNet = true;
	                        isFirst = false;
	                        Util.checkNetDiolog(getActivity());
	                        // One rebuild, which shows the no-network page.
	                        handler.removeMessages(UPDATE_VIEWPAGER);
							handler.sendEmptyMessage(UPDATE_VIEWPAGER);
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							// Any reply at all clears both the first-attempt flag and the
							// no-network flag.
							isFirst = false;
							isNoNet = false;
							// A success callback with another status posts no rebuild, so the
							// carousel keeps its old pages.
							if (statusCode == 200) {
								String jsonStr = new String(responseBody);
								System.out.println(jsonStr);
								try {
									if(list_activities.size()>0){
										list_activities.clear();
									}
									JSONObject jsons = new JSONObject(jsonStr);
									// Error "0" means success. The raw reply is cached under
									// json_cache/"json_activity", and each array element becomes
									// an ActivitysInfo through JSONUtil.toBean.
									if("0".equals(jsons.getString("error"))){
										JSONArray  activities = jsons.getJSONArray("activities");
										SharedPreferences sp_json = getActivity().getSharedPreferences("json_cache", Context.MODE_PRIVATE);
										Editor editor = sp_json.edit();
										editor.putString("json_activity", jsonStr);
										editor.commit();
										for (int i = 0; i < activities.length(); i++) {
											 String activity  = activities.getString(i);
											 ActivitysInfo activitysInfo = JSONUtil.toBean(activity, ActivitysInfo.class);
											 list_activities.add(activitysInfo);
										}
									}else if("5".equals(jsons.getString("error"))){
										list_activities.clear();
										isNoactivity = true;
									}else{
										list_activities.clear();
										isNoactivity = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// The rebuild is posted even after a parse exception, using
								// whatever entries were added before it.
								handler.sendEmptyMessage(UPDATE_VIEWPAGER);
							}
						}
					});
		} catch (Exception e) {
		}
	}
	 public void gaoSiBg(){
	    	// Posts HANDLER_GRADIENT from a short worker thread, skipping it once the fragment is
	    	// detached from its activity.
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(getActivity()==null) return;
					Message msg = Message.obtain();
					msg.what = HANDLER_GRADIENT;
					handler.sendMessage(msg);
				}
			}).start();
	    }
	
	private void setBackground(){
		// The background follows default_world_city, the last applied city, not world_city.
		// onHiddenChanged commits that key before calling gaoSiBg for this reason.
		final String city = sp.getString("default_world_city", "");
		final String id = sp.getString("world_id", "");
		System.out.println("time:" + db.queryTime(city));
		//本地图片的简单模糊处理
		if("20150422".equals(db.queryTime(city))){
			// temp is recycled and nulled so HANDLER_ENDAN cannot put it back. The image is then
			// cleared so the background drawable set below is visible.
			if(temp != null){
				temp.recycle();
				temp = null;
			}
			mainRel.setImageBitmap(null);
			if(city.equals("phuket")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_phuket_fuzzy));
			}else if(city.equals("bangkok")){
				mainRel.setImageBitmap(null);
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_bangkok_fuzzy));
			}else if(city.equals("chiang_mai")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_chiang_mai_fuzzy));
			}else if(city.equals("tokyo")){
				mainRel.setImageBitmap(null);
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_tokyo_fuzzy));
			}else if(city.equals("seoul")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_seoul_fuzzy));
			}else if(city.equals("sydney")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_sydney_fuzzy));
			}else if(city.equals("hua_hin")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_hua_hin_fuzzy));
			}else if(city.equals("ko_samui")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_ko_samui_fuzzy));
			}else if(city.equals("pattaya")){
				mainRel.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_pattaya_fuzzy));
			}
			// A city not in this list keeps its earlier background. The message carries no bitmap,
			// so nothing is recycled in HANDLER_ENDAN.
			handler.sendEmptyMessage(HANDLER_ENDAN);
			return;
		}
		// 对缓存的原图片进行模糊处理
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The cached source image is named after world_id inside cacheDir.
				String fileName = "imageurl_" + id;
                String filePath = cacheDir + "/" + fileName;
				Bitmap bmp = null;
				try {
	                bmp = BitmapFactory.decodeFile(filePath);
				} catch (OutOfMemoryError e) {
					BitmapFactory.Options opts = new BitmapFactory.Options();  
					// Options start with inSampleSize 0, so the retry uses 2 and decodes at half
					// width and half height, a quarter of the pixels.
					opts.inSampleSize += 2;  
					bmp = BitmapFactory.decodeFile(filePath, opts);  
				}
				if(bmp == null){
					// A missing or undecodable file ends the thread without sending HANDLER_ENDAN,
					// so neither the fade-out nor the entry animation runs.
					return;
				}
				// Keeps the bitmap mainRel shows now. It may only be recycled after the view has
				// switched to the new one.
				Bitmap shown = temp;
				// The blur runs on this worker thread, with radius 10. The result is handed to the
				// main thread only through HANDLER_ENDAN, with the bitmap it replaces.
				temp = FastBlur.init(getActivity()).doBlur(bmp, 10, false, fileName);
				// The unblurred source is no longer needed once doBlur returns.
				bmp.recycle();
				Message msg = Message.obtain();
				msg.what = HANDLER_ENDAN;
				msg.obj = shown;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Shows the action bar search icon whenever the home screen becomes visible.
			actionBar.getCustomView().findViewById(R.id.actionbar_search_img)
					.setVisibility(View.VISIBLE);
			SharedPreferences sharedPreferences = getActivity()
					.getSharedPreferences("theme_style",
							Context.MODE_PRIVATE);
			String lastWorldCity = sharedPreferences.getString(
					"default_world_city", "");
			String newWorldCity = sharedPreferences.getString(
					"world_city", "bangkok");

			// Differing keys mean the user picked another city while this fragment was hidden.
			if (!lastWorldCity.equals(newWorldCity)) {
				tv_cityname.setText(sharedPreferences.getString(
						"chineseName", "东京"));
				setHomeBarTextLayout();
				Animation animationEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.main_enter_anim);
				animationEnter.setFillEnabled(true);
				animationEnter.setFillAfter(true);
				animEnterRel.startAnimation(animationEnter);
				
				// Committed before gaoSiBg, because setBackground reads default_world_city to
				// choose the new background.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("default_world_city",
						newWorldCity);
				editor.commit();

				// The old timer must be stopped so that initViewPager's call to setCarouselUpdate
				// schedules a new one instead of returning early.
				stopCarouselUpdate();
				// After this reset, the next two-dot selection disables dot 1 and enables dot 0.
				nextP = 0;
				preP = 1;
				getActivitysList();
				getWeatherInfo();
				gaoSiBg();//更换城市时更换蒙层
			}
		}
		

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_GUIDE_CODE:
			tv_cityname.setText(sp.getString(
					"chineseName", "东京"));
			// The content stays hidden until HANDLER_HOME starts the fade chain that reveals it.
			animEnterRel.setVisibility(View.GONE);
			handler.sendEmptyMessage(HANDLER_HOME);
			
			break;
		case LAUNCH_ACTIVITY:
            // Only result code 301 from a request made with LAUNCH_ACTIVITY reloads the carousel.
            if(resultCode == 301){
            	getActivitysList();
            }
            break;

		}
	}

	@Override
	public void onClick(View arg0) {
		// The selected city key, with default "bangkok", selects the URLs and the location_key
		// passed to the screens below.
		String key = getActivity().getSharedPreferences(
				"theme_style", Context.MODE_PRIVATE).getString(
				"world_city", "bangkok");
		switch (arg0.getId()) {
		case R.id.rl_weather:
				// Extras put by one tile remain on the shared Intent for later launches. Only
				// "url" is overwritten each time it is put.
				intent.setClass(getActivity(), WeatherActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.x_tran_in, R.anim.x_tran_middle);
			break;
		case R.id.rl_eatfood://吃翻
			
			// The theme style is stored before ListActivity starts, so it is in place when that
			// screen opens.
			ThemeSetting.init(getActivity().getApplicationContext()).setThemeStyle("eat");
			intent.setClass(getActivity(), ListActivity.class);
			startActivity(intent);
			
			break;
		case R.id.rl_relax_play://休闲
			ThemeSetting.init(getActivity().getApplicationContext()).setThemeStyle("play");
			intent.setClass(getActivity(), ListActivity.class);
			startActivity(intent);
			
			break;
			
		case R.id.rl_travelhotel://住宿
			ThemeSetting.init(getActivity().getApplicationContext()).setThemeStyle("stay");
			intent.setClass(getActivity(), ListActivity.class);
			startActivity(intent);
			break;
			
		case R.id.rl_bodymap://环游地图
			
			 lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			 Editor ed = sp.edit();
			 // Recorded on the first tap, so setAnimation shows the static image from the next
			 // resume on.
			 ed.putBoolean("first_anima", false);
			 ed.commit();
			 // With GPS off, Util.openGPS runs instead of opening the map screen.
			 if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				 Util.openGPS(getActivity());
			 }else{
				 intent.setClass(getActivity(), BodyMapWebActivity.class);
				 startActivity(intent);
			 }
			break;
			
		case R.id.rl_exchangemoney://汇率
			intent.setClass(getActivity(), ExchangeRateActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_phone911://电话
			intent.setClass(getActivity(), PhoneActivity.class);
			intent.putExtra("url", db.queryHelpURL(key));
			startActivity(intent);
			break;
			
		case R.id.rl_travelbook://旅行手册
			intent.setClass(getActivity(), RaidersActivity.class);
			intent.putExtra("url", db.queryGuideURL(key));
			startActivity(intent);
			break;
			
		case R.id.rl_locationactivity://所在地的活动
			intent.setClass(getActivity(), ActiveListActivity.class);
			intent.putExtra("location_key", key);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onResume() {
        super.onResume();
        // Reapplied on each resume so a tap on the body-map tile takes effect on return.
        this.setAnimation();
        isLogin = sp.getBoolean("isUserLogin", false);
        // Paired with onPageEnd in onPause under the same string resource.
        MobclickAgent.onPageStart(getResources().getString(R.string.home));
        // Redraws the weather panel from the cached reply. With nothing cached, the empty string
        // is caught inside parserWeather.
        String json = getActivity().getSharedPreferences("json_cache", Context.MODE_PRIVATE).getString("weatherinfo", "");
        parserWeather(json);
    }

	@Override
	public void onStop() {
		super.onStop();
	}
	

    @Override
    public void onPause() {
        super.onPause();
        MethodUtil.init(getActivity()).clear();
        MobclickAgent.onPageEnd(getResources().getString(R.string.home));
    }

    private void stopCarouselUpdate() {
		// Cancels both the task and its Timer, then nulls them so setCarouselUpdate will schedule
		// again.
		if (task_car != null && timer_car != null) {
			task_car.cancel();
			timer_car.cancel();
			task_car = null;
			timer_car = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	
	int preP = 0;
	int nextP = 1;

	@Override
	public void onPageSelected(int position) {
		
		if(lin_pois.getChildCount() != 2){
			
			// The position is reduced to a dot index. With three dots, position 15001 gives 1, so
			// dot 1 is enabled and the last enabled dot is disabled.
			int newPosition = position % lin_pois.getChildCount();
			try {
				// Failures while switching dots are ignored, which leaves the dots as they were.
				lin_pois.getChildAt(previousPosition).setEnabled(false);
				lin_pois.getChildAt(newPosition).setEnabled(true);
				previousPosition = newPosition;
			} catch (Exception e) {
			}
		}else{//当只有两个itme时，布局转换，与图片一一对应
			try {
				// The two dots alternate on every selection, whatever the swipe direction. From
				// preP 0 and nextP 1, the first change disables dot 0 and enables dot 1, and the
				// next does the reverse.
				lin_pois.getChildAt(preP % 2).setEnabled(false);
				lin_pois.getChildAt(nextP % 2).setEnabled(true);
				preP++;
				nextP++;
			} catch (Exception e) {
			}
		}
		
	}


	/**更新实时北京时间*/
	public void setBeijingTime(){
		// Starts the clock timer only once. stopBeijingTime must run before a later call can
		// schedule it again.
		if(task == null){
			task = new TimerTask(){
				private long ld;

				@Override
				public void run() {
					try {
						URL url = new URL("http://open.baidu.com/special/time/");
						URLConnection uc = url.openConnection();
						uc.connect();
						TimeZone time = TimeZone.getTimeZone("GMT+8");// 取得北京时区
						// setDefault changes the time zone for the whole process. The
						// SimpleDateFormat created afterwards therefore formats in GMT+8.
						TimeZone.setDefault(time);
						// getDate returns the reply's Date header in milliseconds, or 0 when the
						// header is missing.
						ld = uc.getDate();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// ld lives in the task and survives between runs. After a reply at 10:00 it
					// holds 10:01, so a failed request a minute later still shows 10:01.
					if(ld != 0){
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
						        "yyyy-MM-dd HH:mm");
						String date = sDateFormat.format(new Date(ld));
						ld += 60*1000;
						Message msg = Message.obtain();
						msg.what = BEIJINGTIME;
						msg.obj = date;
						handler.sendMessage(msg);// 更新时间
					}
				}
				
			};
			timer = new Timer();
			// The first run starts immediately, then one runs every 60000 ms.
			timer.schedule(task, 0, 60 * 1000);// 每1分钟更新一次
		}
	}
	
	/**滚动广告更新*/
	public void setCarouselUpdate(){
		if(task_car == null){
			task_car = new TimerTask(){
				@Override
				public void run() {
					// Runs on the Timer thread, so it only posts to the handler and leaves the
					// pager untouched.
					handler.sendEmptyMessage(NEXT_PAGER);
				}
			};
			
			timer_car = new Timer();
			// The first step comes 4000 ms after scheduling, then one every 4000 ms.
			timer_car.schedule(task_car, 4000, 4000);// 4秒后更新一次
		}
	}
	
	/**停止滚动广告更新*/
	public void stopCarouseUpdate(){
		// Same steps as stopCarouselUpdate: cancel, then null both fields so a later start works.
		if(task_car != null && timer_car != null){
			task_car.cancel();
			timer_car.cancel();
			task_car = null;
			timer_car = null;
		}
	}

	/**停止请求北京时间更新*/
	public void stopBeijingTime(){
		// Cancels the clock timer and nulls both fields, so setBeijingTime can start it again.
		if(task != null && timer != null){
			task.cancel();
			timer.cancel();
			task = null;
			timer = null;
		}
	}
	private void setHomeBarTextLayout(){
		int size = tv_cityname.getText().toString().length();
		LayoutParams lp = (LayoutParams) view_null.getLayoutParams();
		// The spacer width shrinks by 10 dp per character past two. A 4-character name gives 120 -
		// 20 = 100 dp. A name of 14 or more gives 0 or less, and names under 2 characters keep the
		// old width.
		int width = 120 - (size - 2) * 10;
		if(size >= 2 && width > 0){
			lp.width = Util.dip2px(getActivity(), width);
		}
		view_null.setLayoutParams(lp);
	}
}

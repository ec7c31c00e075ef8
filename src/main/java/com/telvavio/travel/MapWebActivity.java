/*
 * Shows points of interest as map markers with a swipeable card pager in a sliding panel, in a
 * mode picked by the launching intent's flags (101, 102, 103 or anything else). Each mode fills
 * `list` in its own way: from the shared Const.list, from the JSON array saved under "list_json",
 * or from a POST search around the map centre. The HandlerCodeInit message then builds the panel,
 * the pager and the markers. `list` and `items` are kept index-aligned, so a pager position, a
 * tapped marker index and the highlight in initIcon all refer to the same entry. Leaving the
 * screen hands the last search state back to the caller as a result.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.adapter.MyPagerAdapter;
import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.tool.MyLocation;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.view.MyLoading;
import com.telvavio.view.SlidingLayer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mutu.mapapi.DefaultResourceProxyImpl;
import com.mutu.mapapi.ResourceProxy;
import com.mutu.mapapi.tileprovider.BitmapPool;
import com.mutu.mapapi.util.GeoPoint;
import com.mutu.mapapi.views.MapView;
import com.mutu.mapapi.views.overlay.ItemizedIconOverlay;
import com.mutu.mapapi.views.overlay.Overlay;
import com.mutu.mapapi.views.overlay.OverlayItem;
import com.mutu.mapapi.views.overlay.mylocation.MyLocationNewOverlay;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change, marker-gesture and map-touch listener, so every callback
 * below shares the fields declared here.
 */
public class MapWebActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener,
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem>,
		Overlay.OnTounchMapViewListener {

	private ImageView guidePageImg;

	private ImageView eatImg;
	private ImageView hotelImg;
	private ImageView travelImg;
	private RelativeLayout hotelRel;
	private RelativeLayout eatRel;
	private RelativeLayout travelRel;

	/**
	 * Mode code read from the intent flags: 101 browses by category, 102 shows a single saved
	 * place, 103 shows the caller's own list, and any other value is a search-around entry.
	 */
	private int flag;

	/**
	 * Map centre captured when the last centre search starts; the back button returns it together
	 * with centerLng.
	 */
	private float centerLat;

	private float centerLng;

	private ImageView locationImg;// 定位

	private MyLocationNewOverlay locationOverlay;// 定位覆盖图

	private ItemizedIconOverlay<OverlayItem> overlay;// 兴趣点

	private String listJson;

	private LinearLayout backLin;

	private LinearLayout listLin;

	private ImageView refreshImg;

	private MapView mapview;

	/**
	 * Becomes true once a centre search has been started, so the caller can tell whether the user
	 * searched.
	 */
	private boolean mapClick;

	/**
	 * Raw response body of the last centre search; it is reset to "" when the device is offline or
	 * the request fails.
	 */
	private String mapJson = "";

	private String name = "";

	private String category = "";

	/**
	 * When true, the first locate zooms the map to level 10; only mode 103 sets it to false.
	 */
	private boolean isScaleZoom_location;

	/**
	 * Category searched by refresh and returned to the caller: 0 eat, 1 stay, 2 play.
	 */
	private int onClickType;

	private LinearLayout bottomSelectLin;

	private RelativeLayout titleRel;

	private TextView titleTxt;

	private SharedPreferences sp;

	private String private_token;

	private MyLoading myLoading;

	private MyLocation myLocation;

	/**
	 * In modes 101 and 103 this is the same object as Const.list (or a new empty list when that is
	 * null), so clearing it here also clears Const.list.
	 */
	private ArrayList<ServerPoisInfo> list;

	/**
	 * Overlay markers, where item i marks list entry i; initMap appends to it, so callers clear it
	 * before a rebuild.
	 */
	private ArrayList<OverlayItem> items;

	private ArrayList<View> pagerList = new ArrayList<View>();

	private ViewPager viewPager;

	private MyPagerAdapter myPagerAdapter;

	private SlidingLayer mSlidingLayer;

	private final int HandlerCodeInit = 0;

	private int linHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_web);
		sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		private_token = sp.getString("private_token", "");
		// Callers put the mode number in the intent flags, the same way onClick launches
		// ListActivity with 104.
		flag = getIntent().getFlags();
		// initView must run first because initData reads and changes the views it looks up.
		initView();
		initData();
	}

	private void initView() {
		titleRel = (RelativeLayout) findViewById(R.id.map_web_title_rel);
		titleTxt = (TextView) findViewById(R.id.map_web_title_txt);
		bottomSelectLin = (LinearLayout) findViewById(R.id.map_web_select_lin);
		hotelRel = (RelativeLayout) findViewById(R.id.map_web_hotel_rel);
		eatRel = (RelativeLayout) findViewById(R.id.map_web_eat_rel);
		travelRel = (RelativeLayout) findViewById(R.id.map_web_travel_rel);
		backLin = (LinearLayout) findViewById(R.id.map_web_back_lin);
		listLin = (LinearLayout) findViewById(R.id.map_web_list_lin);
		refreshImg = (ImageView) findViewById(R.id.map_web_refresh);
		locationImg = (ImageView) findViewById(R.id.map_web_location);
		hotelImg = (ImageView) findViewById(R.id.map_web_hotel_img);
		eatImg = (ImageView) findViewById(R.id.map_web_eat_img);
		travelImg = (ImageView) findViewById(R.id.map_web_travel_img);
		guidePageImg = (ImageView) findViewById(R.id.map_guide_page_img);
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
		viewPager = (ViewPager) findViewById(R.id.map_view_pager);
		// 不管哪个都可以返回
		backLin.setOnClickListener(this);
		// Every listener except back is attached only if the network is up at creation, so an
		// offline screen can only go back.
		if (MethodUtil.init(MapWebActivity.this).isPhoneNetAvailable()) {

			refreshImg.setOnClickListener(this);

			listLin.setOnClickListener(this);

			guidePageImg.setOnClickListener(this);
			hotelRel.setOnClickListener(this);
			eatRel.setOnClickListener(this);
			travelRel.setOnClickListener(this);

			locationImg.setOnClickListener(this);
		}

		mapview = (MapView) findViewById(R.id.mapview);
		mapview.setMultiTouchControls(true);
		mapview.setBuiltInZoomControls(false);
		mapview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		mapview.setVerticalScrollBarEnabled(true);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		myLoading = new MyLoading(this);
		myLocation = new MyLocation(this);
		items = new ArrayList<OverlayItem>();
		// 我的地图列表进入
		if (flag == 103) {
			listLin.setVisibility(View.GONE);
			refreshImg.setVisibility(View.GONE);
			bottomSelectLin.setVisibility(View.GONE);
			titleRel.setBackgroundColor(getResources().getColor(
					R.color.common_bg));
			titleTxt.setText("我的地图");
			isScaleZoom_location = false;
			// This shares the Const.list object, so later clear() and add() calls on `list` are
			// seen by other screens that hold it.
			list = Const.list != null ? (ArrayList<ServerPoisInfo>) Const.list : new ArrayList<ServerPoisInfo>();
			if (list != null && list.size() == 0) {
				mSlidingLayer.setVisibility(View.INVISIBLE);
			} else if (list != null && list.size() > 0) {
				category = list.get(0).getCategory();
			}
			// Waits 20 ms, then posts the init message through the panel's UI queue, so
			// initSlidingLayer runs on the UI thread after a short delay and can read view
			// heights.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSlidingLayer.post(() -> handler.sendEmptyMessage(HandlerCodeInit));
				}
			}).start();

		}
		// 周边进入
		else if (flag == 102) {
			listLin.setVisibility(View.GONE);
			list = new ArrayList<ServerPoisInfo>();
			isScaleZoom_location = true;
			// 读取保存的列表json串
			listJson = MethodUtil.init(this).getDataShared("list_json");
			if (!"".equals(listJson)) {
				try {
					JSONArray jsonArray = new JSONArray(listJson);
					category = jsonArray.getJSONObject(0).get("category")
							.toString();
					name = jsonArray.getJSONObject(0).get("name").toString();
					if (jsonArray.length() == 0) {
						mSlidingLayer.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("tags", listJson);
				// Parses the saved array off the UI thread; `run` then sends HandlerCodeInit,
				// which in this mode draws only the first entry via initDetailsMap.
				new Thread(run).start();
			}
			ThemeSetting.init(getApplicationContext()).setTitleTheme(titleRel,
					category);
			titleTxt.setText(name);
			// In this mode the panel stays hidden whatever the list holds.
			mSlidingLayer.setVisibility(View.INVISIBLE);
			refreshImg.setVisibility(View.GONE);
		}

		// 正常地图可移动的那种
		else if (flag == 101) {
			isScaleZoom_location = true;
			list = Const.list != null ? (ArrayList<ServerPoisInfo>) Const.list : new ArrayList<ServerPoisInfo>();
			if (list != null && list.size() == 0) {
				mSlidingLayer.setVisibility(View.INVISIBLE);
			} else if (list != null && list.size() > 0) {
				category = list.get(0).getCategory();
			}
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSlidingLayer.post(() -> handler.sendEmptyMessage(HandlerCodeInit));
				}
			}).start();
			listLin.setVisibility(View.GONE);
			SharedPreferences sharedPreferences = getSharedPreferences(
					"theme_style", MODE_PRIVATE);
			// Restores the tab last chosen in mode 101; setLabelState writes this "type" key.
			String strLabelType = sharedPreferences.getString("type", "");
			if (strLabelType.equalsIgnoreCase("eat")) {
				setLabelState(0);
			} else if (strLabelType.equalsIgnoreCase("stay")) {
				setLabelState(1);
			} else if (strLabelType.equalsIgnoreCase("play")) {
				setLabelState(2);
			}

			boolean isGuidePage = sharedPreferences.getBoolean(
					"isMapGuidePage", false);

			// The guide image shows until it is tapped once, and that tap stores isMapGuidePage as
			// true in onClick.
			if (!isGuidePage) {
				guidePageImg.setVisibility(View.VISIBLE);
			}
		}
		// 搜索周边进入（HttpUtil）
		else {
			list = new ArrayList<ServerPoisInfo>();
			listJson = MethodUtil.init(this).getDataShared("list_json");
			// Here `run` is posted to the panel's queue, so the saved JSON is parsed on the UI
			// thread rather than on a new thread.
			mSlidingLayer.post(run);
			setLabelState(0);
		}
		// In the search-around mode `category` is still "", so onClickType keeps its default of 0,
		// which matches setLabelState(0) above.
		initOnClickType(category);

	}

	// 根据类别设置点击类型
	private void initOnClickType(String category) {
		// A category that matches none of the three leaves onClickType unchanged; equalsIgnoreCase
		// makes "EAT" match too.
		if (category.equalsIgnoreCase("eat")) {
			onClickType = 0;
		} else if (category.equalsIgnoreCase("stay")) {
			onClickType = 1;
		} else if (category.equalsIgnoreCase("play")) {
			onClickType = 2;
		}

	}

	/**
	 * Sizes the panel to fill the window below the title. For example, with a 1920 px window, a
	 * 144 px title and a 72 px status bar, the height is 1920 - 144 - 72 = 1704.
	 */
	private void initSlidingLayer() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int winHeight = getWindowManager().getDefaultDisplay().getHeight();
		int bottomHeight = bottomSelectLin.getHeight();
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayer
				.getLayoutParams();
		mSlidingLayer.setStickTo(-5);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		rlp.height = winHeight - titleRel.getHeight() - statusBarHeight;
		Log.e("height", winHeight + "////" + titleRel.getHeight() + "//"
				+ linHeight + "//" + bottomHeight + "//" + statusBarHeight);
		// Mode 103 has no bottom tab bar, so it gets a smaller offset: with a 144 px title this is
		// 288 instead of 432.
		if (flag == 103) {
			mSlidingLayer.setOffsetWidth(titleRel.getHeight() * 2);
		} else {
			mSlidingLayer.setOffsetWidth(titleRel.getHeight() * 3);
		}
		mSlidingLayer
				.setOnInteractListener(new SlidingLayer.OnInteractListener() {
					// Opening the panel hides the tab bar and broadcasts isVisable=true under the
					// action "com.telvavio.isVisiable"; onClose reverses both.
					@Override
					public void onOpen() {
						if (flag != 103) {
							bottomSelectLin.setVisibility(View.GONE);
						}
						Intent intent = new Intent("com.telvavio.isVisiable");
						intent.putExtra("isVisable", true);
						sendBroadcast(intent);
					}

					@Override
					public void onClose() {
						if (flag != 103) {
							bottomSelectLin.setVisibility(View.VISIBLE);
						}
						Intent intent = new Intent("com.telvavio.isVisiable");
						intent.putExtra("isVisable", false);
						sendBroadcast(intent);
					}

					@Override
					public void onOpened() {

					}

					@Override
					public void onClosed() {

					}
				});

		mSlidingLayer.setLayoutParams(rlp);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			int xLast;
			int yLast;
			int xDistance;
			int yDistance;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					xLast = (int) event.getX();
					yLast = (int) event.getY();
					break;
				// Compares the up point with the down point. Example: down at y=500, up at y=380,
				// with x moved 20: y is -120, which is below -80 and larger than |x|, so a closed
				// panel opens.
				case MotionEvent.ACTION_UP:
					xDistance = (int) event.getX();
					yDistance = (int) event.getY();
					int x = xDistance - xLast;
					int y = yDistance - yLast;

					/*
					 * 下部滑动事件
					 */
					if (!mSlidingLayer.isOpened()) {
						if (y > 80 && Math.abs(y) > Math.abs(x)) {
							mSlidingLayer.closeLayer(true);
						} else if (y < -80 && Math.abs(y) > Math.abs(x)) {
							mSlidingLayer.openLayer(true);
						}
					}
					break;
				}
				// Returns false so the pager still receives the touch and can page horizontally.
				return false;
			}
		});

	}

	/**
	 * The adapter is built once around the list object; later calls only notify it, which works
	 * because `list` is mutated in place and never reassigned after initData.
	 */
	private void initViewPager(ArrayList<ServerPoisInfo> list) {
		if (myPagerAdapter == null) {
			myPagerAdapter = new MyPagerAdapter(this, list);
			viewPager.setAdapter(myPagerAdapter);
		} else {
			myPagerAdapter.notifyDataSetChanged();
		}
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Used only in mode 102. It draws the first entry with a detail marker at zoom 14 and passes a
	 * null gesture listener, so taps on it never reach onItemSingleTapUp.
	 */
	private void initDetailsMap() {

		ArrayList<OverlayItem> items_detail = new ArrayList<OverlayItem>();
		if (list != null && list.size() != 0) {
			// The lat and lon strings must parse as doubles, otherwise Double.parseDouble throws
			// NumberFormatException.
			ServerPoisInfo info = list.get(0);
			GeoPoint gp = new GeoPoint(Double.parseDouble(info.getLat()),
					Double.parseDouble(info.getLon()));
			OverlayItem item = new OverlayItem("", "", gp);
			if ("eat".equals(info.getCategory())) {
				item.setMarker(getResources().getDrawable(
						R.drawable.eat_map_detail));
			} else if ("stay".equals(info.getCategory())) {
				item.setMarker(getResources().getDrawable(
						R.drawable.stay_map_detail));
			} else if ("play".equals(info.getCategory())) {
				item.setMarker(getResources().getDrawable(
						R.drawable.play_map_detail));
			}
			items_detail.add(item);
			ResourceProxy proxy = new DefaultResourceProxyImpl(MapWebActivity.this);
			ItemizedIconOverlay<OverlayItem> overlay_details = new ItemizedIconOverlay<OverlayItem>(
					items_detail, null, proxy);
			mapview.getOverlayManager().add(overlay_details);
			mapview.getController().setZoom(14);
			mapview.getController().setCenter(items_detail.get(0).getPoint());
		}
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		if (list != null && list.size() != 0) {
			for (int j = 0; j < list.size(); j++) {
				ServerPoisInfo info = list.get(j);
				GeoPoint gp = new GeoPoint(Double.parseDouble(info.getLat()),
						Double.parseDouble(info.getLon()));
				OverlayItem item = new OverlayItem("", "", gp);
				items.add(item);
			}
			// Highlights the first marker so that it matches pager page 0, which initViewPager
			// selects.
			initIcon(0);
		}

		// The overlay is created once and reused; later searches empty it with removeAllItems and
		// refill it here.
		if (overlay != null) {
			overlay.addItems(items);
		} else {
			overlay = new ItemizedIconOverlay<OverlayItem>(
					MapWebActivity.this, items, this);
			mapview.getOverlayManager().add(overlay);
		}
		overlay.setTounchMapViewListener(this);
		// Fits the map to the markers' bounding box. For example, points (30.1,120.2) and
		// (30.3,120.0) give lat 30.1–30.3 and lon 120.0–120.2, and the map centres on the point
		// that zoomToSpan returns.
		if (items.size() > 0) {
			double min_lat = items.get(0).getPoint().getLatitude();
			double max_lat = items.get(0).getPoint().getLatitude();
			double min_lon = items.get(0).getPoint().getLongitude();
			double max_lon = items.get(0).getPoint().getLongitude();
			for (int i = 0; i < items.size(); i++) {
				double lat = items.get(i).getPoint().getLatitude();
				double lon = items.get(i).getPoint().getLongitude();
				if (lat < min_lat) {
					min_lat = lat;
				}
				if (lat > max_lat) {
					max_lat = lat;
				}
				if (lon < min_lon) {
					min_lon = lon;
				}
				if (lon > max_lon) {
					max_lon = lon;
				}
			}
			GeoPoint point = mapview.getController().zoomToSpan(max_lat,
					max_lon, min_lat, min_lon);
			mapview.getController().setCenter(point);
		} else {
			// With no markers the map falls back to zoom 2, a near world view.
			mapview.getController().setZoom(2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Returns the search flag, response JSON, centre and category so the caller can show the
		// same results.
		case R.id.map_web_back_lin:// 返回结果
			Intent intent = new Intent();
			intent.putExtra("map_click", mapClick);
			intent.putExtra("map_json", mapJson);
			intent.putExtra("centerLat", centerLat);
			intent.putExtra("centerLng", centerLng);
			intent.putExtra("clickType", onClickType);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.map_web_location:
			myLocation();
			break;
		case R.id.map_web_refresh:
			addMarkersOfCenter(onClickType);
			break;
		case R.id.map_web_list_lin:
			Intent intentList = new Intent(MapWebActivity.this,
					ListActivity.class);
			intentList.setFlags(104);
			// Opens the list screen with mode flag 104 and request code 4.
			startActivityForResult(intentList, 4);
			break;
		// Each category tab stores its type, restyles the tabs and title, then searches around the
		// current map centre.
		case R.id.map_web_eat_rel:
			onClickType = 0;
			setLabelState(0);
			addMarkersOfCenter(onClickType);
			break;
		case R.id.map_web_hotel_rel:
			onClickType = 1;
			setLabelState(1);
			addMarkersOfCenter(onClickType);
			break;
		case R.id.map_web_travel_rel:
			onClickType = 2;
			setLabelState(2);
			addMarkersOfCenter(onClickType);
			break;
		case R.id.map_guide_page_img:
			SharedPreferences sharedPreferences = getSharedPreferences(
					"theme_style", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isMapGuidePage", true);
			editor.commit();
			guidePageImg.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * 定位
	 */
	private void myLocation() {
		// A null location does nothing. The location overlay is created and centred only the first
		// time, so later taps just clear the highlight and hide the panel.
		Location location = myLocation.getLocation();
		if (location != null) {
			initIcon(-1);
			if (locationOverlay == null) {
				// 定位覆盖物
				locationOverlay = new MyLocationNewOverlay(MapWebActivity.this,
						mapview);
				locationOverlay.enableMyLocation();
				GeoPoint point = new GeoPoint(location);
				mapview.getController().setCenter(point);
				if (isScaleZoom_location) {
					mapview.getController().setZoom(10);
				}
				mapview.getOverlayManager().add(locationOverlay);
			}
			if (mSlidingLayer != null) {
				mSlidingLayer.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * 刷新地图
	 * 
	 * @param type
	 *            数字为0:美食，1：酒店,2:娱乐
	 */
	private void addMarkersOfCenter(int type) {
		// When offline, the old results are cleared and published as empty, and the request below
		// is still sent.
		if (!MethodUtil.init(getApplicationContext()).isPhoneNetAvailable()) {
			Toast.makeText(this, "网络不给力，请稍后重试！", Toast.LENGTH_SHORT).show();
			if (list.size() > 0) {
				list.clear();
				items.clear();
			}
			mapJson = "";
			Const.list = list;
		}

		BitmapPool.getInstance().clearBitmapPool();
		if (overlay != null) {
			overlay.setFocus(null);
		}
		myLoading.showProgress();
		mapClick = true;
		// The centre is captured before the request; these are the values the back button returns.
		centerLng = (float) mapview.getMapCenter().getLongitude();
		centerLat = (float) mapview.getMapCenter().getLatitude();

		String url = "https://www.maps.example/api/pois/map_center_search.json";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		HttpEntity httpEntery = null;
		// The body looks like
		// {"category":"eat","center":{"lon":…,"lat":…},"delta":{"lon":0.02,"lat":0.02}}; a type
		// outside 0–2 leaves out category, and the token is added only when it is non-empty.
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonLatLon = new JSONObject();
		JSONObject jsonDelta = new JSONObject();
		try {
			jsonLatLon.put("lon", centerLng);
			jsonLatLon.put("lat", centerLat);
			jsonDelta.put("lon", 0.02);
			jsonDelta.put("lat", 0.02);
			if (type == 0) {
				paramsJson.put("category", "eat");
			} else if (type == 1) {
				paramsJson.put("category", "stay");
			} else if (type == 2) {
				paramsJson.put("category", "play");
			}
			paramsJson.put("center", jsonLatLon);
			paramsJson.put("delta", jsonDelta);
			Log.i("center---asxawawx", paramsJson.toString());
			if (private_token != null && !"".equals(private_token)) {
				paramsJson.put("private_token", private_token);
			}
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(MapWebActivity.this, url, httpEntery, "application/json",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The loader is dismissed first, so it closes even when parsing below
						// throws.
						myLoading.dissmiss();
						String json = new String(responseBody);
						Log.i("Success", json);
						mapJson = json;
						try {
							JSONObject jsonObject = new JSONObject(json);
							String error = jsonObject.getString("error");
							// An "error" value of "0" means results. A response without an "error"
							// key throws JSONException, which is caught, and the map keeps its old
							// state.
							if ("0".equals(error)) {
								if (list.size() > 0) {
									list.clear();
									items.clear();
									if (overlay != null) {
										overlay.removeAllItems();
									}
								}
								JSONArray jsonArray = jsonObject
										.getJSONArray("pois");
								// Saves the new array under list_json, which the search-around and
								// mode 102 entries read on a later launch.
								MethodUtil
										.init(getApplicationContext())
										.saveDataShared("list_json",
												jsonArray.toString());
								for (int i = 0; i < jsonArray.length(); i++) {
									ServerPoisInfo serverPoisInfo = JSONUtil
											.toBean(jsonArray.get(i)
													.toString(),
													ServerPoisInfo.class);
									list.add(serverPoisInfo);
									Log.i("url", serverPoisInfo.getImg_urls()
											.size() + "");
								}
								initViewPager(list);
								// Publishes the refreshed list before initMap rebuilds the
								// markers, so `items` stays aligned with `list`.
								Const.list = list;
								Log.e("jsonArray", jsonArray.toString());
								JSONUtil.jsonToJSON(list);
								initMap();
								if (!mSlidingLayer.isShown()) {
									mSlidingLayer.setVisibility(View.VISIBLE);
								}
							} else {

								// For any non-zero error the saved list, the shared list and the
								// markers are all emptied, and the panel is hidden.
								MethodUtil.init(getApplicationContext())
										.saveDataShared("list_json", "");
								if (list.size() > 0) {
									list.clear();
									items.clear();
								}
								Const.list = list;
								if (overlay != null) {
									overlay.removeAllItems();
									// The 1-pixel scroll forces the map to redraw, so the removed
									// markers disappear.
									mapview.getController().scrollBy(1, 1);
								}
								Toast.makeText(MapWebActivity.this, "没有数据",
										Toast.LENGTH_SHORT).show();

								if (myPagerAdapter != null) {
									myPagerAdapter.notifyDataSetChanged();
								}
								if (mSlidingLayer.isShown()) {
									mSlidingLayer
											.setVisibility(View.INVISIBLE);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						myLoading.dissmiss();
						// A failed request clears the same state as an empty result, without the
						// toast.
						if (list.size() > 0) {
							list.clear();
							items.clear();
						}
						mapJson = "";
						Const.list = list;
						Log.i("failure", statusCode + "");
						if (overlay != null) {
							overlay.removeAllItems();
							mapview.getController().scrollBy(1, 1);
						}
						if (mSlidingLayer.isShown()) {
							mSlidingLayer.setVisibility(View.INVISIBLE);
						}
					}

				});

	}

	/**
	 * 设置标签状态
	 * 
	 * @param type
	 *            数字为0:美食，1：酒店,2:娱乐
	 */
	private void setLabelState(int type) {
		// Highlights one tab and sets the title by mode. Mode 102 shows the place name; mode 101
		// shows the category plus the saved city name and switches the theme; other modes use
		// ThemeSetting's city.
		String cityName = getSharedPreferences("theme_style", MODE_PRIVATE).getString(
				"chineseName", "");
		refreshImg.setVisibility(View.VISIBLE);
		// An open panel is closed before the results change.
		if (mSlidingLayer.isOpened()) {
			mSlidingLayer.closeLayer(true);
		}
		switch (type) {
		case 0:
			titleRel.setBackgroundResource(R.color.common_bg);
			hotelImg.setBackgroundResource(R.drawable.hotel);
			eatImg.setBackgroundResource(R.drawable.eat_pass);
			travelImg.setBackgroundResource(R.drawable.travel);
			if (flag == 102) {
				titleTxt.setText("周边•" + name);
			} else if (flag == 101) {
				titleTxt.setText("美食•" + cityName);
				ThemeSetting.init(getApplicationContext()).setThemeStyle("eat");
			} else {
				titleTxt.setText("美食•"
						+ ThemeSetting.init(getApplicationContext())
								.getCityStay());
			}
			// Mode 102 does not store the type, so viewing a single place does not change the
			// category that mode 101 restores.
			if (flag != 102) {
				SharedPreferences sharedEat = getSharedPreferences(
						"theme_style", MODE_PRIVATE);
				SharedPreferences.Editor editorEat = sharedEat.edit();
				editorEat.putString("type", "eat");
				editorEat.commit();
			}

			break;
		case 1:
			titleRel.setBackgroundResource(R.color.common_bg);
			hotelImg.setBackgroundResource(R.drawable.hotel_pass);
			eatImg.setBackgroundResource(R.drawable.eat);
			travelImg.setBackgroundResource(R.drawable.travel);
			if (flag == 102) {
				titleTxt.setText("周边•" + name);
			} else if (flag == 101) {
				titleTxt.setText("酒店•" + cityName);
				ThemeSetting.init(getApplicationContext())
						.setThemeStyle("stay");
			} else {
				titleTxt.setText("酒店•"
						+ ThemeSetting.init(getApplicationContext())
								.getCityStay());
			}
			if (flag != 102) {
				SharedPreferences sharedStay = getSharedPreferences(
						"theme_style", MODE_PRIVATE);
				SharedPreferences.Editor editorStay = sharedStay.edit();
				editorStay.putString("type", "stay");
				editorStay.commit();
			}
			break;
		case 2:
			titleRel.setBackgroundResource(R.color.common_bg);
			hotelImg.setBackgroundResource(R.drawable.hotel);
			eatImg.setBackgroundResource(R.drawable.eat);
			travelImg.setBackgroundResource(R.drawable.travel_pass);
			if (flag == 102) {
				titleTxt.setText("周边•" + name);
			} else if (flag == 101) {
				titleTxt.setText("娱乐•" + cityName);
				ThemeSetting.init(getApplicationContext()).setThemeStyle("play");
			} else {
				titleTxt.setText("娱乐•"
						+ ThemeSetting.init(getApplicationContext())
								.getCityStay());
			}
			if (flag != 102) {
				SharedPreferences sharedPlay = getSharedPreferences(
						"theme_style", MODE_PRIVATE);
				SharedPreferences.Editor editorPlay = sharedPlay.edit();
				editorPlay.putString("type", "play");
				editorPlay.commit();
			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
		// Asks the ancestors three and five levels up not to intercept touches, so a horizontal
		// page swipe is not taken by the containers around the pager.
		viewPager.getParent().getParent().getParent().getParent().getParent()
				.requestDisallowInterceptTouchEvent(true);
		viewPager.getParent().getParent().getParent()
				.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onPageSelected(final int position) {
		// The selected page index is also the marker index. The marker is highlighted and focused,
		// and the map is centred on it.
		BitmapPool.getInstance().clearBitmapPool();
		if (items != null && items.size() > 0) {
			initIcon(position);
			if (overlay != null) {
				overlay.setFocus(items.get(position));
			}
			viewPager.setCurrentItem(position);
			// 地图的中心点改变
			mapview.getController().setCenter(items.get(position).getPoint());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware back key returns only map_click and map_json, unlike the on-screen back
		// button, which also returns the centre and the category.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("map_click", mapClick);
			intent.putExtra("map_json", mapJson);
			setResult(RESULT_OK, intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the overlays and clears the image caches and helper singletons so their bitmaps
		// are not kept after the screen closes.
		if (overlay != null) {
			overlay.removeAllItems();
		}
		mapview.getOverlayManager().clear();
		BitmapPool.getInstance().clearBitmapPool();
		ThemeSetting.init(getApplicationContext()).clear();
		MethodUtil.init(getApplicationContext()).clear();
		MethodUtil.init(this).clear();
		ImageLoader.getInstances().clearBitmap();
		if (pagerList != null || pagerList.size() > 0) {
			pagerList.clear();
			pagerList = null;
		}
		viewPager.removeAllViews();
		if (myPagerAdapter != null) {
			myPagerAdapter = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the token on every resume, so a login made on another screen is sent with the
		// next search.
		private_token = sp.getString("private_token", "");
		MobclickAgent.onPageStart(getResources().getString(R.string.maps));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.maps));
		MethodUtil.init(this).clear();
		MobclickAgent.onPause(this);
	}

	/**
	 * Parses listJson and appends each entry to `list`. If the JSON cannot be parsed,
	 * HandlerCodeInit is never sent and no markers or pager are built.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			try {
				JSONArray jsonArray = new JSONArray(listJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					ServerPoisInfo info = JSONUtil.toBean(jsonArray
							.getString(i), ServerPoisInfo.class);
					list.add(info);
				}
				handler.sendEmptyMessage(HandlerCodeInit);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs the first build: panel layout, pager, then either the single detail marker (mode 102)
	 * or every marker fitted to view.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case HandlerCodeInit:
				initSlidingLayer();
				initViewPager(list);
				if (flag == 102) {
					initDetailsMap();
				} else {
					initMap();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The tapped marker's index selects the same pager page; returning true consumes the tap.
	 */
	@Override
	public boolean onItemSingleTapUp(final int index, OverlayItem item) {
		initIcon(index);
		// 做移动，让overlay自动画出来
		mapview.getController().scrollBy(1, 1);
		viewPager.setCurrentItem(index);
		mSlidingLayer.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * 初始化icon不同类型，不同标识
	 */
	private void initIcon(int index) {

		// Indexes `items` by list position, which requires items to be at least as long as list
		// whenever items is non-empty.
		for (int i = 0; i < list.size(); i++) {
			ServerPoisInfo info = list.get(i);
			if (items != null && items.size() > 0) {
				if (i == index) {
					if ("eat".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(
										R.drawable.eat_map_select));
					} else if ("stay".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(
										R.drawable.stay_map_select));
					} else if ("play".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(
										R.drawable.play_map_select));
					}
				} else {
					if ("eat".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(R.drawable.eat_map));
					} else if ("stay".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(
										R.drawable.stay_map));
					} else if ("play".equals(info.getCategory())) {
						items.get(i).setMarker(
								getResources().getDrawable(R.drawable.play_map));
					}

				}
			}
		}

	}

	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		// Returning false leaves long presses unhandled, so the map can still process them.
		return false;

	}

	@Override
	public boolean onTounch() {
		// A tap on empty map clears the highlight, forces a redraw and hides the panel.
		initIcon(-1);
		mapview.getController().scrollBy(1, 1);
		mSlidingLayer.setVisibility(View.INVISIBLE);
		return true;

	}

}

/*
 * Shows a city's points of interest as map markers paired with a swipeable card pager in a bottom
 * sliding layer. At startup it posts a form request for up to sixteen places in the saved city;
 * the parsed list goes through a Handler message that builds the pager, the layer and the markers,
 * in that order. The refresh button searches a small box around the map centre and rebuilds both
 * views, and the location button centres the map on the device. `list` and `items` are kept in
 * parallel, so pager page i, marker i and place i always refer to the same place. Marker taps,
 * page changes and map touches keep the highlighted icon, the focused marker and the layer
 * visibility in step.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvavio.adapter.MyPagerAdapter;
import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.tool.MyLocation;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.view.MyLoading;
import com.telvavio.view.SlidingLayer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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

public class BodyMapWebActivity extends Activity implements View.OnClickListener,
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem>, ViewPager.OnPageChangeListener,
		Overlay.OnTounchMapViewListener {

	private RelativeLayout titleRel;
	private LinearLayout backLin;
	private ImageView refreshImg;
	private ImageView locationImg;
	private SlidingLayer mSlidingLayer;
	private ViewPager viewPager;
	private MapView mapview;
	private ItemizedIconOverlay<OverlayItem> overlay;
	private boolean mapClick;
	private float centerLat;
	private float centerLng;
	private int onClickType;
	private MyPagerAdapter myPagerAdapter;
	private Location location;
	/**
	 * Markers in the same order as `list`; initIcon, onPageSelected and onItemSingleTapUp index
	 * both lists with one index, so they must stay the same length.
	 */
	private ArrayList<OverlayItem> items;
	private MyLocation myLocation;
	private final int HandlerClickBlack = 0x003;
	private final int HandlerCodeInit = 0x000;
	private ArrayList<ServerPoisInfo> list;
	private SharedPreferences sp;
	private String private_token;
	private MyLoading myLoading;
	/**
	 * Passed to getHttpJson at startup, but the request body always sends a begin of 1 and an end
	 * of 16.
	 */
	private int begin = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodymap_web);

		// 经纬度
		LocationManager loc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// May be null when the network provider has no cached fix; getCurrentCity then never runs,
		// while the map and the cards still load.
		location = loc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (null == location) {
			Toast.makeText(this, "无法获得您的位置", Toast.LENGTH_LONG).show();
		}

		sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		// Empty when no token is saved; both search requests add the token only when it is
		// non-empty, and onResume reads it again.
		private_token = sp.getString("private_token", "");

		mapview = (MapView) findViewById(R.id.mapview);
		mapview.setMultiTouchControls(true);
		mapview.setBuiltInZoomControls(false);

		initView();
		initData();

	}

	private void initView() {
		titleRel = (RelativeLayout) findViewById(R.id.map_web_title_rel);
		backLin = (LinearLayout) findViewById(R.id.map_web_back_lin);
		refreshImg = (ImageView) findViewById(R.id.map_web_refresh);
		locationImg = (ImageView) findViewById(R.id.map_web_location);
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
		viewPager = (ViewPager) findViewById(R.id.map_view_pager);
		backLin.setOnClickListener(this);
		// Connectivity is checked once here, so when the screen opens offline the refresh and
		// location buttons never get click handlers until the activity is recreated.
		if (MethodUtil.init(this).isPhoneNetAvailable()) {
			refreshImg.setOnClickListener(this);
			locationImg.setOnClickListener(this);
		}
	}

	private void initData() {
		myLoading = new MyLoading(this);
		list = new ArrayList<ServerPoisInfo>();
		getHttpJson("https://www.voyage.example/api/pois/location_search.json", begin);
	}

	/**
	 * post请求数据json解析 绘制地图小图标
	 */
	private void getHttpJson(String url, int begin) {
		// Posts form parameters and appends every parsed place to `list` without clearing it
		// first; the UI is built later, when the handler receives HandlerCodeInit.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("category", "");
		// Falls back to "bangkok" when no city has been saved under this key.
		String lastWorldCity = getSharedPreferences("theme_style",
				MODE_PRIVATE).getString("default_world_city",
				"bangkok");
		params.put("location", lastWorldCity);
		params.put("begin", 1);
		params.put("end", 16);
		if (null != private_token && !"".equals(private_token)) {
			params.put("private_token", private_token);
		}

		client.post(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json = new String(responseBody);
						System.out.println(json + "");
						try {
							JSONObject jsonObject = new JSONObject(json);
							// A missing "pois" key or bad JSON lands in the catch below, so no
							// message is sent and the pager and markers are never built.
							JSONArray array = jsonObject.getJSONArray("pois");
							// 判断没有搜索到数据时候，底栏隐藏
							if (0 == array.length()) {
								mSlidingLayer.setVisibility(View.INVISIBLE);
							}
							for (int i = 0; i < array.length(); i++) {
								ServerPoisInfo serverPoisInfo = JSONUtil.toBean(
										array.getJSONObject(i).toString(),
										ServerPoisInfo.class);
								list.add(serverPoisInfo);
							}
							// Sent even for an empty array, so initMap still installs an empty
							// overlay and returns before its zoom step.
							handler.sendEmptyMessage(HandlerCodeInit);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	private void initSlidingLayer() {
		mSlidingLayer.setVisibility(View.VISIBLE);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame gives the status bar height, which is subtracted below.
		int statusBarHeight = frame.top;

		int winHeight = getWindowManager().getDefaultDisplay().getHeight();
		RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) mSlidingLayer
				.getLayoutParams();
		mSlidingLayer.setStickTo(-5);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		// For example a 1920 px window with a 144 px title and a 72 px status bar gives a layer
		// 1920 - 144 - 72 = 1704 px tall, filling the screen under the title.
		rlp.height = winHeight - titleRel.getHeight() - statusBarHeight;
		
		mSlidingLayer.setOffsetWidth(titleRel.getHeight()*2);

		mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {

			@Override
			public void onOpen() {
				// Broadcasts true when the layer starts opening and false when it starts closing,
				// for any receiver registered for this action.
				Intent intent = new Intent("com.telvavio.isVisiable");
				intent.putExtra("isVisable", true);
				sendBroadcast(intent);
			}

			@Override
			public void onOpened() {
			}

			@Override
			public void onClose() {
				Intent intent = new Intent("com.telvavio.isVisiable");
				intent.putExtra("isVisable", false);
				sendBroadcast(intent);
			}

			@Override
			public void onClosed() {
			}
		});

		mSlidingLayer.setLayoutParams(rlp);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			int xLast = 0;
			int yLast = 0;
			int xDistance = 0;
			int yDistance = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					xLast = (int) event.getX();
					yLast = (int) event.getY();
					break;

				case MotionEvent.ACTION_UP:
					xDistance = (int) event.getX();
					yDistance = (int) event.getY();
					int x = xDistance - xLast;
					int y = yDistance - yLast;

					// Swipes only take effect while the layer is not open, and only when the
					// vertical move is over 80 px and larger than the horizontal one. For example
					// a press at y=500 released at y=380 with x moving 10 gives y=-120, which
					// opens the layer; a move of +120 closes it.
					if (!mSlidingLayer.isOpened()) {
						if (y > 80
								&& Math.abs(y) > Math.abs(x)) {
							mSlidingLayer.closeLayer(true);
						} else if (y < -80
								&& Math.abs(y) > Math.abs(x)) {
							mSlidingLayer.openLayer(true);
						}
					}

					break;

				default:
					break;
				}
				// Returning false leaves the event with the ViewPager, so horizontal paging still
				// works.
				return false;
			}
		});
	}

	/**
	 * 初始化viewPager
	 * 
	 * @param list
	 */
	private void initViewPager(ArrayList<ServerPoisInfo> list) {
		// A new adapter is made on each call; the page listener set here drives marker selection
		// through onPageSelected.
		myPagerAdapter = new MyPagerAdapter(this, list);
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * {@link #mapview} 添加覆盖物并缩放到全部覆盖物的范围
	 */
	private void initMap() {
		// Rebuilt from `list` on every call so that index j matches place j; lat and lon must
		// parse as doubles. Only the first marker gets the highlighted icon, which matches page 0
		// set in initViewPager.
		items = new ArrayList<OverlayItem>();
		if (null != list && 0 != list.size()) {
			for (int j = 0; j < list.size(); j++) {
				ServerPoisInfo info = list.get(j);
				GeoPoint gp = new GeoPoint(Double.parseDouble(info.getLat()),
						Double.parseDouble(info.getLon()));
				OverlayItem item = new OverlayItem("", "", gp);
				if (0 == j) {
					selectIcon(info, item);
				} else {
					if ("eat".equals(info.getCategory())) {
						item.setMarker(getResources().getDrawable(
								R.drawable.eat_map));
					} else if ("stay"
							.equals(info.getCategory())) {
						item.setMarker(getResources().getDrawable(
								R.drawable.stay_map));
					} else if ("play".equals(info.getCategory())) {
						item.setMarker(getResources().getDrawable(
								R.drawable.play_map));
					}
				}
				items.add(item);

			}
		}

		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(this);

		// Clearing the manager also drops any location overlay added by myLocation.
		mapview.getOverlayManager().clear();
		overlay = new ItemizedIconOverlay<OverlayItem>(items, this,
				mResourceProxy);
		mapview.getOverlayManager().add(overlay);
		overlay.setTounchMapViewListener(this);
		// With no markers there is nothing to fit, and the min/max scan below would fail on
		// items.get(0).
		if (items.isEmpty()) {
			return;
		}
		// Bounding box of all markers. For example points (13.70, 100.50) and (13.76, 100.55) give
		// latitudes 13.70 to 13.76 and longitudes 100.50 to 100.55, and the map is zoomed to that
		// span and centred on the returned point.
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
	}

	/**
	 * 设置选中状态的小图标
	 * 
	 * @param info
	 * @param item
	 */
	private void selectIcon(ServerPoisInfo info, OverlayItem item) {
		// Categories other than eat, stay and play keep whatever marker they already had.
		if ("eat".equals(info.getCategory())) {
			item.setMarker(getResources().getDrawable(
					R.drawable.eat_map_select));
		} else if ("stay".equals(info.getCategory())) {
			item.setMarker(getResources().getDrawable(
					R.drawable.stay_map_select));
		} else if ("play".equals(info.getCategory())) {
			item.setMarker(getResources().getDrawable(
					R.drawable.play_map_select));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_web_back_lin:
			finish();
			break;
		case R.id.map_web_refresh:
			addMarkersOfCenter();
			break;
		case R.id.map_web_location:
			mSlidingLayer.setVisibility(View.INVISIBLE);
			myLocation();
			break;

		default:
			break;
		}
	}

	/**
	 * 我的位置绘制
	 */
	private void myLocation() {
		// A new MyLocation is built on each call; when it returns no fix the map is left
		// unchanged.
		myLocation = new MyLocation(this);
		Location location_click = myLocation.getLocation();
		if (location_click != null) {
			// Clears the highlight from every place marker before the map moves away to the device
			// position.
			initIcon();
			MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(
					this, mapview);
			locationOverlay.enableMyLocation();
			// Sets a fixed zoom of 10 instead of fitting the markers.
			mapview.getController().setZoom(10);
			GeoPoint point = new GeoPoint(location_click);
			mapview.getController().setCenter(point);
			mapview.getOverlayManager().add(locationOverlay);
			if (null != mSlidingLayer) {
				mSlidingLayer.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * 获取中心位置的覆盖物
	 */
	private void addMarkersOfCenter() {
		// When offline this clears the data and shows a message, but the request below is still
		// sent.
		if (!MethodUtil.init(getApplicationContext()).isPhoneNetAvailable()) {
			Toast.makeText(this, "网络不给力，请稍后重试！",
					Toast.LENGTH_SHORT).show();
			if (list.size() > 0) {
				list.clear();
				items.clear();
			}
		}
		myLoading.showProgress();
		// Frees cached tiles before the markers are replaced.
		BitmapPool.getInstance().clearBitmapPool();
		// 清除当前选中的覆盖物
		if (null != overlay) {
			overlay.setFocus(null);
		}

		mapClick = true;
		// 获取当前地图的中心经纬度
		centerLat = (float) mapview.getMapCenter().getLatitude();
		centerLng = (float) mapview.getMapCenter().getLongitude();

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);

		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonLatLon = new JSONObject();
		JSONObject jsonDelta = new JSONObject();

		try {
			jsonLatLon.put("lon", centerLng);
			jsonLatLon.put("lat", centerLat);
			// Searches 0.02 degrees around the centre on each axis.
			jsonDelta.put("lon", 0.02);
			jsonDelta.put("lat", 0.02);
			paramsJson.put("category", "");
			if (null != private_token && !"".equals(private_token)) {
				paramsJson.put("private_token", private_token);
			}
			paramsJson.put("center", jsonLatLon);
			paramsJson.put("delta", jsonDelta);
			Log.i("center---asxawawx", jsonLatLon.toString() + jsonDelta.toString());
			// If building the body throws, httpEntery stays null and the post goes out with no
			// body.
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(this, "https://www.voyage.example/api/pois/map_center_search.json", httpEntery,
				"application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The loading indicator is dismissed in both callbacks, so it never stays
						// on screen after a response.
						myLoading.dissmiss();
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							String error = jsonObject.getString("error");
							// error为0表示成功
							if ("0".equals(error)) {
								if (list.size() > 0) {
									list.clear();
									items.clear();
								}

								JSONArray jsonArray = jsonObject
										.getJSONArray("pois");
								for (int i = 0; i < jsonArray.length(); i++) {
									ServerPoisInfo serverPoisInfo = JSONUtil
											.toBean(jsonArray.get(i).toString(),
													ServerPoisInfo.class);
									list.add(serverPoisInfo);
									Log.i("url",
											serverPoisInfo.getImg_urls().size()
													+ "");
								}
								// The pager gets a new adapter before initMap rebuilds `items`, so
								// both are built from the same refreshed `list`.
								initViewPager(list);
								myPagerAdapter.notifyDataSetChanged();
								mapview.getOverlayManager().clear();
								initMap();
								// A one-pixel scroll follows each marker change in this class,
								// nudging the map after its overlay was changed.
								mapview.getController().scrollBy(1, 1);
								if (!mSlidingLayer.isShown()) {
									mSlidingLayer.setVisibility(View.VISIBLE);
								}
							} else {
								if (null != overlay) {
									overlay.removeAllItems();
								}
								mapview.getController().scrollBy(1, 1);
								Toast.makeText(BodyMapWebActivity.this, "没有数据",
										Toast.LENGTH_SHORT).show();
								if (mSlidingLayer.isShown()) {
									mSlidingLayer.setVisibility(View.INVISIBLE);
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
						// A failed request empties both lists and the overlay, so a failure never
						// leaves markers from an earlier search.
						if (list.size() > 0) {
							list.clear();
							items.clear();
						}
					
						if (null != mapview && null != overlay) {
							overlay.removeAllItems();
							mapview.getController().scrollBy(1, 1);
						}

						if (mSlidingLayer.isShown()) {
							mSlidingLayer.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
		// 事件分发 层层上传
		viewPager.getParent().getParent().getParent().getParent().getParent()
				.requestDisallowInterceptTouchEvent(true);
		viewPager.getParent().getParent().getParent()
				.requestDisallowInterceptTouchEvent(true);

	}

	@Override
	public void onPageSelected(int position) {
		// Guards the time between initViewPager and initMap, when pages can exist before any
		// marker does.
		if (items == null || items.size() <= 0) {
			return;
		}
		initIcon();
		selectIcon(list.get(position), items.get(position));

		if (null != overlay) {
			overlay.setFocus(items.get(position));
		}
		mapview.scrollBy(1, 1);
		String id = list.get(position).getId();
		// With unique ids this selects `position` itself; if an id repeats, the pager ends on the
		// last index holding it.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				viewPager.setCurrentItem(i);
				mSlidingLayer.setVisibility(View.VISIBLE);
			}
		}
		// Centres on the selected marker, so swiping through the cards moves the map with them.
		mapview.getController().setCenter(items.get(position).getPoint());
	}

	/**
	 * Asks the server which city contains the device position and compares its key with the
	 * "world_city" preference.
	 */
	private void getCurrentCity(Location location) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);

		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonLatLon = new JSONObject();
		try {
			jsonLatLon.put("lon", location.getLongitude());
			jsonLatLon.put("lat", location.getLatitude());
			paramsJson.put("coordinate", jsonLatLon);
			Log.i("center---asxawawx", paramsJson.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(this, "https://www.voyage.example/api/locations/find_by_point.json",
				httpEntery, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						System.out.println(new String(responseBody));
						try {
							JSONObject json = new JSONObject(new String(
									responseBody));
							// error为0表示成功
							if ("0".equals(json.getString("error"))) {
								String location_key = json
										.getJSONObject("location").getString(
												"key");
								String key = sp.getString("world_city", "");

								// An empty key on either side skips the prompt, so no dialog
								// appears before a city has been saved.
								if (!"".equals(key) && !"".equals(location_key)) {
									if (!key.equals(location_key)) {
										setDialogChangeCity();
									}
								}

							} else {
								// Any non-"0" error also prompts, because the device position
								// could not be matched to the saved city.
								setDialogChangeCity();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});

	}

	private void setDialogChangeCity() {
		// Skipped while the activity is finishing, because the response can arrive after the user
		// has left.
		if (!this.isFinishing()) {
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("提示")
					.setMessage("当前城市与您实际位置不符，是否返回实际位置？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Confirming only centres the map on the device; the saved
									// city preference is not changed here.
									myLocation();
								}
							}).create().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees tile bitmaps, cached images and the shared utility state when the screen goes
		// away.
		BitmapPool.getInstance().clearBitmapPool();
		ThemeSetting.init(getApplicationContext()).clear();
		MethodUtil.init(getApplicationContext()).clear();
		MethodUtil.init(this).clear();
		// 清空图片
		ImageLoader.getInstances().clearBitmap();
	}

	/**
	 * Built as a field, so it is bound to the main thread's looper and runs the UI setup there.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The base dispatch runs first, then the switch on the message code.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case HandlerCodeInit:
				// The pager must exist before initSlidingLayer attaches its touch listener, and
				// initMap then builds `items` in the same order as the pages.
				initViewPager(list);
				initSlidingLayer();
				initMap();
				if (null != location) {
					getCurrentCity(location);
				}
				break;

			case HandlerClickBlack:
				mSlidingLayer.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(R.string.maps));
		// Reread on each resume, so a token saved by another screen is used for the next search.
		private_token = sp.getString("private_token",
				"");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.maps));
		MethodUtil.init(this).clear();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item) {
		// The overlay index is used directly as an index into `list`, which holds because initMap
		// builds `items` from `list` in order.
		ServerPoisInfo info = list.get(index);
		String category = info.getCategory();
		initIcon();
		if (!TextUtils.isEmpty(category)) {
			if ("eat".equals(category)) {
				item.setMarker(getResources().getDrawable(
						R.drawable.eat_map_select));
			} else if ("stay".equals(category)) {
				item.setMarker(getResources().getDrawable(
						R.drawable.stay_map_select));
			} else if ("play".equals(category)) {
				item.setMarker(getResources().getDrawable(
						R.drawable.play_map_select));
			}

		}
		mapview.getController().scrollBy(1, 1);
		// Changing the page also fires onPageSelected when the index differs, which centres the
		// map on this marker.
		viewPager.setCurrentItem(index);
		mSlidingLayer.setVisibility(View.VISIBLE);
		// Returning true consumes the tap, so the map's own touch handling does not then call
		// onTounch.
		return true;
	}

	/**
	 * 恢复所有未选中状态的小图标
	 */
	private void initIcon() {
		// Loops over `list` and reads `items` at the same index, so `items` must be at least as
		// long; the size check only skips an empty marker list.
		for (int i = 0; i < list.size(); i++) {
			ServerPoisInfo info = list.get(i);
			if (null != items && items.size() > 0) {
				if ("eat".equals(info.getCategory())) {
					items.get(i).setMarker(
							getResources().getDrawable(R.drawable.eat_map));
				} else if ("stay".equals(info.getCategory())) {
					items.get(i).setMarker(
							getResources().getDrawable(R.drawable.stay_map));
				} else if ("play".equals(info.getCategory())) {
					items.get(i).setMarker(
							getResources().getDrawable(R.drawable.play_map));
				}
			}
		}
	}

	@Override
	public boolean onTounch() {
		// A touch on the map clears the highlight and hides the cards until a marker or page is
		// picked again.
		initIcon();
		mapview.getController().scrollBy(1, 1);
		// 统一关闭
		mSlidingLayer.setVisibility(View.INVISIBLE);

		return true;
	}

}

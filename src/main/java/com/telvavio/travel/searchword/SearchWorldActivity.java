/*
 * Lets the user find a travel destination, either by typing a query or by tapping a
 * hot-destination button, and makes the chosen one the current destination before leaving for the
 * home or weather screen. initCloud builds the button cloud from list_tags. Typing fills list
 * through getSearchResult and the HandlerOk/HandlerError messages. A selection is compared against
 * SearchWorldDB and the cached background file. If the server copy is newer or the file is
 * missing, getWorldInfo and getBgPic threads fetch the details and images, and a HANDLER_SAVEDATA
 * message saves the data and navigates. Otherwise enterHomeFragment navigates at once.
 */
package com.telvavio.travel.searchword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.adapter.SearchWorldAdapter;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.WorldInfo;
import com.telvavio.model.locationInfo;
import com.telvavio.tool.FastBlur;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.WeatherActivity;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.FlowLayout;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener: onClick serves the hot-tag buttons, the cancel area and the
 * clear icon, and onItemClick serves rows of the search result list.
 */
public class SearchWorldActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Message codes for the main-thread handler built in onCreate. HANDLER_SAVEDATA carries a
	 * locationInfo in msg.obj; the others are sent empty.
	 */
	protected static final int HandlerOk = 0;
	protected static final int HandlerError = 1;
	protected static final int HANDLER_SAVEDATA = 2;
	protected static final int HANDLER_UNAVAILABLE = 3;
	protected static final int NET_ERROR = 4;
	/**
	 * Search results, shared by reference with myAdapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<WorldInfo> list;
	/**
	 * Hot destinations; it stays null until initCloud gets a successful reply, and onClick matches
	 * button text against their titles.
	 */
	private ArrayList<WorldInfo> list_tags;
	private ListView search_list;
	private ProgressBar search_prbar;
	private SearchWorldAdapter myAdapter;

	private RelativeLayout search_cancel, rl_nodata, rl_mark;

	private SearchWorldDB db;
	/**
	 * Directory for downloaded images, named label_id (for example imageurl_<id>); whether
	 * imageurl_<id> exists decides if a selection must be downloaded.
	 */
	private File cacheDir;
	private Handler handler;
	private SharedPreferences sp_json;

	/**
	 * Last destination parsed by getWorldInfo; saveHomeData reads this field, so HANDLER_SAVEDATA
	 * assigns it from msg.obj first.
	 */
	private locationInfo info;
	private FlowLayout cloudView;
	private String[] keywords;
	private ImageView search_delete_img;
	// 动态改变标签字体颜色
	private int cr[] = { Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GREEN,
			Color.LTGRAY, Color.BLACK, Color.MAGENTA, Color.RED, Color.YELLOW, };
	/**
	 * Text sizes in sp, since setTextSize(float) uses scaled pixels; each tag button gets one of
	 * these 11 values and one of the 9 colours in cr at random.
	 */
	private int[] textSize = { 12, 17, 14, 17, 13, 12, 14, 18, 18, 14, 12 };

	private EditText search_edt;
	private MyLoading loading;
	protected String[] location_id;
	private String[] location_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_search);
		list = new ArrayList<WorldInfo>();
		db = SearchWorldDB.getInstance(SearchWorldActivity.this);
		/* 图片缓存目录，优先使用sd卡 */
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Uses external storage when it is mounted, otherwise the app's private cache
			// directory.
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/Android/data/com.android.system/imageBg");
		} else {
			cacheDir = getCacheDir();
		}
		// Only the from_weather flag is read from this store; it decides whether a selection
		// returns to WeatherActivity or to the home screen.
		sp_json = SearchWorldActivity.this.getSharedPreferences("json_cache",
				MODE_PRIVATE);
		initView();
		initCloud();
		// Created on the main thread without a Looper argument, so it runs on the main looper; the
		// image threads in getBgPic rely on it to touch the UI.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The list has already been refilled by the response callback, so the adapter only
				// needs a refresh here.
				case HandlerOk:
					search_list.setVisibility(View.VISIBLE);
					rl_nodata.setVisibility(View.GONE);
					myAdapter.notifyDataSetChanged();
					rl_mark.setVisibility(View.GONE);
					break;
				case HandlerError:
					myAdapter.notifyDataSetChanged();
					search_list.setVisibility(View.GONE);
					rl_nodata.setVisibility(View.VISIBLE);
					rl_mark.setVisibility(View.GONE);
					break;
				// Order matters: info is set before saveHomeData reads it, and the database row
				// exists before enterHomeFragment looks up the exchange by key.
				case HANDLER_SAVEDATA:
					info = (locationInfo) msg.obj;
					saveHomeData();
					getExchange(info);
					if (loading != null)
						loading.dissmiss();
					enterHomeFragment(info);
					break;
				// Shown when the server reports error 5 or the destination has no large background
				// image; the dialog tells the user the destination has been taken down.
				case HANDLER_UNAVAILABLE:
					HintDialog dialog = new HintDialog(SearchWorldActivity.this);
					dialog.setTitle("来晚了");
					dialog.setMessage("当前目的地已下架");
					dialog.showProgress();
					if (loading != null)
						loading.dissmiss();
					break;
				case NET_ERROR:
					Util.checkNetDiolog(SearchWorldActivity.this);
					break;
				}
			}

		};

	}

	/*
	 * 将汇率及货币信息存入本地
	 */
	@SuppressLint("CommitPrefEdits")
	private void getExchange(locationInfo info) {
		// Copies the exchange block of info into the sharedPreferencesJson store. info and its
		// exchange must be non-null. commit writes synchronously before the caller moves on.
		String CNtoTH = info.getExchange().rmb_to_other;
		String THtoCN = info.getExchange().other_to_rmb;
		String date = info.getExchange().updated_at;
		String currency_code = info.getExchange().currency_code;
		String currency_name = info.getExchange().currency_name;
		String update_up = Util.formatUpdateTime(info.getExchange().updated_at);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"sharedPreferencesJson", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("rate_cnth", CNtoTH);
		editor.putString("rate_thcn", THtoCN);
		editor.putString("rate_date", date);
		editor.putString("rate_id", info.getId());
		editor.putString("currency_name", currency_name);
		editor.putString("currency_code", currency_code);
		editor.putString("update_up", update_up);
		editor.commit();
	}

	/**
	 * Fetches the hot list once per activity. Only status 200 with error "0" builds buttons. A
	 * failure or a parse error leaves the cloud empty and list_tags null, so tag clicks then do
	 * nothing.
	 */
	private void initCloud() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://www.travel.example/api/hots.json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] h, byte[] body) {
				String json = new String(body);
				System.out.println(json);
				try {
					if (statusCode == 200) {
						JSONObject obj = new JSONObject(json);
						if ("0".equals(obj.getString("error"))) {
							JSONArray results = obj.getJSONArray("results");
							keywords = new String[results.length()];
							location_key = new String[results.length()];
							location_id = new String[results.length()];
							list_tags = new ArrayList<WorldInfo>();
							for (int i = 0; i < results.length(); i++) {
								String info = results.getString(i);
								WorldInfo worldInfo = JSONUtil.toBean(info, WorldInfo.class);
								list_tags.add(worldInfo);
							}
							Random r = new Random();
							for (int i = 0; i < list_tags.size(); i++) {
								Button text = new Button(
										SearchWorldActivity.this);
								text.setText(list_tags.get(i).getTitle());
								text.setBackgroundColor(android.R.color.transparent);
								// r.nextInt(cr.length) picks an index from 0 to 8, so each button
								// gets an independent random colour.
								text.setTextColor(cr[r.nextInt(cr.length)]);
								// Tag buttons have no id of their own; onClick recognises them by
								// class and finds the destination by matching the button text to a
								// title.
								text.setOnClickListener(SearchWorldActivity.this);
								text.setTextSize(textSize[r
										.nextInt(textSize.length)]);
								cloudView
										.addView(
												text,
												new ViewGroup.MarginLayoutParams(
														ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {

			}

		});

	}

	/**
	 * Looks up the views, binds myAdapter to the shared list and installs the text, key, click and
	 * item listeners.
	 */
	private void initView() {
		search_cancel = (RelativeLayout) findViewById(R.id.search_cancel_rel);
		search_edt = (EditText) findViewById(R.id.search_edt);
		search_prbar = (ProgressBar) findViewById(R.id.search_prbar);
		search_list = (ListView) findViewById(R.id.search_list);
		rl_mark = (RelativeLayout) findViewById(R.id.rl_mark);
		cloudView = (FlowLayout) findViewById(R.id.cloudView);
		rl_nodata = (RelativeLayout) findViewById(R.id.rl_nodata);
		myAdapter = new SearchWorldAdapter(SearchWorldActivity.this, list);
		search_list.setAdapter(myAdapter);
		search_delete_img = (ImageView) findViewById(R.id.search_delete_img);
		search_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit shows the clear icon; afterTextChanged hides it again when fewer than
				// two characters remain.
				search_delete_img.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches only from two characters on: "a" resets to the mark view, "ab" sends a
				// request. Each qualifying edit sends its own request.
				if (!"".equals(search_edt.getText().toString())
						&& search_edt.getText().toString().length() > 1) {
					getSearchResult(s.toString());
				} else {
					search_list.setVisibility(View.GONE);
					rl_nodata.setVisibility(View.GONE);
					rl_mark.setVisibility(View.VISIBLE);
					search_delete_img.setVisibility(View.GONE);
				}
			}

		});
		search_edt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter searches with whatever text is present, without the length check.
					// Returning false lets the EditText still handle the key.
					getSearchResult(search_edt.getText().toString());
				}
				return false;
			}
		});
		search_cancel.setOnClickListener(this);
		search_delete_img.setOnClickListener(this);
		search_list.setOnItemClickListener(this);

	}

	/**
	 * Posts the query with begin 1 and end 16 and shows the progress bar, which onFinish hides.
	 * The response is turned into WorldInfo items in list, and the visible views are switched
	 * through handler messages.
	 */
	private void getSearchResult(String s) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://www.travel.example/api/search.json";
		search_prbar.setVisibility(View.VISIBLE);
		params.put("q", s);
		params.put("begin", "1");
		params.put("end", "16");
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] h, byte[] body) {
				String json = new String(body);
				System.out.println(json);
				if (statusCode == 200) {
					try {
						JSONObject obj = new JSONObject(json);
						String error = obj.getString("error");
						// The list is emptied whenever the reply parses, so a non-zero error code
						// also removes old results before HandlerError shows the no-data view.
						if (list.size() > 0) {
							list.clear();
						}
						if ("0".equals(error)) {
							JSONArray infos = obj.getJSONArray("results");

							for (int i = 0; i < infos.length(); i++) {
								String info = infos.getString(i);
								WorldInfo worldInfo = JSONUtil.toBean(info, WorldInfo.class);
								list.add(worldInfo);
							}
							handler.sendEmptyMessage(HandlerOk);
						} else {
							handler.sendEmptyMessage(HandlerError);
						}

					} catch (Exception e) {
						handler.sendEmptyMessage(HandlerError);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(HandlerError);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the progress bar is hidden
				// either way.
				search_prbar.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable t) {
				// On a network failure the network dialog appears and the mark view returns; the
				// list keeps its previous state.
				Util.checkNetDiolog(SearchWorldActivity.this);
				rl_mark.setVisibility(View.VISIBLE);
				t.printStackTrace();
			}

		});

	}

	@Override
	public void onClick(View v) {
		// Only the hot-tag buttons are Button instances here; the cancel area and clear icon fall
		// through to the switch below.
		if (v instanceof Button) {
			String keyword = ((TextView) v).getText().toString();
			if (list_tags != null) {
				for (int i = 0; i < list_tags.size(); i++) {
					if (keyword.equals(list_tags.get(i).getTitle())) {
						String key = list_tags.get(i).getKey();
						String time = Util.formatUpdateTime(list_tags.get(i).getUpdated_at());
						String time_db = db.queryTime(key);
						// A destination unknown to the database gets time "0", so any positive
						// server time counts as newer. Example: server time 150 against stored 120
						// triggers getWorldInfo. 120 against 120 with the image file present goes
						// straight to enterHomeFragment. Util.formatUpdateTime must return digits,
						// or parseLong throws.
						if ("".equals(time_db) || time_db == null) {
							time_db = "0";
						}
						String fileName = "imageurl" + "_"
								+ list_tags.get(i).getId();
						File file = new File(cacheDir, fileName);
						if (!"".equals(time_db) && Long.parseLong(time) > Long.parseLong(time_db)
								|| !file.exists()) {
							getWorldInfo(key);
						} else {
							enterHomeFragment(list_tags.get(i));
						}
					}
				}
			}
		}

		// Runs for every click, after the tag branch above.
		switch (v.getId()) {
		case R.id.search_cancel_rel:
			finish();
			break;
		case R.id.search_delete_img:
			// Clearing the text also fires afterTextChanged, which resets the same views; the list
			// is emptied here so the adapter shows nothing.
			search_edt.setText("");
			list.clear();
			myAdapter.notifyDataSetChanged();
			search_delete_img.setVisibility(View.GONE);
			rl_mark.setVisibility(View.VISIBLE);
			rl_nodata.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Applies the same freshness rule as the tag branch to the tapped result row: download when
	 * the server time is newer or imageurl_<id> is missing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String key = list.get(position).getKey();
		String time = Util.formatUpdateTime(list.get(position).getUpdated_at()); // 服务器端的时间
		String time_db = db.queryTime(key);
		if ("".equals(time_db) || time_db == null) {
			time_db = "0";
		}
		String fileName = "imageurl" + "_" + list.get(position).getId();
		File file = new File(cacheDir, fileName);
		if (!"".equals(time_db) && Long.parseLong(time) > Long.parseLong(time_db)
				|| !file.exists()) {
			getWorldInfo(key);
		} else {
			enterHomeFragment(list.get(position));
		}
	}

	/**
	 * Posts the key with Const.height and Const.width and does nothing for a null or empty key. On
	 * a good reply it starts up to three image downloads: the large background, the list image and
	 * the flag icon. Error "5" shows the unavailable dialog, and any other outcome dismisses the
	 * loading view.
	 */
	private void getWorldInfo(String key) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("key", key);
		params.put("height", Const.height);
		params.put("width", Const.width);
		String url = "http://www.travel.example/api/locations/api_show.json";
		if (key != null && !"".equals(key))
			client.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] h, byte[] body) {
					// The shared info field is replaced on each success. Each image thread gets
					// the value at the time of the call and hands it back with HANDLER_SAVEDATA.
					info = null;
					loading = new MyLoading(SearchWorldActivity.this);
					loading.showProgress();
					if (statusCode == 200) {
						String json = new String(body);
						try {
							JSONObject obj = new JSONObject(json);
							System.out.println("searchworld=" + obj);
							if ("0".equals(obj.getString("error"))) {
								String location = obj.getString("location");
								info = JSONUtil.toBean(location, locationInfo.class);
								//背景大图
								if (info.getImage_url().length() > 0) {
									getBgPic(info, info.getImage_url(), "imageurl");
								}else{
									handler.sendEmptyMessage(HANDLER_UNAVAILABLE);
								}

								//背景小图
								if (info.getAndroid_list_image().length() > 0) {
									getBgPic(info, info.getAndroid_list_image(),
											"listurl");
								}
								
								//国旗
								if(info.getExchange().icon_url.length()>0){
									getBgPic(info, info.getExchange().icon_url, "iconurl");
								}
							} else if ("5".equals(obj.getString("error"))) {
								handler.sendEmptyMessage(HANDLER_UNAVAILABLE);
							} else {
								loading.dissmiss();
							}
						} catch (Exception e) {
							loading.dissmiss();
							e.printStackTrace();
						}
					} else {
						loading.dissmiss();
					}

				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					Util.checkNetDiolog(SearchWorldActivity.this);
					if (loading != null)
						loading.dissmiss();
				}

			});
	}

	/**
	 * Downloads one image for info on a new thread into cacheDir under label_id. It fetches when
	 * the file is missing or the server time is newer than the stored one. The large "imageurl"
	 * image is also decoded and passed to FastBlur with its file name. Only a URL containing
	 * size_image/cw_img posts HANDLER_SAVEDATA, so that one image drives saving and navigation.
	 */
	private void getBgPic(final locationInfo info, final String imageurl, final String label) {
		/* 判断缓存路径 文件夹是否存在 */
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String fileName = null;
				if ("imageurl".equals(label)) {
					fileName = "imageurl" + "_" + info.getId();
				} else if ("listurl".equals(label)) {
					fileName = "listurl" + "_" + info.getId();
				} else if ("iconurl".equals(label)) {
					fileName = "iconurl" + "_" + info.getId();
				}
				File f = new File(cacheDir, fileName);

				boolean isUpdate = false;
				String time = db.queryTime(info.getKey());
				// An empty stored time means the destination is not in the database yet, so only a
				// missing file triggers the download. Example: server time 150 against stored 120
				// sets isUpdate, and the file is fetched again even though it exists.
				if ("".equals(time)) {
					isUpdate = false;
				} else if (Long.parseLong(Util.formatUpdateTime(info.getUpdated_at())) > Long
						.parseLong(time)) {
					isUpdate = true;
				} else {
					isUpdate = false;
				}

				if (f == null || !f.exists() || isUpdate) {
					try {
						URL imageUrl = new URL(imageurl);
						HttpURLConnection conn = (HttpURLConnection) imageUrl
								.openConnection();
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(20000);
						conn.setInstanceFollowRedirects(true);
						InputStream is = conn.getInputStream();
						OutputStream os = new FileOutputStream(f);
						Util.CopyStream(is, os);
						os.close();
						if (f != null && !"".equals(f.toString())) {
							if (f.exists()&&fileName.contains("imageurl")) {
								Bitmap bmp = BitmapFactory
										.decodeFile(f.toString());
								FastBlur.init(SearchWorldActivity.this).doBlur(
										bmp, 10, false, fileName);
							}
						}
						if (imageurl.contains("size_image/cw_img"))
							handler.obtainMessage(HANDLER_SAVEDATA, info).sendToTarget();
					} catch (Exception ex) {
						// After dismissing the loading view, the network dialog is requested only
						// if the view reports it is no longer showing.
						if (loading != null) {
							loading.dissmiss();
							if (!loading.isShowing())
								handler.sendEmptyMessage(NET_ERROR);
						}
						ex.printStackTrace();
					}
				} else {
					// The cached file is reused, but the large image still signals
					// HANDLER_SAVEDATA so the selection completes.
					if (imageurl.contains("size_image/cw_img"))
						handler.obtainMessage(HANDLER_SAVEDATA, info).sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * Keeps at most 16 destinations in the database. A known key is updated only when the server
	 * time is newer. A new key is inserted while fewer than 16 rows exist. Otherwise the three
	 * cached images of the row from queryFirstID are deleted, db.delete() runs, and the new row is
	 * inserted.
	 */
	private void saveHomeData() {
		String str_update = Util.formatUpdateTime(info.getUpdated_at()); // 服务器端的时间
		String key_info = info.getKey();
		if (db.queryKey(key_info)) {
			if (Long.parseLong(str_update) > Long.parseLong(db
					.queryTime(key_info))) {

				db.updateInfo(info);
			}
		} else if (db.querySum() < 16) {
			db.insert(info);
		} else {
			// queryFirstID is read for all three files before db.delete() runs. The leading slash
			// is needed because deletePic joins cacheDir and the name by plain string
			// concatenation.
			deletePic("/imageurl" + "_" + db.queryFirstID());
			deletePic("/listurl" + "_" + db.queryFirstID());
			deletePic("/iconurl" + "_" + db.queryFirstID());
			db.delete();
			db.insert(info);
		}
	}

	private void deletePic(final String fileName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Converting cacheDir to a string and appending the name gives a path such as
				// <cacheDir>/listurl_<id>. Deletion runs off the main thread.
				String file = cacheDir + fileName;
				File f = new File(file);
				if (f != null && f.exists()) {
					f.delete();
				}
			}

		}).start();
	}

	/**
	 * Used when the cached data is current. It stores the key, the id, isFristWorld false and
	 * names looked up in the database by key under theme_style, then reloads exchange data from
	 * the database and navigates. info must be non-null, because getExchange reads it outside the
	 * null check.
	 */
	private void enterHomeFragment(WorldInfo info) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"theme_style", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		if (info != null) {
			editor.putString("world_city", info.getKey());
			editor.putString("world_id", info.getId());
			editor.putBoolean("isFristWorld", false);
			editor.putString("chineseName", db.queryChineseName(info.getKey()));
			editor.putString("englishName", db.queryEnglishName(info.getKey()));
			editor.commit();
		}
		getExchange(db.queryExchange(info.getKey()));
		// When the search was opened from the weather screen, WeatherActivity is started with
		// isRefresh and this activity closes; otherwise the home path is taken.
		if (sp_json.getBoolean("from_weather", false)) {
			Intent intent = new Intent(this, WeatherActivity.class);
			intent.putExtra("isRefresh", true);
			startActivity(intent);
			this.finish();
		} else {
			/** 跳转到首页 */
			goToHome();
		}
	}

	/**
	 * Sends message code 2 to MainActivity's static handler, hides the soft keyboard, then sleeps
	 * 100 ms on the main thread before finishing.
	 */
	private void goToHome() {
		MainActivity.getHandler().sendEmptyMessage(2);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search_edt.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.finish();
	}

	/**
	 * Used after a fresh download. The names come from the downloaded info itself, and the
	 * exchange data is read back from the database row that saveHomeData has just written.
	 */
	private void enterHomeFragment(locationInfo info) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"theme_style", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		if (info != null) {
			editor.putString("world_city", info.getKey());
			editor.putString("world_id", info.getId());
			editor.putBoolean("isFristWorld", false);
			editor.putString("chineseName", info.getName());
			editor.putString("englishName", info.getEnglish_name());
			editor.commit();
			getExchange(db.queryExchange(info.getKey()));
		}
		if (sp_json.getBoolean("from_weather", false)) {
			Intent intent = new Intent(this, WeatherActivity.class);
			intent.putExtra("isRefresh", true);
			startActivity(intent);
			this.finish();
		} else {
			/** 跳转到首页 */
			goToHome();
		}
	}

	public interface ShowHomeFragmentListener {
		public void showHomeFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is paired by the search_world string, so onPageStart here and onPageEnd in
		// onPause must use the same name.
		MobclickAgent
				.onPageStart(getResources().getString(R.string.search_world));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.search_world));
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// Releases the loading view, the database helper and the MethodUtil instance created with
		// this activity.
		super.onDestroy();
		if (loading != null) {
			loading.clears();
		}
		if (db != null) {
			db.clear();
		}
		MethodUtil.init(SearchWorldActivity.this).clear();
	}
}

/*
 * Runs a place search screen: text of two or more characters, or the Enter key, posts a query to
 * the POI search endpoint and lists the returned places, whose rows open a details screen.
 * initView wires views and listeners, then initData creates the shared arrayList and its adapter,
 * which the listeners, clearList and visibilityProgressBar all rely on, so both run before any
 * input arrives. Each search goes through searchData, whose HTTP callbacks refill arrayList and
 * post HandlerOk or HandlerError to handler, which refreshes the list, the progress bar and the
 * empty view. When the launching intent's flags equal 106, searches are narrowed by city and
 * category read from the theme_style preferences.
 */
package com.telvavio.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.model.SearchInfo;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页
 */
public class SearchActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	/**
	 * rl_nodata is the empty-result view: shown only by HandlerError, and hidden when a search
	 * starts, when the text becomes empty and on the delete button.
	 */
	private RelativeLayout bgRel,cancelRel,rl_nodata;
	private LinearLayout bgWhiteLin;
	
	private EditText searchContentEdt;
	private TextView searchHintTxt;
	private ImageView searchDeleteImg;
	private ListView searchListView;
	/**
	 * myAdapter keeps the same list instance as arrayList, so any change to arrayList appears on
	 * screen only after notifyDataSetChanged.
	 */
	private MyAdapter myAdapter;
	private ArrayList<SearchInfo> arrayList;
	/**
	 * Message codes for handler: HandlerOk after results were parsed, HandlerError on HTTP
	 * failure, an error field other than "0", or unparseable JSON.
	 */
	private final int HandlerOk = 1;
	private final int HandlerError = 2;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
		initData();
	}
	@SuppressLint("NewApi")
	private void initView(){
				
		bgRel = (RelativeLayout) findViewById(R.id.search_bg_rel);
		bgWhiteLin = (LinearLayout) findViewById(R.id.search_bg_white_lin);
		cancelRel = (RelativeLayout) findViewById(R.id.search_cancel_rel);
		searchContentEdt = (EditText) findViewById(R.id.search_edt);
		searchHintTxt = (TextView) findViewById(R.id.search_hint_txt);
		searchDeleteImg = (ImageView) findViewById(R.id.search_delete_img);
		searchListView = (ListView) findViewById(R.id.search_list);
		progressBar = (ProgressBar) findViewById(R.id.search_prbar);
		rl_nodata = (RelativeLayout) findViewById(R.id.rl_nodata);
		
		cancelRel.setOnClickListener(this);
		searchDeleteImg.setOnClickListener(this);
		searchListView.setOnItemClickListener(this);
		// City key from theme_style, falling back to "phuket" when unset, chooses what
		// ThemeSetting applies to the bgRel background.
		String lastWorldCity = this.getSharedPreferences("theme_style", 0).getString("default_world_city", "phuket");
		
		ThemeSetting.init(getApplicationContext()).setCityFuzzyPic(lastWorldCity, bgRel);
		
		// Focus goes to the search box so typing can start without a tap.
		searchContentEdt.setFocusable(true);
		searchContentEdt.setFocusableInTouchMode(true);
		searchContentEdt.requestFocus();
		searchContentEdt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				// The hint overlays the box only while it is empty; emptying it also hides a
				// no-data view left by an earlier failed search.
				if (s.length() > 0) {
					searchHintTxt.setVisibility(View.GONE);
				}else {
					searchHintTxt.setVisibility(View.VISIBLE);
					rl_nodata.setVisibility(View.GONE);
				}
				// Searches start at two characters: typing "ab" sends q=ab, and each further
				// character clears the old rows and sends a new request.
				if (s.length()>=2) {
					clearList();
					
					//flags为106时是旅游里的搜索，否则为单独的搜索
					if (getIntent().getFlags() == 106) {
						// Inside the travel flow the search is limited to the stored world_city
						// and type; otherwise both are sent as empty strings.
						SharedPreferences sharedPre = SearchActivity.this.getSharedPreferences("theme_style", 0);
						String newWorldCity = sharedPre.getString("world_city", "tokyo");
						String category=sharedPre.getString("type", "");
						searchData("http://api.sample-host.example/api/pois/poi_search.json",
								searchContentEdt.getText().toString(), newWorldCity,category);
					}else {
						searchData("http://api.sample-host.example/api/pois/poi_search.json",
								searchContentEdt.getText().toString(), "","");
					}
				}

			}
		});
		
		searchContentEdt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter runs the same search regardless of text length, once per press (on key
				// down). Returning false lets the EditText still handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					clearList();
					if (getIntent().getFlags() == 106) {
						SharedPreferences sharedPre = SearchActivity.this.getSharedPreferences("theme_style", 0);
						String newWorldCity = sharedPre.getString("world_city", "bangkok");
						String category=sharedPre.getString("type", "");
						searchData("http://api.sample-host.example/api/pois/poi_search.json",
								  searchContentEdt.getText().toString(), newWorldCity,category);
						
					}else {
						searchData("http://api.sample-host.example/api/pois/poi_search.json",
								  searchContentEdt.getText().toString(), "","");
					}
				}
				return false;
			}
		});

	}
	
	
	private void initData(){
		// The list must exist before any text is entered, since clearList, visibilityProgressBar
		// and the HTTP callbacks all read it.
		arrayList = new ArrayList<SearchInfo>();
		myAdapter = new MyAdapter(this, arrayList);
		searchListView.setAdapter(myAdapter);
		
		
		// Only the travel flow (flags 106) gets the white panel and a hint matched to the stored
		// category; any other category keeps the layout's hint.
		if (getIntent().getFlags() == 106) {
			bgWhiteLin.setBackgroundColor(getResources().getColor(R.color.white_script));
			SharedPreferences sharedPre = this.getSharedPreferences("theme_style", 0);
			String category=sharedPre.getString("type", "");
			if (category.equalsIgnoreCase("eat")){
				searchHintTxt.setText("想去哪里吃？");
			}else if (category.equalsIgnoreCase("stay")) {
				searchHintTxt.setText("想去哪里住？");
			}else if (category.equalsIgnoreCase("play")) {
				searchHintTxt.setText("想去哪里玩？");
			}
		}
	}
	
	/**
	 * item的点击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// position indexes arrayList directly because the adapter shows that same list in order.
		Intent intent = new Intent(this, DetailsActivity.class);
		intent.setFlags(105);//105--搜索
		intent.putExtra("id", arrayList.get(position).getId());
		startActivity(intent);
	}

	/**
	 * 单击按钮事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel_rel:
			finish();
			break;
		case R.id.search_delete_img:
			// Clearing the text fires afterTextChanged with length 0, which shows the hint and
			// starts no search.
			String searchContent = searchContentEdt.getText().toString();
			rl_nodata.setVisibility(View.GONE);
			if (searchContent.length() > 0) {
				searchContentEdt.setText("");
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Created while the activity is constructed on the main thread, so messages run on the main
	 * looper; super.dispatchMessage runs first, then the what code picks the UI update.
	 */
	private Handler handler = new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// visibilityProgressBar(false) hides the bar once arrayList has rows.
			case HandlerOk:
				myAdapter.notifyDataSetChanged();
				visibilityProgressBar(false);
				break;
			// Passing true hides the bar whatever the list holds, then the no-data view is shown.
			case HandlerError:
				myAdapter.notifyDataSetChanged();
				visibilityProgressBar(true);
				rl_nodata.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	
	private void searchData(String url,final String searchContent,final String locationKey,final String category) {
		// With an empty list this shows the progress bar; if rows are still listed it stays
		// hidden.
		visibilityProgressBar(false);
		rl_nodata.setVisibility(View.GONE);
		// A new client per call with a 20,000 ms timeout; earlier requests keep running, so
		// answers for older text can still arrive, and onSuccess drops those.
		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		mAsyncHttpClient.setTimeout(20000);
		
		RequestParams params = new RequestParams();
		// Sent as POST form fields; location_key and category are empty strings outside the travel
		// flow.
		params.put("q", searchContent);
		params.put("location_key", locationKey);
		params.put("category", category);
		

		mAsyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
			   	// On failure the bar is hidden, Util's network dialog is shown, and HandlerError
			   	// then shows the no-data view.
			   	Log.i("failure", ""+statusCode);
				visibilityProgressBar(true);	
				Util.checkNetDiolog(SearchActivity.this);
				handler.sendEmptyMessage(HandlerError);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
				// Only the answer for the text now in the box is shown, in place of the list.
				if (!searchContent.equals(searchContentEdt.getText().toString()))
					return;
				// Cleared again so that two answers for the same text, for example from typing and
				// then pressing Enter, do not stack their rows.
				clearList();
				String s=new String(responseBody);
				Log.i("Success", s);
				try {
					JSONObject jsonObject = new JSONObject(s);
					// getString throws JSONException when error is missing, which also ends in
					// HandlerError; only the string "0" counts as success.
					String error=jsonObject.getString("error");
					if ("0".equals(error)) {
						JSONArray jsonArray = jsonObject.getJSONArray("pois");
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each element of pois is turned back into JSON text and mapped to a
							// SearchInfo by JSONUtil.
							arrayList.add(JSONUtil.toBean(jsonArray.get(i).toString(), SearchInfo.class));
						}
						handler.sendEmptyMessage(HandlerOk);
					}else {
						handler.sendEmptyMessage(HandlerError);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(HandlerError);
				}
			}
		});
	}
	
	
	/**
	 * Row adapter over the activity's arrayList; getItemId returns the position, not a place id.
	 */
	class MyAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<SearchInfo> list;
		private ViewHolder viewHolder;
		private Bitmap bm;

		public MyAdapter(Context context, ArrayList<SearchInfo> list) {
			super();
			this.context = context;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled: new ones are inflated once and keep their ViewHolder in the tag,
			// and recycled ones reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search, null);
				viewHolder = new ViewHolder();
				viewHolder.typeImg = (ImageView) convertView.findViewById(R.id.item_search_img);
				viewHolder.title = (TextView) convertView.findViewById(R.id.item_search_title_txt);
				viewHolder.subtitle = (TextView) convertView.findViewById(R.id.item_search_subtitle_txt);
				viewHolder.type = (TextView) convertView.findViewById(R.id.item_search_type_txt);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.title.setText(list.get(position).getName());
			viewHolder.subtitle.setText(list.get(position).getAddress());
			viewHolder.type.setVisibility(View.VISIBLE);

            // Category picks the icon and label background; eat, stay and play are compared
            // ignoring case.
            if(list.get(position).getCategory().equalsIgnoreCase("eat")){
                viewHolder.typeImg.setImageResource(R.drawable.eat_icon);
                viewHolder.type.setBackgroundResource(R.color.search_eat_bg);
            }else if(list.get(position).getCategory().equalsIgnoreCase("stay")){
            	viewHolder.typeImg.setImageResource(R.drawable.stay_icon);
            	viewHolder.type.setBackgroundResource(R.color.search_hotel_bg);
            }else if(list.get(position).getCategory().equalsIgnoreCase("play")){
            	viewHolder.typeImg.setImageResource(R.drawable.play_icon);
            	viewHolder.type.setBackgroundResource(R.color.search_play_bg);
            }

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView need not look them up again.
	 */
	private class ViewHolder {
		ImageView typeImg;
		TextView title;
		TextView subtitle;
		TextView type;
	}

	
	/**
	 * Empties the data and tells the list view at once, so no row of the old data can be tapped.
	 */
	private void clearList() {
		// Notifies only when rows were removed, so an already empty list causes no redraw.
		if (arrayList.size()>0) {
			arrayList.clear();
			myAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//清空数据
		MethodUtil.init(SearchActivity.this).clear();
	}
	/**
	 * The bar shows only while no rows are listed and no error was reported: (empty list, false)
	 * shows it, while (3 rows, false) or (empty list, true) hides it.
	 */
	private void visibilityProgressBar(boolean exception){
		if (arrayList.size() > 0 || exception) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	
}

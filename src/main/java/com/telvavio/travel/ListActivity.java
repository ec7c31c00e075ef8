/*
 * Shows a paged list of points of interest for the category and city stored in the "theme_style"
 * preferences. Pages are fetched by POST from a location search endpoint and appended to one
 * ArrayList that the inner adapter renders. The scroll listener starts the next page when the list
 * settles on the footer row; isScroll blocks a second request while one is pending, and isOver
 * stops paging once the server reports exhaustion. Favourite toggles in each row call add or
 * remove endpoints, update the item's flag and refresh the favourite total in the title bar.
 * Results from the map, details and collection screens return through onActivityResult, which
 * either merges favourite changes or reloads from page one.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.db.CollectionDB;
import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements HintDialog.isScrollListener, whose changeIsScroll callback clears isScroll so
 * paging can resume.
 */
public class ListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnTouchListener, HintDialog.isScrollListener{

	private LinearLayout backLin,dataHint,netHint,lin_map_img;
	private ListView listView;
	private ArrayList<ServerPoisInfo> list;
	private String private_token;
	/**
	 * Set from "favorite_total_num" in any search or favourite response; setTitleCollectNum shows
	 * the counter only when it is above zero.
	 */
	private int collection_sum;//收藏总数量
	
	private ImageView guidePageImg,titleCollectImg,titleCollectOffImg;
	/**
	 * isOver becomes true when a response merely contains the key "exhausted"; it blocks further
	 * paging and turns the footer into an end message. mapClick holds the last "map_click" extra
	 * returned by the map screen.
	 */
	private boolean isOver,mapClick;
	/**
	 * 1-based start index sent as "begin"; later pages use list.size()+1, so after 9 items the
	 * next request sends begin 10 and end 18.
	 */
	private int begin = 1;
	/**
	 * Index of the last visible row, written by onScroll and compared with list.size(), which is
	 * the footer's index.
	 */
	private int lastItem;
	private TextView searchHintTxt,titleCollectNumTxt;
	private boolean isLogin;
	private SharedPreferences sp;
	private MyLoading myLoading;
	private MyAdapter myAdapter;
	private String strLabelType;
	private RelativeLayout searchRel;
	private int startY = 0, endY;
	/**
	 * Track the search bar state: both become true when it is shown and both become false when it
	 * is hidden.
	 */
	private boolean up, down;
	private MyApplication app;
	/**
	 * Height of the collection_red drawable, applied to every row's checkbox so the labels match
	 * that image.
	 */
	private int labelHight;
	/**
	 * True while a scroll-triggered page request is pending; cleared on success and by
	 * changeIsScroll, but not by the failure handler.
	 */
	private boolean isScroll;
	/**
	 * Refreshes the adapter when it receives a message with what == 1.
	 */
	Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1:
				myAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			
		}
	};
	 
	
	/**
	 * The login flag is read before initDate, because the adapter it creates checks isLogin when
	 * binding rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		isLogin = sp.getBoolean("isUserLogin", false);
		
		// Views must be bound first, since initDate attaches the adapter and toggles the hint
		// layouts.
		initView();
		initDate();
	}
	
	/**
	 * Binds the layout views and registers this activity as the click, item-click, scroll and
	 * touch listener.
	 */
	private void initView()
	{
		backLin = (LinearLayout) findViewById(R.id.list_back_lin);
		
		netHint = (LinearLayout) findViewById(R.id.list_net_lin);
		dataHint = (LinearLayout) findViewById(R.id.list_no_data_lin);
		lin_map_img = (LinearLayout) findViewById(R.id.lin_map_img);
		listView = (ListView) findViewById(R.id.list_list);
		
		guidePageImg = (ImageView) findViewById(R.id.list_guide_page_img);
		titleCollectImg = (ImageView) findViewById(R.id.list_title_collect_img);
		titleCollectOffImg =(ImageView) findViewById(R.id.list_title_name_txt);
		titleCollectNumTxt = (TextView) findViewById(R.id.list_title_collect_mun_txt);
		
		
		searchRel = (RelativeLayout) findViewById(R.id.list_search_rel);
		searchHintTxt = (TextView) findViewById(R.id.list_search_hint_txt);
		
		backLin.setOnClickListener(this);
		lin_map_img.setOnClickListener(this);
		titleCollectImg.setOnClickListener(this);
		guidePageImg.setOnClickListener(this);
		searchRel.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		
		
		
	}
	/**
	 * Reloads the category into strLabelType, which feeds request parameters and theme colours,
	 * and updates the search hint to match.
	 */
	private void initTheme()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("theme_style", MODE_PRIVATE);
		
		strLabelType = sharedPreferences.getString("type", "");
		
		searchHint();
		
		boolean isGuidePage = sharedPreferences.getBoolean("isListGuidePage", false);
		
		// The guide overlay appears only until it is tapped once (see onClick); it is also skipped
		// when the intent flags equal 104.
		if(!isGuidePage&&getIntent().getFlags()!=104)
			{
			
			guidePageImg.setVisibility(View.VISIBLE);
			}
		
		
		
	}
	/**
	 * Case-insensitive match on the three known categories; any other value leaves the hint text
	 * unchanged.
	 */
	private void searchHint()
	{
		if(strLabelType.equalsIgnoreCase("eat"))
		{
			searchHintTxt.setText("想去哪里吃？");
		}else if(strLabelType.equalsIgnoreCase("stay"))
		{
			searchHintTxt.setText("想去哪里住？");
		}else if(strLabelType.equalsIgnoreCase("play"))
		{
			searchHintTxt.setText("想去哪里玩？");
		}
	}
	/**
	 * Calls initTheme first so strLabelType is current before the counter is coloured; it runs
	 * from network callbacks too, so it can also re-show the guide.
	 */
	private void setTitleCollectNum() 
	{
		initTheme();
		if(collection_sum>0){
			titleCollectNumTxt.setVisibility(View.VISIBLE);
			titleCollectImg.setVisibility(View.VISIBLE);
			titleCollectOffImg.setVisibility(View.GONE);
			titleCollectNumTxt.setText(collection_sum+"");
			Log.e("strLabelType", strLabelType);
			ThemeSetting.init(getApplicationContext()).setTextColorTheme(titleCollectNumTxt,strLabelType);
		}else{
			titleCollectNumTxt.setVisibility(View.GONE);
			titleCollectImg.setVisibility(View.GONE);
			titleCollectOffImg.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * The list is created before the adapter so both share one ArrayList; rows added later appear
	 * after notifyDataSetChanged.
	 */
	private void initDate()
	{
		myLoading  = new MyLoading(this);
		list = new ArrayList<ServerPoisInfo>();
		setTitleCollectNum();
		myAdapter = new MyAdapter(this, list);
		listView.setAdapter(myAdapter);
		
		//取得收藏标签的高度
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.collection_red);
		labelHight = bitmap.getHeight();
		if(!bitmap.isRecycled())
		{
			bitmap.recycle();
		}
		
		
			// When the intent flags equal 104 no first page is requested, so the list starts
			// empty.
			if(getIntent().getFlags()!=104)
			{
				if(MethodUtil.init(this).isPhoneNetAvailable())
				{
					myLoading.showProgress();
					getHttpJson("https://www.travelguide.example/api/pois/location_search.json",begin);
				}else
				{
					Util.checkNetDiolog(this);
					dataHint.setVisibility(View.GONE);
					netHint.setVisibility(View.VISIBLE);
	
				}
			}
	
		
	}

	/**
	 * The begin parameter shadows the field, and the token is read fresh from preferences rather
	 * than from the private_token field. The location defaults to "bangkok" when no city is
	 * stored.
	 */
	private void getHttpJson(String url,int begin){

		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("category",strLabelType); 
		
		SharedPreferences sharedPreferences = getSharedPreferences("theme_style", MODE_PRIVATE);
		String lastWorldCity = sharedPreferences.getString("default_world_city", "bangkok");
		String private_token = sharedPreferences.getString("private_token","");
		if(!"".equals(private_token)){
			params.put("private_token", private_token);
		}
		
		params.put("location", lastWorldCity);
		params.put("begin", begin+"");
			// The end index is always begin+8; for example, begin 1 sends end 9.
			params.put("end", begin+8);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Hides the list and shows the network hint; isScroll is passed to the dialog
				// helper and left unchanged.
				Log.i("failure",""+statusCode);
				myLoading.dissmiss();
				netHint.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				Util.checkNetDiolog(isScroll, ListActivity.this);
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) 
			{
				myLoading.dissmiss();
				listView.setVisibility(View.VISIBLE);
				// The raw JSON is cached under "list_json"; onKeyDown clears that cache when Back
				// is pressed.
				String json = new String(responseBody);
				isScroll = false;
				Log.i("Success",json);
				MethodUtil.init(ListActivity.this).saveDataShared("list_json", json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					// Reading "error" first means a response without it throws before "exhausted"
					// or the favourite total are checked, and the catch block skips the rest.
					String error = jsonObject.getString("error");
					if(jsonObject.has("exhausted"))
						isOver = true;
					if(jsonObject.has("favorite_total_num"))
					{
						collection_sum = jsonObject.getInt("favorite_total_num");//收藏总数量
						setTitleCollectNum();
					}
					
					
					// Error "0" appends the new page. Any other code clears all loaded items and
					// shows the no-data view, even on a later page.
					if("0".equals(error))
					{
						JSONArray jsonArray = jsonObject.getJSONArray("pois");
						Log.i("jsonArray",""+jsonArray.length());
						for(int i=0;i<jsonArray.length();i++){
							ServerPoisInfo serverPoisInfo = JSONUtil.toBean(jsonArray.get(i).toString(), 
									ServerPoisInfo.class);
							// Items that JSONUtil cannot convert (null) are skipped, so a page can
							// add fewer rows than the array holds.
							if(list!=null&&serverPoisInfo!=null){
								list.add(serverPoisInfo);
							}
						}
						
						myAdapter.notifyDataSetChanged();
					}else
					{
						if(list!=null)
							list.clear();
						dataHint.setVisibility(View.VISIBLE);
						netHint.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	/**
	 * Posts a JSON body {"private_token":…, "favorite":{"rel_id":id}} as application/json. It uses
	 * the private_token field, which onResume sets.
	 */
	private void cancelCollection(final ServerPoisInfo poi, final int index)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("rel_id", poi.getId());
			if(!"".equals(private_token)&&private_token!=null){
				paramsJson.put("private_token", private_token);
			}
			paramsJson.put("favorite", jsonRel);
			Log.i("center---asxawawx",jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(this);
		// The progress dialog is shown only while the activity is not finishing.
		if(!isFinishing())
			loading.showProgress();
		client.post(this, "https://www.travelguide.example/api/favorites/remove.json", httpEntery, "application/json",new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				loading.dissmiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				System.out.println(new String(responseBody));
				loading.dissmiss();
				try {
					JSONObject json=new JSONObject(new String(responseBody));
					// On error "0" the item at index is marked "0" and the title counter is
					// refreshed; error "12" opens BackMainDialog instead.
					if("0".equals(json.getString("error"))){
						if(list!=null)
							list.get(index).setIs_favorite("0");
						if(json.has("favorite_total_num")){
							collection_sum = json.getInt("favorite_total_num");
							
						}
						setTitleCollectNum();
						Toast.makeText(ListActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
					}else if("12".equals(json.getString("error"))){
						new BackMainDialog(ListActivity.this).showProgress("错误", "当前帐号已在其他地方登陆！", true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	} 

	/**
	 * Mirrors cancelCollection against the add endpoint and marks the item "1" on success; a null
	 * poi leaves rel_id out of the body.
	 */
	private void addCollection(final ServerPoisInfo poi,final int index){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			if(poi!=null){
				jsonRel.put("rel_id", poi.getId());
			}
			if(!"".equals(private_token)&&private_token!=null)
			{
				paramsJson.put("private_token", private_token);
			}
			paramsJson.put("favorite", jsonRel);
			Log.i("center---asxawawx",jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		client.post(this, "https://www.travelguide.example/api/favorites/add.json", httpEntery, "application/json",new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				loading.dissmiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				System.out.println(new String(responseBody));
				loading.dissmiss();
				try {
					JSONObject json=new JSONObject(new String(responseBody));
					if("0".equals(json.getString("error"))){
						if(list!=null)
							list.get(index).setIs_favorite("1");
						if(json.has("favorite_total_num")){
							collection_sum = json.getInt("favorite_total_num");
						}
						setTitleCollectNum();
						Toast.makeText(ListActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else if("12".equals(json.getString("error"))){
						new BackMainDialog(ListActivity.this).showProgress("错误", "当前帐号已在其他地方登陆！", true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Dispatches taps on the title bar, search bar and guide overlay.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.lin_map_img:
		{
			Intent intent = new Intent(this,MapWebActivity.class);
			intent.setFlags(101);
			// Const.list receives this same list object, so changes the map screen makes to it are
			// seen here.
			Const.list = list;
			// Request code 2 is handled in onActivityResult by reapplying the theme and
			// visibility.
			startActivityForResult(intent, 2);
			break;
		}
		case R.id.list_search_rel:
		{
			Intent intentSearch = new Intent(this,SearchActivity.class);
					intentSearch.setFlags(106);
					startActivity(intentSearch);
			break;
		}
		case R.id.list_title_collect_img:
		{
			Intent intentCollection = new Intent(this,	CollectionActivity.class);
			// Request code 5 makes onActivityResult clear the list and reload from page one.
			startActivityForResult(intentCollection, 5);
			break;
		}
		
		case R.id.list_back_lin:
			finish();
			break;
		case R.id.list_guide_page_img:
			
			SharedPreferences sharedPreferences = getSharedPreferences("theme_style", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The dismissal is saved with commit, so initTheme will not show the guide again.
			editor.putBoolean("isListGuidePage", true);
			editor.commit();
			guidePageImg.setVisibility(View.GONE);
			
			break;

		default:
			
			break;
		}
	}

	/**
	 * Opens details for a real item; the position check excludes the footer row at index
	 * list.size().
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this,DetailsActivity.class);
		if(list!=null&&list.size()>0&&position<list.size()){
			intent.putExtra("id", list.get(position).getId());
			Const.list  = list;
			intent.setFlags(101);
			
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Request code 1 (details) merges favourite changes, 2 (map) reapplies theme and visibility,
	 * and 5 (collection or login) reloads everything.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 1:	
			getcollectionSum();
			if(Const.map.size()!=0)
			{
				// Each Const.map entry maps a numeric id to a flag; for example, entry 42→"1"
				// marks the item whose getId() equals "42" as a favourite, and any other value
				// marks it "0".
				for(Map.Entry<Integer, String> entry:Const.map.entrySet())
				{
					String id = entry.getKey().toString();
					for(int i = 0;i<list.size();i++)
					{
						if(id.equals(list.get(i).getId()))
						{
							if(entry.getValue().equals("1"))
							{
								list.get(i).setIs_favorite("1");
							}else
							{
								list.get(i).setIs_favorite("0");
							}
							// Stops after the first matching item, so a duplicate id later in the
							// list keeps its old flag.
							break;
						}
					}
				}
			}
			if(myAdapter!=null)
				myAdapter.notifyDataSetChanged();
			break;
			
		case 2:
			// The category may have been changed on the map screen, so the theme colour and search
			// hint are reapplied.
			strLabelType = getSharedPreferences("theme_style", MODE_PRIVATE).getString("type", "");
			ThemeSetting.init(getApplicationContext()).setTextColorTheme(titleCollectNumTxt, strLabelType);
			searchHint();
			// If no result data is returned, mapClick keeps its previous value.
			if(data!=null)
			{
				mapClick = data.getBooleanExtra("map_click", false);
			}
			// A map click resets isOver so scrolling can request more pages again.
			if(isOver)
			{
				if(mapClick)
				{
					isOver=false;
				}
			}
			if(mapClick)
			{
				if(list!=null&&list.size()!=0)
				{
					netHint.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);			
				}else
				{
					dataHint.setVisibility(View.VISIBLE);
					netHint.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
				myAdapter.notifyDataSetChanged();
			}else
			{
				if(myAdapter!=null)
					myAdapter.notifyDataSetChanged();
			}
			break;
			
		// Back from collection or login: clears the items, resets the paging state and reloads
		// from index 1.
		case 5:
			list.clear();
    		isOver = false;
    		begin = 1;
			getHttpJson("https://www.travelguide.example/api/pois/location_search.json", begin);
			break;
		default:
			break;
		}
	}
	/**
	 * With 9 items, the footer sits at index 9; when it is the last visible row, lastItem is 9 and
	 * equals list.size().
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem =firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Loads the next page only when scrolling stops, items exist, the footer is the last visible
	 * row, the list is not exhausted and no request is pending. For example, 9 items give begin
	 * 10.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& list.size() != 0
				&& list.size() == lastItem
				&& isOver == false
				&& isScroll == false)
		{
			isScroll = true;	
			begin = list.size()+1;
			getHttpJson("https://www.travelguide.example/api/pois/location_search.json", begin);
			
		}
	}

	/**
	 * A swipe that ends higher than it started shows the search bar once; any other release,
	 * including one with no movement, hides it if it is showing.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			startY = (int) (event.getY());
			break;
		case MotionEvent.ACTION_UP:
			endY =  (int) (event.getY());

			if (startY - endY > 0) { // 上翻	
				if (!up) {
					searchRel.setVisibility(View.VISIBLE);
					Animation animationEnter = AnimationUtils.loadAnimation(this,
							R.anim.list_search_down_anim);
					animationEnter.setFillEnabled(true);
					animationEnter.setFillAfter(true);
					searchRel.setAnimation(animationEnter);
					down = true;
					up = true;
				}

			} else { // 下翻

				if (down) {

					Animation animationEnter = AnimationUtils.loadAnimation(this,
							R.anim.list_search_up_anim);
					animationEnter.setFillEnabled(true);
					animationEnter.setFillAfter(true);
					searchRel.setAnimation(animationEnter);
					up = false;
					down = false;
					searchRel.setVisibility(View.GONE);
				}
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
		
			break;
		default:
			break;
		}
		// Returns false so the ListView still receives the touch for scrolling and item clicks.
		return false;
	}
	/**
	 * Back clears the cached "list_json" before finishing, and the event is still passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			MethodUtil.init(ListActivity.this).saveDataShared("list_json", "");

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes the favourite count and reloads isLogin and private_token, which the adapter and
	 * the favourite requests read.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(R.string.lists)); //统计页面
		MobclickAgent.onResume(this);          //统计时长		
		SharedPreferences sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		getcollectionSum();
		
		isLogin = sp.getBoolean("isUserLogin", false);
		private_token = sp.getString("private_token", "");
	}
	
	/**
	 * Uses the same search endpoint with begin 1 and no end, but reads only "favorite_total_num";
	 * failures are ignored.
	 */
	private void getcollectionSum() 
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("category",strLabelType); 
		SharedPreferences sharedPreferences = getSharedPreferences("theme_style", MODE_PRIVATE);
		String lastWorldCity = sharedPreferences.getString("default_world_city", "bangkok");
		String private_token = sharedPreferences.getString("private_token","");
		if(!"".equals(private_token)){
			params.put("private_token", private_token);
		}
			params.put("location", lastWorldCity);
			params.put("begin", "1");
		client.post("https://www.travelguide.example/api/pois/location_search.json", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
	
				try {
					JSONObject jsonObject = new JSONObject(json);
					if(jsonObject.has("favorite_total_num"))
					{
						collection_sum = jsonObject.getInt("favorite_total_num");
						setTitleCollectNum();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	
	/**
	 * Cached bitmaps and MethodUtil data are cleared on every pause, not only on exit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.lists)); //统计页面
		ImageLoader.getInstances().clearBitmap();
		MethodUtil.init(this).clear();
		MobclickAgent.onPause(this);
	}
	/**
	 * Clears the shared helpers; the list is emptied and nulled only when it holds items.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ThemeSetting.init(getApplicationContext()).clear();
		MethodUtil.init(this).clear();
		ImageLoader.getInstances().clearBitmap();
		CollectionDB.getInstance(getApplicationContext()).clear();
		if(list!=null&&list.size()>0)
		{
			list.clear();
			list = null;
		}
	}
	/**
	 * Lets the hint dialog clear isScroll so the next idle scroll can request a page.
	 */
	@Override
	public void changeIsScroll() 
	{
		isScroll = false;	
	}
	
	/**
	 * Shares the activity's ArrayList by reference and renders one extra footer row after the
	 * items.
	 */
	class MyAdapter extends BaseAdapter {
		Context context;
		ArrayList<ServerPoisInfo> list;
		private ViewHolder mHolder;

		public MyAdapter(Context context, ArrayList<ServerPoisInfo> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			// The extra row is the footer; it is always counted, even when the list is empty.
			return list.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * The footer becomes unclickable once isOver is set; item rows stay enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (isOver&&list.size()==position) {
				return false;
			}else{
				return true;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The footer is inflated fresh each time and never tagged, so the item branch will not
			// reuse it as a row.
			if (position == list.size()) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_bottom_refresh_item, null);
				if (list.size()==0) {
                    convertView.setVisibility(View.GONE);
                }else{
                	convertView.setVisibility(View.VISIBLE);
                }
				ProgressBar pro = (ProgressBar)convertView.findViewById(R.id.progress);
				TextView txt = (TextView)convertView.findViewById(R.id.txt);
				// Until isOver is set, the progress bar and text keep their layout defaults.
				if (isOver) {
					pro.setVisibility(View.GONE);
					txt.setText("已显示全部内容");
				}
				Log.i("txt0",""+mHolder);
				if (list.size()==0){
					convertView.setVisibility(View.GONE);
				}else { 
					convertView.setVisibility(View.VISIBLE);
				}
			}else{
				// A recycled view is reused only if it carries a ViewHolder tag.
				if (convertView == null||convertView.getTag()==null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
					
					mHolder = new ViewHolder();
					
					mHolder.title = (TextView) convertView.findViewById(R.id.list_item_title_txt);
					mHolder.cuisine = (TextView) convertView.findViewById(R.id.list_item_cuisine_txt);
					mHolder.urlImg = (ImageView) convertView.findViewById(R.id.list_item_img);
					mHolder.labelType = (CheckBox) convertView.findViewById(R.id.list_item_label_box);
					mHolder.star = (RatingBar) convertView.findViewById(R.id.list_item_rat);
					
					mHolder.tv_comment_count=(TextView)convertView.findViewById(R.id.tv_comment_count);
					
					mHolder.ivlabel = (ImageView) convertView.findViewById(R.id.list_item_label_iv);

					

					convertView.setTag(mHolder);
					Log.i("txt1",""+mHolder);
				}else{
					Log.i("txt3",""+mHolder);
					mHolder = (ViewHolder) convertView.getTag();
					Log.i("txt2",""+mHolder);
				}
				
				// On 480x800 screens both label views are narrowed to 60dp.
				if (Const.width==480&&Const.height==800) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHolder.ivlabel.getLayoutParams();
					RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mHolder.labelType.getLayoutParams();
					lp.width=Util.dip2px(ListActivity.this, 60);
					lp2.width=Util.dip2px(ListActivity.this, 60);
					mHolder.ivlabel.setLayoutParams(lp);
					mHolder.labelType.setLayoutParams(lp2);
				}
				
				
				Log.i("txt",list.get(position).getName()+mHolder);
				mHolder.title.setText(list.get(position).getName());//名称
				mHolder.cuisine.setText(list.get(position).getSubtitle());//副标题
				
				mHolder.tv_comment_count.setText(list.get(position).getComments_count());
				
				// Shows the first image URL through ImageLoader; items without images get the
				// category's default picture.
				if(list.get(position).getImg_urls().size()>0){
					Log.e("img", position+"//"+list.get(position).getImg_urls().size());
					
					ImageLoader.getInstances().displayImage(list.get(position).getCategory(), list.get(position).getImg_urls().get(0), mHolder.urlImg,false);
					
				}else{
					Log.e("imgssssssssss", position+"//"+list.get(position).getImg_urls().size());
					ThemeSetting.init(getApplicationContext()).setLoadDefaultTheme(mHolder.urlImg,list.get(position).getCategory());
				}
				
				mHolder.star.setRating(list.get(position).getStar());//设置星星数量
				
				ThemeSetting.init(getApplicationContext()).setStarColor(mHolder.star, list.get(position).getCategory());//星星颜色
				
				ThemeSetting.init(getApplicationContext()).setLabelThemeType(mHolder.labelType, list.get(position).getCategory());//收藏标签
				mHolder.labelType.setHeight(labelHight);
				ThemeSetting.init(getApplicationContext()).setLabelImageThemeType(mHolder.ivlabel, list.get(position).getCategory());
				// An empty is_favorite leaves the checkbox in whatever state the recycled view
				// already had.
				if(!"".equals(list.get(position).getIs_favorite())){
					if(!"0".equals(list.get(position).getIs_favorite())){
						mHolder.labelType.setChecked(true);	
					}else{
						mHolder.labelType.setChecked(false);
					}
				}
				//没有登录不让收藏
				if(!isLogin&&"".equals(private_token)){
					mHolder.labelType.setEnabled(false);
					mHolder.ivlabel.setVisibility(View.VISIBLE);
					titleCollectNumTxt.setVisibility(View.GONE);
					titleCollectImg.setVisibility(View.GONE);
					titleCollectOffImg.setVisibility(View.VISIBLE);
					
					mHolder.ivlabel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent_nickname = new Intent(
									ListActivity.this,
									LoginNicknameActivity.class);
							 startActivityForResult(intent_nickname, 5);
						}
					});
				}else{
					mHolder.labelType.setEnabled(true);
					mHolder.ivlabel.setVisibility(View.GONE);
					// The listener sees the checkbox after it has toggled: unchecked calls
					// cancelCollection, checked calls addCollection. position is captured when the
					// row is bound.
					mHolder.labelType.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!((CompoundButton)v).isChecked()) {
								cancelCollection(list.get(position),position);
							}else {
								addCollection(list.get(position),position);
							}
						}
					});
				}
				
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is inflated.
	 */
	private class ViewHolder {
		TextView title, cuisine, tv_comment_count;
		ImageView urlImg;
		CheckBox labelType;
		RatingBar star;
		ImageView ivlabel;
	}


}

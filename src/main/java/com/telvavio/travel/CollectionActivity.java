/*
 * Shows the signed-in user's saved places in a paged, swipe-to-delete list, fetched as JSON from
 * the favorites API. Pages are requested by begin/end ranges: the first page (1 to 8) is requested
 * on create, and later pages are requested when the user stops scrolling at the footer. Each
 * network response posts a message to the handler, which switches between the empty view and the
 * list, updates the footer, and builds the adapter on first use. Deleting an item posts a remove
 * request and, if fewer than eight items remain and more exist, fetches the next range to refill
 * the list. The list, the paging flags and the adapter are shared by the callbacks and the
 * handler, all on the main thread.
 */
package com.telvavio.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telvavio.db.CollectionDB;
import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.MyLoading;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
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
 * Acts as its own click, item-click and scroll listener, so all user input for the screen arrives
 * through the methods of this class.
 */
@SuppressLint("NewApi")
public class CollectionActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

	private RelativeLayout backRel;
	private RelativeLayout mapRel;
	private LinearLayout noneLin;
	private ImageView mapImg;
	private TextView titleTxt;
	private ArrayList<ServerPoisInfo> list;
	/**
	 * Holds the token under the "private_token" key; the token is read again in onResume so later
	 * requests use the current value.
	 */
	private SharedPreferences sp;
	private String private_token;
	/**
	 * Holds the last default image decoded in getView; onDestroy recycles only this most recent
	 * bitmap.
	 */
	private Bitmap bm;
	private SwipeMenuListView swipeMenuListView;
	/**
	 * Request code for the map screen; request code 1 is used for the details screen.
	 */
	private static final int INTENT_MAP_BACK = 2;
	MyAdapter myAdapter;
	private ProgressBar pro;
	private TextView txt;
	private View view_foot;
	/**
	 * isOver becomes true once a response contains the "exhausted" key and stops further paging;
	 * isScroll is true while a scroll-triggered page request is in flight and is reset by either
	 * callback.
	 */
	private boolean isOver,isScroll;
	/**
	 * The what codes for the handler: LIST_LOADED refreshes the views after a page arrives, and
	 * CANCEL_REFRESH_LIST refills the list after a delete.
	 */
	private final int LIST_LOADED = 0;
	protected static final int CANCEL_REFRESH_LIST = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		private_token = sp.getString("private_token", "");
		initView();
		initData();
	}
	
	private void initView() {
		backRel = (RelativeLayout)findViewById(R.id.title_back_rel);
		mapRel = (RelativeLayout)findViewById(R.id.title_x_rel);
		noneLin = (LinearLayout)findViewById(R.id.collection_none_lin);
		mapImg = (ImageView)findViewById(R.id.title_x_img);
		titleTxt = (TextView)findViewById(R.id.title_txt);
		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		swipeMenuListView = (SwipeMenuListView) findViewById(R.id.collection_list);
		// The footer holds the progress bar and the status text, and counts as one extra row in
		// the list's positions and in the scroll count.
		view_foot = LayoutInflater.from(this).inflate(R.layout.list_bottom_refresh_item, null);
		pro = (ProgressBar) view_foot.findViewById(R.id.progress);
		txt = (TextView) view_foot.findViewById(R.id.txt);
		swipeMenuListView.addFooterView(view_foot);
		titleTxt.setText("我的收藏");
		rl_title.setBackgroundColor(getResources().getColor(R.color.common_bg));
		mapImg.setBackgroundResource(R.drawable.ab_map_icon);
		backRel.setOnClickListener(this);
		mapRel.setOnClickListener(this);
		swipeMenuListView.setOnItemClickListener(this);
		swipeMenuListView.setOnScrollListener(this);
	}

	private void initData() {
		list = new ArrayList<ServerPoisInfo>();
		if(list.size()>0){
			list.clear();
		}
		// Requests the first page, items 1 to 8; the adapter does not exist until the handler
		// receives LIST_LOADED.
		getCollectionList(1,8);
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.collection_delete_bg)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		swipeMenuListView.setMenuCreator(creator);

		// step 2. listener item click event
		swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,int index) {
						// The position is passed on so that a successful delete can remove the
						// same entry from the list.
						cancelCollection(list.get(position),position); 
						return false;
					}
				});
	}

	/**
	 * Posts the favorite's id with the token and removes the row at index only when the server
	 * answers with error "0"; on failure the loading dialog is closed and the list is left
	 * unchanged.
	 */
	private void cancelCollection(final ServerPoisInfo poi,final int index) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20*1000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("rel_id", poi.getId());
			// The token is added only when it is non-empty, so the body may carry just the
			// favorite object.
			if(!"".equals(private_token) && private_token != null){
				paramsJson.put("private_token", private_token);
			}
			paramsJson.put("favorite", jsonRel);

			Log.i("center---asxawawx", jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(CollectionActivity.this);
		loading.showProgress();
		client.post(this,
				"https://www.travelapp.example/api/favorites/remove.json", httpEntery, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dissmiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						System.out.println(new String(responseBody));
						loading.dissmiss();
						// onDestroy sets list to null when it still held items, so a response that
						// arrives after the screen is gone returns here.
						if(list == null){// the screen is already destroyed
							return;
						}
						try {
							JSONObject data = new JSONObject(new String(responseBody));
							if("0".equals(data.getString("error"))){
								list.remove(index);
								// The adapter shares this same list object, so notifying it is
								// enough to redraw the list without the removed row.
								myAdapter.notifyDataSetChanged();
								Toast.makeText(CollectionActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
								if(list.size() == 0){
									noneLin.setVisibility(View.VISIBLE);
									swipeMenuListView.setVisibility(View.GONE);
								}
								// Refills the list after a delete: with 8 items loaded and one
								// deleted, 7 remain, and the handler then requests begin 8 and end
								// 16.
								if(list.size()<8 && !isOver){
									handler.sendEmptyMessage(CANCEL_REFRESH_LIST);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Posts the token with the begin/end range and appends each returned poi to list. LIST_LOADED
	 * is sent after any successful HTTP response, even one with a non-zero error or one that fails
	 * to parse, so the footer and the empty view are always refreshed. A network failure only
	 * clears isScroll and shows the network dialog.
	 */
	private void getCollectionList(int begin,int end) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20*1000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			if(private_token != null&&!"".equals(private_token)){
				paramsJson.put("private_token", private_token);
			}
			jsonRel.put("begin", begin);
			jsonRel.put("end", end);
			paramsJson.put("favorite", jsonRel);
			Log.i("collectionActivity", jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(CollectionActivity.this,
				"https://www.travelapp.example/api/favorites/list.json", httpEntery, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						isScroll = false;
						if(!isFinishing()){
							Util.checkNetDiolog(CollectionActivity.this);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						System.out.println(new String(responseBody));
						isScroll = false;
						if(list == null){// the screen is already destroyed
							return;
						}
						try {
							JSONObject data = new JSONObject(new String(responseBody));
							if("0".equals(data.getString("error"))){
								// Only the presence of the key is checked, not its value.
								if(data.has("exhausted")){
									isOver = true;
								}
								JSONArray pois = data.getJSONArray("pois");
								for(int x =0;x<pois.length();x++){
									// Each array element is read as a JSON string and converted to
									// a ServerPoisInfo by JSONUtil.toBean.
									ServerPoisInfo poi = JSONUtil.toBean(pois.getString(x),ServerPoisInfo.class);
									list.add(poi);
								}
							}else if("12".equals(data.getString("error"))){
								new BackMainDialog(CollectionActivity.this).showProgress("错误", "当前帐号已在其他地方登陆！", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(LIST_LOADED);
					}
				});
	}
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.title_back_rel://返回上一界面
			finish();
			break;
		case R.id.title_x_rel://进入地图
			// Puts the current list into the static Const.list before MapWebActivity is started.
			Const.list = list;
			intent = new Intent(CollectionActivity.this,MapWebActivity.class);
			intent.setFlags(103);
			startActivityForResult(intent, INTENT_MAP_BACK);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// A position equal to list.size() is the footer row, so tapping the footer opens nothing.
		if(list.size() != position){
			intent = new Intent(CollectionActivity.this, DetailsActivity.class);
			intent.putExtra("id", list.get(position).getId());
			intent.setFlags(103);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Binds each ServerPoisInfo to an item_collection row. Its list field refers to the activity's
	 * own list, so additions and removals made elsewhere appear after notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<ServerPoisInfo> list;
		private ViewHolder viewHolder;
		public MyAdapter(Context context, ArrayList<ServerPoisInfo> list) {
			super();
			this.context = context;
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and caches the row's views in a ViewHolder tag only when the row is not
			// being recycled; a recycled row reuses its cached views.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_collection, null);
				viewHolder = new ViewHolder();
				viewHolder.urlImg = (ImageView)convertView.findViewById(R.id.item_collection_img);
				viewHolder.comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
				viewHolder.title = (TextView)convertView.findViewById(R.id.item_collection_title_txt);
				viewHolder.cuisine = (TextView)convertView.findViewById(R.id.item_collection_cuisine_txt);
				viewHolder.star = (RatingBar)convertView.findViewById(R.id.item_collection_rat);
				viewHolder.type = (TextView)convertView.findViewById(R.id.item_collection_type_txt);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.title.setText(list.get(position).getName());//"收藏的对象抬头"
			viewHolder.cuisine.setText(list.get(position).getSubtitle());//"收藏对象的简介"
			viewHolder.star.setScrollBarStyle(R.style.foodRatingBarBlue);
			viewHolder.star.setRating(list.get(position).getStar()); //"收藏对象的推荐指数"
			// The comment count is set only when it is not an empty string, so a recycled row
			// keeps its earlier text in that case.
			if(!"".equals(list.get(position).getComments_count())){
				viewHolder.comment_count.setText(list.get(position).getComments_count());
			}
			ThemeSetting.init(getApplicationContext()).setStarColor(viewHolder.star, list.get(position).getCategory());
			ThemeSetting.init(getApplicationContext()).setTitleTheme(viewHolder.type, list.get(position).getCategory());
			// The first image URL is loaded through ImageLoader; when there are no URLs, a default
			// drawable is chosen by category instead.
			if(list.get(position).getImg_urls().size()>0){
				ImageLoader.getInstances().displayImage(list.get(position).getCategory(),list.get(position).getImg_urls().get(0), viewHolder.urlImg, true);
			}else{
				if(list.get(position).getCategory().equalsIgnoreCase("eat")){
					bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_eat);//详情默认图
				}else if(list.get(position).getCategory().equalsIgnoreCase("stay")){
					bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_stay);//详情默认图
				}else if(list.get(position).getCategory().equalsIgnoreCase("play")){
					bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_play);//详情默认图
				}
				// If the category is none of eat, stay or play, bm still holds the bitmap decoded
				// for an earlier row, or null if no row has decoded one yet.
				BitmapDrawable drawable = new BitmapDrawable(MethodUtil.init(getApplicationContext()).toRoundBitmap(bm,20));
				viewHolder.urlImg.setBackground(drawable);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Converts dp to pixels using the display density; for example, 90 dp at density 2.0 gives 180
	 * px, and the cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	/**
	 * The range of the most recent page request; both the scroll path and the delete-refill path
	 * set it to list.size()+1 through list.size()+9.
	 */
	private int begin = 1;
	private int end = 8;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent ;
		switch (requestCode) {
		case 1:
			finish();
			intent = new Intent(CollectionActivity.this, CollectionActivity.class);
			startActivity(intent);
			break;
		case INTENT_MAP_BACK:
			finish();
			intent = new Intent(CollectionActivity.this, CollectionActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThemeSetting.init(getApplicationContext()).clear();//显示主题定制类清空
		MethodUtil.init(getApplicationContext()).clear();//图像处理的工具类
		ImageLoader.getInstances().clearBitmap();//为加载图片时候使用的
		CollectionDB.getInstance(getApplicationContext()).clear();//收藏时候用于存储的类
		// list is set to null only when it held items, and the network callbacks check for that
		// null value.
		if(list != null&&list.size()>0){
			list.clear();
			list = null;
		}
		if(bm != null&&!bm.isRecycled()){
			bm.recycle();
		}
	}
	
	private class ViewHolder{
		TextView title;
		TextView cuisine;
		RatingBar star;
		TextView type;
		ImageView urlImg;
		TextView comment_count;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The token is read again so that a login change made on another screen is used in later
		// requests.
		private_token = sp.getString("private_token", "");
		MobclickAgent.onPageStart(getResources().getString(R.string.collect)); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	} 
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.collect)); //保证 onPageEnd 在 MobclickAgent.onPause 之前调用
		MobclickAgent.onPause(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starts the next page only when scrolling stops with the footer as the last visible row.
		// For example, with 8 items plus the footer, first=4 and visible=5 give lastItem 9, and
		// 9-1 equals 8. isOver and isScroll prevent requests after the end and duplicate requests.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&list.size() == lastItem-1&&!isOver&&!isScroll){
			isScroll = true;
			// With 8 items loaded, this requests begin 9 and end 17.
			begin = list.size()+1;
			end = begin+8;
			getCollectionList(begin, end);
		}
	}

	private int lastItem;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts the rows shown through the last visible one, footer included;
		// onScrollStateChanged compares this count with the list size.
		lastItem = firstVisibleItem+visibleItemCount;
	}
	
	/**
	 * Runs on the main thread, so every view change caused by the network callbacks happens here
	 * or in the callbacks themselves.
	 */
	Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case LIST_LOADED:
				if(list.size() == 0){
					noneLin.setVisibility(View.VISIBLE);
					swipeMenuListView.setVisibility(View.GONE);
				}else{
					noneLin.setVisibility(View.GONE);
					swipeMenuListView.setVisibility(View.VISIBLE);
				}
				if(isOver){
					pro.setVisibility(View.GONE);
					txt.setText("已显示全部内容");
				}else{
					pro.setVisibility(View.VISIBLE);
					txt.setText("努力加载中...");
				}
				// The first loaded page creates the adapter and wraps it in the swing-in animation
				// adapters; every later page only notifies the existing adapter.
				if(myAdapter == null){
					myAdapter = new MyAdapter(CollectionActivity.this, list);
					AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(new SwingRightInAnimationAdapter(myAdapter), 150);
					animAdapter.setAbsListView(swipeMenuListView);
					swipeMenuListView.setAdapter(animAdapter);
				}else{
					myAdapter.notifyDataSetChanged();
				}
				break;
			case CANCEL_REFRESH_LIST:
				// Same range rule as the scroll path, but it also runs while isScroll is false,
				// after a delete leaves fewer than eight items.
				begin = list.size()+1;
				end = begin+8;
				getCollectionList(begin, end);
				break;

			default:
				break;
			}
			super.dispatchMessage(msg);
		}
		
	};
}

/*
 * Shows a paged list of activities for the place given by the "location_key" and "poi_id" extras
 * and opens the detail, launch or login screens from it. initData checks the network and asks for
 * the first page. The response handler in getActivitysList appends each page to list, creates the
 * adapter and footer once, and switches the footer between its loading and finished states. When
 * scrolling stops on the footer, start moves forward by four and the next page is requested;
 * isScroll marks that request as pending and isOver blocks further ones. Results from the detail
 * and launch screens reset start and reload from the first page.
 */
package com.telvavio.travel.actives;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.adapter.ActiveListAdaper;
import com.telvavio.model.ActivitysInfo;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表
 */
public class ActiveListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener,HintDialog.finishActivityListener,HintDialog.isScrollListener {

	// 列表视图
	private ListView listView;

	// 相关变量
	private ArrayList<ActivitysInfo> list;
	/**
	 * Holds only the rows of the latest response. It is cleared when each answer is parsed and
	 * then appended to list, so list keeps every row shown, in order.
	 */
	private ArrayList<ActivitysInfo> list_temp;

	// 相关视图
	private LinearLayout list_no_data_lin;
	private LinearLayout list_net_lin;
	private TextView tv_startActivity;
	private RelativeLayout title_back_rel;

	// 相关对象
	private MyLoading loading;
	/**
	 * Footer row with a progress bar and a text. It is inflated and added on the first successful
	 * page, and while present it sits at position list.size(), after every data row.
	 */
	private  View view_foot=null;
	private ActiveListAdaper adapter;

	private String from;
	private boolean isLogin;
	private SharedPreferences sharedPreferences;

	// 页面请求码
	private static final int ACTIVE_DETAILS = 0;
	private static final int LAUNCH_ACTIVITY = 1;

	private String location_key;
	private String poi_id;
	private boolean isScroll;
	private boolean isOver=false;
	private int lastItem;
	/**
	 * 1-based index of the first row requested; each request covers start to start+3, so pages
	 * begin at 1, 5, 9 and so on.
	 */
	int start=1;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_list);

		list=new ArrayList<ActivitysInfo>();
		list_temp=new ArrayList<ActivitysInfo>();
		loading=new MyLoading(this);
		sharedPreferences = getSharedPreferences("theme_style", 0);
		// Read again in onResume, so a login made on the nickname screen counts on return.
		isLogin=sharedPreferences.getBoolean("isUserLogin", false);
		initView();
		initData();

	}


	// 初始化数据
	private void initData() {
		location_key=getIntent().getStringExtra("location_key");
		poi_id=getIntent().getStringExtra("poi_id");
		// Without a network no request is made: the network placeholder and a dialog are shown
		// instead.
		if(MethodUtil.init(this).isPhoneNetAvailable()){
			loading.showProgress();
			getActivitysList(location_key,poi_id,start);
		}else{
			list_net_lin.setVisibility(View.VISIBLE);
			Util.checkNetDiolog(ActiveListActivity.this);
		}


	}



	// 与服务器交互，得到数据
	private void getActivitysList(String location_key,String poi_id,int start){

		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("location_key",location_key);
		params.put("poi_id", poi_id);
		params.put("begin", start);
		// With start 1 the request asks for begin 1 and end 4, and the next scroll page for 5 and
		// 8, matching the step of four in onScrollStateChanged.
		params.put("end", start+3);

		client.post("http://www.service.example/api/activities/list.json", params,new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				loading.dissmiss();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBodys) {



				if(statusCode==200){

					String jsonStr =new String(responseBodys);

					try {
						JSONObject jsons=new JSONObject(jsonStr);
						System.out.println(jsons);
						list_temp.clear();
						// isScroll is cleared for any parsed answer, even an error code other than
						// 0 or 5, which otherwise changes nothing on screen.
						isScroll=false;
						if("0".equals(jsons.getString("error"))){
							// Only the presence of the key is tested, not its value.
							if(jsons.has("exhausted")){
								isOver=true;
							}

							// start here is the request parameter, not the field, so old rows are
							// dropped only for a first-page reload; later pages are appended.
							if(list.size()>0 && start==1){
								list.clear();
							}

							JSONArray activities=jsons.getJSONArray("activities");

							for (int i = 0; i < activities.length(); i++) {

								String activity=activities.getString(i);
								ActivitysInfo activitysInfo=JSONUtil.toBean(activity, ActivitysInfo.class);
								list_temp.add(activitysInfo);
							}

							list.addAll(list_temp);

							if(list.size()==0){
								list_no_data_lin.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}else{
								list_no_data_lin.setVisibility(View.GONE);
								// Rows loaded after a failed page are not left under its placeholder.
								list_net_lin.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}

							// The adapter is built over list itself, so later pages need only a
							// change notification; it also receives the latest page through
							// setListTemp.
							if(adapter==null){
								adapter=new ActiveListAdaper(ActiveListActivity.this, list);
								listView.setAdapter(adapter);
							}else{
								adapter.notifyDataSetChanged();
								adapter.setListTemp(list_temp);
							}

							if(view_foot==null){
								view_foot=LayoutInflater.from(ActiveListActivity.this).inflate(R.layout.list_bottom_refresh_item, null);
								listView.addFooterView(view_foot);
							}
							ProgressBar pro=(ProgressBar) view_foot.findViewById(R.id.progress);
							TextView txt=(TextView) view_foot.findViewById(R.id.txt);

							// Once no more pages exist, the footer shows the end text, except that
							// a list of exactly one row drops the footer; otherwise the footer
							// stays as a loading row.
							if(isOver){
								if(list.size()==1){
									listView.removeFooterView(view_foot);
								}else{
									view_foot.setVisibility(View.VISIBLE);
									pro.setVisibility(View.GONE);
									txt.setText("已显示全部内容");
								}
							}else{
								pro.setVisibility(View.VISIBLE);
								txt.setText("努力加载中...");
							}


						}else if("5".equals(jsons.getString("error"))){// 此区域无数据
							list_no_data_lin.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						// An answer that cannot be read counts as a failed load.
						onFailure(statusCode, headers, responseBodys, e);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}else{
					onFailure(statusCode, headers, responseBodys, null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseString, Throwable error) {
				list_net_lin.setVisibility(View.VISIBLE);
				// A further page that failed is asked for again on the next scroll.
				if(isScroll){
					// Undoes the step from onScrollStateChanged: a failed request for 5 to 8 puts
					// start back to 1, so the next scroll asks for 5 again.
					ActiveListActivity.this.start-=4;
				}
				// The dialog is told whether the failure came from a scroll page; changeIsScroll,
				// part of the HintDialog listener interface, clears the flag.
				Util.checkNetDiolog(isScroll,ActiveListActivity.this);
			}
		});
	}



	// 初始化视图
	private void initView() {
		title_back_rel=(RelativeLayout) findViewById(R.id.title_back_rel);
		listView=(ListView) findViewById(R.id.lv_activelist);
		list_net_lin =(LinearLayout) findViewById(R.id.list_net_lin);
		list_no_data_lin =(LinearLayout) findViewById(R.id.list_no_data_lin);
		tv_startActivity=(TextView) findViewById(R.id.tv_startActivity);
		tv_startActivity.setOnClickListener(this);
		title_back_rel.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

	}

	// 控件点击处理
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_rel:
			ActiveListActivity.this.finish();
			break;
		case R.id.tv_startActivity:
			if(isLogin){
				Intent launch_intent=new Intent(ActiveListActivity.this,LaunchActivesActivity.class);
				SharedPreferences preferences = getSharedPreferences(
						"theme_style", 0);
				String newWorldCity = preferences.getString("world_city",
						"bangkok");
				launch_intent.putExtra("location_key", newWorldCity);
				startActivityForResult(launch_intent, LAUNCH_ACTIVITY);
			}else{
				Intent intent_nickname=new Intent(ActiveListActivity.this,LoginNicknameActivity.class);
				startActivity(intent_nickname);
			}
			break;
		default:
			break;
		}
	}

	


	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the footer as the last visible row: with 4 rows, first 0
		// and 5 visible, lastItem is 0+5+2 = 7 = 4+3. isOver stops requests past the end, and
		// isScroll stops a second request while one is pending.
		if(scrollState==SCROLL_STATE_IDLE && lastItem==list.size()+3 && !isOver && !isScroll){
			isScroll=true;
			start+=4;
			loading.showProgress();
			Intent intent=getIntent();
			String location_key=intent.getStringExtra("location_key");
			getActivitysList(location_key,poi_id,start);
			
		}
	}




	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		lastItem=firstVisibleItem+visibleItemCount+2;
		
	}

	// item点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position list.size() is the footer row, which has no activity behind it.
		if(position!=list.size()){
			Intent intent_details=new Intent(ActiveListActivity.this,ActiveDetailsActivity.class);
			intent_details.putExtra("id", list.get(position).getId());
			intent_details.putExtra("from", "activeList");
			// "activity_location" is set to false only when the list was opened without a location
			// key.
			if("".equals(location_key) || location_key==null){
				intent_details.putExtra("activity_location", false);
			}
			startActivityForResult(intent_details,ACTIVE_DETAILS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 100 from details and 301 from the launch screen both restart at the first page;
		// resetting isOver lets paging run again, and start 1 makes the handler replace the old
		// rows.
		if(requestCode==ACTIVE_DETAILS && resultCode==100){
			start=1;
			from="details";
			isOver=false;
			initData();
		}
		if(requestCode==LAUNCH_ACTIVITY && resultCode==301){
			start=1;
			from="launchActivity";
			isOver=false;
			Const.isRefreshHome=true;
			initData();
		}
	} 

	@Override
	public void onResume() {
		super.onResume();
		isLogin=sharedPreferences.getBoolean("isUserLogin", false);
		MobclickAgent.onPageStart(getResources().getString(R.string.active_list));
		//友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.active_list));
		MethodUtil.init(this).clear();
		//友盟统计
		MobclickAgent.onPause(this);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		MethodUtil.init(this).clear();
		if(list !=null && list.size()>0){
			list.clear();
			list=null;
		}

	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public void changeIsScroll() {
		// Clears the pending-scroll flag so that scrolling to the footer can request a page again.
		this.isScroll=false;
	}




}

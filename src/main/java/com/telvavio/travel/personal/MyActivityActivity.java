/*
 * Lists the activities the logged-in user published, one page at a time. onCreate checks the
 * network and asks for the first page. Each answer appends to list, creates the adapter once and
 * refreshes it on later pages, and keeps a footer row showing either loading or the end. An idle
 * scroll onto the footer moves start on by four and asks again. isScroll blocks a second request
 * until an answer arrives or HintDialog calls changeIsScroll. The server's error code decides
 * between the list, the empty view and a dialog for a login elsewhere.
 */
package com.telvavio.travel.personal;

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
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的活动: the activities the logged-in user published, four a page as in ActiveListActivity.
 */
public class MyActivityActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener,HintDialog.isScrollListener {

	// 列表视图
	private ListView listView;

	// 相关变量
	private ArrayList<ActivitysInfo> list;
	/**
	 * Holds only the latest page. It is cleared on every answer and handed to the adapter after a
	 * refresh.
	 */
	private ArrayList<ActivitysInfo> list_temp;

	// 相关视图
	private LinearLayout list_no_data_lin;
	private LinearLayout list_net_lin;
	private RelativeLayout title_back_rel;

	// 相关对象
	private MyLoading loading;
	/**
	 * Stays null until the first successful page, so the footer is never added before the list has
	 * an adapter.
	 */
	private View view_foot=null;
	private ActiveListAdaper adapter;
	private SharedPreferences sharedPreferences;

	/**
	 * True from a further page request until its answer. onSuccess and changeIsScroll set it back
	 * to false.
	 */
	private boolean isScroll;
	/**
	 * Once true it is never reset in this class, so no more pages are requested after the server
	 * marks the last one.
	 */
	private boolean isOver=false;
	/**
	 * The count of rows up to the last visible one. For example, rows 0 to 4 visible give 5.
	 */
	private int lastItem;
	/**
	 * The 1-based index of the first item to request: 1, 5, 9 and so on.
	 */
	int start=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_activity);

		list=new ArrayList<ActivitysInfo>();
		list_temp=new ArrayList<ActivitysInfo>();
		loading=new MyLoading(this);
		// RegisterActivity.saveUser stores the login token in these same "theme_style"
		// preferences.
		sharedPreferences = getSharedPreferences("theme_style", 0);
		initView();
		// Without a network no request is made, and only the network hint and dialog appear.
		if(MethodUtil.init(this).isPhoneNetAvailable()){
			loading.showProgress();
			getActivitysList(start);
		}else{
			list_net_lin.setVisibility(View.VISIBLE);
			Util.checkNetDiolog(MyActivityActivity.this);
		}
	}

	// 与服务器交互，得到数据
	private void getActivitysList(int start){

		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		// Sends an empty token when no login has been stored.
		params.put("private_token", sharedPreferences.getString("private_token", ""));
		// Items begin to end inclusive, four per page, as in ActiveListActivity.
		params.put("begin", start);
		// With start 5 this asks for items 5 to 8.
		params.put("end", start+3);

		client.post("https://www.service.example/api/users/activities.json", params,new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows both success and failure, so the dialog closes either way.
				loading.dissmiss();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBodys) {
				try {
					JSONObject jsons=new JSONObject(new String(responseBodys));
					// Cleared first so that list_temp holds this answer alone, even when the
					// answer is an error.
					list_temp.clear();
					// Reset on every answer, whatever its error code, so scrolling can request
					// again.
					isScroll=false;
					if("0".equals(jsons.getString("error"))){
						// Only the presence of "exhausted" matters: it marks the last page.
						if(jsons.has("exhausted")){
							isOver=true;
						}

						JSONArray activities=jsons.getJSONArray("activities");
						for (int i = 0; i < activities.length(); i++) {
							// Each element is read back as text and mapped by Gson, so its keys
							// must match ActivitysInfo's field names.
							ActivitysInfo activitysInfo=JSONUtil.toBean(activities.getString(i), ActivitysInfo.class);
							list_temp.add(activitysInfo);
						}
						// list grows across pages. The adapter holds this same list, so
						// notifyDataSetChanged shows the new rows.
						list.addAll(list_temp);

						// After appending, the list can only be empty if the first page was empty.
						if(list.size()==0){
							list_no_data_lin.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}else{
							list_no_data_lin.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}

						// Created on the first page only. Later pages refresh the existing
						// adapter.
						if(adapter==null){
							adapter=new ActiveListAdaper(MyActivityActivity.this, list);
							listView.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
							adapter.setListTemp(list_temp);
						}

						// The footer is added once; later pages only update it.
						if(view_foot==null){
							view_foot=LayoutInflater.from(MyActivityActivity.this).inflate(R.layout.list_bottom_refresh_item, null);
							listView.addFooterView(view_foot);
						}
						// Looked up on every answer, so the footer switches to the end text as
						// soon as isOver becomes true.
						ProgressBar pro=(ProgressBar) view_foot.findViewById(R.id.progress);
						TextView txt=(TextView) view_foot.findViewById(R.id.txt);
						if(isOver){
							pro.setVisibility(View.GONE);
							txt.setText("已显示全部内容");
						}else{
							pro.setVisibility(View.VISIBLE);
							txt.setText("努力加载中...");
						}
					}else if("5".equals(jsons.getString("error"))){// 还没有发布过活动
						list_no_data_lin.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}else if("12".equals(jsons.getString("error"))){
						new BackMainDialog(MyActivityActivity.this).showProgress("错误", "当前帐号已在其他地方登陆！", true);
					}
				} catch (Exception e) {
					// A malformed answer changes nothing on screen except that list_temp is
					// cleared and isScroll is reset.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseString, Throwable error) {
				list_net_lin.setVisibility(View.VISIBLE);
				// isScroll tells the dialog whether the failure came from loading a further page.
				Util.checkNetDiolog(isScroll,MyActivityActivity.this);
			}
		});
	}

	// 初始化视图
	private void initView() {
		title_back_rel=(RelativeLayout) findViewById(R.id.title_back_rel);
		listView=(ListView) findViewById(R.id.lv_activelist);
		list_net_lin =(LinearLayout) findViewById(R.id.list_net_lin);
		list_no_data_lin =(LinearLayout) findViewById(R.id.list_no_data_lin);
		title_back_rel.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_rel:
			finish();
			break;
		default:
			break;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle with the footer (position list.size()) as the last visible row asks for the next
		// page, unless the last page is in or a request is pending.
		if(scrollState==SCROLL_STATE_IDLE && lastItem==list.size()+1 && !isOver && !isScroll){
			// Set before the request so that another idle event during the wait cannot send a
			// second one.
			isScroll=true;
			// For example, 1 becomes 5, asking for items 5 to 8 next.
			start+=4;
			loading.showProgress();
			getActivitysList(start);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// With four items plus the footer all visible, first 0 and count 5 give 5, which is
		// list.size()+1.
		lastItem=firstVisibleItem+visibleItemCount;
	}

	// item点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position list.size() is the footer row and has no item behind it.
		if(position!=list.size()){
			// There is no header view, so list positions equal list indices.
			Intent intent_details=new Intent(MyActivityActivity.this,ActiveDetailsActivity.class);
			intent_details.putExtra("id", list.get(position).getId());
			startActivity(intent_details);
		}
	}

	@Override
	public void changeIsScroll() {
		// The HintDialog.isScrollListener callback. Clearing the flag lets onScrollStateChanged
		// send a request again.
		this.isScroll=false;
	}
}

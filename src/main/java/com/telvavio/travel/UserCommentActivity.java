/*
 * Shows a paged list of comments for the item whose id comes from the launching intent's "id"
 * extra. initView finds the views and must run first, because initData then attaches the footer
 * and adapter and requests the first page. Each successful response appends parsed CommentInfo
 * objects to commentArrayList, which MyAdapter reads directly, and then refreshes the list.
 * onScroll records the last visible row in lastItem; when scrolling stops at the footer, the
 * offset begin grows by 8 and another page is requested.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.model.CommentInfo;
import com.telvavio.net._ImageLoader;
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

public class UserCommentActivity extends Activity implements AbsListView.OnScrollListener{

	private LinearLayout backLin;
	private ListView listview;
	private View footerView;
	private ProgressBar refreshPro;
	private TextView refreshTxt;
	private ArrayList<CommentInfo> commentArrayList;
	private MyAdapter myAdapter;
	/**
	 * Offset sent as the "begin" parameter. It starts at 1 and grows by 8 for each further page,
	 * so requests go 1, 9, 17 and so on.
	 */
	private int begin=1;
	private String id;
	/**
	 * Number of rows up to and including the last visible one, footer included. onScroll sets it
	 * and onScrollStateChanged compares it.
	 */
	private int lastItem;
	private RelativeLayout titleBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_comment);
		initView();
		initData();
	}

	//初始化
	private void initView(){
		
		titleBg = (RelativeLayout) findViewById(R.id.comment_title_rel);
		backLin = (LinearLayout) findViewById(R.id.comment_back_lin);
		listview = (ListView) findViewById(R.id.comment_list);
		footerView = LayoutInflater.from(this).inflate(R.layout.list_bottom_refresh_item, null);
		refreshPro = (ProgressBar) footerView.findViewById(R.id.progress);
		refreshTxt = (TextView) footerView.findViewById(R.id.txt);
		
		listview.setOnScrollListener(this);
		
		backLin.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	//初始化数据
	private void initData(){
		
		commentArrayList=new ArrayList<CommentInfo>();
		myAdapter=new MyAdapter();
		
		// The footer is added before setAdapter, so the list holds one more row than
		// commentArrayList, and the paging check has to allow for that.
		listview.addFooterView(footerView);
		listview.setAdapter(myAdapter);
		id=getIntent().getStringExtra("id");
		httpGetComment(id, begin);
		// Colors the title bar found in initView according to the "category" extra.
		ThemeSetting.init(getApplicationContext()).setTitleTheme(titleBg, getIntent().getStringExtra("category"));
	}

	/**
	 * Posts the id and offset with an empty "end" value and a 20-second timeout (1000*20 ms).
	 * Results are only ever appended, so pages land in the order their responses arrive.
	 */
	private void httpGetComment(String id,int begin){

		AsyncHttpClient client=new AsyncHttpClient();
		client.setTimeout(1000*20);
		RequestParams params=new RequestParams();
		params.put("poi_id", id);
		params.put("begin", begin);
		params.put("end", "");
		client.post("http://www.sample-host.example/api/pois/more_comments.json", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				
				String result=new String(arg2);
				Log.e("usercomm", result);
				
				try {
					JSONObject obj=new JSONObject(result);
					String error=obj.getString("error");
					// Only error code "0" is parsed. "5" shows the same dialog as a transport
					// failure, and any other code is ignored.
					if("0".equals(error)){
						
						JSONArray array=obj.getJSONArray("comments");
						if(array.length()>0){
							for(int i=0;i<array.length();i++){
								commentArrayList.add(JSONUtil.toBean(array.getString(i), CommentInfo.class));
							}
						}
						// When the response's "exhausted" is "1", the footer spinner is hidden and
						// the footer text says that everything is shown.
						if("1".equals(obj.getString("exhausted"))){
							refreshPro.setVisibility(View.GONE);
							refreshTxt.setText("已显示全部内容");
						}
						myAdapter.notifyDataSetChanged();
					}else if("5".equals(error)){
						
						Util.checkNetDiolog(UserCommentActivity.this);
					}
				} catch (JSONException e1) {
					// A malformed response is only printed, and the list stays as it was.
					e1.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
				Util.checkNetDiolog(UserCommentActivity.this);
			}
		});
	}

	/**
	 * Binds each comment in commentArrayList by position, and getItemId is simply that position.
	 */
	class MyAdapter extends BaseAdapter{

		ViewHolder viewHolder;
		@Override
		public int getCount() {
			return commentArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return commentArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				
				convertView=LayoutInflater.from(UserCommentActivity.this).inflate(R.layout.comment_item, null);
				viewHolder=new ViewHolder();
				
				viewHolder.haedImg =(ImageView) convertView.findViewById(R.id.comment_item_head_img);
				viewHolder.nameTxt =(TextView) convertView.findViewById(R.id.comment_item_name_txt);
				viewHolder.sourceTxt =(TextView) convertView.findViewById(R.id.comment_item_source_txt);
				viewHolder.dateTxt =(TextView) convertView.findViewById(R.id.comment_item_date_txt);
				viewHolder.contentTxt =(TextView) convertView.findViewById(R.id.comment_item_content_txt);
				viewHolder.openLin=(LinearLayout) convertView.findViewById(R.id.comment_item_open_lin);
				convertView.setTag(viewHolder);
				
			}else{
				// A recycled row still holds the previous comment, so its texts are cleared and
				// the expand area hidden before the new comment is bound.
				viewHolder=(ViewHolder) convertView.getTag();
				viewHolder.nameTxt.setText(null);
				viewHolder.sourceTxt.setText(null);
				viewHolder.dateTxt.setText(null);
				viewHolder.contentTxt.setText(null);
				viewHolder.openLin.setVisibility(View.GONE);
			}
			viewHolder.nameTxt.setText(commentArrayList.get(position).getUsername());
			viewHolder.sourceTxt.setText(commentArrayList.get(position).getData_source());
			
			_ImageLoader loader=new _ImageLoader(UserCommentActivity.this);
			// A new _ImageLoader is created for every bound row and shows the head image in that
			// row's ImageView.
			loader.DisplayImage(commentArrayList.get(position).getHead_image_url(), viewHolder.haedImg, false, 100);
			// Keeps only the text before the first space of the commented-at value, so "X Y" shows
			// as "X".
			viewHolder.dateTxt.setText(commentArrayList.get(position).getCommented_at().substring(0, commentArrayList.get(position).getCommented_at().indexOf(" ")));
			viewHolder.contentTxt.setText(commentArrayList.get(position).getDescription());
			// Shows the content in full over several lines, with no ellipsis.
			viewHolder.contentTxt.setSingleLine(false);
			viewHolder.contentTxt.setEllipsize(null);
			
			return convertView;
		}
		
	}
	
	private class ViewHolder{
		
		ImageView haedImg;
		TextView nameTxt;
		TextView sourceTxt;
		TextView dateTxt;
		TextView contentTxt;
		LinearLayout openLin;
	}
	
	private class OpenTextListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Example: with 8 comments the list has 9 rows including the footer. When scrolling stops
		// with row 9 visible, lastItem is 9, which equals 8+1, so begin moves from 1 to 9 and the
		// next page is fetched.
		if(scrollState==SCROLL_STATE_IDLE&&commentArrayList.size()+1==lastItem){
			
			begin=begin+8;
			httpGetComment(id,begin);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Calls MethodUtil's clear each time the screen pauses.
		MethodUtil.init(this).clear();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItem=firstVisibleItem+visibleItemCount;
	}
	
	
	
}

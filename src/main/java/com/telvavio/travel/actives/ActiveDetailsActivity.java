/*
 * Shows one activity fetched by the id passed in the intent. onCreate reads the extras, shows a
 * loading indicator, binds the views and starts an asynchronous GET; on success, JSON with error
 * "0" is parsed into info, and initData fills the text views and builds an image pager with one
 * dot indicator per image. Error "5" hides the content and shows a dialog, and tells the calling
 * screen to refresh. The info field is set only in the success callback and is then read by
 * initData, the pager adapter and the location click. The back button and back key decide where to
 * go from the from extra.
 */
package com.telvavio.travel.actives;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavio.model.ActivitysInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.net._ImageLoader;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActiveDetailsActivity extends Activity implements ViewPager.OnPageChangeListener,View.OnClickListener,HintDialog.finishActivityListener{
	
	private ViewPager viewpager;
	
	private MyLoading loading;
	private String id;
	private ActivitysInfo info;
	private TextView activeName;
	private ImageView iv_img_head;
	private TextView tv_nickname;
	private TextView tv_time;
	private TextView tv_activeDesc;
	private TextView tv_contact;
	private TextView tv_start;
	private TextView tv_end;
	
	/**
	 * One dot per image URL, in the same order as the pager pages; it is filled only once
	 * initViewPager runs after a successful load.
	 */
	private ArrayList<ImageView> imgviewList;
	
	private ScrollView details_scroll;
	
	private LinearLayout details_lin;
	private RelativeLayout details_rel;
	private ImageView back_iv;
	
	private RelativeLayout rl_activityLocation;
	private LinearLayout lin_activity_contact;
	
	/**
	 * When true, the location row may be shown if the activity has a poi_id. The extra defaults to
	 * true when it is absent.
	 */
	private boolean isLocation;
	/**
	 * Caller tag compared against "activeList", "homeFragment" and "splash" to choose the result
	 * signal and the back navigation.
	 */
	private String from;
	
	private TextView line2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_actives);
		loading=new MyLoading(this);
		// The loading indicator stays up until the request's onFinish, which runs after both
		// success and failure.
		loading.showProgress();		
		id=getIntent().getStringExtra("id");
		isLocation=getIntent().getBooleanExtra("activity_location", true);
		from=getIntent().getStringExtra("from");
		initView();
		requestActivityInfo();
	}
	/**
	 * 初始化view
	 */
	private void initView() {
		back_iv=(ImageView) findViewById(R.id.back_iv);
		viewpager=(ViewPager) findViewById(R.id.details_viewpager);//轮播图
		details_lin=(LinearLayout) findViewById(R.id.details_lin);
		activeName=(TextView) findViewById(R.id.tv_activeName);//活动名称
		iv_img_head=(ImageView) findViewById(R.id.iv_img_head);//头像
		tv_nickname=(TextView) findViewById(R.id.tv_nickname);//人名
		tv_time=(TextView) findViewById(R.id.tv_time);//时间
		tv_activeDesc=(TextView) findViewById(R.id.tv_activeDesc);//主题
		lin_activity_contact=(LinearLayout) findViewById(R.id.lin_activity_contact);//联系方式容器
		tv_contact=(TextView) findViewById(R.id.tv_active_con);//联系方式
		tv_start=(TextView) findViewById(R.id.tv_start);//开始时间
		tv_end=(TextView) findViewById(R.id.tv_end);//结束时间
		rl_activityLocation=(RelativeLayout) findViewById(R.id.rl_activityLocation);//跳转到活动详情规划		
		details_scroll=(ScrollView) findViewById(R.id.details_scroll);//详情滚动ScrollView
		line2=(TextView) findViewById(R.id.line2);
		rl_activityLocation.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		
		details_rel=(RelativeLayout) findViewById(R.id.details_rel);		
		// The banner is sized to the full screen width at a 3:2 ratio. Integer division comes
		// first, so a width of 1000 gives 1000/3*2 = 333*2 = 666, and 1080 gives 720. The cast
		// requires the parent to be a LinearLayout.
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) details_rel.getLayoutParams();
		lp.width=Const.width;
		lp.height=Const.width/3*2;
		details_rel.setLayoutParams(lp);
	}
	/**
	 * 初始化数据
	 */
	private void initData() {	
		// Must run only after info is set; it is called only from the error "0" branch.
		initViewPager();
		
		activeName.setText(info.getName());//活动
		
		// The round background is applied in both branches; a missing user or an empty URL falls
		// back to the default head image.
		if((info.getUser()!=null)&&(info.getUser().head_img_url!=null)&&!"".equals(info.getUser().head_img_url)){
			iv_img_head.setBackgroundResource(R.drawable.image_round);	
			_ImageLoader loader =new _ImageLoader(this);
			loader.DisplayImage(info.getUser().head_img_url, iv_img_head, false, 100);
		}
		else{
			iv_img_head.setImageResource(R.drawable.default_detail_head);
			iv_img_head.setBackgroundResource(R.drawable.image_round);
		}//头像
		if((info.getUser()!=null)&&(info.getUser().nickname!=null)&&!"".equals(info.getUser().nickname)){
			tv_nickname.setText(info.getUser().nickname);//用户名
		}
		else{
			tv_nickname.setText("旅游点评");
		}
	
		// Both date helpers call substring and split directly, so they need non-null strings of at
		// least 10 characters.
		tv_time.setText(changeTimeFormat(info.getCreated_at()));//时间
		tv_activeDesc.setText(info.getDescription());//主题
		tv_contact.setText(info.getContact());//联系
		tv_start.setText(changeAcTime(info.getStarted_at()));//开始
		tv_end.setText(changeAcTime(info.getEnded_at()));//结束
		
		/**
		 * 显示活动联系方式
		 */
		if((info.getContact()!=null)&&(!"".equals(info.getContact()))){
			lin_activity_contact.setVisibility(View.VISIBLE);
		}
		else{
			lin_activity_contact.setVisibility(View.GONE);
		}
		
		/**		
		 * 显示活动详情位置
		 */
		if(((info.getPoi_id()!=null)&&(!"".equals(info.getPoi_id())))){
			if(isLocation==true){
				rl_activityLocation.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
			}
			else{
				rl_activityLocation.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			}
		}
		else{
			rl_activityLocation.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化轮播图
	 */
	private void initViewPager() {
		// Pages are built up front, one inflated layout per image URL, with no parent attached.
		ArrayList<View> pagerList=new ArrayList<View>();		
		for(int i=0;i<info.getImg_urls().size();i++){
			View view=LayoutInflater.from(this).inflate(R.layout.details_pager_item0, null);
			pagerList.add(view);
		}
		
		MyAdapter myAdapter=new MyAdapter(pagerList);
		viewpager.setAdapter(myAdapter);//设置适配器
		viewpager.setOnPageChangeListener(this);//设置PagerChangeListener
		
		imgviewList=new ArrayList<ImageView>();
		for(int i=0;i<info.getImg_urls().size();i++){
			ImageView iv=new ImageView(this);
			// The first dot starts highlighted to match page 0.
			if(i==0){
				iv.setImageResource(R.drawable.guide_pass);
			}
			else{
				iv.setImageResource(R.drawable.guide);
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			Log.i("tag_dx", ""+getResources().getDimension(R.dimen.activity_horizontal_margin));
			// The dot size is a third of the margin dimension and its spacing a sixth, truncated
			// to int: for 16px that gives 5x5 dots with 2px margins.
			int width=(int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/3);
			int hight=(int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/3);
			int margin=(int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/6);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,hight);
			lp.setMargins(margin, margin, margin, margin);
			
			iv.setLayoutParams(lp);
			details_lin.addView(iv);
			imgviewList.add(iv);
		}		
	}
	
	
	/**
	 * Holds the prebuilt page views; each page's image is loaded when the ViewPager instantiates
	 * that position.
	 */
	class MyAdapter extends PagerAdapter{//适配器
		
		public List<View> mListViews;
		public MyAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
		}
		@Override
		/**
		 * 获取当前窗口的个数
		 */	
		public int getCount() {
			return mListViews.size();
		}
		/**
		 * 判断是否由对象生成界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches because instantiateItem returns the page view itself as the key object.
			return view==object;
		}
		/**
		 *  View container  容器，PagerView本身 
		 *	position =>要实例化的界面的索引
		 */
		@Override
		public Object instantiateItem(View container, final int position) {  
			// The image view is looked up inside the prebuilt page, and its URL comes from info at
			// the same index.
			ImageView img=(ImageView) mListViews.get(position).findViewById(R.id.details_pager_item_img);
			loadPagerImage(img, info.getImg_urls().get(position), info.getCategory());			
			((ViewPager)container).addView(mListViews.get(position), 0);
		return mListViews.get(position);
		}
		/**
		 * 销毁预加载以外的view对象
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(mListViews.get(position));	
		}
	}
	
	
	/**
	 * 网络请求加载活动信息
	 */
	private void requestActivityInfo() {
		
		// A new client is created for each request; the callbacks touch the views and info
		// directly.
		AsyncHttpClient client = new AsyncHttpClient();
		String url="http://www.trip-service.example/api/activities/"+id+".json";
		client.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onFinish() {
				super.onFinish();
				loading.dissmiss();
				
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] data) {
				// Only status 200 is treated as data; any other status shows the same failure
				// handling as onFailure.
				if(arg0==200){
					String json_str=new String(data);
					System.out.println(json_str);			
					// The content is made visible before parsing and is hidden again by the error
					// "5" and exception branches.
					details_scroll.setVisibility(View.VISIBLE);
					try {
						JSONObject json=new JSONObject(json_str);
						System.out.println(json);
						// The error field selects the outcome: "0" carries the activity object,
						// and "5" leads to the dialog saying the activity has been taken down.
						if("0".equals(json.getString("error"))){
							info=JSONUtil.toBean(json.getString("activity"), ActivitysInfo.class);
							initData();
						}else if("5".equals(json.getString("error"))){
						
							details_scroll.setVisibility(View.GONE);
							HintDialog dialog=new HintDialog(ActiveDetailsActivity.this);
							dialog.setTitle("来晚了");
							dialog.setMessage("当前活动已下架");
							// The dialog calls back finishActivity on this screen, which closes
							// it.
							dialog.setListener(ActiveDetailsActivity.this);
							dialog.showProgress();
							// Tells the caller the activity is gone: the list screen gets result
							// code 100, and the home screen is flagged through
							// Const.isRefreshHome.
							if("activeList".equals(from)){
								setResult(100);
							}else if("homeFragment".equals(from)){
								Const.isRefreshHome=true;
							}
							dialog.setInfo(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An answer that cannot be read is reported as a failed load.
						Util.checkDataDetail(ActiveDetailsActivity.this);
						details_scroll.setVisibility(View.GONE);
					}				
					
				}
				else{
					// Non-200 responses get the same notice and hidden content as a failed
					// request.
					Util.checkDataDetail(ActiveDetailsActivity.this);
					details_scroll.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				Util.checkDataDetail(ActiveDetailsActivity.this);
				details_scroll.setVisibility(View.GONE);
			}
		});
	}
	
	
   /**
    * 加载轮播图
    * @param img
    * @param picURL
    * @param category
    */
	private void loadPagerImage(ImageView img,String picURL, String category) {
		
		ImageLoader.getInstances().displayImage("",picURL,img,false);	
	}
	/**
	 * viewpager滑动后监听  
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Highlighting is driven by onPageScrolled, whose first argument is the index of the page
		// at the left edge; it updates continuously while dragging, and onPageSelected does
		// nothing.
		for(int i=0;i<imgviewList.size();i++){
			if(i==arg0){
				imgviewList.get(i).setImageResource(R.drawable.guide_pass);
			}
			else{
				imgviewList.get(i).setImageResource(R.drawable.guide);
			}
		}		
		
	}
	@Override
	public void onPageSelected(int arg0) {	
		
	}
	/**
	 * 截取时间只保留日期
	 * @param format
	 * @return
	 */
	private String changeTimeFormat(String format){		
		// Keeps only the leading date part, e.g. "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD".
		return format.substring(0, 10);		
	}
	/**
	 * 设置活动日期格式
	 * @param started_at
	 * @return
	 */
	private CharSequence changeAcTime(String started_at) {
			// The first 10 characters must split on "-" into at least three parts, e.g.
			// "YYYY-MM-DD" becomes "YYYY年MM月DD日".
			String time=started_at.substring(0, 10);
			String[] timeArr=time.split("-");
			return timeArr[0]+"年"+timeArr[1]+"月"+timeArr[2]+"日";		
		}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_iv:
			// From the home screen, back opens the activity list for the default city saved under
			// "theme_style". From splash it opens MainActivity. In every case this screen
			// finishes.
			if("homeFragment".equals(from)){
				Intent intent=new Intent(ActiveDetailsActivity.this,ActiveListActivity.class);
				SharedPreferences preferences = getSharedPreferences("theme_style",
						Context.MODE_PRIVATE);
				String default_world_city = preferences.getString("default_world_city", "");
				intent.putExtra("location_key", default_world_city);
				startActivity(intent);
				finish();
			}else if("splash".equals(from)){
				Intent intent=new Intent(ActiveDetailsActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
			finish();
			break;
			
		case R.id.rl_activityLocation:
			// info is non-null here because the location row becomes visible only inside initData.
			Intent intent=new Intent(ActiveDetailsActivity.this,DetailsActivity.class);
			intent.putExtra("id",info.getPoi_id());
			intent.setFlags(101);
			intent.putExtra("isActiveDetails", true);
			startActivity(intent);
			break;
		
		
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key repeats the back button's navigation and consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN){	
			if("homeFragment".equals(from)){
				Intent intent=new Intent(ActiveDetailsActivity.this,ActiveListActivity.class);
				SharedPreferences preferences = getSharedPreferences("theme_style",
						Context.MODE_PRIVATE);
				String default_world_city = preferences.getString("default_world_city", "");
				intent.putExtra("location_key", default_world_city);
				startActivity(intent);
				finish();
			}else if("splash".equals(from)){
				
				Intent intent=new Intent();
				intent.setClass(ActiveDetailsActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MethodUtil.init(ActiveDetailsActivity.this).clear();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page timing is paired: onPageStart and onResume here, onPageEnd and onPause in
		// onPause, all under the active_details string.
		MobclickAgent.onPageStart(getResources().getString(R.string.active_details)); 
		MobclickAgent.onResume(this);		
	}
	@Override 
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.active_details)); 
		MobclickAgent.onPause(this);		
		// The same MethodUtil cleanup runs in onPause and again in onDestroy.
		MethodUtil.init(ActiveDetailsActivity.this).clear();
	}

	@Override
	public void finishActivity() {
		// Called by the HintDialog. When opened from splash, MainActivity is started before
		// finishing.
		if("splash".equals(from)){
			
			Intent intent=new Intent(ActiveDetailsActivity.this,MainActivity.class);
			startActivity(intent);
		}
		finish();	
		}
	
}

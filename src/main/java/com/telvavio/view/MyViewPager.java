/*
 * Builds an image carousel for one POI record, with a row of dots along the bottom that marks the
 * current page. initView stores the record and its JSON form, replaces this layout's children with
 * a new ViewPager and a dot row, then calls initViewPager to attach the adapter and add one dot
 * per image URL. The inner adapter builds one page per URL, loads the picture through ImageLoader
 * using the record's category, and starts DetailsImgActivity with the JSON and page index when a
 * page is tapped. onPageSelected redraws the dots, and touch and scroll callbacks stop two
 * ancestor layouts from taking over the gesture.
 */
package com.telvavio.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.travel.DetailsImgActivity;
import com.telvavio.travel.R;
import com.telvavio.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class MyViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener {
	
	private ViewPager viewPager;
	private LinearLayout lin;
	/**
	 * One dot per image URL, in page order, so a page index is also an index into this list.
	 */
	private ArrayList<ImageView> imgviewList;
	private ServerPoisInfo serverPoisInfo;
	private String serverPoisInfoJson;

	private Context context;

	public MyViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewPager(Context context) {
		super(context);
		
	}
	
	public void initView(Context context,ServerPoisInfo serverPoisInfo){
		this.context = context;
		this.serverPoisInfo = serverPoisInfo;
		// Serialized once per bind, so every page tap sends the same snapshot without converting
		// it again.
		serverPoisInfoJson = JSONUtil.toJSON(serverPoisInfo);
		// A card bound again drops the pager and dots of its last place.
		removeAllViews();
		viewPager = new ViewPager(context);
		viewPager.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The casts expect the pager to sit at least five levels deep in ViewGroups, which
				// holds only once this view is attached inside such a hierarchy.
				ViewGroup view = (ViewGroup) viewPager.getParent().getParent().getParent().getParent().getParent();
				view.requestDisallowInterceptTouchEvent(true);
				
				ViewGroup view2 = (ViewGroup) viewPager.getParent().getParent().getParent();
				view2.requestDisallowInterceptTouchEvent(true);
				
				// Returning false lets the pager still handle the touch itself, so swiping keeps
				// working.
				return false;
			}
		});
		viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		lin = new LinearLayout(context);
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.bottomMargin = 10;
		
		addView(viewPager);
		addView(lin,lp1);
		
		// The URL list must be non-null, and its size sets both the dot count and the adapter's
		// page count.
		initViewPager(serverPoisInfo.getImg_urls());
	}
	
		
	private void initViewPager(List<String> imgs){
		MyAdapter myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(this);
		imgviewList = new ArrayList<ImageView>();
		for(int i=0; i<imgs.size(); i++){
			ImageView iv = new ImageView(context);
			// The first dot starts highlighted because the pager opens on page 0.
			if(i==0)
				iv.setImageResource(R.drawable.guide_pass);
			else
				iv.setImageResource(R.drawable.guide);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			Log.i("tag_dx",""+getResources().getDimension(R.dimen.activity_horizontal_margin));
			// With a 48px dimension, each dot is 16x16px with an 8px margin on every side.
			int width = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/3);
			int hight = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/3);
			int margin = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin)/6);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
			lp.setMargins(margin, margin, margin, margin);
			iv.setLayoutParams(lp);
			lin.addView(iv);
			imgviewList.add(iv);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		//当滑动图片的时候，告诉父亲不要拦截我的事件
		ViewGroup view = (ViewGroup) viewPager.getParent().getParent().getParent().getParent().getParent();
		view.requestDisallowInterceptTouchEvent(true);
		
		ViewGroup view2 = (ViewGroup) viewPager.getParent().getParent().getParent();
		view2.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onPageSelected(int position) {
		// Exactly one dot, the one at position, gets guide_pass; all the others are reset to
		// guide.
		for(int i=0; i<imgviewList.size(); i++){
			if(i==position)
				imgviewList.get(i).setImageResource(R.drawable.guide_pass);
			else
				imgviewList.get(i).setImageResource(R.drawable.guide);
		}
		
	}
	
	class MyAdapter extends PagerAdapter{

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// Read from the record on each call, so it matches the dot count only while the URL
			// list is unchanged.
			return serverPoisInfo.getImg_urls().size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Works because instantiateItem returns the page view itself as its key.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(View container, final int position) {
			View view= LayoutInflater.from(context).inflate(R.layout.details_pager_item0, null);
			ImageView img = (ImageView) view.findViewById(R.id.details_pager_item_img);
			
			initData(img,serverPoisInfo.getImg_urls().get(position),serverPoisInfo.getCategory());
			
			((ViewPager)container).addView(view, 0);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intentDetailsImg = new Intent(context, DetailsImgActivity.class);
					intentDetailsImg.putExtra("img_json", serverPoisInfoJson);
					// The captured page index lets the detail screen open on the picture that was
					// tapped.
					intentDetailsImg.putExtra("position", position);
					context.startActivity(intentDetailsImg);
				}
			});
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		
	}
	
	private void initData(ImageView img,String picURL,String category){
		ImageLoader.getInstances().displayImage(category, picURL, img,false);
	}
}

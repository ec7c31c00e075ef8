/*
 * Full-screen pager for a place's photos, built from a ServerPoisInfo that arrives as JSON in the
 * "img_json" extra. onCreate inflates one page per image URL and adds a matching row of indicator
 * dots, then jumps to the "position" extra if it was given. The adapter loads each page's image
 * when the page is instantiated, and tapping a page closes the activity. onPageSelected keeps
 * exactly one dot highlighted, and onDestroy asks the shared ImageLoader to clear its bitmaps.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * (查看大图)：查看大图页面
 * 
 */
public class DetailsImgActivity extends Activity implements ViewPager.OnPageChangeListener {
	private RelativeLayout bgRel;
	private ViewPager viewPager;
	private ArrayList<ImageView> imgviewList;
	private LinearLayout linearLayout;
	private ImageView img;
	private ServerPoisInfo serverPoisInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_img);
		bgRel = (RelativeLayout) findViewById(R.id.details_img_rel);
		viewPager = (ViewPager) findViewById(R.id.details_img_pager);
		linearLayout = (LinearLayout) findViewById(R.id.details_img_lin);
		Intent intent = getIntent();
		// -1 marks "no start position"; the pager then opens on page 0.
		int position = intent.getIntExtra("position", -1);
		String json = intent.getStringExtra("img_json");
		// 将json数据解析得到ServerPoisInfo
		serverPoisInfo = JSONUtil.toBean(json, ServerPoisInfo.class);

		ArrayList<View> pagerList = new ArrayList<View>();
		// With no URLs, no adapter, page listener or dots are created, so onPageSelected never
		// runs against the still-null imgviewList.
		if (serverPoisInfo.getImg_urls().size() > 0) {
			for (int i = 0; i < serverPoisInfo.getImg_urls().size(); i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.details_pager_item, null);
				pagerList.add(view);

			}
			MyAdapter myAdapter = new MyAdapter(pagerList);
			viewPager.setAdapter(myAdapter);
			viewPager.setOnPageChangeListener(this);
			// 页面指示器
			imgviewList = new ArrayList<ImageView>();
			for (int i = 0; i < serverPoisInfo.getImg_urls().size(); i++) {
				ImageView img = new ImageView(this);
				// Dot 0 starts highlighted because the pager shows page 0 before any
				// setCurrentItem; a later jump updates the dots through onPageSelected.
				if (i == 0) {
					img.setImageResource(R.drawable.guide_pass);
				} else {
					img.setImageResource(R.drawable.guide);
				}
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				Log.i("tag_dx",getResources().getDimension(R.dimen.activity_horizontal_margin)+"");
				// 设置imageview的宽高

				int width = (int) (getResources().getDimension(
						R.dimen.activity_horizontal_margin) / 3.0f);
				int hight = (int) (getResources().getDimension(
						R.dimen.activity_horizontal_margin) / 3.0f);
				int margin = (int) (getResources().getDimension(
						R.dimen.activity_horizontal_margin) / 6.0f);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
				lp.setMargins(margin, margin, margin, margin);
				img.setLayoutParams(lp);
				linearLayout.addView(img);
				imgviewList.add(img);
			}
			if (position != -1) {
				// Indexes past the page count are left for ViewPager to handle.
				viewPager.setCurrentItem(position);
			}

		}

	}

	// 加载图片
	private void initData(ImageView img, String picURL, String category) {

		ImageLoader.getInstances().displayImage(category, picURL, img, false);
	}

	/**
	 * Holds the pre-inflated pages; each page object is the View itself, so isViewFromObject can
	 * compare by identity.
	 */
	class MyAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// The image request is repeated each time a page is instantiated again after ViewPager
			// has destroyed it.
			View view = mListViews.get(position);
			ImageView img = (ImageView) view
					.findViewById(R.id.details_pager_item_img);
			initData(img, serverPoisInfo.getImg_urls().get(position),
					serverPoisInfo.getCategory());
			((ViewPager) container).addView(mListViews.get(position), 0);
			// Tapping anywhere on a page closes the viewer.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

	}

	/**
	 * Indicator effect
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Updates every dot on each selection, so exactly one shows guide_pass.
		for (int i = 0; i < imgviewList.size(); i++) {
			if (i == position) {
				imgviewList.get(i).setImageResource(R.drawable.guide_pass);
			} else {
				imgviewList.get(i).setImageResource(R.drawable.guide);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstances().clearBitmap();
	}
}

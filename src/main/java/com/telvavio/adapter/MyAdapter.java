/*
 * Feeds a ViewPager of activity banners that loops over a small set of page views. getCount
 * enlarges the page count, and instantiateItem maps each pager position back to a view and an
 * activity by taking it modulo each list's size. initData fills the view stored in the view field
 * by instantiateItem with a title, cover picture, creator, date range and a click that opens the
 * activity's detail screen. The same view objects serve many positions, so each binding rewrites
 * every field it shows.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.model.ActivitysInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.net._ImageLoader;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.util.Const;
import com.telvavio.util.Util;

import java.util.List;

/**
 * viewpager的adapter
 * 
 * 
 */
public class MyAdapter extends PagerAdapter {
	public List<View> mListViews;

	private List<ActivitysInfo> list_activities;

	private Context context;

	/**
	 * Holds the page view last chosen in instantiateItem; initData reads it, so it must be
	 * assigned first.
	 */
	private View view;

	public MyAdapter(Context context, List<View> mListViews,
			List<ActivitysInfo> list_activities) {
		this.mListViews = mListViews;
		this.list_activities = list_activities;
		this.context = context;
	}

	@Override
	public int getCount() {
		// With 3 page views the pager sees 30000 positions; with 0 or 1 view it sees the real
		// count, so a single banner gets a single position.
		return mListViews.size() > 1 ? mListViews.size() * 10000 : mListViews
				.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Position 7 with 3 views picks view 1; the view is detached from any pager still holding
		// it, since a View can have only one parent and destroyItem never removes it.
		view = mListViews.get(position % mListViews.size());
		ViewPager vg = (ViewPager) view.getParent();
		if (vg != null) {
			vg.removeView(view);
		}

		// With an empty activity list the page is still added, but its fields keep whatever they
		// showed before.
		if (list_activities.size() > 0) {
			initData(position);
		}

		((ViewPager) container).addView(view, 0);
		return view;

	}

	private void initData(final int position) {
		final TextView tv_name = (TextView) view
				.findViewById(R.id.list_item_title_txt);
		RelativeLayout vp_item = (RelativeLayout) view
				.findViewById(R.id.vp_item);
		// The activity index wraps on its own list size, which can differ from the view count:
		// position 7 with 5 activities picks activity 2.
		String name = list_activities.get(position % list_activities.size())
				.getName();
		// Only text before the first newline is shown, whatever the screen size recorded in Const.
		if (name.contains("\n")) {
			String name_last = name.substring(0, name.indexOf("\n"));

			if (Const.width > 480 && Const.height > 800) {
				tv_name.setText(name_last);
			} else {
				tv_name.setText(name_last);
			}
		} else {

			if (Const.width > 480 && Const.height > 800) {
				tv_name.setText(list_activities.get(
						position % list_activities.size()).getName());
			} else {
				tv_name.setText(list_activities.get(
						position % list_activities.size()).getName());
			}
		}
		final ImageView iv_bg = (ImageView) view.findViewById(R.id.iv_item_img);
		
		if(list_activities.get(
				position % list_activities.size()).getImg_urls().size()>0){
			ImageLoader.getInstances().displayImage(
					"",
					list_activities.get(
							position % list_activities.size()).getImg_urls()
							.get(0), iv_bg,false);
			}else{
				// Clearing the bitmap stops a reused page from still showing another activity's
				// cover.
				iv_bg.setImageBitmap(null);
			}
		
		TextView tv_user = (TextView) view.findViewById(R.id.tv_user);
		ImageView iv_head_img = (ImageView) view.findViewById(R.id.iv_head_img);
		if (list_activities.get(position % list_activities.size()).getUser() != null
				&& list_activities.get(position % list_activities.size())
						.getUser().head_img_url != null
				&& !"".equals(list_activities.get(
						position % list_activities.size()).getUser().head_img_url)) {
			_ImageLoader HeadImageLoader=new _ImageLoader(context);
				iv_head_img
						.setBackgroundResource(R.drawable.image_round);
			
			HeadImageLoader.DisplayImage(list_activities.get(position % list_activities.size())
					.getUser().head_img_url,iv_head_img,false,100);
			HeadImageLoader.clear();
		} else {
			iv_head_img
					.setBackgroundResource(R.drawable.image_round);
			iv_head_img.setImageResource(R.drawable.default_detail_head);
		}

		if (list_activities.get(position % list_activities.size()).getUser() != null
				&& list_activities.get(position % list_activities.size())
						.getUser().nickname != null
				&& !"".equals(list_activities.get(
						position % list_activities.size()).getUser().nickname)) {
			tv_user.setText("by "
					+ list_activities.get(
							position % list_activities.size()).getUser().nickname);
		} else {
			// Fallback byline when the creator or the nickname is missing or empty.
			tv_user.setText("by 旅游点评");
		}
		TextView tv_endtime = (TextView) view.findViewById(R.id.tv_endtime);
		tv_endtime.setText(Util.standard2chineseTime(list_activities.get(
				position % list_activities.size()).getStarted_at())
				+ " ~ "
				+ Util.standard2chineseTime(list_activities.get(
						position % list_activities.size()).getEnded_at()));

		// position is captured as final, so the click opens the activity bound at this pager
		// position, passing its id and a "from" marker.
		vp_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent details_intent = new Intent(context,
						ActiveDetailsActivity.class);
				details_intent.putExtra("id", list_activities.get(
						position % list_activities.size()).getId());
				details_intent.putExtra("from", "homeFragment");
				context.startActivity(details_intent);
			}
		});

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
	}

}

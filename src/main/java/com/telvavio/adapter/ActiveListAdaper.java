/*
 * Binds a list of activity records to rows showing a cover picture, a one-line title and the
 * creator's round head image. getView reuses a row's ViewHolder through the view tag and fills it
 * from the record at that position. setListTemp supplies a second list whose size picks one
 * position for a picture reset. The mHolder field is overwritten on every getView call and holds
 * only the row being bound.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.model.ActivitysInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.net._ImageLoader;
import com.telvavio.travel.R;

import java.util.List;

/**
 * 活动列表的adapter
 * 
 */
public class ActiveListAdaper extends BaseAdapter {
	Context context;
	List<ActivitysInfo> list;
	ViewHolder mHolder;
	/**
	 * Set only through setListTemp; while it is null, getView skips the placeholder reset.
	 */
	private List<ActivitysInfo> list_temp;

	public ActiveListAdaper(Context context, List<ActivitysInfo> list) {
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
		// A recycled view that is not a RelativeLayout is dropped and a fresh row is inflated, so
		// only rows built here carry a ViewHolder tag.
		if (convertView == null || !(convertView instanceof RelativeLayout)) {
			mHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.activities_list_item,
					null);
			mHolder.urlImg = (ImageView) convertView
					.findViewById(R.id.iv_item_img);
			mHolder.title = (TextView) convertView
					.findViewById(R.id.list_item_title_txt);
			mHolder.headImg = (ImageView) convertView
					.findViewById(R.id.iv_head_img);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// With 30 items and a 10-item list_temp, position 20 is reset to the default picture
		// before the image load below.
		if (list_temp != null && position == list.size() - list_temp.size()) {
			mHolder.urlImg.setImageDrawable(context.getResources().getDrawable(
					R.drawable.default_activity));
		}
		if (list.get(position).getImg_urls().size() > 0) {
			ImageLoader.getInstances().displayImage(
					list.get(position).getCategory(),
					list.get(position).getImg_urls().get(0), mHolder.urlImg,
					false);
		} else {
			mHolder.urlImg.setImageDrawable(context.getResources().getDrawable(
					R.drawable.default_activity));
		}
		String name = list.get(position).getName();
		// Only text before the first newline is shown, so "Hike\nDay 2" displays as "Hike".
		if (name.contains("\n")) {
			String name_last = name.substring(0, name.indexOf("\n"));
			mHolder.title.setText(name_last);
		} else {
			mHolder.title.setText(list.get(position).getName());
		}
		// A null user, null URL or empty URL falls back to the default head picture; both branches
		// keep the round background.
		if (list.get(position).getUser() != null
				&& list.get(position).getUser().head_img_url != null
				&& !"".equals(list.get(position).getUser().head_img_url)) {
			_ImageLoader HeadImageLoader = new _ImageLoader(context);

			mHolder.headImg
					.setBackgroundResource(R.drawable.image_round);
			HeadImageLoader.DisplayImage(list.get(position).getUser().head_img_url,
					mHolder.headImg,false,100);
		} else {
			mHolder.headImg.setImageResource(R.drawable.default_detail_head);
			mHolder.headImg
					.setBackgroundResource(R.drawable.image_round);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView urlImg;
		TextView title;
		ImageView headImg;
	}

	public void setListTemp(List<ActivitysInfo> list_temp) {
		this.list_temp = list_temp;
	}

}

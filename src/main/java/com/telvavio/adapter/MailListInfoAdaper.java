/*
 * Binds mail entries to rows of title, content, formatted send time and an unread marker image.
 * getView stores the current row's ViewHolder in the mHolder field. setAlreadyStatus or
 * setUnreadStatus then styles that holder by the read flag, so those two methods act only on
 * whichever row getView bound last and must not be called before a getView.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.android.entity.MailListEntity;
import com.telvavio.travel.R;
import com.telvavio.util.DateUtils;

import java.util.List;

/**
 * 消息列表的adapter
 * 
 */
public class MailListInfoAdaper extends BaseAdapter {

	Context context;

	List<MailListEntity.MailInfo> entitylist;

	ViewHolder mHolder;

	/**
	 * One DateUtils instance is created per adapter and reused to format every row's sent_time.
	 */
	DateUtils dateUtils;

	public MailListInfoAdaper(Context context, List<MailListEntity.MailInfo> entity) {
		this.context = context;
		this.entitylist = entity;
		this.dateUtils = new DateUtils();
	}

	@Override
	public int getCount() {
		return entitylist.size();
	}

	@Override
	public Object getItem(int position) {
		return entitylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || !(convertView instanceof RelativeLayout)) {
			mHolder = new ViewHolder();
			convertView = View
					.inflate(context, R.layout.mailist_info_adapter, null);

			mHolder.mailImageView = (ImageView) convertView
					.findViewById(R.id.maillistiteradapterimage);

			mHolder.mailItemTitle = (TextView) convertView
					.findViewById(R.id.maillistitemadaptertitle);

			mHolder.mailItemData = (TextView) convertView
					.findViewById(R.id.mailistitemadapterdata);

			mHolder.mailItemTime = (TextView) convertView
					.findViewById(R.id.maillistitemtimetextview);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		MailListEntity.MailInfo entity =entitylist.get(position);
		
		mHolder.mailItemTitle.setText(entity.title);
		mHolder.mailItemData.setText(entity.content);
		String time = dateUtils.getTimeStr(entity.sent_time);
		mHolder.mailItemTime.setText(time);
		// Both branches set the title color and the marker visibility, so a recycled row never
		// keeps the previous entry's read styling.
		if (entity.read == true) {

			setAlreadyStatus();

		} else {

			setUnreadStatus();

		}
		return convertView;
	}

	class ViewHolder {
		ImageView mailImageView;
		TextView mailItemTitle;
		TextView mailItemData;
		TextView mailItemTime;
	}
	
	/**
	 * Read style: gray title, with the marker hidden but still taking its space, since INVISIBLE
	 * keeps it in the layout.
	 */
	public void setAlreadyStatus() {

		mHolder.mailItemTitle.setTextColor(Color.GRAY);
		mHolder.mailImageView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Unread style: restores the fixed title color and shows the marker image again.
	 */
	public void setUnreadStatus() {

		mHolder.mailItemTitle.setTextColor(0xFF030000);
		mHolder.mailImageView.setVisibility(View.VISIBLE);

	}

}

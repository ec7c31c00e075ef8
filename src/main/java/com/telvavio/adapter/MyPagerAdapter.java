/*
 * Backs the map's bottom ViewPager with one card per place in a list shared with the caller. Each
 * page is built fresh from the list's entry at its position. When a page is removed, the card
 * unregisters its receivers before it leaves the container.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.view.MyMapViewPagerItem;

import java.util.ArrayList;

/**
 * 地图底部卡片的adapter: page i is a MyMapViewPagerItem showing place i of the list.
 */
public class MyPagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<ServerPoisInfo> list;

	public MyPagerAdapter(Context context, ArrayList<ServerPoisInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the card view itself as the page key, so identity is the test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// No view is recycled between positions; every call builds and binds a new card.
		MyMapViewPagerItem item = new MyMapViewPagerItem(context);
		item.setData(list.get(position));
		container.addView(item);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		MyMapViewPagerItem item = (MyMapViewPagerItem) object;
		// Releases the receivers its constructor registered.
		item.unregister();
		container.removeView(item);
	}

	/**
	 * The callers change the list in place and then notify, so every page is built again for the
	 * place now at its position.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}

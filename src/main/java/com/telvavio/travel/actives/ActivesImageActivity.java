/*
 * Lists five activity pictures, each with a name image, and returns the one the user taps. Both
 * drawable arrays are indexed by row position, and selected records which row is marked. Tapping a
 * picture marks it, clears every other mark, and finishes with result code 200 and the chosen
 * index in the "i" extra. Tapping a marked picture again only removes its mark.
 */
package com.telvavio.travel.actives;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telvavio.travel.R;

/**
 * @说明：(只能选择一个)
 */
public class ActivesImageActivity extends Activity implements View.OnClickListener {

	private ListView listView;
	private int[] imgs;
	/**
	 * Parallel to imgs: the name image at the same index as its picture.
	 */
	private int[] imgs_name;
	/**
	 * One flag per picture. It is allocated by the adapter's constructor, so it exists only after
	 * initData builds the adapter, and at most one flag is true after any tap.
	 */
	private boolean[] selected;
	private MyAdapter adapter;
	private RelativeLayout date_back_rel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acimg);
		initView();
		initData();
	}

	private void initData() {
		imgs = new int[] { R.drawable.party, R.drawable.trip,
				R.drawable.shopping, R.drawable.couch,
				R.drawable.more };
		imgs_name = new int[] { R.drawable.name_party, R.drawable.name_trip,
				R.drawable.name_shopping, R.drawable.name_sofa,
				R.drawable.name_more };
		adapter = new MyAdapter(imgs);
		listView.setAdapter(adapter);

	}

	private void initView() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		date_back_rel = (RelativeLayout) findViewById(R.id.date_back_rel);
		date_back_rel.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date_back_rel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Adapter over the picture ids; getItem returns null, so rows are identified only by position.
	 */
	class MyAdapter extends BaseAdapter {
		ViewHolder holder = null;

		private int[] imgs_ap;

		public MyAdapter(int[] imgs) {
			imgs_ap = imgs;
			selected = new boolean[imgs.length];
		}

		@Override
		public int getCount() {
			return imgs_ap.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ActivesImageActivity.this,
						R.layout.img_item, null);

				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_imge);
				holder.iv_selected = (ImageView) convertView
						.findViewById(R.id.iv_selected);
				holder.iv_imagename = (ImageView) convertView
						.findViewById(R.id.iv_imagename);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.iv_img
					.setBackgroundDrawable(getResources().getDrawable(
							imgs_ap[position]));
			holder.iv_imagename.setBackgroundDrawable(getResources().getDrawable(imgs_name[position]));

			if (selected[position]) {
				holder.iv_selected.setVisibility(View.VISIBLE);
			} else {
				holder.iv_selected.setVisibility(View.GONE);
			}

			// A listener is attached on every bind and captures this row's position.
			holder.iv_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected[position] = !selected[position];
					if (selected[position] == true) {
						holder.iv_selected.setVisibility(View.VISIBLE);
						// Clearing the others keeps the single-choice rule, so the loop below
						// finds exactly one set flag and sets the result once before finishing.
						for (int i = 0; i < imgs_ap.length; i++) {
							if (i != position) {
								selected[i] = false;
							}
						}
						adapter.notifyDataSetChanged();
						for (int i = 0; i < imgs.length; i++) {
							if (selected[i]) {
								// Tapping the third picture, for example, returns i = 2.
								Intent data = new Intent();
								data.putExtra("i", i);
								setResult(200, data);
								finish();
							}
						}
					} else {
						holder.iv_selected.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;

		}
	}

	class ViewHolder {
		ImageView iv_img;
		ImageView iv_selected;
		ImageView iv_imagename;
	}

}

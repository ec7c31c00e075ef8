/*
 * Shows a list of destinations, each with an image, Chinese and English names and up to two tag
 * labels, and saves the tapped destination's details for other screens. onCreateView picks an
 * image cache folder, reads the from_weather flag, wires the action bar and list, and then has
 * initData load the string arrays. initDB fills the SearchWorldDB table when it is empty and reads
 * every row back into list for MyAdapter. A tap writes the destination and its exchange-rate
 * fields into two SharedPreferences files, notifies the static listener, and then either opens
 * WeatherActivity or messages a Handler. onDestroyView restores the action bar's mail icon and
 * badge.
 */
package com.telvavio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.locationInfo;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.WeatherActivity;
import com.telvavio.util.Util;
import com.telvavio.view.RefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class WorldFragment extends Fragment {
	private final int Handler_LOCAL = 1;
	private RefreshListView listView;
	private String[] worldName;
	private String[] worldCode;
	private String[] worldNameLetter;
	private String[] worldID;
	private String[] guideUrls;
	private String[] telUrls;
	private int[] worldDrawable = new int[6];
	/**
	 * Starts as an empty list in onCreateView and is then replaced by the rows initDB reads back;
	 * the adapter keeps whichever list exists when initData builds it.
	 */
	private ArrayList<locationInfo> list;
	private ActionBar actionBar;
	private SearchWorldDB db;
	private MyAdapter myAdapter;
	private ImageView search_img;
	private TextView newMailNumTextView;
	private ImageView mailImageView;
	private Handler handler;

	public WorldFragment() {
		super();
	}

	/**
	 * The handler given here receives the tap message when the flag read from the json_cache
	 * preferences is false; the no-argument constructor leaves it null.
	 */
	public WorldFragment(Handler handler) {
		this.handler = handler;
	}

	private SharedPreferences sp;

	private File cacheDir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		list = new ArrayList<locationInfo>();
		// Images go to a folder on external storage when that storage is mounted, and to the app's
		// internal cache directory otherwise; MyAdapter reads cached images from here.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(new StringBuilder().append(
					Environment.getExternalStorageDirectory().toString())
					.append("/Android/data/com.android.system/imageBg")
					.toString());
		} else {
			cacheDir = getActivity().getCacheDir();
		}
		View view = inflater.inflate(R.layout.fragment_world, container, false);
		db = SearchWorldDB.getInstance(getActivity());
		sp = getActivity().getSharedPreferences(
				"json_cache", Activity.MODE_PRIVATE);
		// This flag is read again in onResume, so a value changed while the fragment was paused
		// takes effect before the next tap.
		fromWeather = sp.getBoolean(
				"from_weather", false);
		// initView must run before initData, because initData sets the adapter on listView, which
		// initView looks up.
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		listView = (RefreshListView) view.findViewById(R.id.world_list);
		actionBar = getActivity().getActionBar();
		// The action bar's custom view is shared with other screens: the search icon is shown and
		// the mail badge and icon are hidden while this list is visible, and onDestroyView shows
		// them again.
		search_img = (ImageView) actionBar.getCustomView().findViewById(
				R.id.actionbar_search_img);
		search_img.setVisibility(ImageView.VISIBLE);
		newMailNumTextView = (TextView) actionBar.getCustomView().findViewById(
				R.id.newmailnum);
		newMailNumTextView.setVisibility(TextView.INVISIBLE);
		mailImageView = (ImageView) actionBar.getCustomView().findViewById(
				R.id.mailicon);
		mailImageView.setVisibility(ImageView.INVISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 存入SharedPreferences
				SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences(
								"theme_style",
								Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// List indices are one less than row positions, so a tap on position 1 reads
				// list.get(0).
				editor.putString("world_city",
						list.get(position - 1).getKey());
				editor.putString("world_id",
						list.get(position - 1).getId());
				editor.putString("chineseName",
						list.get(position - 1).getName());
				editor.putString(
						"englishName",
						list.get(position - 1).getEnglish_name());
				// The exchange-rate data is written to a separate preferences file and committed
				// there, before this editor's own commit.
				getExchange(list.get(position - 1));
				editor.commit();

				if (listener != null) {
					listener.sendMessage(list.get(position - 1).getKey());
				}
				if (fromWeather == true) {
					Intent intent_w = new Intent(getActivity(),
							WeatherActivity.class);
					intent_w.putExtra("isRefresh", true);
					startActivity(intent_w);
					getActivity()
							.overridePendingTransition(R.anim.x_tran_in,
									R.anim.tran_middle);
				} else {
					// A fragment the system recreated has no handler of its own; it uses the
					// current MainActivity's.
					(handler != null ? handler : MainActivity.getHandler()).sendEmptyMessage(2);
				}

			}
		});
	}

	/**
	 * Static, so it is shared by every instance of this fragment and stays set after the instance
	 * that set it is destroyed.
	 */
	private static WorldItemListener listener;

	public void setListener(WorldItemListener l) {
		listener = l;
	}

	public interface WorldItemListener {
		public void sendMessage(String data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The badge holds a count, or "99+" above 99.
		String newmailstring = newMailNumTextView.getText().toString();
		// The badge is shown for "99+" or any count above zero, and hidden for zero.
		if (newmailstring != null && ("99+".equals(newmailstring) || Integer.valueOf(newmailstring) > 0)) {
			newMailNumTextView.setVisibility(TextView.VISIBLE);
		} else {
			newMailNumTextView.setVisibility(TextView.INVISIBLE);
		}
		mailImageView.setVisibility(ImageView.VISIBLE);
	}

	private boolean fromWeather;

	/**
	 * Copies the destination's exchange-rate fields into the sharedPreferencesJson file; update_up
	 * holds the timestamp after Util.formatUpdateTime formats it, while rate_date keeps the raw
	 * value.
	 */
	private void getExchange(locationInfo info) {
		String CNtoTH = info.getExchange().rmb_to_other;
		String THtoCN = info.getExchange().other_to_rmb;
		String date = info.getExchange().updated_at;
		String currency_code = info.getExchange().currency_code;
		String currency_name = info.getExchange().currency_name;
		String update_up = Util.formatUpdateTime(info.getExchange().updated_at);
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("sharedPreferencesJson",
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("rate_cnth", CNtoTH);
		editor.putString("rate_thcn", THtoCN);
		editor.putString("rate_date", date);
		editor.putString("rate_id",
				info.getId());
		editor.putString("currency_name",
				currency_name);
		editor.putString("currency_code",
				currency_code);
		editor.putString("update_up",
				update_up);
		editor.commit();
	}

	/**
	 * All six arrays are read by the same index in initDB, so each one needs at least as many
	 * entries as city_name.
	 */
	private void initData() {
		worldName = getResources().getStringArray(R.array.city_name);
		worldCode = getResources().getStringArray(R.array.city_name_code);
		worldNameLetter = getResources().getStringArray(
				R.array.city_name_letter);
		worldID = getResources().getStringArray(R.array.city_name_id);
		guideUrls = getResources().getStringArray(R.array.city_guideurl);
		telUrls = getResources().getStringArray(R.array.city_tel);
		// Must run before the adapter is built, because it replaces list with the database rows.
		initDB();

		myAdapter = new MyAdapter(list);
		listView.setAdapter(myAdapter);
	}

	/**
	 * Writes rows only when the table is empty, so later launches reuse the stored rows and ignore
	 * any change to the seed arrays.
	 */
	private void initDB() {
		SearchWorldDB searchDB = SearchWorldDB.getInstance(getActivity());
		int sum = searchDB.querySum();
		if (sum == 0) {
			// Runs from the last index down to 0, so rows are inserted in reverse array order.
			// Indices 0, 1 and 2 each get their own currency block, and every index above 2 gets
			// the same fourth block.
			for (int i = worldName.length - 1; i >= 0; i--) {
				locationInfo info = new locationInfo();
				info.setName(worldName[i]);
				info.setEnglish_name(worldNameLetter[i]);
				if (i == 0) {
					info.exchange.country = "日本";
					info.exchange.currency_code = "JPY";
					info.exchange.currency_name = "日元";
					info.exchange.other_to_rmb = "0.0501";
					info.exchange.rmb_to_other = "19.9432";
					info.exchange.updated_at = "20150422";
					info.setExchange(info.exchange);
				}
				if (i == 1) {
					info.exchange.country = "韩国";
					info.exchange.currency_code = "KRW";
					info.exchange.currency_name = "韩元";
					info.exchange.other_to_rmb = "0.0056";
					info.exchange.rmb_to_other = "178.5634";
					info.exchange.updated_at = "20150422";
					info.setExchange(info.exchange);
				}
				if (i == 2) {
					info.exchange.country = "澳大利亚";
					info.exchange.currency_code = "AUD";
					info.exchange.currency_name = "澳元";
					info.exchange.other_to_rmb = "4.7865";
					info.exchange.rmb_to_other = "0.2089";
					info.exchange.updated_at = "20150422";
					info.setExchange(info.exchange);
				}
				if (i > 2) {
					info.exchange.country = "泰国";
					info.exchange.currency_code = "THB";
					info.exchange.currency_name = "泰铢";
					info.exchange.other_to_rmb = "0.1864";
					info.exchange.rmb_to_other = "5.3693";
					info.exchange.updated_at = "20150422";
					info.setExchange(info.exchange);
				}
				info.setKey(worldCode[i]);
				info.setUpdated_at("20150422");

				info.setId(worldID[i]);

				// 标签
				ArrayList<String> tags = settingLabel(i);
				info.setTags(tags);
				info.setGuide_url(guideUrls[i]);
				info.setHelp_url(telUrls[i]);
				searchDB.insert(info);
			}

		}
		// Reads all rows back whether or not they were just inserted, so the list always reflects
		// the table's contents.
		list = (ArrayList<locationInfo>) searchDB.queryAllInfo();
	}

	/**
	 * Returns the tags for a seed index: index 0 gets one tag, indices 1 to 5 get two, and any
	 * other index gets an empty list.
	 */
	private ArrayList<String> settingLabel(int i) {
		ArrayList<String> temp = new ArrayList<String>();
		if (i == 5) {
			temp.add("文艺");
			temp.add("清新");
		}
		if (i == 4) {
			temp.add("海岛");
			temp.add("度假");
		}
		if (i == 3) {
			temp.add("夜景");
			temp.add("人妖");
		}
		if (i == 2) {
			temp.add("海岛");
			temp.add("度假");
		}
		if (i == 1) {
			temp.add("清新");
			temp.add("美食");
		}
		if (i == 0) {
			temp.add("夜景");
		}
		return temp;
	}

	class MyAdapter extends BaseAdapter {

		ArrayList<locationInfo> list;
		/**
		 * Holds views only weakly, so an entry can disappear once its view is no longer used.
		 */
		private Map<ImageView, Bitmap> imageViews = Collections
				.synchronizedMap(new WeakHashMap<ImageView, Bitmap>());
		ViewHolder mHolder;

		public MyAdapter(ArrayList<locationInfo> list) {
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
			// A new row view is inflated only when none is offered for recycling, and its holder
			// is stored as the tag. A recycled view reuses its holder, so every field below must
			// be set again for each position.
			if (convertView == null) {

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.world_item, null);

				mHolder = new ViewHolder();

				mHolder.img = (ImageView) convertView
						.findViewById(R.id.world_item_img);
				mHolder.nameCh = (TextView) convertView
						.findViewById(R.id.world_item_name_ch_txt);
				mHolder.nameEn = (TextView) convertView
						.findViewById(R.id.world_item_name_en_txt);
				mHolder.label1 = (TextView) convertView
						.findViewById(R.id.tv_label1);
				mHolder.label2 = (TextView) convertView
						.findViewById(R.id.tv_label2);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// 刷新缓存里的图片
			String str_update = Util.formatUpdateTime(list.get(position)
					.getUpdated_at());
			// A row whose formatted update time is later than the seed value shows the cached file
			// named listurl_ plus its id, and shows no image if that file cannot be decoded. Any
			// other row shows a bundled drawable matched by Chinese name.
			if (Long.parseLong(str_update) > Long.parseLong("20150422")) { // 20150422为默认图片更新日期
				String file = cacheDir + "/listurl_"
						+ list.get(position).getId();
				Bitmap bmp = BitmapFactory.decodeFile(file);
				if (bmp != null) {
					mHolder.img.setImageBitmap(bmp);
				} else {
					mHolder.img.setImageBitmap(null);
				}
			} else {
				// A name with no match here sets nothing, so a recycled view keeps whatever image
				// it showed before.
				if (list.get(position).getName().equals("普吉岛")) {
					mHolder.img.setImageResource(R.drawable.welcome_phuket);
				} else if (list.get(position).getName().equals("曼谷")) {
					mHolder.img.setImageResource(R.drawable.welcome_bangkok);
				} else if (list.get(position).getName().equals("东京")) {
					mHolder.img.setImageResource(R.drawable.welcome_tokyo);
				} else if (list.get(position).getName().equals("清迈")) {
					mHolder.img
							.setImageResource(R.drawable.welcome_chiang_mai);
				} else if (list.get(position).getName().equals("首尔")) {
					mHolder.img.setImageResource(R.drawable.welcome_seoul);
				} else if (list.get(position).getName().equals("悉尼")) {
					mHolder.img.setImageResource(R.drawable.welcome_sydney);
				} else if (list.get(position).getName().equals("芭堤雅")) {
					mHolder.img.setImageResource(R.drawable.welcome_pattaya);
				} else if (list.get(position).getName().equals("苏梅岛")) {
					mHolder.img.setImageResource(R.drawable.welcome_ko_samui);
				} else if (list.get(position).getName().equals("华欣")) {
					mHolder.img.setImageResource(R.drawable.welcome_hua_hin);
				}
			}

			// Both labels are hidden first, so a recycled view never shows the previous row's
			// tags.
			mHolder.label1.setVisibility(TextView.INVISIBLE);
			mHolder.label2.setVisibility(TextView.INVISIBLE);
			// A tag is shown only when it is neither null nor the literal text "null".
			if (!"null".equals(list.get(position).getTags().get(0))
					&& list.get(position).getTags().get(0) != null) {
				mHolder.label1.setVisibility(TextView.VISIBLE);
				mHolder.label1.setText(list.get(position).getTags().get(0));
			} else {
				mHolder.label1.setVisibility(TextView.INVISIBLE);
			}

			if (!"null".equals(list.get(position).getTags().get(1))
					&& list.get(position).getTags().get(1) != null) {
				mHolder.label2.setVisibility(TextView.VISIBLE);
				mHolder.label2.setText(list.get(position).getTags().get(1));
			} else {
				mHolder.label2.setVisibility(TextView.INVISIBLE);
			}

			mHolder.nameCh.setText(list.get(position).getName());
			mHolder.nameEn.setText(list.get(position).getEnglish_name());

			return convertView;
		}

		private class ViewHolder {
			ImageView img;
			TextView label1, label2;
			TextView nameCh, nameEn;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the flag on every return to this screen, so a value changed elsewhere decides
		// what the next tap does.
		fromWeather = sp.getBoolean(
				"from_weather", false);
	}
}

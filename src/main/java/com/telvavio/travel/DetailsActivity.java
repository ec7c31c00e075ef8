/*
 * Shows the details of one place fetched by id from a server, and lets the user favorite it, dial
 * it, open a map, list or start activities, comment and browse its pictures. onCreate reads the
 * login flag and token from preferences, initView binds the views, and initData builds the request
 * URL so that httpGetData can fill every view from the JSON reply. The parsed serverPoisInfo and
 * its raw JSON string serverPoisInfoJson are shared by the click handlers and the pager adapter,
 * so most actions expect the first fetch to have succeeded. Favorite toggles post to add or remove
 * endpoints, update collection_sum and set the favorite state on the list entry for this place;
 * results from child screens either fetch again or replace the comments.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.db.CollectionDB;
import com.telvavio.model.CommentInfo;
import com.telvavio.model.ServerPoisInfo;
import com.telvavio.net.ImageLoader;
import com.telvavio.net._ImageLoader;
import com.telvavio.travel.actives.ActiveListActivity;
import com.telvavio.travel.actives.LaunchActivesActivity;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.ExpandableListView;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.telvavio.view.VerticalScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own views, for page changes of the picture pager, and for the
 * HintDialog callback, which simply closes this screen.
 */
public class DetailsActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener, HintDialog.finishActivityListener {
	private RelativeLayout frontRel;
	private ImageView picImg;
	private ViewPager picPager;// 图片浏览
	private LinearLayout backLin, mapLin;
	private LinearLayout recommendLin;// 评价的整体布局
	private RelativeLayout titleRel;// title的布局
	private CheckBox labelBox;// 标签
	private TextView linkNameTxt, priceTxt;// 品牌，人均价格
	private TextView detailsTitleTxt;// title的文字
	private TextView nameTxt;
	private TextView cuisineTxt;// 菜系
	private TextView addressTxt;// 地址
	private TextView descriptionTitleTxt;// 全文描述
	private TextView descriptionTxt;// 描述信息
	private ImageView titleCollectImg;// 收藏数
	private ImageView titleCollectOffImg;
	private TextView titleCollectNumTxt;
	private LinearLayout commentLin;// 用户评论的布局
	private LinearLayout linearLayout;
	private ArrayList<ImageView> imgviewList;
	private ArrayList<CommentInfo> commentArrayList;
	private RatingBar ratBar;// 评分
	private RelativeLayout lookRel;// 推荐评论
	private LinearLayout commentListLin;// 评论列表布局
	private ExpandableListView commentListView;// 评论列表
	private RelativeLayout allCommentRel;// 查看所有评论布局
	private TextView allCommentTxt;
	private TextView tv_launchactivity;
	private ImageView commentGoImg;// 查看所有评论图片
	private VerticalScrollView verticalScrollView;
	private ImageView iv_comment, iv_map, iv_phone, iv_flag;

	/**
	 * Stays null until a reply with error "0" arrives; only the dial handler and enterAllComment
	 * check it for null before use.
	 */
	private ServerPoisInfo serverPoisInfo;
	/**
	 * Holds the favorite count from the last reply that carried favorite_total_num; a reply
	 * without that key keeps the previous count.
	 */
	private int collection_sum; // 收藏数量
	/**
	 * Read from preferences in onCreate and again in every onResume; it is an empty string when no
	 * token is stored.
	 */
	private String private_token;
	private String id;
	/**
	 * Position of this place in list, found by id in initData; it keeps its default of 0 when the
	 * launch flag is not 101 or no id matches.
	 */
	private int index;

	/**
	 * Holds the same element objects as Const.list, because addAll copies references, so
	 * setIs_favorite on an entry changes the object seen through Const.list too.
	 */
	private ArrayList<ServerPoisInfo> list;
	private Intent intent;

	/**
	 * The raw "poi" object as text, handed to DetailsImgActivity and parsed again by enterMap.
	 */
	private String serverPoisInfoJson;

	private SharedPreferences sp;
	private RelativeLayout rl_map, rl_phone, rl_flags;
	private RelativeLayout rl_orderRestaurant;

	/**
	 * Result code a child screen returns with updated comments in the extras "comments" and
	 * "comments_count"; onActivityResult checks it whatever the request code was.
	 */
	public static final int COMMENTS_RESULT = 100;
	private boolean isLogin;
	/**
	 * SUCCESS_LAUNCH is the request code for both the comment screen and the launch-activities
	 * screen; the collection screen uses the literal code 3.
	 */
	private static final int SUCCESS_LAUNCH = 0, INTENT_MAP_BACK = 2,
			INTENT_LOGIN_BACK = 4;
	/**
	 * Rebuilt in onResume, so it carries the token saved by a login that happened while this
	 * screen was in the background.
	 */
	private String url;
	/**
	 * When true, the activities flag icon stays disabled even if the place has activities.
	 */
	private boolean isActiveDet;

	private MyLoading loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// This preferences file holds the login flag and token as well as theme data.
		sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		isLogin = sp.getBoolean("isUserLogin", false);
		private_token = sp.getString("private_token", "");
		
		loading = new MyLoading(this);
		
		imgviewList = new ArrayList<ImageView>();
		// The dialog stays up until onFinish of the fetch callback dismisses it, whether the
		// request succeeds or fails.
		loading.showProgress();
		initView();
		initData();
	}

	private void initView() {
		frontRel = (RelativeLayout) findViewById(R.id.details_front_rel);
		// The front cover hides the unfilled page and is hidden only at the end of a successful
		// fetch.
		frontRel.setVisibility(View.VISIBLE);
		verticalScrollView = (VerticalScrollView) findViewById(R.id.details_scroll);
		// Starts the page scrolled to the top.
		verticalScrollView.smoothScrollTo(0, 0);
		backLin = (LinearLayout) findViewById(R.id.details_back_lin);
		mapLin = (LinearLayout) findViewById(R.id.details_map_lin);
		recommendLin = (LinearLayout) findViewById(R.id.details_recommend_lin);
		titleRel = (RelativeLayout) findViewById(R.id.details_title_rel);
		labelBox = (CheckBox) findViewById(R.id.details_label_box);
		detailsTitleTxt = (TextView) findViewById(R.id.details_title_txt);
		nameTxt = (TextView) findViewById(R.id.details_title_name_txt);
		cuisineTxt = (TextView) findViewById(R.id.details_cuisine_txt);
		addressTxt = (TextView) findViewById(R.id.details_address_txt);
		descriptionTitleTxt = (TextView) findViewById(R.id.details_title_description_txt);
		descriptionTxt = (TextView) findViewById(R.id.details_description_txt);
		picImg = (ImageView) findViewById(R.id.details_img);
		picPager = (ViewPager) findViewById(R.id.details_viewpager);
		linearLayout = (LinearLayout) findViewById(R.id.details_lin);
		ratBar = (RatingBar) findViewById(R.id.details_rat);
		titleCollectImg = (ImageView) findViewById(R.id.details_title_collect_img);
		titleCollectOffImg = (ImageView) findViewById(R.id.details_title_no_collect_img);
		titleCollectNumTxt = (TextView) findViewById(R.id.details_title_collect_mun_txt);
		linkNameTxt = (TextView) findViewById(R.id.details_link_name_txt);
		priceTxt = (TextView) findViewById(R.id.details_price_txt);
		lookRel = (RelativeLayout) findViewById(R.id.details_look_rel);
		commentLin = (LinearLayout) findViewById(R.id.details_comment_lin);
		commentListLin = (LinearLayout) findViewById(R.id.details_comment_list_lin);
		commentListView = (ExpandableListView) findViewById(R.id.details_comment_list);
		allCommentRel = (RelativeLayout) findViewById(R.id.details_more_comment_rel);
		allCommentTxt = (TextView) findViewById(R.id.details_more_comment_txt);
		commentGoImg = (ImageView) findViewById(R.id.details_more_comment_img);
		tv_launchactivity = (TextView) findViewById(R.id.tv_launchactivity);
		iv_comment = (ImageView) findViewById(R.id.iv_comment);

		rl_map = (RelativeLayout) findViewById(R.id.rl_map);
		iv_map = (ImageView) findViewById(R.id.iv_map);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_flags = (RelativeLayout) findViewById(R.id.rl_flags);
		iv_flag = (ImageView) findViewById(R.id.iv_flage);
		rl_orderRestaurant = (RelativeLayout) findViewById(R.id.rl_orderRestaurant);
		
		// All handlers go through the single onClick below, which switches on the view id.
		titleCollectImg.setOnClickListener(this);
		tv_launchactivity.setOnClickListener(this);
		rl_orderRestaurant.setOnClickListener(this);
		backLin.setOnClickListener(this);
		mapLin.setOnClickListener(this);
		labelBox.setOnClickListener(this);
		lookRel.setOnClickListener(this);
		allCommentRel.setOnClickListener(this);
		iv_comment.setOnClickListener(this);
		iv_map.setOnClickListener(this);
		iv_phone.setOnClickListener(this);
		iv_flag.setOnClickListener(this);
	}

	private void initData() {
		list = new ArrayList<ServerPoisInfo>();
		intent = getIntent();
		id = intent.getStringExtra("id");
		// Only with launch flag 101 is the shared list copied and searched for this id; with
		// several matches the last one wins.
		if (intent.getFlags() == 101) {
			if (Const.list != null) {
				list.addAll(Const.list);
			}
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (id.equals(list.get(i).getId())) {
						index = i;
					}
				}
			}
		}
		// The token is added as a query parameter only when it is not empty, so a guest gets the
		// plain place URL.
		if (private_token != null && !"".equals(private_token)) {
			url = "https://www.travelguide.example/api/pois/" + id + ".json?private_token=" + private_token;
		} else {
			url = "https://www.travelguide.example/api/pois/" + id + ".json";
		}

		isActiveDet = intent.getBooleanExtra("isActiveDetails", false);

		// The request is asynchronous; its callback is delivered to this thread later, so
		// commentArrayList below is created before initCommentInfo can use it.
		httpGetData(url);

		commentArrayList = new ArrayList<CommentInfo>();
	}

	private void httpGetData(String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout is 20000 ms, i.e. 20 seconds.
		client.setTimeout(20000);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Converts the bytes with the platform default charset.
				String json = new String(responseBody);
				Log.i("Success", json);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					// getString throws if "error" is missing; the catch below then only logs it,
					// leaving the cover and the loading data unchanged.
					String error = jsonObject.getString("error");
					// Any error code other than "0" is ignored here: nothing is filled and the
					// front cover stays visible.
					if ("0".equals(error)) {
						String poi = jsonObject.getJSONObject("poi").toString();
						// Without this key collection_sum keeps its earlier value, such as the one
						// from an earlier fetch.
						if (jsonObject.has("favorite_total_num")) {
							collection_sum = jsonObject
									.getInt("favorite_total_num");
						}
						serverPoisInfo = JSONUtil.toBean(poi,
								ServerPoisInfo.class);

						serverPoisInfoJson = poi;

						detailsTitleTxt.setText(serverPoisInfo.getName()); // 名称
						cuisineTxt.setText(serverPoisInfo.getSubtitle()); // 说明
						ratBar.setRating(serverPoisInfo.getStar());
						/** 星级背景色 */
						ThemeSetting.init(getApplicationContext())
								.setStarColor(
										ratBar,
										serverPoisInfo.getCategory());
						addressTxt.setText(serverPoisInfo.getAddress());

						// An empty phone number disables the dial icon so onClick never builds an
						// empty tel: URI.
						if (serverPoisInfo.getPhone_num().equals("")) {
							iv_phone.setEnabled(false);
						} else {
							iv_phone.setEnabled(true);
						}

						// The count is compared as text, so only the exact string "0" counts as no
						// activities; the icon is also disabled when this screen was opened for
						// activity details.
						if (!jsonObject.getString("activities_count").equals(
								"0")
								&& !isActiveDet) {
							iv_flag.setEnabled(true);
						} else {
							iv_flag.setEnabled(false);
						}

						// The order row is shown only when there is at least one channel, which
						// onClick relies on when it reads channel 0.
						if (serverPoisInfo.getChannels() != null
								&& serverPoisInfo.getChannels().size() > 0) {
							rl_orderRestaurant.setVisibility(View.VISIBLE);
						} else {
							rl_orderRestaurant.setVisibility(View.GONE);
						}
						
						// An empty link hides the whole brand and price block and its web-page
						// entry.
						if (serverPoisInfo.getLink().equals("")) {
							recommendLin.setVisibility(View.GONE);
						} else {
							recommendLin.setVisibility(View.VISIBLE);

							linkNameTxt.setText(serverPoisInfo.getLink_name()); // 品牌
							/** 人均价 */
							priceTxt.setText(serverPoisInfo.getPrice());
						}

						descriptionTxt.setText(serverPoisInfo.getDescription());// 描述

						// With at least one image URL the pager is built; with none, the single
						// fallback image gets a category-dependent default.
						if (serverPoisInfo.getImg_urls().size() > 0) {
							initViewPager(serverPoisInfo.getImg_urls());
						} else {
							picImg.setVisibility(View.VISIBLE);
							ThemeSetting.init(getApplicationContext())
									.setLoadDefaultTheme(
											picImg,
											serverPoisInfo
													.getCategory());
						}

						/** Title背景色 */
						ThemeSetting.init(getApplicationContext())
								.setTitleTheme(
										titleRel,
										serverPoisInfo
												.getCategory());

						// Must run after serverPoisInfo and collection_sum are set, because it
						// reads both.
						setTitleCollectNum();
						checkBoxType();

						// For example a count of "12" makes the row read 查看全部12条评论, while "0"
						// hides the whole comment block.
						String comments_count = jsonObject.getString("comments_count");// 评论总数
						if (!comments_count.equals("0")) {
							commentLin.setVisibility(View.VISIBLE);
							allCommentTxt.setText("查看全部" + comments_count + "条评论");// 查看全部评论

							// The "all comments" row appears only when the reply holds at least
							// five comments, for example 3 hides it and 5 shows it.
							if (jsonObject.getJSONArray("comments").length() < 5) {
								allCommentRel.setVisibility(View.GONE);
							} else {
								allCommentRel.setVisibility(View.VISIBLE);
							}

							initCommentInfo(jsonObject
									.getJSONArray("comments"));
						} else {
							commentLin.setVisibility(View.GONE);
						}
						/** 更新活动背景色 */
						ThemeSetting.init(getApplicationContext())
								.setBtnTheme(
										tv_launchactivity,
										serverPoisInfo
												.getCategory());
						/** 更改‘更多’背景色 */
						ThemeSetting.init(getApplicationContext())
								.setGoTheme(
										commentGoImg,
										serverPoisInfo
												.getCategory());
						// Hidden last, so the user sees the page only once every view above has
						// been filled.
						frontRel.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On network failure the data-error handling in Util runs; the views keep whatever
				// they showed before.
				Util.checkDataDetail(DetailsActivity.this);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after either success or failure, so the dialog opened in onCreate
				// is always dismissed.
				loading.dissmiss();
			}
		});
	}

	/**
	 * 底部评论list展示
	 * 
	 * @param jsonArray
	 */
	private void initCommentInfo(JSONArray jsonArray) {
		// Clears old entries so that a second fetch or a COMMENTS_RESULT replaces the list instead
		// of appending to it.
		if (commentArrayList.size() != 0) {
			commentArrayList.clear();
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			CommentInfo commentInfo;
			try {
				// An entry that fails to parse is logged and skipped, so the list may be shorter
				// than the array.
				commentInfo = JSONUtil.toBean(jsonArray.getString(i),
						CommentInfo.class);
				commentArrayList.add(commentInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A new adapter is set each time instead of notifying the old one.
		MyListAdapter myListAdapter = new MyListAdapter(commentArrayList);
		commentListView.setAdapter(myListAdapter);
	}

	/**
	 * 初始化ViewPager 1.添加图片 2.给图片添加序号
	 * 
	 * @param imgs
	 */
	private void initViewPager(List <String > imgs) {
		// One page view per image URL; the picture itself is loaded later in
		// MyAdapter.instantiateItem.
		ArrayList<View> pagerList = new ArrayList<View>();
		for (int i = 0; i < imgs.size(); i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.details_pager_item0, null);
			pagerList.add(view);
		}

		MyAdapter myAdapter = new MyAdapter(pagerList);
		picPager.setAdapter(myAdapter);
		picPager.setOnPageChangeListener(this);

		// A repeated fetch would otherwise add a second row of indicator dots next to the old
		// ones.
		if (imgviewList.size() > 0) {
			imgviewList.clear();
			linearLayout.removeAllViews();
		}

		for (int i = 0; i < imgs.size(); i++) {
			ImageView iv = new ImageView(this);
			// Dot 0 starts highlighted because the pager opens on page 0; onPageSelected moves the
			// highlight later.
			if (i == 0) {
				iv.setImageResource(R.drawable.guide_pass);
			} else {
				iv.setImageResource(R.drawable.guide);
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			Log.i("tag_dx", getResources().getDimension(
					R.dimen.activity_horizontal_margin) + "");
			// Dot size is the horizontal margin dimension divided by three and the gap is that
			// dimension divided by six, e.g. 48 px gives 16 by 16 dots with 8 px margins.
			int width = (int) (getResources().getDimension(
					R.dimen.activity_horizontal_margin) / 3);
			int hight = (int) (getResources().getDimension(
					R.dimen.activity_horizontal_margin) / 3);
			int margin = (int) (getResources().getDimension(
					R.dimen.activity_horizontal_margin) / 6);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
					hight);
			lp.setMargins(margin, margin, margin, margin);
			iv.setLayoutParams(lp);
			linearLayout.addView(iv);
			imgviewList.add(iv);
		}
	}

	// 设置ViewPager内容
	private void initData(ImageView img, String picURL, String category) {
		// Goes through the ImageLoader singleton, the same one whose bitmaps onDestroy clears.
		ImageLoader.getInstances().displayImage(category, picURL, img, false);
	}

	/**
	 * Both branches apply the same category theme; only the checked state differs, and only the
	 * value "1" counts as favorited.
	 */
	private void checkBoxType() {
		if ("1".equals(serverPoisInfo.getIs_favorite())) {
			ThemeSetting.init(getApplicationContext()).setLabelThemeType(
					labelBox,
					serverPoisInfo.getCategory());
			labelBox.setChecked(true);
		} else {
			ThemeSetting.init(getApplicationContext()).setLabelThemeType(
					labelBox,
					serverPoisInfo.getCategory());
			labelBox.setChecked(false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Opened with request code 3 so the place is fetched again, with its new count, when the
		// collection screen returns.
		case R.id.details_title_collect_img:
			Intent intentCollection = new Intent(DetailsActivity.this,
					CollectionActivity.class);
			startActivityForResult(intentCollection, 3);
			break;
		case R.id.details_back_lin:
			finish();
			break;
		case R.id.details_map_lin:
			enterMap();
			break;
		case R.id.details_img:
			Intent intentDetailsImg = new Intent(DetailsActivity.this,
					DetailsImgActivity.class);
			intentDetailsImg.putExtra("img_json", serverPoisInfoJson);
			// -1 is passed here, while pager pages pass their own index.
			intentDetailsImg.putExtra("position", -1);
			startActivity(intentDetailsImg);
			break;
		case R.id.iv_comment:
			// Commenting needs a network connection and a login; a guest is sent to the login
			// screen without waiting for a result.
			if (!MethodUtil.init(this).isPhoneNetAvailable()) {
				Util.checkNetDiolog(this);
			} else if (isLogin) {
				Intent comment_intent = new Intent(DetailsActivity.this,
						CommentActivity.class);
				comment_intent.putExtra("ser", serverPoisInfo);
				startActivityForResult(comment_intent, SUCCESS_LAUNCH);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_middle);
			} else {
				Intent intent_nickname = new Intent(DetailsActivity.this,
						LoginNicknameActivity.class);
				startActivity(intent_nickname);
			}
			break;
		case R.id.iv_phone:
			if (serverPoisInfo != null) {
				Intent intent = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse("tel:" + serverPoisInfo.getPhone_num()));
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		// Handles the flag icon, which is enabled only when the place reports activities.
		case R.id.iv_flage:
			if (!MethodUtil.init(this).isPhoneNetAvailable()) {
				Util.checkNetDiolog(this);
			} else {
				Intent intent_activities = new Intent(this,
						ActiveListActivity.class);
				intent_activities.putExtra("poi_id", serverPoisInfo.getId());
				startActivity(intent_activities);
			}
			break;
		case R.id.iv_map:
			if (!MethodUtil.init(this).isPhoneNetAvailable()) {
				Util.checkNetDiolog(this);
			} else {
				enterMap();
			}
			break;
		case R.id.details_more_comment_rel:
			if (!MethodUtil.init(this).isPhoneNetAvailable()) {
				Util.checkNetDiolog(this);
			} else {
				enterAllComment();// 进入全部评论页面
			}
			break;
		case R.id.tv_launchactivity:
			// Starts for result with SUCCESS_LAUNCH so that a result of 301 can enable the flag
			// icon.
			if (isLogin) {
				Intent intent_launcch = new Intent(DetailsActivity.this,
						LaunchActivesActivity.class);
				intent_launcch.putExtra("poi_id", serverPoisInfo.getId());
				intent_launcch.putExtra("category", serverPoisInfo.getCategory());
				startActivityForResult(intent_launcch, SUCCESS_LAUNCH);
			} else {
				Intent intent_nickname = new Intent(DetailsActivity.this,
						LoginNicknameActivity.class);
				startActivity(intent_nickname);
			}
			break;
		case R.id.details_look_rel:
			Intent intentTelvaVioWeb = new Intent(DetailsActivity.this,
					TelvaVioWebActivity.class);
			intentTelvaVioWeb.putExtra("link", serverPoisInfo.getLink());

			intentTelvaVioWeb.putExtra("category", serverPoisInfo.getCategory());
			intentTelvaVioWeb.putExtra("link_name", serverPoisInfo.getLink_name());
			startActivity(intentTelvaVioWeb);
			break;
		// The CheckBox has already toggled when onClick runs, so isChecked is the new state:
		// checked means add, unchecked means remove.
		case R.id.details_label_box:
			if (isLogin) {
				if (labelBox.isChecked()) {
					addCollection();

				} else {
					deleteCollection();
				}
			} else {
				// A guest's tick is undone at once, and the login result triggers a fresh fetch in
				// onActivityResult.
				labelBox.setChecked(false);
				Intent intent_nickname = new Intent(DetailsActivity.this,
						LoginNicknameActivity.class);
				startActivityForResult(intent_nickname, INTENT_LOGIN_BACK);
			}
			break;
		case R.id.rl_orderRestaurant:
			if (!MethodUtil.init(this).isPhoneNetAvailable()) {
				Util.checkNetDiolog(this);
			} else {
				Intent intent_hotel = new Intent(this, HotelActivity.class);
				// Uses the first channel only; the row is visible only when at least one channel
				// exists.
				intent_hotel.putExtra("url", serverPoisInfo
						.getChannels().get(0).getUrl());
				startActivity(intent_hotel);
			}
			break;
		default:
			break;
		}
	}

	private void addCollection() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);

		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			// Builds a body of the form {"private_token": token, "favorite": {"rel_id": id}},
			// leaving the token key out when it is empty.
			jsonRel.put("rel_id", serverPoisInfo.getId());

			if (!"".equals(private_token) && private_token != null) {
				paramsJson.put("private_token", private_token);
			}

			paramsJson.put("favorite", jsonRel);
			Log.i("center---asxawawx", jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A separate dialog from the field of the same name, so it does not touch the page-loading
		// one.
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		client.post(this, "https://www.travelguide.example/api/favorites/add.json",
				httpEntery, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						System.out.println(new String(responseBody));
						loading.dissmiss();
						try {
							JSONObject json = new JSONObject(new String(
									responseBody));
							// On error "0" the count, the list entry and the title are updated; on
							// "12" a dialog shows an account-in-use message; any other code
							// changes nothing.
							if ("0".equals(json.getString("error"))) {
								if (json.has("favorite_total_num")) {
									collection_sum = json.getInt("favorite_total_num");// 获取收藏数量
								}

								if (list != null && list.size() > 0) {
									list.get(index).setIs_favorite("1");
								}

								Toast.makeText(DetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();

								setTitleCollectNum();
							} else if ("12".equals(json.getString("error"))) {
								new BackMainDialog(DetailsActivity.this)
										.showProgress("错误", "当前帐号已在其他地方登陆！", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dissmiss();
						// The request started from a checked box, so failure puts it back to
						// unchecked.
						labelBox.setChecked(false);
					}
				});
	}

	private void deleteCollection() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);

		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("rel_id", serverPoisInfo.getId());

			// Same body shape as addCollection, sent to the remove endpoint.
			if (!"".equals(private_token) && private_token != null) {
				paramsJson.put("private_token", private_token);
			}
			paramsJson.put("favorite", jsonRel);
			Log.i("center---asxawawx", jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		client.post(this, "https://www.travelguide.example/api/favorites/remove.json",
				httpEntery, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						System.out.println(new String(responseBody));
						loading.dissmiss();
						JSONObject json;
						try {
							json = new JSONObject(new String(responseBody));
							if ("0".equals(json.getString("error"))) {
								if (json.has("favorite_total_num")) {
									collection_sum = json.getInt("favorite_total_num");
								}
								Toast.makeText(DetailsActivity.this, "取消成功", Toast.LENGTH_SHORT).show();
								
								setTitleCollectNum();

								if (list != null && list.size() > 0) {
									list.get(index).setIs_favorite("0");// 更新首页列表
																		// 收藏
																		// 状态
								}
							} else if ("12".equals(json.getString("error"))) {
								new BackMainDialog(DetailsActivity.this)
										.showProgress("错误", "当前帐号已在其他地方登陆！", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dissmiss();
						// The request started from an unchecked box, so failure puts it back to
						// checked.
						labelBox.setChecked(true);
					}
				});
	}

	/**
	 * 进入查看全部评论
	 */
	private void enterAllComment() {
		// Does nothing until a fetch has set serverPoisInfo.
		if (serverPoisInfo != null) {
			Intent intentUserComment = new Intent(DetailsActivity.this,
					UserCommentActivity.class);
			intentUserComment.putExtra("id", serverPoisInfo.getId());
			intentUserComment.putExtra("category", serverPoisInfo.getCategory());
			startActivity(intentUserComment);
		}
	}

	/**
	 * 地图
	 */
	@SuppressWarnings("deprecation")
	private void enterMap() {
		// Wraps the single place in a one-element array and stores it under "list_json" through
		// MethodUtil, since the map intent itself carries no data.
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject(serverPoisInfoJson);
			jsonArray.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("jsonssssss", jsonArray.toString());

		MethodUtil.init(this).saveDataShared("list_json",
				jsonArray.toString());
		Intent intentMap = new Intent(DetailsActivity.this, MapWebActivity.class);
		intentMap.setFlags(102);// 等于102 从点详情页面进入标记
		startActivityForResult(intentMap, INTENT_MAP_BACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SUCCESS_LAUNCH:
			// A result of 301 from either screen using SUCCESS_LAUNCH enables the flag icon and
			// sets Const.isRefreshHome.
			if (resultCode == 301) {
				iv_flag.setEnabled(true);
				Const.isRefreshHome = true;
			}
			break;
		case INTENT_MAP_BACK:
			// Fetches again on return from the map, using the URL rebuilt by onResume.
			if (url != null && !"".equals(url)) {
				httpGetData(url);
			}
			break;
		case 3:
			httpGetData(url);
			break;
		case INTENT_LOGIN_BACK:
			httpGetData(url + "?private_token=" + sp.getString("private_token", ""));// url gets the new token only in onResume, which runs after this
			break;
		}

		// A null data intent or bad extras throw here, and the catch leaves the comment views
		// unchanged.
		if (resultCode == COMMENTS_RESULT) {
			try {
				JSONArray comments = new JSONArray(
						data.getStringExtra("comments"));
				initCommentInfo(comments);
				allCommentTxt.setText("查看全部"
						+ data.getStringExtra("comments_count") + "条评论");// 查看全部评论
				// Same five-comment threshold as in the first fetch.
				if (comments.length() < 5) {
					allCommentRel.setVisibility(View.GONE);

				} else {
					allCommentRel.setVisibility(View.VISIBLE);
				}
				commentLin.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置收藏数量　和　标题
	 */
	private void setTitleCollectNum() {
		// Reads the flags of the launching intent; values other than 101, 103, 105 and 106 leave
		// these views as the layout set them.
		int flag = intent.getFlags();
		if (flag == 101 || flag == 105 || flag == 106) {
			nameTxt.setVisibility(View.GONE);
			// A positive count shows the number with the on icon, for example 7 shows "7"; zero or
			// less shows only the off icon.
			if (collection_sum > 0) {
				titleCollectNumTxt.setVisibility(View.VISIBLE);
				titleCollectImg.setVisibility(View.VISIBLE);
				titleCollectOffImg.setVisibility(View.GONE);
				titleCollectNumTxt.setText(collection_sum + "");
				ThemeSetting.init(getApplicationContext()).setTextColorTheme(
						titleCollectNumTxt, serverPoisInfo.getCategory());
			} else {
				titleCollectNumTxt.setVisibility(View.GONE);
				titleCollectImg.setVisibility(View.GONE);
				titleCollectOffImg.setVisibility(View.VISIBLE);
			}
		} else if (flag == 103) {
			// Flag 103 shows the name text and hides every favorite-count view.
			nameTxt.setVisibility(View.VISIBLE);
			titleCollectNumTxt.setVisibility(View.GONE);
			titleCollectImg.setVisibility(View.GONE);
			titleCollectOffImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds parsed comments to rows; it holds the passed list itself, so clearing commentArrayList
	 * also empties it.
	 */
	class MyListAdapter extends BaseAdapter {
		private ArrayList<CommentInfo> arrayList;
		private ViewHolder viewHolder;

		public MyListAdapter(ArrayList<CommentInfo> arrayList) {
			this.arrayList = arrayList;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			View view = LayoutInflater.from(DetailsActivity.this).inflate(
					R.layout.comment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.haedImg = (ImageView) view
					.findViewById(R.id.comment_item_head_img);
			viewHolder.nameTxt = (TextView) view
					.findViewById(R.id.comment_item_name_txt);
			viewHolder.sourceTxt = (TextView) view
					.findViewById(R.id.comment_item_source_txt);
			viewHolder.dateTxt = (TextView) view
					.findViewById(R.id.comment_item_date_txt);
			viewHolder.contentTxt = (TextView) view
					.findViewById(R.id.comment_item_content_txt);
			view.setTag(viewHolder);

			// An empty head image URL shows the bundled default picture instead of loading one.
			if (!"".equals(arrayList.get(position).getHead_image_url())) {// 填充数据
				_ImageLoader loader = new _ImageLoader(DetailsActivity.this);
				loader.DisplayImage(arrayList.get(position).getHead_image_url(),
						viewHolder.haedImg, false, 100);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_haed);
				viewHolder.haedImg.setImageBitmap(bitmap);
			}

			viewHolder.nameTxt.setText(arrayList.get(position).getUsername());
			viewHolder.sourceTxt.setText(arrayList.get(position)
					.getData_source());
			// Shows only the text before the first space of the comment time, so a value "A B"
			// shows "A".
			viewHolder.dateTxt.setText(arrayList
					.get(position)
					.getCommented_at()
					.substring(
							0,
							arrayList.get(position).getCommented_at()
									.indexOf(" ")));

			// With fewer than five comments each is shown in full; with five or more each is cut
			// to three lines with an ellipsis.
			if (arrayList.size() < 5) {
				viewHolder.contentTxt.setEllipsize(null);
				viewHolder.contentTxt.setSingleLine(false);
			} else {
				viewHolder.contentTxt.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.contentTxt.setMaxLines(3);
			}
			viewHolder.contentTxt.setText(arrayList.get(position)
					.getDescription());

			return view;
		}

	}

	private class ViewHolder {
		ImageView haedImg;
		TextView nameTxt;
		TextView sourceTxt;
		TextView dateTxt;
		TextView contentTxt;
	}

	/** 图片滚动页面布局 */
	class MyAdapter extends PagerAdapter {

		/**
		 * One view per image URL, in the same order, so a page position is also an index into
		 * getImg_urls.
		 */
		public List<View> mListViews;

		public MyAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// The picture is loaded every time a page is created, using the URL at the same
			// position.
			View view = mListViews.get(position);
			ImageView img = (ImageView) view
					.findViewById(R.id.details_pager_item_img);
			initData(img, serverPoisInfo.getImg_urls().get(position), serverPoisInfo.getCategory());
			((ViewPager) container).addView(mListViews.get(position), 0);
			// Tapping a page opens the full-size viewer at that page's index.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentDetailsImg = new Intent(DetailsActivity.this,
							DetailsImgActivity.class);
					intentDetailsImg.putExtra("img_json", serverPoisInfoJson);
					intentDetailsImg.putExtra("position", position);
					startActivity(intentDetailsImg);
				}
			});
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Highlights only the dot at the selected index, for example with three images selecting 1
		// gives guide, guide_pass, guide.
		for (int i = 0; i < imgviewList.size(); i++) {
			if (i == arg0) {
				imgviewList.get(i).setImageResource(R.drawable.guide_pass);
			} else {
				imgviewList.get(i).setImageResource(R.drawable.guide);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared helpers and the image cache when this screen goes away.
		ThemeSetting.init(getApplicationContext()).clear();
		MethodUtil.init(this).clear();
		ImageLoader.getInstances().clearBitmap();
		CollectionDB.getInstance(getApplicationContext()).clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(R.string.detail));
		MobclickAgent.onResume(this);
		// Refreshes the login state and token, so a login made on another screen takes effect
		// here.
		isLogin = sp.getBoolean("isUserLogin", false);
		private_token = sp.getString("private_token", "");
		if (private_token != null && !"".equals(private_token)) {
			url = "https://www.travelguide.example/api/pois/" + id + ".json?private_token=" + private_token;
		} else {
			url = "https://www.travelguide.example/api/pois/" + id + ".json";
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears MethodUtil state each time this screen loses focus.
		MethodUtil.init(this).clear();
		MobclickAgent.onPageEnd(getResources().getString(R.string.detail));
		MobclickAgent.onPause(this);
	}

	@Override
	public void finishActivity() {
		finish();
	}
}

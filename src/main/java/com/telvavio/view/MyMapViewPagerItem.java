/*
 * Card view for one point of interest in a map pager. setData fills in the name, subtitle, star
 * rating, address, an optional dial link, the description, an image pager or a category default
 * image, and a favourite checkbox. Clicking the checkbox while logged in posts an add or remove
 * request with the stored token. The response sets the item's is_favorite through a Handler,
 * records the id in Const.map, or reverts the checkbox. Two broadcast receivers keep login state
 * and checkbox visibility current. Only the one-argument constructor registers them, and
 * unregister releases them.
 */
package com.telvavio.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;
import com.telvavio.util.ThemeSetting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMapViewPagerItem extends LinearLayout {
	private Context context;
	/** 标题 */
	private TextView name;
	/** 类别 */
	private TextView cuisine;
	/** 星级 */
	private RatingBar star;
	/** 显示的图片 */
	private ImageView img;

	private MyViewPager myViewPager;
	/**
	 * Written only by IsVisiableReceiver; setData reads Const.isVisable instead.
	 */
	private boolean isVisable;//是否有收藏标签，默认false
	/**
	 * Read from preferences at construction; afterwards only IsloginReceiver changes it, and only
	 * ever to true.
	 */
	private boolean isLogin;// 是否登录
	private SharedPreferences sp;
	private String private_token;
	/**
	 * By the time the click listener runs, the user's tap has already toggled the checked state,
	 * so isChecked gives the requested state.
	 */
	public CheckBox cb_lable;
	private IsloginReceiver receiver;
	private IsVisiableReceiver receiver_isVisable;
	private ServerPoisInfo serverPoisInfo;
	/**
	 * Recreated by each setData call; network callbacks use whichever handler is current when the
	 * response arrives.
	 */
	private Handler handler;
	private LinearLayout phoneLin;

	/**
	 * Only this constructor registers the two broadcast receivers that unregister() later
	 * releases.
	 */
	public MyMapViewPagerItem(Context context) {
		super(context);
		this.context = context;
		initView();
		sp = context.getSharedPreferences("theme_style", Context.MODE_PRIVATE);
		isLogin = sp.getBoolean("isUserLogin", false);
		private_token = sp.getString("private_token", "");
		// Registration uses the given context, so every instance built this way needs a matching
		// unregister call before that context goes away.
		try {
			IntentFilter filter = new IntentFilter("com.telvavio.islogin");
			receiver = new IsloginReceiver();
			context.registerReceiver(receiver, filter);

			IntentFilter filter2 = new IntentFilter("com.telvavio.isVisiable");
			receiver_isVisable = new IsVisiableReceiver();
			context.registerReceiver(receiver_isVisable, filter2);
		} catch (Exception e) {
		}
	}

	private TextView address, phone, description;
	private ImageView phoneImg;

	/**
	 * No receivers are registered here, so views built from XML never update login state or
	 * checkbox visibility from broadcasts.
	 */
	public MyMapViewPagerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		sp = context.getSharedPreferences("theme_style", Context.MODE_PRIVATE);
		isLogin = sp.getBoolean("isUserLogin", false);
		private_token = sp.getString("private_token", "");
	}

	private void initView() {
		// Inflated with a null root and then added with explicit params, so this LinearLayout
		// becomes the parent, matching its width and wrapping the content's height.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.map_pager_item, null);
		name = (TextView) view.findViewById(R.id.map_pager_title_txt);
		cuisine = (TextView) view.findViewById(R.id.map_pager_cuisine_txt);
		star = (RatingBar) view.findViewById(R.id.map_pager_rat);
		img = (ImageView) view.findViewById(R.id.map_pager_img);
		myViewPager = (MyViewPager) view.findViewById(R.id.map_pager_my_pager);

		address = (TextView) view.findViewById(R.id.map_pager_address_txt);
		cb_lable = (CheckBox) view.findViewById(R.id.cb_lable);

		phone = (TextView) view.findViewById(R.id.map_pager_phone_txt);
		description = (TextView) view
				.findViewById(R.id.map_pager_description_txt);
		phoneImg = (ImageView) view.findViewById(R.id.map_pager_phone_img);
		phoneLin = (LinearLayout) view.findViewById(R.id.map_pager_phone_lin);
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Must run before the checkbox can be clicked, because the click path uses the handler and
	 * serverPoisInfo set here.
	 */
	public void setData(final ServerPoisInfo serverPoisInfo) {
		this.serverPoisInfo = serverPoisInfo;
		// ADD_COLLECTION sets is_favorite to "1" and CANCEL_COLL sets it to "0", the same string
		// the checkbox state is derived from below.
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case ADD_COLLECTION:
					MyMapViewPagerItem.this.serverPoisInfo
							.setIs_favorite("1");
					break;
				case CANCEL_COLL:
					MyMapViewPagerItem.this.serverPoisInfo
							.setIs_favorite("0");
					break;
				default:
					break;
				}
			}
		};
		name.setText(serverPoisInfo.getName());
		cuisine.setText(serverPoisInfo.getSubtitle());
		star.setRating(serverPoisInfo.getStar());
		ThemeSetting.init(context).setStarColor(star,
				serverPoisInfo.getCategory());
		/** 设置地址 */
		address.setText(serverPoisInfo.getAddress());
		/** 设置电话 */
		if (serverPoisInfo.getPhone_num().equals("")) {
			// getPhone_num must not return null; an empty string hides the whole phone row,
			// including its click target.
			phoneLin.setVisibility(View.GONE);
		} else {
			phoneLin.setVisibility(View.VISIBLE);
			phoneLin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 号码
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + MyMapViewPagerItem.this.serverPoisInfo.getPhone_num()));
					// ACTION_DIAL opens the dialer with the number filled in without placing the
					// call; NEW_TASK allows starting it from a context that is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
			phone.setText(serverPoisInfo.getPhone_num());
		}
		/** 设置描述 */
		description.setText(serverPoisInfo.getDescription());
		/** 设置收藏标签 */
		// 总开关
		if (Const.isVisable) {
			// The global Const.isVisable switch decides visibility when data is bound;
			// IsVisiableReceiver may change it later.
			cb_lable.setVisibility(View.VISIBLE);
		} else {
			cb_lable.setVisibility(View.GONE);
		}

		// 标签状态显示
		if ("1".equals(serverPoisInfo.getIs_favorite())) {
			// Only the exact string "1" counts as a favourite; null or any other value shows
			// unchecked.
			cb_lable.setChecked(true);
		} else {
			cb_lable.setChecked(false);
		}

		// 标签点击事件，判断是否登录过
		cb_lable.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin) {
					if (cb_lable.isChecked()) {// 添加收藏
						addCollection(serverPoisInfo);
					} else {// 取消收藏
						deleteCollection(serverPoisInfo);
					}
				} else {// 跳转登录界面
					// The user's tap is undone for a logged-out user, and no request is sent.
					cb_lable.setChecked(false);

					Intent intent_nickname = new Intent(context,
							LoginNicknameActivity.class);
					context.startActivity(intent_nickname);
				}
			}
		});

		if (serverPoisInfo.getImg_urls() != null
				&& serverPoisInfo.getImg_urls().size() > 0) {
			// With at least one image URL, the pager shows and the single image is hidden; a null
			// or empty list falls back to the category's default image.
			img.setVisibility(View.GONE);
			myViewPager.initView(context, serverPoisInfo);
		} else {
			img.setVisibility(View.VISIBLE);
			ThemeSetting.init(context).setLoadDefaultTheme(img,
					serverPoisInfo.getCategory());
		}
	}

	public void unregister() {
		// Valid only for instances from the one-argument constructor, whose receivers are
		// registered on this same context.
		context.unregisterReceiver(receiver);
		context.unregisterReceiver(receiver_isVisable);
		receiver = null;
		receiver_isVisable = null;
	}

	/**
	 * Message codes for the Handler built in setData.
	 */
	protected static final int ADD_COLLECTION = 0;
	protected static final int CANCEL_COLL = 1;

	/**
	 * 收到登录广播后更新登录状态和token
	 */
	public class IsloginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ever sets true; the token is reread from theme_style, so the sender must store
			// it before broadcasting.
			isLogin = true;
			private_token = sp.getString("private_token", "");
		}

	}

	/**
	 * 是否隐藏标签
	 */
	public class IsVisiableReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, which hides the checkbox.
			isVisable = intent.getBooleanExtra("isVisable", false);

			// 同步更新Const的isVisable
			Const.isVisable = isVisable;

			if (isVisable) {
				cb_lable.setVisibility(View.VISIBLE);
			} else {
				cb_lable.setVisibility(View.GONE);
			}
		}
	}

	/** 添加收藏 */
	private void addCollection(final ServerPoisInfo serverPoisInfo) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout in milliseconds, so 20 seconds.
		client.setTimeout(20000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("rel_id", serverPoisInfo.getId());
			// The token goes into the body only when non-empty, giving
			// {"private_token":token,"favorite":{"rel_id":id}}; without one, the body holds only
			// favorite.
			if (!"".equals(private_token) && private_token != null) {
				paramsJson.put("private_token", private_token);
			}

			paramsJson.put("favorite", jsonRel);

			Log.i("center---asxawawx", jsonRel.toString());

			// If building the body throws, httpEntery stays null and the post below still runs.
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(context);
		// The spinner is shown before the post and dismissed in both callbacks.
		loading.showProgress();
		client.post(context,
				"https://www.tourapp.example/api/favorites/add.json",
				httpEntery, "application/json",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						System.out.println(new String(responseBody));
						loading.dissmiss();
						JSONObject json;
						try {
							json = new JSONObject(new String(responseBody));
							// Error "0" means success. "12" means the account is logged in
							// elsewhere and opens the logout dialog, leaving the checkbox checked.
							// Any other code shows a retry dialog and unchecks it.
							if ("0".equals(json.getString("error"))) {
								handler.sendEmptyMessage(ADD_COLLECTION);
								// The id must be numeric because it is parsed into the Const.map
								// key; the value "1" mirrors is_favorite.
								Const.map.put(Integer.parseInt(MyMapViewPagerItem.this.serverPoisInfo.getId()),"1");
								Toast.makeText(context, "收藏成功",
										Toast.LENGTH_SHORT).show();
							} else if ("12".equals(json.getString("error"))) {
								new BackMainDialog(context).showProgress("错误",
										"当前帐号已在其他地方登陆！", true);
							} else {
								new BackMainDialog(context).showProgress("错误",
										"未知错误，请重新操作！", false);
								cb_lable.setChecked(false);
							}
						} catch (JSONException e) {
							// A body that is not JSON or has no error field unchecks the box
							// without a message.
							e.printStackTrace();
							cb_lable.setChecked(false);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On network failure the spinner closes and the checkbox goes back.
						loading.dissmiss();
						cb_lable.setChecked(false);
					}
				});
	}

	/** 取消收藏 */
	private void deleteCollection(final ServerPoisInfo serverPoisInfo) {
		// Sends the same body as addCollection to the remove endpoint, but the checkbox reverts to
		// checked, since the favourite still stands until the server confirms removal.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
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
		final MyLoading loading = new MyLoading(context);
		loading.showProgress();
		client.post(context,
				"https://www.tourapp.example/api/favorites/remove.json",
				httpEntery, "application/json",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						System.out.println(new String(responseBody));
						loading.dissmiss();
						JSONObject json;
						try {
							json = new JSONObject(new String(responseBody));
							// Codes other than "0" and "12" show no dialog; the checkbox goes back.
							if ("0".equals(json.getString("error"))) {
								// As in addCollection, the id must parse as an int; "0" records
								// the item as no longer a favourite.
								Const.map.put(Integer.parseInt(MyMapViewPagerItem.this.serverPoisInfo.getId()),"0");
								handler.sendEmptyMessage(CANCEL_COLL);
								
								Toast.makeText(context, "取消收藏",
										Toast.LENGTH_SHORT).show();
							} else if ("12".equals(json.getString("error"))) {
								// The logout dialog appears and the checkbox stays unchecked, the
								// state the user chose.
								new BackMainDialog(context).showProgress("错误",
										"当前帐号已在其他地方登陆！", true);
							} else {
								cb_lable.setChecked(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Unparseable responses restore the checked state without any message.
							cb_lable.setChecked(true);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dissmiss();
						cb_lable.setChecked(true);
					}
				});
	}

}

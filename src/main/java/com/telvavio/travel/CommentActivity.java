/*
 * Collects a star rating and a comment for the place passed in the "ser" extra, and posts them to
 * the comments API. The place's category sets the theme colours, and its name and subtitle fill
 * the header. When the user taps publish, publishComment checks the input, then sends an
 * asynchronous POST while the loading dialog shows and the button is disabled. A JSON reply with
 * error "0" is kept in jo and shown through HintDialog. Its listener callback, finishActivity,
 * then returns the new comment list to the caller as the activity result.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.util.ThemeSetting;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * (评论)：针对该介绍页评论
 * 
 */
public class CommentActivity extends Activity implements View.OnClickListener,
		HintDialog.finishActivityListener {
	/**
	 * Server error code meaning the account is logged in elsewhere; the response switch compares
	 * against it.
	 */
	private static final int UNLOGIN = 12;
	private RelativeLayout title;
	private RelativeLayout title_back_rel;

	private TextView title_txt;
	private RelativeLayout title_x_rel;
	private RatingBar rb_recommend;                                 // 等级选择，星星
	private TextView tv_star_level;                                 // 星级
	private Button btn_publish;                                     // 发表评论

	private EditText et_writeComment;                               // 评论内容
	private HintDialog dialog;                                      // 错误提示对话框

	private TextView comment_title_txt;
	private TextView comment_cuisine_txt;

	private static final int OK = 0;
	/**
	 * Last parsed server reply; set in onSuccess and read later by finishActivity, so it links the
	 * request to the returned result.
	 */
	private JSONObject jo;
	private MyLoading loadingDialog;
	private ThemeSetting ts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		ts = ThemeSetting.init(getApplicationContext());
		initTitle();
		initView();
		initData();

	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		title = (RelativeLayout) findViewById(R.id.rl_title);
		title_back_rel = (RelativeLayout) findViewById(R.id.title_back_rel);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_x_rel = (RelativeLayout) findViewById(R.id.title_x_rel);
		title_txt.setText("添加评论");
		title_x_rel.setVisibility(View.GONE);
		title_back_rel.setOnClickListener(this);
	}

	private void initView() {
		rb_recommend = (RatingBar) findViewById(R.id.rb_recommend);
		tv_star_level = (TextView) findViewById(R.id.tv_star_level);
		btn_publish = (Button) findViewById(R.id.btn_publish);
		comment_title_txt = (TextView) findViewById(R.id.comment_title_txt);
		comment_cuisine_txt = (TextView) findViewById(R.id.comment_cuisine_txt);
		btn_publish.setOnClickListener(this);
		et_writeComment = (EditText) findViewById(R.id.et_writeComment);
		dialog = new HintDialog(this);
		dialog.setListener(this);

	}

	private void initData() {
		// Every theme call below takes the category of this Parcelable place, so the extra must be
		// present before any view is styled.
		final ServerPoisInfo ser = getIntent().getParcelableExtra("ser");
		// 设置标题主题
		ts.setTitleTheme(title, ser.getCategory());
		// 边框主题
		ts.setBtnBorderTheme(btn_publish, ser.getCategory());
		// 设置获得焦点后，星星颜色
		ts.setStarColor(rb_recommend, ser.getCategory());
		// 设置评论发表按钮主题
		ts.setTextColorTheme(btn_publish, ser.getCategory());
		// 设置星级监听
		rb_recommend
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar rb, float rating,
							boolean fromUser) {
						// RatingBar gives a float, so half stars are found by text: 3.5f prints
						// "3.5" and shows "3.5星", while 4.0f prints "4.0" and is cast to show
						// "4星".
						if (String.valueOf(rating).contains(".5"))
							tv_star_level.setText(rating + "星");
						else
							tv_star_level.setText((int) rating + "星");

					}
				});
		comment_title_txt.setText(ser.getName());
		comment_cuisine_txt.setText(ser.getSubtitle());
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.title_back_rel:// 返回
			finish();
			overridePendingTransition(R.anim.tran_middle, R.anim.tran_out);
			break;
		case R.id.btn_publish:// 发表评论
			publishComment();
			break;
		default:
			break;
		}
	}

	/**
	 * 发表评论
	 */
	private void publishComment() {
		final ServerPoisInfo ser = getIntent().getParcelableExtra("ser");
		// Checks run in order: rating, then non-blank text, then place id. Only the first failure
		// is reported, and no request is sent.
		if (rb_recommend.getRating() == 0) {
			dialog.setMessage("请选择您的星级评价");
			dialog.setTitle("内容错误");
			dialog.showProgress();
		} else if (et_writeComment.getText().toString().trim() == null
				|| "".equals(et_writeComment.getText().toString().trim())) {
			dialog.setMessage("评论内容不能为空");
			dialog.setTitle("内容错误");
			dialog.showProgress();
		} else if (ser.getId() == null || "".equals(ser.getId())) {
			// 没有地点id时不发表
		} else {
			loadingDialog = new MyLoading(this);
			loadingDialog.showProgress();
			// Removing the click listener blocks duplicate submissions while the request runs;
			// onFinish puts it back.
			btn_publish.setOnClickListener(null);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			SharedPreferences sp = getSharedPreferences(
					"theme_style", MODE_PRIVATE);
			// The token is read from the "theme_style" preferences and sent even when absent, in
			// which case it is the default empty string.
			String private_token = sp.getString("private_token", "");
			params.put("private_token", private_token);
			params.put("poi_id", ser.getId());
			params.put("description", et_writeComment.getText()
					.toString().trim());
			// Same half-star test as the label: 2.5 is sent as "2.5" and 3.0 as "3".
			String ra = String.valueOf(rb_recommend.getRating());// 写入用户评分
			if (ra.contains(".5"))
				params.put("star",
						String.valueOf(rb_recommend.getRating()));
			else
				params.put("star",
						String.valueOf((int) rb_recommend.getRating()));
			client.post("https://www.example-host.example/api/comments.json", params,
					new AsyncHttpResponseHandler() {

						// Runs after either success or failure, so the loading dialog always
						// closes and the button works again.
						public void onFinish() {
							super.onFinish();
							loadingDialog.dissmiss();
							btn_publish.setOnClickListener(CommentActivity.this);
						};

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Any other status, or an empty body, leaves the screen unchanged with
							// no message.
							if (statusCode == 200) {
								String json_string = new String(responseBody);
								try {
									if (!TextUtils.isEmpty(json_string)) {
										// Stored in the field so finishActivity can later pull
										// "comments" and "comments_count" from this same reply.
										jo = new JSONObject(json_string);
										if (jo.getString("error")
												.equals("0")) {
											dialog.setTitle("评价成功");
											dialog.setMessage("感谢您的评价");
											dialog.showProgress();
											dialog.setInfo(1);

										} else {
											// A non-numeric error value makes parseInt throw; the
											// catch below only prints it, so the user sees no
											// dialog.
											int error = Integer.parseInt(jo
													.getString("error"));
											switch (error) {
											case UNLOGIN:
												new BackMainDialog(
														CommentActivity.this)
														.showProgress("错误",
																"当前帐号已在其他地方登陆！",
																true);
												break;

											// Error 5 is treated like a transport failure and gets
											// the same network check dialog as onFailure.
											case 5:// 网络错误信息
												Util.checkNetDiolog(CommentActivity.this);
												break;
											default:
												dialog.setTitle("错误");
												dialog.setMessage("未知错误，请重新操作！");
												dialog.showProgress();
												break;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Transport failures never reach the JSON handling; they only trigger
							// the network check dialog.
							error.printStackTrace();
							Util.checkNetDiolog(CommentActivity.this);

						}

					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ts.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources()
				.getString(R.string.comment));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources()
				.getString(R.string.comment));
		MobclickAgent.onPause(this);
	}

	/**
	 * HintDialog callback. It forwards the latest reply's comments as a JSON string together with
	 * the count under DetailsActivity.COMMENTS_RESULT. If jo is unset or lacks those keys, the
	 * exception is caught and the activity finishes without setting a result.
	 */
	@Override
	public void finishActivity() {
		try {
			JSONArray comments = jo.getJSONArray("comments");
			Intent intent = new Intent();
			intent.putExtra("comments", comments.toString());
			intent.putExtra("comments_count",
					jo.getString("comments_count"));
			setResult(DetailsActivity.COMMENTS_RESULT, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
		overridePendingTransition(R.anim.tran_middle, R.anim.tran_out);
	}

}

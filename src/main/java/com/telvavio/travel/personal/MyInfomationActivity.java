/*
 * Shows the signed-in user's profile (nickname, avatar, sex and masked phone) from the
 * "theme_style" shared preferences, and sends taps on each row to the screen that edits it.
 * onCreate reads the preferences and the login-type flag once, binds the views in initView and
 * then fills them in initData. onResume runs initData again, so values saved by the edit screens
 * appear when the user returns. The login-type flag controls both the phone row's text and whether
 * tapping that row opens number binding or number change. onResume and onPause mark the page's
 * start and end for MobclickAgent analytics.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.net._ImageLoader;
import com.telvavio.travel.R;
import com.telvavio.util.Util;
import com.umeng.analytics.MobclickAgent;

/**
 * @Desc 个人资料
 */
public class MyInfomationActivity extends Activity implements View.OnClickListener {

    private RelativeLayout rl_left;
    private RelativeLayout rl_right;

    private RelativeLayout lin_head;//头像
    private RelativeLayout lin_nickname;//昵称
    private RelativeLayout lin_sex;//性别
    private RelativeLayout lin_bindcell;//绑定手机

    private TextView tv_nickname;
    private TextView tv_sex;
    private TextView tv_cell_sub;
    private TextView tv_phone;

    private ImageView iv_headimg;

    private SharedPreferences sp;
    /**
     * Read once in onCreate. True means the user signed in through WeChat rather than by phone, so
     * a phone number may not be stored.
     */
    private boolean isWXLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        sp = getSharedPreferences("theme_style", MODE_PRIVATE);
        isWXLogin = sp.getBoolean("isWXLogin", false);
        // initView must run first, because initData writes into the view fields it assigns, and
        // those fields are null until then.
        initView();
        initData();
    }

    private void initData() {
        String nickname = sp.getString("user_name", "");
        String headurl = sp.getString("user_head", "");
        String sex = sp.getString("user_sex", "");
        String phone = sp.getString("user_phone", "");
        tv_nickname.setText(nickname);
        // An empty stored URL means there is no avatar, so the background is cleared and the
        // default user drawable is shown instead.
        if (!"".equals(headurl)) {
            _ImageLoader loader = new _ImageLoader(MyInfomationActivity.this);
            loader.DisplayImage(headurl, iv_headimg, false, 120);
        } else {
            iv_headimg.setBackgroundDrawable(null);
            iv_headimg.setImageDrawable(getResources().getDrawable(R.drawable.login_user));
        }

        // Only "female" shows the female label. "male", an empty value or any other value shows
        // the male label.
        if ("male".equals(sex)) {
            tv_sex.setText("男");
        } else if ("female".equals(sex)) {
            tv_sex.setText("女");
        } else {
            tv_sex.setText("男");
        }

        //微信登录用户，手机号为空，“未绑定”；
        if (isWXLogin) {
            // A WeChat user with no stored phone gets the not-bound text. tv_cell_sub is left
            // untouched in that case and keeps whatever text the layout gives it.
            if (!"".equals(phone)) {
                tv_cell_sub.setText("更换手机号");
                tv_phone.setText(Util.secretCell(phone));
            } else {
                tv_phone.setText("未绑定");
            }
        } else {//手机号登录
            // Phone-login users always get the change-number label, and their number is shown
            // masked by Util.secretCell.
            tv_cell_sub.setText("更换手机号");
            tv_phone.setText(Util.secretCell(phone));
        }

    }

    private void initView() {
        rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        rl_left.setOnClickListener(this);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        rl_right.setVisibility(View.GONE);

        lin_head = (RelativeLayout) findViewById(R.id.lin_head);
        lin_nickname = (RelativeLayout) findViewById(R.id.lin_nickname);
        lin_sex = (RelativeLayout) findViewById(R.id.lin_sex);
        tv_nickname = (TextView) findViewById(R.id.tv_name);
        tv_sex = (TextView) findViewById(R.id.tv_sex_content);
        tv_cell_sub = (TextView) findViewById(R.id.tv_cell_sub);
        tv_phone = (TextView) findViewById(R.id.tv_cell_content);
        iv_headimg = (ImageView) findViewById(R.id.iv_headimg);
        lin_bindcell = (RelativeLayout) findViewById(R.id.lin_bindcell);

        lin_head.setOnClickListener(this);
        lin_nickname.setOnClickListener(this);
        lin_sex.setOnClickListener(this);
        lin_bindcell.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the preferences here picks up changes made in the nickname, sex or phone
        // screens once they finish.
        initData();
        // Uses the same string resource as onPageEnd in onPause, so the start and end calls name
        // the same page.
        MobclickAgent.onPageStart(getResources().getString(R.string.my_info));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getResources().getString(R.string.my_info));
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_nickname:
                Intent intent_nickname = new Intent(this, UpdateNicknameActivity.class);
                startActivity(intent_nickname);
                break;
            case R.id.lin_sex:
                Intent intent_sex = new Intent(this, SelectSexActivity.class);
                startActivity(intent_sex);
                break;
            case R.id.lin_bindcell:
                // The phone is read again at click time instead of reusing the displayed value, so
                // a number bound since the last refresh is used.
                String phone = sp.getString("user_phone", "");
                // Mirrors initData. A WeChat user without a phone goes to BindCellActivity, and
                // anyone with a number goes to UpdatePhoneFirstActivity with the number passed as
                // the "cell" extra.
                if (isWXLogin) {
                    if (!"".equals(phone) && phone != null) {
                        Intent intent_update = new Intent(this, UpdatePhoneFirstActivity.class);
                        intent_update.putExtra("cell", phone);
                        startActivity(intent_update);
                    } else {
                        Intent intent_bind = new Intent(this, BindCellActivity.class);
                        startActivity(intent_bind);
                    }
                } else {//手机号登录
                    Intent intent_update = new Intent(this, UpdatePhoneFirstActivity.class);
                    intent_update.putExtra("cell", phone);
                    startActivity(intent_update);
                }
                break;
            case R.id.rl_left:
                // The left header button works as a back button.
                finish();
                break;
        }
    }
}

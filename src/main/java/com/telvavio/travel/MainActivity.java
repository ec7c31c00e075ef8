/*
 * Hosts the app's main screen: a side drawer with account, collection, activity, update-check and
 * about entries, and a content area that switches between a home fragment and a destination
 * picker. A bound background service is given the current token and chosen city, and each socket
 * message it passes back triggers a new unread-mail request whose count becomes the badge in the
 * action bar. Startup also fetches launch-screen image info, downloads any changed images, and
 * checks for a newer APK, which is installed only if its signature matches the installed app. One
 * main-thread handler takes login, navigation and token-refresh messages from fragments, helpers
 * and a two-hour timer, while broadcast receivers handle exit, home-key, screen and user-change
 * events.
 */
package com.telvavio.travel;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.adapter.MainAdapter;
import com.telvavio.android.control.mailInfo.MailListActivity;
import com.telvavio.android.entity.AnonymousUserEntity;
import com.telvavio.android.entity.LaunchImageDowloadEntity;
import com.telvavio.android.entity.MailCountEntity;
import com.telvavio.android.net.http.TourHttpClient;
import com.telvavio.android.savedatautil.Imagesave.ImageSaveUtil;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;
import com.telvavio.android.server.BackService;
import com.telvavio.android.server.IBackService;
import com.telvavio.fragment.HomeFragment;
import com.telvavio.fragment.WorldFragment;
import com.telvavio.model.VersionInfo;
import com.telvavio.net._ImageLoader;
import com.telvavio.tool.UserLogin;
import com.telvavio.tool.WXLogin;
import com.telvavio.travel.personal.MyActivityActivity;
import com.telvavio.travel.personal.MyInfomationActivity;
import com.telvavio.travel.searchword.SearchWorldActivity;
import com.telvavio.util.Const;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-click listener for the drawer list and as the shared click listener for the
 * drawer's login row, avatar, user name and settings row.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    private FragmentManager fragmentManager;
    private WorldFragment worldFragment;
    private HomeFragment homeFragment;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerSidebarLin;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView newMailNumTextView;
    private ImageView mailImageView;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mCityNames;
    private ImageView searchImg;
    private View view;
    private LinearLayout userLin;
    private ImageView userHeadImg;
    private TextView userNameTxt;
    private RelativeLayout loginRel;
    private RelativeLayout setting_go;
    /**
     * Set to the main handler in initData, so code without a reference to this activity can post
     * login and navigation messages through getHandler; it is null until onCreate has run
     * initData.
     */
    public static Handler handler1;
    public static Handler getHandler() { return handler1; }
    private RelativeLayout rl_worldActionbar;
    private RelativeLayout rl_homeActionbar;
    private TextView tv_cityname;
    /**
     * Reset to false in onCreate and re-read from the "isUserLogin" preference in each onResume;
     * the drawer entries and the refresh timer both check it.
     */
    private boolean isLogin;
    /**
     * Together with isHasWX, decides whether the two-hour timer refreshes the WeChat access token
     * or the regular user token.
     */
    private boolean isWXLogin;
    private ScreenBroadcastReceiver screenReceiver;
    private SharedPreferences sharedPreferences;
    private boolean isHasWX;
    /**
     * Version info from the last successful update check, or null if no check has succeeded yet;
     * the dialogs and installApk read its title, description, URL and forced flag.
     */
    private VersionInfo app;
    /**
     * Starts true and becomes false only when the server reports a version newer than the
     * installed one; the drawer adapter and drawer item 3 read it.
     */
    private boolean isUpdated = true;
    private NotificationManager nManager;
    /**
     * Maximum for the download progress bar; getFileFromServer replaces it with the response's
     * content length, and downLoadApk sets it to total when the download ends.
     */
    private int all = 100000;
    /**
     * The drawable resource id is reused as the notification id, so showNotification and
     * cancelNotification always refer to the same notification.
     */
    public int NOTIFICATION = R.drawable.logo_icon;
    /**
     * Static and set only while the service is connected, so every caller checks it for null
     * before use.
     */
    private static BackService bkService;
    /**
     * backflag and frontflag record which launch-screen images are finished; settings stay unsaved
     * until both are true, and a flag is set in advance when its image needs no download.
     */
    private boolean backflag;
    private boolean frontflag;
    private ActionBar actionBar;
    private MainAdapter adapter;
    /**
     * What codes for the main handler; the timer task sends 101 for the WeChat path and 102 for
     * the regular path.
     */
    protected static final int UPDATE_WX = 101;
    protected static final int UPDATE_NICK = 102;
    private static final int GUIDE_BACK = 103;
    private Timer timer;
    private TimerTask task;
    private ExitReceiver exitReceiver;
    /**
     * Latest launch-screen info from the server; the download threads save this object once both
     * images are stored.
     */
    private LaunchImageDowloadEntity entity;
    /**
     * Keeps onResume from starting a second update check while one is pending; only the buttons of
     * the unforced-update dialog clear it.
     */
    private boolean isUpdating;
    // 退出时的时间
    private long exitTime = 0;
    private UserLogin userLogin;

    /**
     * Bridges the activity and the background service: on connect it stores the service, pushes
     * token and city, and registers the socket callback.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bkService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be the service's own MsgBinder, which returns the service
            // object directly.
            bkService = ((BackService.MsgBinder) service).getService();

            // The stored token and city are updated first, so sendTokenAndLocationKey sends the
            // current values and not the ones from before.
            setServiceData();
            bkService.sendTokenAndLocationKey();
            // 注册回调 接收socket返回的数据
            bkService.TcpListener(ibServiceListener);

        }

    };

    /**
     * Socket callback from the service; it only forwards the content to mMainHandler, so the
     * mail-count request starts from the main thread whatever thread the callback runs on.
     */
    IBackService ibServiceListener = new IBackService() {

        @Override
        public boolean responseMessage(String content) {
            Message message = mMainHandler.obtainMessage();
            message.obj = content;
            mMainHandler.sendMessage(message);
            // Always returns false; the content is handed over by message, not consumed here.
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //保存程序在内存内之后，重新运行所要使用到的数据
        setContentView(R.layout.activity_main);
        // Forces the window out of full-screen mode so the custom action bar and status bar stay
        // visible.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The "theme_style" preferences hold login state, user name and avatar URL, the private
        // token, the chosen city and the last prompted app version.
        sharedPreferences = getSharedPreferences("theme_style", Context.MODE_PRIVATE);
        MobclickAgent.openActivityDurationTrack(false);
        // initView must come first, because initData uses the action bar views and drawer it looks
        // up.
        initView();
        initData(savedInstanceState);

        // 退出广播接收器
        IntentFilter exitFilter = new IntentFilter("com.telvavio.exit");
        exitReceiver = new ExitReceiver();
        // Registers the exit receiver; any "com.telvavio.exit" broadcast will close this activity.
        registerReceiver(exitReceiver, exitFilter);

        // 一键回Home
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // 创建一个服务监听广播接受者对象
        IntentFilter filter = new IntentFilter();
        // 实例化BroadcastReceiver子类 &注册Receiver
        screenReceiver = new ScreenBroadcastReceiver();
        // Screen on, screen off and unlock all make ScreenBroadcastReceiver restart the home page
        // clock and carousel.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        isLogin = false;

        // Schedules the token refresh timer, whose task first runs two hours after this call.
        setTimeUpdateWX();

        // 获取开屏广告文件下载地址
        TourHttpClient.getLaunchImageDownload(getlaunchImage);

        Intent serviceIntent = new Intent(MainActivity.this, BackService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks above then set
        // bkService.
        bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);

        // Both flags start false, so a first-time launch-image download waits for both images
        // before saving.
        backflag = false;
        frontflag = false;

        // Listens for the user-change broadcast, which pushes the new token to the service and
        // reloads the mail count.
        registerBroadcastReceiver();

        // Each message from the service logs its content and asks the server for the unread count
        // again.
        mMainHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Log.e("", (String) msg.obj);
                getMailMessageNewNumber();
            }
        };

        // Receives the count text built by mailListNumberListener and shows or hides the badge.
        mailNumHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // 超过99封时显示为"99+"
                int num = "99+".equals(msg.obj) ? 100 : Integer.valueOf((String) msg.obj);
                Log.d("TEST", String.valueOf(num));
                // Example: 150 unread arrives as "99+", becomes 100 here and shows the badge with
                // the text "99+"; "0" gives 0, so the badge is hidden but its text is still set.
                if (num > 0) {
                    newMailNumTextView.setVisibility(View.VISIBLE);
                    newMailNumTextView.setText((String) msg.obj);
                } else {
                    newMailNumTextView.setVisibility(View.INVISIBLE);
                    newMailNumTextView.setText((String) msg.obj);
                }
            }
        };

        //未登录的用户获取邮件信息
        String publicToken = SharedPreferencesUtil.getPublicToken(this);
        // With no stored public token, an anonymous account is requested with the device id; its
        // listener stores the new token and passes it to the service.
        if (publicToken.isEmpty()) {
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String szImei = TelephonyMgr.getDeviceId();
            TourHttpClient.getAnonymousUserInfo(this, szImei, publicUserTokenListener);
        }
        // Runs even while the anonymous request is still pending, so this first request may use an
        // empty token.
        getMailMessageNewNumber();
    }

    /**
     * Picks the token for the unread-mail request: the private token if the user is logged in,
     * otherwise the stored public token; the city comes from "world_city".
     */
    private void getMailMessageNewNumber() {
        String token = sharedPreferences.getString("private_token", "");
        String locationKey = sharedPreferences.getString("world_city", "");
        if (token == null || token.isEmpty()) {
            token = SharedPreferencesUtil.getPublicToken(this);
            // With no token at all, an anonymous account is requested, but the mail request below
            // still goes out with the empty token.
            if (token.isEmpty()) {
                //未登录的用户获取邮件信息
                TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String szImei = TelephonyMgr.getDeviceId();
                TourHttpClient.getAnonymousUserInfo(this, szImei, publicUserTokenListener);
            }
        }
        Log.d("TEST", "getMailMessageNewNumber");
        // The result comes to mailListNumberListener, which passes the count to mailNumHandler.
        TourHttpClient.getMailMessageNewNum(this, token, locationKey, mailListNumberListener);
    }
    private Handler mMainHandler;
    private Handler mailNumHandler;

    /**
     * Uses the same token fallback as getMailMessageNewNumber and passes token and city to the
     * service, or only stores nothing if the service is not bound; callers send the values with
     * sendTokenAndLocationKey.
     */
    private void setServiceData() {
        String token = sharedPreferences.getString("private_token", "");
        if (token == null
                || token.isEmpty()) {
            token = SharedPreferencesUtil.getPublicToken(this);
            if (token.isEmpty()) {
                TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String szImei = TelephonyMgr.getDeviceId();
                TourHttpClient.getAnonymousUserInfo(this, szImei, publicUserTokenListener);
            }
        }
        String locationKey = sharedPreferences.getString("world_city", "");
        if (bkService != null) {
            bkService.setTokenAndLocation(token, locationKey);
        }
    }

    /**
     * Parses the server's unread-mail count and passes display text to the badge handler.
     */
    TourHttpClient.ClinetNetListener mailListNumberListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String data, Boolean neterro) {
            Log.d("TEST", data + "YY");
            // The Boolean is treated as true when the request succeeded, and the failure branch
            // only logs the data.
            if (neterro) {
                MailCountEntity count = MailCountEntity.toObject(data);
                // Only an error value of "0" counts as a valid count; other replies leave the
                // badge as it is.
                if (count.error.equals("0")) {
                    Message message = mMainHandler.obtainMessage();
                    // Counts above 99 are capped for display: 100 becomes "99+", while 42 is sent
                    // as "42".
                    if (count.count > 99) {
                        message.obj = "99+";
                    } else {
                        message.obj = String.valueOf(count.count);
                    }
                    mailNumHandler.sendMessage(message);
                    Log.d("TEST", message.obj + "dd");
                }
            } else {
                Log.d("TEST", data);
            }
        }
    };

    /**
     * Handles the anonymous-account reply: a valid reply stores its token as the public token.
     */
    TourHttpClient.ClinetNetListener publicUserTokenListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String data, Boolean neterro) {
            if (neterro) {
                AnonymousUserEntity anonymousUserEntity = AnonymousUserEntity.toObject(data);
                if (anonymousUserEntity.error.equals("0")) {
                    SharedPreferencesUtil.setPublicToken(MainActivity.this, anonymousUserEntity.anonymous_user.private_token);
                    // Calls setServiceData again so a bound service gets the newly issued token.
                    setServiceData();
                }
            } else {
                Log.d("TEST", data);
            }
        }
    };


    /**
     * 设定定时器去更新微信用户Token
     */
    private void setTimeUpdateWX() {
        // The task is created only once per activity instance, so a second call does not add a
        // second timer.
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it only sends messages and the main
                    // handler does the refresh work on the main thread.
                    if (isLogin) {// 若已登录
                        if (isWXLogin && isHasWX) {// 若为微信登录
                            // 更新微信AccessToken
                            handler.sendEmptyMessage(UPDATE_WX);
                        } else {
                            // 更新用户Token
                            handler.sendEmptyMessage(UPDATE_NICK);
                        }
                    }
                }
            };
            timer = new Timer();
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, used both as the first delay and as the period.
            timer.schedule(task, 2 * 60 * 60 * 1000, 2 * 60 * 60 * 1000);// 2小时更新一次
        }
    }


    /**
     * 消息处理类
     */
    Handler handler = new Handler() {
        // Overrides dispatchMessage and calls super first, so posted runnables such as run still
        // execute; their what is 0 and falls to default in the switch.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // What 2 and 3 come from other screens through the shared handler and switch to
                // the home page or the destination picker.
                case 2:// 跳转首页
                    selectItem(0);
                    break;
                case 3:// 打开目的地选择器
                    selectItem(1);
                    break;
                // Regular login succeeded: the drawer shows the user row with the name and avatar
                // taken from preferences.
                case 4:
                    // 登录成功
                    loginRel.setVisibility(View.GONE);
                    userLin.setVisibility(View.VISIBLE);
                    userHeadImg.setOnClickListener(MainActivity.this);
                    userNameTxt.setText(sharedPreferences.getString("user_name",
                            ""));
                    String headurl = sharedPreferences.getString("user_head", "");
                    // An empty avatar URL leaves the user head image as it is.
                    if (!"".equals(headurl)) {
                        _ImageLoader loader = new _ImageLoader(MainActivity.this);
                        userHeadImg.setBackgroundResource(R.drawable.image_round);
                        loader.DisplayImage(headurl, userHeadImg, false, 120);
                    }
                    // 首页刷新
                    if (homeFragment != null) {
                        homeFragment.onResume();
                    }
                    // Calling onResume directly re-reads login state from preferences and re-runs
                    // the other onResume steps without a lifecycle change.
                    MainActivity.this.onResume();
                    break;
                // WeChat login succeeded: msg.obj must be a JSON string with "nickname" and
                // "headimgurl"; if parsing fails, the row is shown but name and avatar stay
                // unchanged.
                case 5:
                    // 微信登录成功
                    loginRel.setVisibility(View.GONE);
                    userLin.setVisibility(View.VISIBLE);
                    userHeadImg.setOnClickListener(MainActivity.this);
                    // 首页刷新
                    if (homeFragment != null) {
                        homeFragment.onResume();
                    }
                    MainActivity.this.onResume();
                    String json = (String) msg.obj;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        String name = jsonObject.getString("nickname");
                        String picURL = jsonObject.getString("headimgurl");
                        userNameTxt.setText(name);
                        _ImageLoader loader = new _ImageLoader(MainActivity.this);
                        userHeadImg.setBackgroundResource(R.drawable.image_round);
                        loader.DisplayImage(picURL, userHeadImg, false, 120);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case UPDATE_WX:// 更新WX_AccessToken
                    // A new WXLogin fetches the user info again on each timer tick.
                    new WXLogin(MainActivity.this).getUserInfo();
                    break;
                case UPDATE_NICK:// 更新用户Token
                    // The refresh request is keyed by the name shown in the drawer, so it relies
                    // on checkoutLogin having filled userNameTxt.
                    if (!"123".equals(userNameTxt.getText().toString()))
                        userLogin.refreshRequest(userNameTxt.getText()
                                .toString());
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Notices the Home key through the "reason" extra of the close-system-dialogs broadcast.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    // Clearing Const.isActive makes the next onResume run an update check and a
                    // full home page refresh.
                    Const.isActive = false;
                }
            }
        }
    };

    /**
     * Bytes downloaded so far, added to by getFileFromServer and read by run to decide whether to
     * post itself again.
     */
    private int total;
    private Notification notification;
    /**
     * Progress loop for the APK notification, first posted by downLoadApk and re-posted to the
     * main handler every 500 ms.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {

            notification.contentView.setProgressBar(R.id.pb, all, total, true);

            showNotification();
            // Example: with all at 3,000,000 and total at 1,200,000 it runs again after 500 ms;
            // once downLoadApk sets all to total, it cancels the notification and stops.
            if (total < all) {
                handler.postDelayed(run, 500);
            } else {
                cancelNotification();
            }
        }
    };

    /**
     * Compares the server's launch-screen info with the copy saved under "launchInfo" and
     * downloads only the images that changed.
     */
    TourHttpClient.ClinetNetListener getlaunchImage = new TourHttpClient.ClinetNetListener() {

        @Override
        public void ReturnResult(String data, Boolean neterro) {
            if (neterro) {
                entity = LaunchImageDowloadEntity.toObject(data);

                // Replies whose error is not "0" leave the stored launch info and images
                // unchanged.
                if (entity.error.equals("0")) {

                    LaunchImageDowloadEntity oldentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
                            .readObject(MainActivity.this, "launchInfo");
                    //如果sharedPreferences中的Launchimg数据不为空（曾经下载过），并且当前更新时间有改变，不相等，就去重新下载背景图和前景图。
                    if (oldentity != null) {
                        // An unchanged update_time means nothing is downloaded or saved.
                        if (!oldentity.start_screen.update_time
                                .equals(entity.start_screen.update_time)) {
                            // Both image URLs changed, so both flags stay false and the second
                            // download to finish saves the info.
                            if (!oldentity.start_screen.back.equals(entity.start_screen.back)
                                    && !oldentity.start_screen.front.equals(entity.start_screen.front)) {

                                TourHttpClient.getNetImageFile(
                                        entity.start_screen.back, backListener);
                                TourHttpClient.getNetImageFile(
                                        entity.start_screen.front, frontListener);

                            } else {
                                if (!oldentity.start_screen.back.equals(entity.start_screen.back)) {
                                    // Only the back image changed, so frontflag is set ahead of
                                    // time and the back listener alone completes the save.
                                    frontflag = true;
                                    TourHttpClient.getNetImageFile(entity.start_screen.back,
                                            backListener);
                                } else {
                                    if (!oldentity.start_screen.front.equals(entity.start_screen.front)) {
                                        // Only the front image changed; backflag is set so the
                                        // front listener alone saves.
                                        backflag = true;
                                        TourHttpClient.getNetImageFile(entity.start_screen.front,
                                                frontListener);
                                    } else {
                                        // Neither image changed, so the info is saved directly if
                                        // the movable flag or the jump type or location differ.
                                        if (oldentity.start_screen.movable != entity.start_screen.movable
                                                || !oldentity.start_screen.jump.type.equals(entity.start_screen.jump.type)
                                                || !oldentity.start_screen.jump.location.equals(entity.start_screen.jump.location)) {
                                            saveNetDataToPreferences(entity);
                                        }
                                    }

                                }
                            }
                        }

                    } else {//第一次下载
                        // No saved info yet: both images are downloaded, and whichever listener
                        // finishes second finds both flags set and saves.
                        TourHttpClient.getNetImageFile(
                                entity.start_screen.back, backListener);
                        TourHttpClient.getNetImageFile(
                                entity.start_screen.front, frontListener);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Writes the downloaded back image and, once both images are done, replaces the saved launch
     * info.
     */
    TourHttpClient.ClinetNetDataListener backListener = new TourHttpClient.ClinetNetDataListener() {

        @Override
        public void ReturnResult(String url, final byte[] data, Boolean neterro) {
            if (neterro) {
                // Saving the picture and the preferences runs on a new thread, off the main
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ImageSaveUtil.savePicture(data, url);

                        // Marks this image done before the check, so if the front was done already
                        // or set in advance, this thread completes the save.
                        backflag = true;
                        if (backflag && frontflag) {

                            LaunchImageDowloadEntity oldentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
                                    .readObject(MainActivity.this, "launchInfo");

                            // Only the old back image file is deleted here; the front listener
                            // deletes only the old front image.
                            if (oldentity != null) {

                                ImageSaveUtil
                                        .deletePicture(oldentity.start_screen.back);
                            }
                            // The shared entity field is saved; it holds the info from the most
                            // recent launch-info reply.
                            saveNetDataToPreferences(entity);
                        }
                    }
                }).start();
            }

        }
    };

    /**
     * Front-image counterpart of backListener: saves the picture, sets frontflag, and when both
     * flags are set deletes the old front image and saves the info.
     */
    TourHttpClient.ClinetNetDataListener frontListener = new TourHttpClient.ClinetNetDataListener() {

        @Override
        public void ReturnResult(String url, final byte[] data, Boolean neterro) {
            if (neterro) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ImageSaveUtil.savePicture(data, url);

                        frontflag = true;
                        if (backflag && frontflag) {

                            LaunchImageDowloadEntity oldentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
                                    .readObject(MainActivity.this, "launchInfo");

                            if (oldentity != null) {
                                ImageSaveUtil
                                        .deletePicture(oldentity.start_screen.front);
                            }

                            saveNetDataToPreferences(entity);
                        }

                    }
                }).start();
            }

        }

    };

    /**
     * Sets up the custom action bar (search, mail badge, city selector) and the drawer views, then
     * shows the logged-in or logged-out drawer header from stored preferences.
     */
    private void initView() {
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.home_actionbar);
        // 搜索按钮
        searchImg = (ImageView) actionBar.getCustomView().findViewById(
                R.id.actionbar_search_img);
        // 邮件新消息显示
        newMailNumTextView = (TextView) actionBar.getCustomView().findViewById(R.id.newmailnum);
        // The badge stays hidden until mailNumHandler gets a count above zero.
        newMailNumTextView.setVisibility(View.INVISIBLE);
        // mailicon
        mailImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.mailicon);
        mailImageView.setBackgroundResource(R.drawable.home_mailicon);
        // Tapping the mail icon opens the mail list screen.
        mailImageView.setOnClickListener(new mailIconClickListener());
        // 城市选择按钮
        rl_worldActionbar = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.rl_worldActionbar);
        rl_homeActionbar = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.rl_homeActionbar);
        tv_cityname = (TextView) actionBar.getCustomView().findViewById(R.id.tv_cityname);

        // This overlay view is shown only while the destination picker is on screen.
        view = actionBar.getCustomView().findViewById(R.id.view_black);
        // Hidden on the home page; selectItem(1) gives it the search image and a click target for
        // the destination picker.
        searchImg.setVisibility(View.GONE);
        actionBar.setIcon(R.drawable.pink_ic_navigation_drawer);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // 左侧滑栏
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerSidebarLin = (LinearLayout) findViewById(R.id.sidebar_lin);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // 拦截侧滑栏空白处的点击
        mDrawerSidebarLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 设置左侧滑栏用户登录信息
        loginRel = (RelativeLayout) findViewById(R.id.main_login_rel);
        loginRel.setOnClickListener(this);
        userLin = (LinearLayout) findViewById(R.id.main_user_lin);
        userHeadImg = (ImageView) findViewById(R.id.main_user_head_img);
        userNameTxt = (TextView) findViewById(R.id.main_user_name_txt);
        setting_go = (RelativeLayout) findViewById(R.id.setting_go);
        // 点击item响应
        userHeadImg.setOnClickListener(this);
        userNameTxt.setOnClickListener(this);
        setting_go.setOnClickListener(this);

        // 读取登录信息,判断用户是否登陆
        SharedPreferences sharedPreferences = getSharedPreferences("theme_style",
                Context.MODE_PRIVATE);
        // Reads the login state once for the header; the isLogin field itself is set in onResume.
        boolean isLogin = sharedPreferences.getBoolean("isUserLogin", false);
        String userName = sharedPreferences.getString("user_name", "");
        String headUrl = sharedPreferences.getString("user_head", "");
        checkoutLogin(sharedPreferences, isLogin, userName, headUrl);
    }

    /**
     * Shows the user row with name and avatar when logged in, otherwise the login row; isHasWX is
     * recomputed on every call.
     */
    private void checkoutLogin(SharedPreferences sharedPreferences,
                               boolean isLogin, String userName, String headUrl) {
        isHasWX = Util.isHasWX(MainActivity.this);
        if (isLogin) {// 如果登陆-用户名
            loginRel.setVisibility(View.GONE);
            userLin.setVisibility(View.VISIBLE);
            userNameTxt.setText(userName);
            if (!"".equals(headUrl)) {
                _ImageLoader loader = new _ImageLoader(MainActivity.this);
                userHeadImg.setBackgroundResource(R.drawable.image_round);
                loader.DisplayImage(headUrl, userHeadImg, false, 120);
            }
        } else {// 显示登陆按钮
            loginRel.setVisibility(View.VISIBLE);
            userLin.setVisibility(View.GONE);
        }
    }

    /**
     * On each return to the foreground, re-sends token and city to the service and reloads the
     * mail count, unless the destination picker is the visible fragment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("TEST", "START");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment == null || !fragment.isVisible()) continue;
                String classname = fragment.getClass().getSimpleName();
                // 不在目的地选择页时刷新新邮件数
                if (!"WorldFragment".equals(classname)) {
                    // A city picked on a full-screen page (guide, search) reaches the service here.
                    if (bkService != null) {
                        setServiceData();
                        bkService.sendTokenAndLocationKey();
                    }
                    getMailMessageNewNumber();
                }
            }
        }
    }

    /**
     * Wires up the shared handler, the login helper, the drawer list and toggle, and adds the home
     * fragment as the first content.
     */
    private void initData(Bundle savedInstanceState) {
        handler1 = handler;
        // UserLogin gets the same handler, so its results arrive as what 4 or the refresh codes
        // handled above.
        userLogin = new UserLogin(this, handler);
        fragmentManager = getSupportFragmentManager();

        // 动态改变主页显示样式
        actionBar.setIcon(R.drawable.pink_ic_navigation_drawer);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        rl_homeActionbar.setVisibility(View.VISIBLE);
        rl_worldActionbar.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        // Tapping the city name opens the destination picker.
        tv_cityname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectItem(1);
            }
        });

        mCityNames = getResources().getStringArray(R.array.drawer_items);

        // 设置左侧滑栏阴影
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The drawer adapter is built with the current isUpdated flag and rebuilt whenever that
        // flag may have changed.
        adapter = new MainAdapter(this, mCityNames, isUpdated);
        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // R.drawable.transparent is passed as the drawer image, so the toggle draws no visible
        // indicator of its own; the action bar icon set above is shown instead.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.transparent, R.string.drawer_open, // "open drawer"
                // description
                // for
                // accessibility
                R.string.drawer_close // "close drawer" description for
        // accessibility
        ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
            }

            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            // The home bar fades as the drawer opens and the action bar is hidden past the halfway
            // point: at offset 0.3 the alpha is 0.7 and the bar is shown, at 0.6 both alphas are 0
            // and the bar is hidden.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                searchImg.setAlpha(1 - slideOffset);
                rl_homeActionbar.setAlpha(1 - slideOffset);
                if (slideOffset >= 0.5) {
                    searchImg.setAlpha(0.0F);
                    rl_homeActionbar.setAlpha(0.0F);
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The home fragment is added here; selectItem later hides and shows this same instance
        // rather than adding another.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        homeFragment = new HomeFragment();
        transaction.add(R.id.content_frame, homeFragment);
        transaction.commit();
        transaction.show(homeFragment);

    }

    /**
     * Syncing after restore keeps the toggle state in line with whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * On the destination picker, the home button works as a back button; elsewhere it opens or
     * closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        switch (item.getItemId()) {
            case android.R.id.home:
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment == null || !fragment.isVisible()) continue;
                    String classname = fragment.getClass().getSimpleName();
                    if ("WorldFragment".equals(classname)) {
                        // With "from_weather" set in "json_cache", going back from the picker
                        // opens the weather screen instead of the home page.
                        boolean fromWeather = getSharedPreferences("json_cache",
                                Context.MODE_PRIVATE).getBoolean("from_weather", false);
                        if (fromWeather) {
                            // 跳转到天气主页
                            Intent inten_w = new Intent(MainActivity.this, WeatherActivity.class);
                            startActivity(inten_w);
                            overridePendingTransition(R.anim.x_tran_in, R.anim.tran_middle);
                        } else {
                            selectItem(0);
                        }
                    } else {
                        if (mDrawerToggle.onOptionsItemSelected(item)) {
                            return true;
                        }
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions 1 and 2 need a login and otherwise open the nickname login screen, 3 runs the
     * update check, and every other position goes to selectItem.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        switch (arg2) {
            case 1:// 我的收藏
                if (isLogin) {
                    Intent intentCollection = new Intent(MainActivity.this,
                            CollectionActivity.class);
                    startActivity(intentCollection);
                } else {
                    Intent intent_nickname = new Intent(MainActivity.this, LoginNicknameActivity.class);
                    startActivity(intent_nickname);
                }
                break;
            case 2:// 我的活动
                if (isLogin) {
                    Intent intentActivity = new Intent(MainActivity.this,
                            MyActivityActivity.class);
                    startActivity(intentActivity);
                } else {
                    Intent intent_nickname = new Intent(MainActivity.this, LoginNicknameActivity.class);
                    startActivity(intent_nickname);
                }
                break;
            case 3:// 检查更新
                // Shows the stored update dialog only when the last check found a newer version;
                // otherwise it reports that the current version is the latest.
                if (!isUpdated && app != null) {
                    if (app.getIs_forced().equals("0")) {
                        UpdateUnforced();
                    } else {
                        UpdateForced();
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle("提示")
                            .setMessage("当前为最新版本").setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                // 刷新侧滑栏列表
                adapter = new MainAdapter(MainActivity.this, mCityNames,
                        isUpdated);
                // Rebuilt so the drawer row uses the current isUpdated value.
                mDrawerList.setAdapter(adapter);
                break;
            default:
                selectItem(arg2);
                break;
        }
    }

    /**
     * Keeps the title so the drawer's close callback can restore it after the open callback
     * changed it.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * Swaps fragments in the main content view
     */
    public void selectItem(int position) {
        // Position 0 shows the home page, 1 the destination picker and 4 opens the about screen;
        // other positions only commit an empty transaction and close the drawer.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Highlight the selected item, update the title, and close the drawer
        switch (position) {
            case 0:
                hideFragments(transaction);
                // After hideFragments the home fragment is hidden and shown again here, keeping
                // its state.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.content_frame, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                // 设置主页显示ActionBar
                actionBar.setIcon(R.drawable.pink_ic_navigation_drawer);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                rl_homeActionbar.setVisibility(View.VISIBLE);
                rl_worldActionbar.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                // The city-name listener is set again on each return to the home page.
                tv_cityname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectItem(1);
                    }
                });
                break;
            case 1:
                // hideFragments has just removed and cleared worldFragment, so a fresh picker with
                // a new listener is created on each visit.
                hideFragments(transaction);
                if (worldFragment == null) {
                    worldFragment = new WorldFragment(handler);
                    worldFragment
                            .setListener(new WorldFragment.WorldItemListener() {

                                @Override
                                public void sendMessage(String locationKey) {
                                    // Choosing a city pushes the new city to the service and
                                    // reloads the mail count only while the service is bound.
                                    if (bkService != null) {
                                        // 设置请求目的地TravelId
                                        setServiceData();
                                        bkService.sendTokenAndLocationKey();
                                        getMailMessageNewNumber();
                                    }
                                }
                            });
                    transaction.add(R.id.content_frame, worldFragment);
                } else {
                    transaction.show(worldFragment);
                }
                // 设置选择模块禁止滑动
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // The drawer is locked closed while the picker is shown, and the home icon becomes
                // a back arrow handled in onOptionsItemSelected.
                actionBar.setIcon(R.drawable.home_back);
                rl_homeActionbar.setVisibility(View.GONE);
                rl_worldActionbar.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                searchImg.setBackgroundResource(R.drawable.search_world);
                searchImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this,
                                SearchWorldActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case 4:
                Intent intentAbout = new Intent(this, AboutActivity.class);
                startActivity(intentAbout);
                break;
        }
        // Allowing state loss lets this be called from the handler even after the activity has
        // saved its state.
        transaction.commitAllowingStateLoss();
        if (mDrawerLayout.isShown()) {
            mDrawerLayout.closeDrawer(mDrawerSidebarLin);
        }
    }

    /**
     * Hides the home fragment but removes the picker entirely and clears its field.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (worldFragment != null) {
            transaction.remove(worldFragment);
            worldFragment = null;
        }
    }

    /**
     * 判断用户点击了几次退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exits only on a second Back press within 2000 ms of the first: a press at t shows the
        // toast, one at t + 1500 exits, one at t + 2500 shows the toast again.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) { //System.currentTimeMillis()无论何时调用，肯定大于2000
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                System.out.println("即将停止所有任务");
                finish();
                MobclickAgent.onKillProcess(this);
                System.exit(0);//关闭
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads the activity list when another screen set Const.isRefreshHome, refreshes everything
     * after a Home-key return, and re-reads login state each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Const.isRefreshHome) {
            if (homeFragment != null) {
                homeFragment.getActivitysList();
            }
            Const.isRefreshHome = false;
        }
        // Const.isActive is cleared by the Home-key receiver, so this block runs when the user
        // comes back after pressing Home.
        if (!Const.isActive) {
            // 更新升级版本和首页
            // 判断更新
            if (!isUpdating) {// 未进行后台更新检查时
                // Set before the request so a quick second resume does not start another check.
                isUpdating = true;
                setApkUpdate();
            }
            if (homeFragment != null) {
                homeFragment.stopBeijingTime();
                // 首页刷新
                homeFragment.getActivitysList();
                homeFragment.setBeijingTime();
                homeFragment.getWeatherInfo();
                // 轮播图
                homeFragment.stopCarouseUpdate();
                homeFragment.setCarouselUpdate();
            }
            Const.isActive = true;
        }
        MobclickAgent.onResume(this);
        // 读取登录信息,判断用户是否登陆
        SharedPreferences sharedPreferences = getSharedPreferences(
                "theme_style", Context.MODE_PRIVATE);
        isLogin = sharedPreferences.getBoolean("isUserLogin", false);
        String userName = sharedPreferences.getString("user_name", "");
        String headUrl = sharedPreferences.getString("user_head", "");
        isWXLogin = sharedPreferences.getBoolean("isWXLogin", false);
        checkoutLogin(sharedPreferences, isLogin, userName, headUrl);

        // A detached home fragment is attached through a new transaction.
        if (homeFragment != null && homeFragment.isDetached()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.attach(homeFragment);
        }

    }

    /**
     * Pauses the analytics session that onResume started.
     */
    @Override
    public void onPause() {
        super.onPause();
        MethodUtil.init(this).clear();
        MobclickAgent.onPause(this);
    }

    // 设置点击事件
    @Override
    public void onClick(View v) {
        // Settings opens its screen, the login row opens the nickname login screen, and both the
        // avatar and the name open the personal information screen.
        switch (v.getId()) {
            case R.id.setting_go://设置
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.main_login_rel://进行登入
                Intent intent_login = new Intent(MainActivity.this,
                        LoginNicknameActivity.class);
                startActivity(intent_login);
                break;
            case R.id.main_user_head_img:
            case R.id.main_user_name_txt: //跳转到个人信息页面
                Intent intent_myInfo = new Intent(MainActivity.this,
                        MyInfomationActivity.class);
                startActivity(intent_myInfo);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the four receivers registered in onCreate, unbinds the service and stops the
        // token timer.
        unregisterReceiver(exitReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(mHomeKeyEventReceiver);
        unregisterReceiver(mBroadcastReceiver);
        unbindService(conn);
        // The static reference is cleared, since onServiceDisconnected is not called for an
        // explicit unbind.
        bkService = null;
        // Cancelling the Timer ends its thread, so no refresh message is sent after the activity
        // is gone.
        if (timer != null && task != null) {
            timer.cancel();
            task.cancel();
            timer = null;
            task = null;
        }
        super.onDestroy();
    }

    /**
     * 检查版本更新
     */
    private void setApkUpdate() {
        // Asks the update endpoint for the latest Android version; a failed request does nothing
        // and leaves isUpdating set.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("type", "android");
        params.put("key", "reviews");
        client.post("http://www.tour-app.example/api/updates/latest.json", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String json = new String(arg2);
                try {
                    JSONObject jobject = new JSONObject(json);
                    String error_code = jobject.getString("error");
                    if ("0".equals(error_code)) {
                        app = JSONUtil.toBean(json, VersionInfo.class);
                        // bijiaoVersion decides whether the server version is newer than the
                        // installed one.
                        if (app != null && bijiaoVersion(app)) {
                            isUpdated = false;
                            if ("0".equals(app.getIs_forced())) {
                                float app_version = sharedPreferences.getFloat(
                                        "app_version", 0);
                                // Each unforced version prompts only once: with 2.4 stored and 2.5
                                // offered, the dialog shows and stores 2.5, so the next check
                                // finds 2.5 not greater than 2.5 and stays silent.
                                if (app.getVersion() > app_version) {
                                    UpdateUnforced();
                                }
                            } else {
                                UpdateForced();
                            }
                        }
                    }
                    // The adapter is rebuilt even when no update was found, so the drawer reflects
                    // the latest isUpdated.
                    adapter = new MainAdapter(MainActivity.this, mCityNames,
                            isUpdated);
                    mDrawerList.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are ignored; isUpdated keeps its previous value.
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
            }
        });
    }

    /**
     * 必须更新提示框
     */
    private void UpdateForced() {
        // Cannot be cancelled and has only a confirm button, which starts the download
        // notification and the download.
        new AlertDialog.Builder(this).setTitle(app.getTitle())
                .setMessage(app.getDescription()).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initNotification();
                        downLoadApk(app.getUrl());
                    }
                }).create().show();
    }

    /**
     * 非必须更新提示框
     */
    private void UpdateUnforced() {
        // The offered version is stored before the dialog is shown, so it counts as prompted
        // whichever button the user taps.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("app_version", app.getVersion());
        editor.commit();
        new AlertDialog.Builder(this).setTitle(app.getTitle())
                .setCancelable(false).setMessage(app.getDescription())
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears isUpdating, so the next Home-key return checks for updates
                        // again.
                        isUpdating = false;
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUpdating = false;
                dialog.dismiss();
                initNotification();
                downLoadApk(app.getUrl());
            }
        }).create().show();
    }

    /**
     * initNotification must have run first, because showNotification and the progress loop use
     * nManager and notification.
     */
    protected void downLoadApk(final String url) {
        showNotification();
        // The progress loop runs on the main handler while the download runs on its own thread.
        handler.post(run);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks on this thread until the whole file is written or the transfer fails.
                    File file = getFileFromServer(url);
                    // The download has ended, also when it failed: the progress runnable stops.
                    all = total;
                    // Waits a second so the progress loop sees total no longer below all and stops
                    // before the notification is cancelled.
                    sleep(1000);
                    cancelNotification();
                    // A file whose signature does not match is deleted and nothing is installed.
                    if (matchesInstalledSignature(file)) {
                        installApk(file);
                    } else if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns true only if the APK parses, has this app's package name, and has exactly the same
     * set of signatures as the installed app; any exception gives false.
     */
    private boolean matchesInstalledSignature(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            // A missing or unreadable archive returns null here, which covers a partial download.
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            Signature[] installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (installed == null || installed.length == 0) {
                return false;
            }
            // Comparing sets ignores order, but the archive must have every installed signature
            // and no extra one.
            return new HashSet<Signature>(Arrays.asList(installed))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the APK to the system installer by its file URI and package MIME type; for a forced
     * update the app then ends its process.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
        // With is_forced "1", the app finishes and exits after starting the installer, so the old
        // version cannot keep running.
        if (app != null && app.getIs_forced().equals("1"))// 强制更新
        {
            finish();
            // 友盟 在准备要结束进程时调用
            MobclickAgent.onKillProcess(this);
            System.exit(0);
        }
    }

    /**
     * Builds the download notification with a custom layout holding the progress bar; it must run
     * before showNotification.
     */
    private void initNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        nManager = (NotificationManager) getSystemService(ns);

        notification = new Notification(R.drawable.logo_middle, "Travel.apk",
                System.currentTimeMillis());
        notification.contentView = new RemoteViews(getPackageName(),
                R.layout.layout);
        // The bar starts at 0 of all and is set as indeterminate, here and in run.
        notification.contentView.setProgressBar(R.id.pb, all, 0, true);
    }

    /**
     * Posts or replaces the notification under the fixed NOTIFICATION id.
     */
    public void showNotification() {
        nManager.notify(NOTIFICATION, notification);
    }

    /**
     * Safe to call before initNotification, because it does nothing while nManager is null.
     */
    private void cancelNotification() {
        if (nManager != null)
            nManager.cancel(NOTIFICATION);
    }

    /**
     * 版本比较
     */
    protected boolean bijiaoVersion(VersionInfo app) {
        // Turns the installed versionName into a float for comparison: "2.3.1" keeps "2." and
        // appends the digits after the first dot, giving "2.31" and 2.31.
        PackageManager packageManager = getPackageManager();
        float version = 0;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);

            String versionCode = packInfo.versionName;// 当前版本号
            String sub_ver = versionCode.substring(versionCode.indexOf("."))
                    .toString();
            StringBuffer newVersion = new StringBuffer();
            newVersion.append(versionCode.substring(0,
                    versionCode.indexOf(".") + 1));
            char[] sum = sub_ver.toCharArray();
            for (char n : sum) {
                if (n < '0' || n > '9')
                    continue;
                newVersion.append(n + "");
            }
            // If versionName has no dot, substring(-1) throws and version stays 0, so any positive
            // server version counts as newer.
            version = Float.parseFloat(newVersion.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 比较版本号
        if (app.getVersion() > version) {
            // Example: server 2.4 against installed 2.31 returns true; server 2.31 returns false.
            return true;
        } else {
            return false;
        }

    }

    /**
     * 根据服务器返回的Url下载APK
     */

    public File getFileFromServer(String path) {
        // The APK is always saved as Travel.apk in the app cache directory, whatever the storage
        // state.
        File file = null;
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Always uses the same Travel.apk name in the app cache directory, mounted storage or
            // not: no other app can replace it there between the signature check and the install.
            // A new download overwrites the previous file.
            file = new File(getCacheDir() + "/Travel.apk");
        } else {
            file = new File(getCacheDir() + "/Travel.apk");
        }
        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            // Connections taking over 5000 ms throw, and the file is returned as it stands.
            conn.setConnectTimeout(5000);
            // If the server sends no length this is -1, so total is no longer below all and the
            // progress loop stops at its next run.
            all = conn.getContentLength();// 文件大小
            InputStream is = conn.getInputStream();

            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) { //read()方法将数据读到buffer中，同时返回实际读到的长度
                fos.write(buffer, 0, len); //写入的方式
                // total is read by run on the main thread to decide whether to keep updating.
                total += len;
            }
            fos.close();
            // The installer is another app: it may read the file, not write it.
            file.setReadable(true, false);
            // On an exception the streams are not closed and the file returned may be partial; the
            // signature check then decides.
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Synchronized on the activity because both image threads may call it, so their writes to
     * "launchInfo" do not overlap.
     */
    synchronized void saveNetDataToPreferences(Object obj) {

        SharedPreferencesUtil
                .saveObject(this, "launchInfo", obj);

    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "com.telvavio.exit" broadcast closes this activity and ends the process.
            finish();
            MobclickAgent.onKillProcess(MainActivity.this);
            System.exit(0);
        }

    }

    // 屏幕监听的广播
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        private String action = null;

        /**
         * Screen on and screen off both restart the home clock and the carousel; unlocking also
         * reloads the activity list and weather.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                if (homeFragment != null) {
                    homeFragment.stopBeijingTime();
                    homeFragment.setBeijingTime();
                    // 轮播图
                    homeFragment.stopCarouseUpdate();
                    homeFragment.setCarouselUpdate();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                if (homeFragment != null) {
                    homeFragment.stopBeijingTime();
                    homeFragment.setBeijingTime();
                    // 轮播图
                    homeFragment.stopCarouseUpdate();
                    homeFragment.setCarouselUpdate();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {// 解锁
                if (homeFragment != null) {
                    // 首页刷新
                    homeFragment.getActivitysList();
                    homeFragment.getWeatherInfo();
                    homeFragment.stopBeijingTime();
                    homeFragment.setBeijingTime();
                    // 轮播图
                    homeFragment.stopCarouseUpdate();
                    homeFragment.setCarouselUpdate();
                }
            }
        }

    }

    /**
     * On a user change (login, logout or account switch), passes the new token to the service and
     * reloads the mail count.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.telvavio.android.USER_CHANGE")) {
                // setServiceData only stores values while bound, and sendTokenAndLocationKey is
                // skipped when the service is not connected.
                setServiceData();
                if (bkService != null) {
                    bkService.sendTokenAndLocationKey();
                }
                getMailMessageNewNumber();
            }
        }
    };

    /**
     * Called once from onCreate; the matching unregister happens in onDestroy.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.telvavio.android.USER_CHANGE");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Opens the mail list screen from the action bar's mail icon.
     */
    public class mailIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, MailListActivity.class);
            startActivity(intent);
        }
    }
}

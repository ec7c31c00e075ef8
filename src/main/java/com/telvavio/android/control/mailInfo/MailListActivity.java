/*
 * Shows a paged list of mail messages. The user can switch between two list filters, pull down to
 * reload, pull up to load more, swipe an entry to delete it after a confirmation dialog, and tap
 * an entry to open its detail page. Each request goes through TourHttpClient with a callback
 * listener. Each listener parses the response into one shared MailListEntity, whose list the
 * adapter displays, so the list is cleared, refilled or appended in place and then followed by
 * notifyDataSetChanged. Paging state lives in entity.anchor and entity.exhausted, and the current
 * filter is read back from the text of the right-hand title label.
 */
package com.telvavio.android.control.mailInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telvavio.adapter.MailListInfoAdaper;
import com.telvavio.android.entity.MailItemDetailEntity;
import com.telvavio.android.entity.MailListEntity;
import com.telvavio.android.net.http.TourHttpClient;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;
import com.telvavio.travel.R;
import com.telvavio.view.MyLoading;
import com.telvavio.view.ToolTipDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 消息列表
 */
public class MailListActivity extends Activity {
    private PullToRefreshListView maiListView;
    private MailListInfoAdaper adapter;
    private RelativeLayout maillistnodataLayout;
    private ImageView navigationReturnImageView;
    private TextView navigationTitleTextView;
    private TextView navigationRightTextView;
    /**
     * Index into entity.list of the entry last tapped or swiped. The detail and delete callbacks
     * read it when their response arrives, so it must still point at the same entry by then.
     */
    private int selectPosition;
    /**
     * Static, so it is shared by every instance of this activity. The adapter is built on this
     * object's list, so later listeners change that list in place rather than replacing it.
     */
    private static MailListEntity entity = null;
    private MyLoading loadingDialog;

    /**
     * Falls back to the public token in initView when no stored token exists; every request sends
     * it.
     */
    private String privateToken;
    private String locationKey;
    private SharedPreferences sharedPreferences;

    /**
     * Page size, sent as a string with every list request.
     */
    private static String listItemNum = "8";//每页记录数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailinfo_list);
        // initView must run first because initData configures views that initView looks up.
        initView();
        initData();
    }

    // 初始化界面
    void initView() {
        navigationTitleTextView = (TextView) this.findViewById(R.id.tv_personal_title);
        navigationReturnImageView = (ImageView) this.findViewById(R.id.iv_back);
        navigationRightTextView = (TextView) this.findViewById(R.id.tv_right);
        maillistnodataLayout = (RelativeLayout) this.findViewById(R.id.maillistnodatalayout);
        navigationReturnImageView.setOnClickListener(new imageButtonClickListener());
        navigationRightTextView.setOnClickListener(new rightTextClickListener());
        maiListView = (PullToRefreshListView) this.findViewById(R.id.maillist);
        maiListView.setOnRefreshListener(new updownRefreshListener());
        maiListView.getRefreshableView().setMenuCreator(creator);
        maiListView.getRefreshableView().setOnMenuItemClickListener(new deleteButtonClickListener());
        maiListView.setOnItemClickListener(new ListViewItemClickListener());
        // Token and location key come from the "theme_style" preferences; a missing key reads as
        // an empty string.
        sharedPreferences = getSharedPreferences("theme_style", Context.MODE_PRIVATE);
        privateToken = sharedPreferences.getString("private_token", "");
        locationKey = sharedPreferences.getString("world_city", "");
        //如果token为空，则为非登陆用户，获取为非登陆token
        if (privateToken == null || privateToken.isEmpty())
            privateToken = SharedPreferencesUtil.getPublicToken(this);
        // First page with filter "2" and a null anchor, which matches the initial "查看未读" label.
        // Its answer goes to returnListener, the only listener that creates entity and adapter.
        TourHttpClient.getMailMessageList(this, privateToken, locationKey, listItemNum, "2", null, returnListener);
        // Every result listener dismisses this dialog, so it must exist before any response is
        // handled.
        loadingDialog = new MyLoading(this);
        loadingDialog.showProgress();
    }

    void initData() {
        // BOTH enables the header pull-down and the footer pull-up. The proxy flags (true, false)
        // select the header labels and (false, true) the footer labels.
        maiListView.setMode(PullToRefreshBase.Mode.BOTH);
        maiListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
        maiListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
        maiListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        maiListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
        maiListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
        maiListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        // The right label text is compared against these exact strings to choose the filter, so
        // any change must be matched in the listeners.
        navigationTitleTextView.setText("我的消息");
        navigationRightTextView.setText("查看未读");
    }

    //侧滑删除按钮
    SwipeMenuCreator creator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            // A single menu item per row, so the click listener only ever sees index 0.
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F,0x25)));
            // SwipeMenuItem width is in pixels, not dp.
            deleteItem.setWidth(180);
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
        }
    };

    //列表每一项的点击事件监听
    class ListViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            loadingDialog.showProgress();
            // The pull-to-refresh list counts its refresh header as position 0, so tapping the
            // first message gives position 1 and entry 0.
            selectPosition = position - 1;
            String pid = entity.list.get(selectPosition).id;
            // The entry is marked read only after detailItemClickListener gets error "0".
            TourHttpClient.getMailMessageDetail(MailListActivity.this, privateToken, pid, detailItemClickListener);
        }
    }

    //侧滑删除按钮点击事件监听
    class deleteButtonClickListener implements SwipeMenuListView.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // Index 0 is the delete item added by creator; the row is removed only after the
            // confirmation dialog and a successful delete response.
            switch (index) {
                case 0:
                    // Swipe menu positions come from the inner list directly, so unlike an item
                    // tap there is no header offset.
                    selectPosition = position;
                    final ToolTipDialog dialog = new ToolTipDialog(MailListActivity.this, dialogButtonListener);
                    dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    dialog.show();
                    break;
            }
            // Returning false lets the swipe menu close after the click.
            return false;
        }
    }

    //返回按钮监听事件
    class imageButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    //右上角查看未读/查看全部按钮点击事件
    class rightTextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The label shows the action the tap will perform. When it reads "查看未读", the list
            // switches to filter "0" and the label becomes "查看全部"; otherwise it goes back to "2".
            // Either way the first page is requested again with a null anchor, and messageListener
            // replaces the list.
            if (navigationRightTextView.getText() == "查看未读") {
                navigationRightTextView.setText("查看全部");
                loadingDialog.showProgress();
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "0", null, messageListener);
            } else {
                navigationRightTextView.setText("查看未读");
                loadingDialog.showProgress();
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "2", null, messageListener);
            }
        }
    }

    // 刷新和加载监听类
    class updownRefreshListener implements PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
        // 下拉刷新
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
            // Reloads the first page, with no anchor, for the filter that matches the current
            // label.
            if (navigationRightTextView.getText() == "查看全部")
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "0", null, PullDownToRefreshListener);
            else
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "2", null, PullDownToRefreshListener);
        }

        // 上拉加载
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
            // Paging stops when the last response had error "5", carried no exhausted flag, or had
            // exhausted set to anything but "0". The footer is then closed 500 ms later on a new
            // Handler instead of inside this callback, so the spinner shows briefly and then
            // closes. With no list loaded (the first load failed) there is no page to follow.
            if (adapter == null || entity.error.equals("5") || entity.exhausted == null || !entity.exhausted.equals("0")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        maiListView.onRefreshComplete();
                    }
                }, 500);
            } else if (navigationRightTextView.getText() == "查看全部")
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "0", entity.anchor, PullUpToRefreshListener);
            else
                TourHttpClient.getMailMessageList(MailListActivity.this, privateToken, locationKey, listItemNum, "2", entity.anchor, PullUpToRefreshListener);
        }
    }


    // 注册确定按钮监听接口
    ToolTipDialog.ButtonListenerResult dialogButtonListener = new ToolTipDialog.ButtonListenerResult() {

        // 监听事件
        @Override
        public void ClickItem(int index, ToolTipDialog dialog) {
            // Index 0 is cancel and 1 is confirm. On confirm the request uses the id at
            // selectPosition, and the dialog closes without waiting for the answer.
            if (index == 0) {
                //cancel
                dialog.dismiss();
            } else if (index == 1) {
                //confirm
                TourHttpClient.deleteMailMessage(MailListActivity.this, privateToken, entity.list.get(selectPosition).id, deleteItemClickListener);
                dialog.dismiss();
            }
        }
    };

    // 初始化监听接口
    TourHttpClient.ClinetNetListener returnListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {
            // When the flag is true the body is parsed; when it is false only the dialog is closed
            // and no entity or adapter is created.
            if (neterro) {
                entity = MailListEntity.toObject(result);
                // An empty first page shows the no-data layout instead of the list.
                if (entity.list.size() <= 0) {
                    maillistnodataLayout.setVisibility(View.VISIBLE);
                } else {
                    maillistnodataLayout.setVisibility(View.INVISIBLE);
                }
                // The adapter holds entity.list itself, which is why every later listener mutates
                // that list rather than assigning a new one.
                adapter = new MailListInfoAdaper(MailListActivity.this, entity.list);
                maiListView.setAdapter(adapter);
                loadingDialog.dissmiss();
            } else {
                loadingDialog.dissmiss();
            }
        }
    };

    // 切换未读/全部监听接口
    TourHttpClient.ClinetNetListener messageListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {
            // With no list loaded (the first load failed) this answer is the first load.
            if (adapter == null) {
                returnListener.ReturnResult(result, neterro);
                return;
            }
            if (neterro) {

                MailListEntity tmpentityEntity = MailListEntity.toObject(result);
                // Only error "0" or "5" changes the list; any other code just closes the dialog.
                // For example, error "5" with an empty list clears the current entries and shows
                // the no-data layout.
                if (!tmpentityEntity.error.equals("5")&&tmpentityEntity.error.equals("0") == false) {
                    loadingDialog.dissmiss();
                } else {
                    if (entity.list.size() > 0) {
                        // Cleared and refilled in place so the adapter keeps seeing the same list
                        // object.
                        entity.list.clear();
                    }
                    if (tmpentityEntity.list.size()>0) {
                        entity.list.addAll(tmpentityEntity.list);
                    }
                    if (entity.list.size() <= 0) {
                        maillistnodataLayout.setVisibility(View.VISIBLE);
                    } else {
                        maillistnodataLayout.setVisibility(View.INVISIBLE);
                    }
                    // Paging restarts from this answer's anchor, so a following pull-up continues
                    // the new filter.
                    entity.exhausted = tmpentityEntity.exhausted;
                    entity.anchor = tmpentityEntity.anchor;
                    adapter.notifyDataSetChanged();
                    loadingDialog.dissmiss();
                }
            } else {
                loadingDialog.dissmiss();
            }
        }
    };
    // 注册删除消息监听接口
    TourHttpClient.ClinetNetListener deleteItemClickListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {
            // The list row is removed only on error "0"; other codes and a false flag leave the
            // list as it was.
            if (neterro) {

                MailItemDetailEntity detailentity = MailItemDetailEntity.toObject(result);
                if (detailentity.error.equals("0") == false) {
                    loadingDialog.dissmiss();
                } else {
                    // Removes by selectPosition, the swiped row recorded before the dialog opened.
                    entity.list.remove(selectPosition);
                    adapter.notifyDataSetChanged();
                    maiListView.invalidate();
                    loadingDialog.dissmiss();
                }
            } else {
                loadingDialog.dissmiss();
            }
        }
    };

    /**
     * Handles the answer to an item tap. On error "0" it marks the entry read and opens
     * MailItemDetailActivity with a full page address built from a fixed host prefix and the
     * relative url in the response.
     */
    TourHttpClient.ClinetNetListener detailItemClickListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {
            if (neterro) {
                MailItemDetailEntity detailentity = MailItemDetailEntity.toObject(result);
                if (detailentity.error.equals("0") == false) {
                    loadingDialog.dissmiss();
                } else {
                    // The read flag is set locally, so the adapter can redraw the row without
                    // reloading the list.
                    entity.list.get(selectPosition).read = true;
                    adapter.notifyDataSetChanged();
                    Intent intent = new Intent();
                    intent.setClass(MailListActivity.this, MailItemDetailActivity.class);
                    // The detail activity reads this address under the "MailDetailUrl" key.
                    intent.putExtra("MailDetailUrl", "http://www.travel.example" + detailentity.notification.url);
                    startActivity(intent);
                    loadingDialog.dissmiss();
                }
            } else {
                loadingDialog.dissmiss();
            }
        }
    };

    /**
     * Handles a pull-down reload. Every path ends the header spinner with onRefreshComplete.
     */
    TourHttpClient.ClinetNetListener PullDownToRefreshListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {
            // With no list loaded (the first load failed) this answer is the first load.
            if (adapter == null) {
                // The spinner is stopped first because returnListener only handles the dialog.
                maiListView.onRefreshComplete();
                returnListener.ReturnResult(result, neterro);
                return;
            }
            if (neterro) {
                MailListEntity tmpentityEntity = MailListEntity.toObject(result);
                // Error "5" empties the list and shows the no-data layout. It returns before the
                // footer labels are reset and leaves exhausted and anchor unchanged.
                if (tmpentityEntity.error.equals("5")) {
                    maiListView.onRefreshComplete();
                    entity.list.clear();
                    adapter.notifyDataSetChanged();
                    maillistnodataLayout.setVisibility(View.VISIBLE);
                    return;
                } else if (!tmpentityEntity.error.equals("0")) {
                    maiListView.onRefreshComplete();
                    return;
                }
                // A successful reload replaces the list and the paging cursor. For example,
                // exhausted "0" means a pull-up will continue from the new anchor.
                entity.exhausted = tmpentityEntity.exhausted;
                entity.list.clear();
                entity.list.addAll(tmpentityEntity.list);
                entity.anchor = tmpentityEntity.anchor;
                adapter.notifyDataSetChanged();
                maillistnodataLayout.setVisibility(View.INVISIBLE);
                maiListView.onRefreshComplete();
            } else {
                maiListView.onRefreshComplete();
            }
            // Restores the footer labels that PullUpToRefreshListener may have switched to
            // "已全部加载". This also runs on a network failure, using the exhausted value already
            // held.
            if ("0".equals(entity.exhausted)) {
                // 未全部加载时，文本标签显示"上拉加载"
                maiListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
                maiListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
                maiListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
            }
        }
    };

    // 上拉加载结果监听
    TourHttpClient.ClinetNetListener PullUpToRefreshListener = new TourHttpClient.ClinetNetListener() {
        @Override
        public void ReturnResult(String result, Boolean neterro) {

            // Pull-up answers append to the list rather than replace it. The footer spinner is
            // stopped on every path.
            if (neterro) {
                MailListEntity tmpentityEntity = MailListEntity.toObject(result);
                // Any non-"0" error keeps the current entries and paging state, so the next
                // pull-up retries the same anchor.
                if (!tmpentityEntity.error.equals("0")) {
                    loadingDialog.dissmiss();
                    maiListView.onRefreshComplete();
                    return;
                }
                // The new anchor becomes the cursor for the next pull-up. The exhausted value
                // decides in onPullUpToRefresh whether another page is requested at all.
                entity.exhausted = tmpentityEntity.exhausted;
                entity.list.addAll(tmpentityEntity.list);
                entity.anchor = tmpentityEntity.anchor;
                adapter.notifyDataSetChanged();
                maiListView.onRefreshComplete();
            } else {
                maiListView.onRefreshComplete();
            }
            // Once exhausted is "1", the footer's refreshing label becomes "已全部加载".
            // onPullUpToRefresh then only closes the footer, so this label is what the user sees
            // briefly.
            if ("1".equals(entity.exhausted)) {
                // 已全部加载时，文本标签显示"已全部加载"
                maiListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
                maiListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
                maiListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("已全部加载");
            }
        }
    };
}

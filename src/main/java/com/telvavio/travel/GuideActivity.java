/*
 * Runs a first-run guide: a ViewPager of full-screen images with a row of indicator dots, where
 * the last page carries a button that seeds the initial data and closes the guide. onCreate builds
 * one ImageView per drawable and one dot per page, and MyOnPageChangeListener highlights the dot
 * of the selected page. MyPagerAdapter serves the prebuilt images, but for the last position it
 * inflates a layout that holds the button. The button stores the version code, resets
 * "theme_style" to a default city, then empties the SearchWorldDB table and refills it from
 * parallel string arrays with exchange values and tags chosen by index. Pressing back twice within
 * two seconds broadcasts an exit intent and finishes.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvavio.db.SearchWorldDB;
import com.telvavio.model.locationInfo;
import com.telvavio.util.MethodUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：引导界面
 */
public class GuideActivity extends Activity {

    protected static final int FINISH = 0;
    /**
     * Its page count comes from imags, so the dots and the pages always have the same count.
     */
    private ViewPager viewPager;
    // 图片数组
    private int[] imags = {R.drawable.guide1,
            R.drawable.guide2, R.drawable.guide3,
            R.drawable.guide4};
    // 底部小圆点图片
    private ArrayList<ImageView> imgviewList;
    // 装载底部小圆点图片容器
    private LinearLayout linearLayout;
    private SearchWorldDB db;
    /**
     * Time of the back press that showed the hint. Because it starts at 0, the first press always
     * shows the toast.
     */
    private long exitTime=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        viewPager = (ViewPager) this.findViewById(R.id.guide_view_pager);
        linearLayout = (LinearLayout) findViewById(R.id.guide_linearLayout);
        db=SearchWorldDB.getInstance(GuideActivity.this);
        // 将图片装载到数组中
        ArrayList<ImageView> list = new ArrayList<ImageView>();
        // The prebuilt view for the last index is never displayed, because instantiateItem
        // inflates a separate layout for that position.
        for (int i = 0; i < imags.length; ++i) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(imags[i]);
            iv.setScaleType(ScaleType.FIT_XY);
            list.add(iv);
        }
        // 设置ViewPager的适配器
        viewPager.setAdapter(new MyPagerAdapter(list));
        viewPager.setCurrentItem(0);// 显示第0项
        // 添加切换监听器
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // 定义底部导航条图片
        imgviewList = new ArrayList<ImageView>();
        // 装载底部导航点
        for (int i = 0; i < imags.length; i++) {
            ImageView iv = new ImageView(this);

            // The first dot starts highlighted, matching the page shown by setCurrentItem(0).
            if (i == 0) {
                iv.setImageResource(R.drawable.home_guide_pass);
            } else {
                iv.setImageResource(R.drawable.home_guide);
            }
            iv.setScaleType(ScaleType.FIT_XY);
            // 左右外间距
            Log.i("tag_dx",
                    getResources().getDimension(R.dimen.activity_horizontal_margin)
                            + "");
            // Dot size is a third of the horizontal margin dimension and the margin a sixth. For
            // example, a 48 px dimension gives 16 px dots with 8 px margins on each side.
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

    // 设置pageViewer适配器
    public class MyPagerAdapter extends PagerAdapter {
        /**
         * Holds one prebuilt ImageView per guide image; its size sets the page count.
         */
        public List<ImageView> mListViews;

        public MyPagerAdapter(List<ImageView> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // The last page is not in mListViews: the view to remove is the one instantiateItem gave.
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // 到了最后一个ITEM了
            View view = null;
            // The last page is built fresh on each call, and its click handler is attached here.
            if (position == mListViews.size() - 1) {
                view = LayoutInflater.from(GuideActivity.this).inflate(
                        R.layout.item_guide, null);
                ImageView img = (ImageView) view
                        .findViewById(R.id.item_guide_img);
                Button btn = (Button) view.findViewById(R.id.item_guide_go_btn);
                // It uses the same drawable as the prebuilt view for this index, but as a
                // background behind the button.
                img.setBackgroundResource(imags[position]);
                // 写入初始城市数据并结束引导
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //获取当前版本号
                        int version_code = MethodUtil.init(
                                getApplicationContext()).getVersionCode();
                        SharedPreferences sharedPreferences= getSharedPreferences(
                                "sharedPreferencesJson", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("version_code",version_code);
                        editor.commit();
                        //记录主题配色
                        SharedPreferences sp = getSharedPreferences("theme_style", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // The clear is committed first, so no earlier theme_style key survives
                        // beside the defaults written next.
                        ed.clear();
                        ed.commit();
                        // These defaults are city key "tokyo", its Chinese name, and world_id "7".
                        ed.putString("world_city", "tokyo");
                        ed.putString("chineseName","东京");
                        ed.putString("default_world_city", "tokyo");
                        ed.putString("world_id", "7");
                        ed.putBoolean("first_anima", true);
                        ed.commit();
                        // The six arrays are read with the same index i, so each needs at least as
                        // many entries as city_name.
                        String[] worldName=getResources().getStringArray(R.array.city_name);
                        String[] worldCode=getResources().getStringArray(R.array.city_name_code);
                        String[] worldNameLetter=getResources().getStringArray(R.array.city_name_letter);
                        String[] worldID=getResources().getStringArray(R.array.city_name_id);
                        String[] guideUrls=getResources().getStringArray(R.array.city_guideurl);
                        String[] telUrls=getResources().getStringArray(R.array.city_tel);
                        // Existing rows are deleted before inserting, so tapping the button again
                        // does not leave duplicate cities.
                        if(db.querySum()!=0)
                            db.deleteAll();
                        // The loop runs from the last index down to 0, so rows are inserted in
                        // reverse array order.
                        for(int i=worldName.length-1;i>=0;--i){
                            locationInfo info=new locationInfo();
                            info.setName(worldName[i]);
                            info.setEnglish_name(worldNameLetter[i]);
                            // Index 0 gets the JPY values, 1 KRW, 2 AUD, and every index above 2
                            // gets the THB values. The object from info.exchange is filled and set
                            // back on info.
                            if(i==0){
                                locationInfo.Exchange exchange=info.exchange;
                                exchange.country="日本";
                                exchange.currency_code="JPY";
                                exchange.currency_name="日元";
                                exchange.other_to_rmb="0.0501";
                                exchange.rmb_to_other="19.9432";
                                exchange.updated_at="20150422";
                                info.setExchange(exchange);
                            }
                            if(i==1){
                                locationInfo.Exchange exchange=info.exchange;
                                exchange.country="韩国";
                                exchange.currency_code="KRW";
                                exchange.currency_name="韩元";
                                exchange.other_to_rmb="0.0056";
                                exchange.rmb_to_other="178.5634";
                                exchange.updated_at="20150422";
                                info.setExchange(exchange);
                            }
                            if(i==2){
                                locationInfo.Exchange exchange=info.exchange;
                                exchange.country="澳大利亚";
                                exchange.currency_code="AUD";
                                exchange.currency_name="澳元";
                                exchange.other_to_rmb="4.7865";
                                exchange.rmb_to_other="0.2089";
                                exchange.updated_at="20150422";
                                info.setExchange(exchange);
                            }
                            if(i>2){
                                locationInfo.Exchange exchange=info.exchange;
                                exchange.country="泰国";
                                exchange.currency_code="THB";
                                exchange.currency_name="泰铢";
                                exchange.other_to_rmb="0.1864";
                                exchange.rmb_to_other="5.3693";
                                exchange.updated_at="20150422";
                                info.setExchange(exchange);
                            }
                            info.setKey(worldCode[i]);
                            info.setUpdated_at("20150422");
                            info.setId(worldID[i]);
                            // Tags depend only on the index; see settingLabel.
                            ArrayList<String> tags=settingLabel(i);
                            info.setTags(tags);
                            info.setGuide_url(guideUrls[i]);
                            info.setHelp_url(telUrls[i]);
                            db.insert(info);
                        }
                            // finish runs only after every row has been inserted, so the database
                            // is fully seeded when the guide closes.
                            finish();
                    }
                });
            } else {
                // The other positions reuse the prebuilt ImageViews from onCreate.
                view = mListViews.get(position);
            }
            ((ViewGroup) container).addView(view);
            // The returned view itself is the page key, which is what the identity check in
            // isViewFromObject compares against.
            return view;
        }

        /**
         * 添加标签
         * @param i
         * @return
         */
        private ArrayList<String> settingLabel(int i) {
            // Indices 0 to 5 each get fixed tags, index 0 only one tag. Any index above 5 gets an
            // empty list.
            ArrayList<String> temp=new ArrayList<String>();
            if(i==5){
                temp.add("文艺");
                temp.add("清新");
            }
            if(i==4){
                temp.add("海岛");
                temp.add("度假");
            }
            if(i==3){
                temp.add("夜景");
                temp.add("人妖");
            }
            if(i==2){
                temp.add("海岛");
                temp.add("度假");
            }
            if(i==1){
                temp.add("清新");
                temp.add("美食");
            }
            if(i==0){
                temp.add("夜景");
            }
            return temp;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no paging state is saved across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    // 设置切换监听器
    public class MyOnPageChangeListener implements OnPageChangeListener {
        boolean isScrolled = false;

        @Override
        public void onPageSelected(int position) {
            // Exactly one dot, the one at the selected position, shows the highlighted image; all
            // others are reset.
            for (int i = 0; i < imgviewList.size(); i++) {
                if (i == position) {
                    imgviewList.get(i)
                            .setImageResource(R.drawable.home_guide_pass);
                } else {
                    imgviewList.get(i).setImageResource(R.drawable.home_guide);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=false;
        // A press more than 2000 ms after the last recorded one shows the hint and records the
        // time. A second press within 2000 ms broadcasts "com.telvavio.exit" and finishes. The
        // back event is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { //监控/拦截/屏蔽返回键
            if ((System.currentTimeMillis() - exitTime) > 2000) {

                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();

            } else {
                Intent intent = new Intent("com.telvavio.exit");
                sendBroadcast(intent);
                finish();
            }
            flag=true;
        }
        else
            flag= super.onKeyDown(keyCode, event);

        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared database instance obtained in onCreate.
        db.clear();
    }
}

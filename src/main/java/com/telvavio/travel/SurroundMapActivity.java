/*
 * Shows a surroundings map for one Thai destination city, chosen from a stored preference, below a
 * title bar whose back area closes the screen. onCreate sets up the title bar through initView
 * and, only on a fresh start, calls initData. initData reads the city key and adds the matching
 * map fragment to the surround frame in one transaction. Before that, hideFragments hides
 * whichever map fragments are already held, so the fragment fields also record which maps have
 * been added.
 */
package com.telvavio.travel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.fragment.BangkokMapFragment;
import com.telvavio.fragment.ChiangMaiMapFragment;
import com.telvavio.fragment.HuaHinMapFragment;
import com.telvavio.fragment.PattayaMapFragment;
import com.telvavio.fragment.PhuketMapFragment;
import com.telvavio.fragment.SamuiMapFragment;

/**
 * 周边地图城市
 * */
public class SurroundMapActivity extends FragmentActivity{

	private RelativeLayout backRel;
	private TextView titleTxt;
	/**
	 * The title bar's right-hand area; initView hides it because this screen gives it no role.
	 */
	private RelativeLayout xRel;
	
	/**
	 * Set only in initData, so it stays null when the activity is restored from saved state.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Each map field stays null until initData creates and adds that city's fragment.
	 */
	private PhuketMapFragment phuketMapFragment;
	private BangkokMapFragment bangkokMapFragment;
	private ChiangMaiMapFragment chiangMaiMapFragment;
	private HuaHinMapFragment huaHinMapFragment;
	private SamuiMapFragment samuiMapFragment;
	private PattayaMapFragment pattayaMapFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_surround_map);
		initView();
		// After a rotation or a restart the restored map fragment is already in the frame.
		if(savedInstanceState == null)
			initData();
	}

	private void initView(){
		backRel = (RelativeLayout) findViewById(R.id.title_back_rel);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		xRel = (RelativeLayout) findViewById(R.id.title_x_rel);
		
		titleTxt.setText("搜索周边");
		xRel.setVisibility(View.GONE);
		// 返回
		backRel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initData(){
		// Reads "default_world_city" from the private "theme_style" preferences. When the key is
		// absent, "phuket" is used, so a first run shows the Phuket map.
		SharedPreferences sp = getSharedPreferences("theme_style", MODE_PRIVATE);
		String defaultWorldCity = sp.getString("default_world_city", "phuket");
		fragmentManager = getSupportFragmentManager();
		// The hides and the add or show all go into this one transaction, so the frame changes in
		// a single commit.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Keys are matched exactly. A value such as "Phuket" or "chiang mai" matches no branch, so
		// nothing is added and an empty transaction is committed, leaving the frame blank.
		if(defaultWorldCity.equals("phuket")){
			hideFragments(transaction);
			// A fragment is created and added only when none is held; a held one is shown instead,
			// so a second copy is never stacked in the frame.
			if(phuketMapFragment == null){
				phuketMapFragment = new PhuketMapFragment();
				transaction.add(R.id.surround_frame, phuketMapFragment);
			}else{
				transaction.show(phuketMapFragment);
			}
		}else if(defaultWorldCity.equals("bangkok")){
			hideFragments(transaction);
			if(bangkokMapFragment == null){
				bangkokMapFragment = new BangkokMapFragment();
				transaction.add(R.id.surround_frame, bangkokMapFragment);
			}else{
				transaction.show(bangkokMapFragment);
			}
		}else if(defaultWorldCity.equals("chiang_mai")){
			hideFragments(transaction);
			if(chiangMaiMapFragment == null){
				chiangMaiMapFragment = new ChiangMaiMapFragment();
				transaction.add(R.id.surround_frame, chiangMaiMapFragment);
			}else{
				transaction.show(chiangMaiMapFragment);
			}
		}else if(defaultWorldCity.equals("hua_hin")){
			hideFragments(transaction);
			if(huaHinMapFragment == null){
				huaHinMapFragment = new HuaHinMapFragment();
				transaction.add(R.id.surround_frame, huaHinMapFragment);
			}else{
				transaction.show(huaHinMapFragment);
			}
		}else if(defaultWorldCity.equals("ko_samui")){
			hideFragments(transaction);
			if(samuiMapFragment == null){
				samuiMapFragment = new SamuiMapFragment();
				transaction.add(R.id.surround_frame, samuiMapFragment);
			}else{
				transaction.show(samuiMapFragment);
			}
		}else if(defaultWorldCity.equals("pattaya")){
			hideFragments(transaction);
			if(pattayaMapFragment == null){
				pattayaMapFragment = new PattayaMapFragment();
				transaction.add(R.id.surround_frame, pattayaMapFragment);
			}else{
				transaction.show(pattayaMapFragment);
			}
		}
		// The commit is scheduled rather than run at once, so the fragment appears after onCreate
		// returns.
		transaction.commit();
	}
	
	/**
	 * Queues a hide for each held fragment it checks. It skips null fields because those fragments
	 * were never added to the frame.
	 */
	private void hideFragments(FragmentTransaction transaction) {
        if (phuketMapFragment != null) {
            transaction.hide(phuketMapFragment);
        }
        if(bangkokMapFragment != null){
        	transaction.hide(bangkokMapFragment);
        }
        if(chiangMaiMapFragment != null){
        	transaction.hide(chiangMaiMapFragment);
        }
        if(huaHinMapFragment != null){
        	transaction.hide(huaHinMapFragment);
        }
        if(samuiMapFragment != null){
        	transaction.hide(samuiMapFragment);
        }
	}
	
}

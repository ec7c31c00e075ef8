/*
 * Shows the Phuket map layout with seven clickable rows, the largest set among these map
 * fragments. onCreateView inflates the layout and calls initView, which binds every row and
 * registers this fragment as its click listener. onClick maps the clicked id to one latLon row and
 * passes it to HttpUtil's addMarkersOfCenter. It then stores the matching place name with
 * ThemeSetting's saveCityStay.
 */
package com.telvavio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvavio.net.HttpUtil;
import com.telvavio.travel.R;
import com.telvavio.util.ThemeSetting;

public class PhuketMapFragment extends Fragment implements View.OnClickListener{

    /**
     * There are seven views, one per row of latLon; here they are used only to register listeners
     * in initView.
     */
    private LinearLayout smlLin, btLin, kpdLin, bdLin, pjLin, ktLin, clwLin;
    /**
     * Index k belongs to the k-th case in onClick, from sml at 0 to clw at 6; for example, the pj
     * case reads row 4, 7.883361 and 98.391914.
     */
    private float latLon[][] = {{8.101780f, 98.314340f}, {7.985870f, 98.288250f}, {8.041197f, 98.393370f},{7.8834276f, 98.283320f},{7.883361f, 98.391914f},{7.830988f, 98.320366f},{7.8033543f, 98.408430f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phuket_map, container, false);
        initView(view);
        return view;
    }

    /**
     * Every id must exist in fragment_phuket_map, or setOnClickListener fails on a null view.
     */
    private void initView(View view){
        smlLin = (LinearLayout)view.findViewById(R.id.phuket_map_sml_lin);
        btLin = (LinearLayout)view.findViewById(R.id.phuket_map_bt_lin);
        kpdLin = (LinearLayout)view.findViewById(R.id.phuket_map_kpd_lin);
        bdLin = (LinearLayout)view.findViewById(R.id.phuket_map_bd_lin);
        pjLin = (LinearLayout)view.findViewById(R.id.phuket_map_pj_lin);
        ktLin = (LinearLayout)view.findViewById(R.id.phuket_map_kt_lin);
        clwLin = (LinearLayout)view.findViewById(R.id.phuket_map_clw_lin);
        smlLin.setOnClickListener(this);
        btLin.setOnClickListener(this);
        kpdLin.setOnClickListener(this);
        bdLin.setOnClickListener(this);
        pjLin.setOnClickListener(this);
        ktLin.setOnClickListener(this);
        clwLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The switch tests the clicked view's id, so one listener serves all seven rows.
        switch (v.getId()) {
            case R.id.phuket_map_sml_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("普吉国际机场");
                break;
            case R.id.phuket_map_bt_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("班涛海滩");
                break;
            case R.id.phuket_map_kpd_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("桠帕吊国家公园");
                break;
            case R.id.phuket_map_bd_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[3][0], latLon[3][1]);
                ThemeSetting.init(getActivity()).saveCityStay("芭东海滩");
                break;
            case R.id.phuket_map_pj_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[4][0], latLon[4][1]);
                ThemeSetting.init(getActivity()).saveCityStay("普吉镇");
                break;
            case R.id.phuket_map_kt_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[5][0], latLon[5][1]);
                ThemeSetting.init(getActivity()).saveCityStay("卡塔海滩");
                break;
            case R.id.phuket_map_clw_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[6][0], latLon[6][1]);
                ThemeSetting.init(getActivity()).saveCityStay("查龙湾");
                break;
            default:
                break;
        }

    }
}

/*
 * Shows the Samui map layout with four clickable rows. onCreateView inflates the layout and passes
 * it to initView, which binds each row and makes this fragment its listener. onClick chooses a
 * latLon row by view id and sends it to HttpUtil's addMarkersOfCenter, then saves the place name
 * through ThemeSetting's saveCityStay.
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

public class SamuiMapFragment extends Fragment implements View.OnClickListener{

    private LinearLayout ntLin, zwLin, nmLin, lwLin;
    /**
     * Rows 0 and 1 carry six decimals, while rows 2 and 3 carry two; index 3, {9.45, 100.06}, goes
     * to the lw case.
     */
    private float latLon[][] = {{9.537816f, 99.935260f}, {9.532388f, 100.067480f}, {9.46f, 99.95f}, {9.45f, 100.06f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_samui_map, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        // ntLin is bound to the id samui_map_ntz_lin, which is the id the first case in onClick
        // tests, so renaming one means renaming both.
        ntLin = (LinearLayout)view.findViewById(R.id.samui_map_ntz_lin);
        zwLin = (LinearLayout)view.findViewById(R.id.samui_map_zw_lin);
        nmLin = (LinearLayout)view.findViewById(R.id.samui_map_nm_lin);
        lwLin = (LinearLayout)view.findViewById(R.id.samui_map_lw_lin);
        ntLin.setOnClickListener(this);
        zwLin.setOnClickListener(this);
        nmLin.setOnClickListener(this);
        lwLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.samui_map_ntz_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("那通镇");
                break;
            case R.id.samui_map_zw_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("查汶海滩");
                break;
            case R.id.samui_map_nm_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("納芒探险公园");
                break;
            case R.id.samui_map_lw_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[3][0], latLon[3][1]);
                ThemeSetting.init(getActivity()).saveCityStay("拉迈海滩");
                break;
            default:
                break;
        }
    }
}

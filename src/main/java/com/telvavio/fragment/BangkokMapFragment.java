/*
 * Shows the Bangkok map layout with three tappable rows. onCreateView inflates the layout and
 * calls initView, which makes this fragment the click listener of every row. A tap then reaches
 * onClick, which picks that row's fixed latitude and longitude pair and passes it to HttpUtil's
 * addMarkersOfCenter. It then stores the matching place name through ThemeSetting's saveCityStay.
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

public class BangkokMapFragment extends Fragment implements View.OnClickListener{

    private LinearLayout swnpLin, mnhLin, llsLin;
    /**
     * Each row is {latitude, longitude}, and row order must follow the case order in onClick; for
     * example, row 0 yields 13.78 and 100.72 for the first row.
     */
    private float latLon[][] = {{13.78f, 100.72f}, {13.68f, 100.60f}, {13.74f, 100.50f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bangkok_map, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        swnpLin = (LinearLayout)view.findViewById(R.id.bangkok_map_swnp_lin);
        mnhLin = (LinearLayout)view.findViewById(R.id.bangkok_map_mnh_lin);
        llsLin = (LinearLayout)view.findViewById(R.id.bangkok_map_lls_lin);
        swnpLin.setOnClickListener(this);
        mnhLin.setOnClickListener(this);
        llsLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bangkok_map_swnp_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("素万那普机场");
                break;
            case R.id.bangkok_map_mnh_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("湄南河");
                break;
            case R.id.bangkok_map_lls_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("龙莲寺");
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the Pattaya map layout with four clickable rows. onCreateView inflates the layout and
 * hands it to initView, which binds each row and sets this fragment as its listener. onClick then
 * maps the clicked id to a latLon row and passes that pair to HttpUtil's addMarkersOfCenter. It
 * ends by saving the place name with ThemeSetting's saveCityStay.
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

public class PattayaMapFragment extends Fragment implements View.OnClickListener{

    private LinearLayout pattayaLin, ztLin, qzfLin, dbLin;
    /**
     * There are four rows for four views; index 3, {12.86, 100.90}, is read only by the db case.
     * Adding a place needs a new row, a new view id and a new case together.
     */
    private float latLon[][] = {{12.937994f, 100.883150f}, {12.922306f, 100.928130f}, {12.88f, 100.88f}, {12.86f, 100.90f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattaya_map, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        pattayaLin = (LinearLayout)view.findViewById(R.id.pattaya_map_pattaya_lin);
        ztLin = (LinearLayout)view.findViewById(R.id.pattaya_map_zt_lin);
        qzfLin = (LinearLayout)view.findViewById(R.id.pattaya_map_qzf_lin);
        dbLin = (LinearLayout)view.findViewById(R.id.pattaya_map_db_lin);
        pattayaLin.setOnClickListener(this);
        ztLin.setOnClickListener(this);
        qzfLin.setOnClickListener(this);
        dbLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case calls HttpUtil.init and ThemeSetting.init anew with the hosting activity
        // instead of keeping an instance in a field.
        switch (v.getId()){
            case R.id.pattaya_map_pattaya_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("芭堤雅海滩");
                break;
            case R.id.pattaya_map_zt_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("芭堤雅大象村");
                break;
            case R.id.pattaya_map_qzf_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("七珍佛山");
                break;
            case R.id.pattaya_map_db_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[3][0], latLon[3][1]);
                ThemeSetting.init(getActivity()).saveCityStay("东芭乐园");
                break;
            default:
                break;
        }
    }
}

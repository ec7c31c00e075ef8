/*
 * Shows the Chiang Mai map layout with three clickable rows. initView, called from onCreateView,
 * registers this fragment as the listener of each row, so onClick is the single dispatcher.
 * onClick chooses a coordinate row by view id and sends it to HttpUtil's addMarkersOfCenter, then
 * saves the place name with ThemeSetting's saveCityStay.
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

public class ChiangMaiMapFragment extends Fragment implements View.OnClickListener{

    private LinearLayout zooLin, dxLin, gcLin;
    /**
     * onClick reads rows by fixed index; for example, index 1 gives 18.792183 and 98.983604 to the
     * second case.
     */
    private float latLon[][] = {{18.806498f, 98.96942f}, {18.792183f, 98.983604f}, {18.785688f, 98.993385f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chiang_mai_map, container, false);
        initView(view);
        return view;
    }

    /**
     * The layout must hold all three ids; a missing one makes findViewById return null and the
     * following setOnClickListener throw.
     */
    private void initView(View view){
        zooLin = (LinearLayout)view.findViewById(R.id.chiang_mai_map_zoo_lin);
        dxLin = (LinearLayout)view.findViewById(R.id.chiang_mai_map_dx_lin);
        gcLin = (LinearLayout)view.findViewById(R.id.chiang_mai_map_gc_lin);
        zooLin.setOnClickListener(this);
        dxLin.setOnClickListener(this);
        gcLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.chiang_mai_map_zoo_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("清迈动物园");
                break;
            case R.id.chiang_mai_map_dx_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("清迈大学");
                break;
            case R.id.chiang_mai_map_gc_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("清迈古城");
                break;
            default:
                break;
        }
    }
}

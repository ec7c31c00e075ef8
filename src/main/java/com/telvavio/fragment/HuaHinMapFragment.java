/*
 * Shows the Hua Hin map layout with three clickable rows. onCreateView inflates it and wires each
 * row to this fragment through initView. On a click, onClick maps the view id to a row of latLon
 * and passes it to HttpUtil's addMarkersOfCenter, then records the place name through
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

public class HuaHinMapFragment extends Fragment implements View.OnClickListener{

    private LinearLayout jcLin, hczLin, aaxwLin;
    /**
     * Rows 0 and 2 share longitude 99.95 and differ only in latitude, 12.61 against 12.63, so the
     * index used in each case must stay exact.
     */
    private float latLon[][] = {{12.61f, 99.95f}, {12.568f, 99.954f}, {12.63f, 99.95f}}; //各地点经纬度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hua_hin_map, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        jcLin = (LinearLayout)view.findViewById(R.id.hua_hin_map_jc_lin);
        hczLin = (LinearLayout)view.findViewById(R.id.hua_hin_map_hcz_lin);
        aaxwLin = (LinearLayout)view.findViewById(R.id.hua_hin_map_aaxw_lin);
        jcLin.setOnClickListener(this);
        hczLin.setOnClickListener(this);
        aaxwLin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the three registered rows reach a case; any other id falls to default and nothing
        // is sent or saved.
        switch (v.getId()){
            case R.id.hua_hin_map_jc_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[0][0], latLon[0][1]);
                ThemeSetting.init(getActivity()).saveCityStay("华欣机场");
                break;
            case R.id.hua_hin_map_hcz_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[1][0], latLon[1][1]);
                ThemeSetting.init(getActivity()).saveCityStay("华欣火车站");
                break;
            case R.id.hua_hin_map_aaxw_lin:
                HttpUtil.init(getActivity()).addMarkersOfCenter(latLon[2][0], latLon[2][1]);
                ThemeSetting.init(getActivity()).saveCityStay("华欣爱与希望之宫");
                break;
            default:
                break;

        }
    }
}

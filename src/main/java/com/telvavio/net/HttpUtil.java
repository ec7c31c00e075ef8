/*
 * Sends a map center to a points-of-interest search and, when the reply reports success, saves the
 * returned list and opens the map web screen. A loading indicator is shown before the request and
 * dismissed in both the failure and the success callback. Each HttpUtil builds its own MyLoading
 * from the given context, which also serves for the network check, the shared data store and
 * starting the activity.
 */
package com.telvavio.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvavio.travel.MapWebActivity;
import com.telvavio.util.MethodUtil;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	
	private Context context;
	private MyLoading myLoading;
	public static HttpUtil init(Context context) { return new HttpUtil(context); }
	public HttpUtil(Context context) {
		super();
		this.context = context;
		myLoading = new MyLoading(context);
	}
	/**
	 *  添加中心点的poi
	 */
	public void addMarkersOfCenter(float lat , float lon){
		// With no network the method returns without showing the loader or sending anything.
		if (MethodUtil.init(context).isPhoneNetAvailable()) {
			myLoading.showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(20000);

			HttpEntity httpEntery = null;
			JSONObject paramsJson = new JSONObject();
			JSONObject jsonLatLon = new JSONObject();
			JSONObject jsonDelta = new JSONObject();
			try {

				// Widening float to double keeps the float's binary value, so 0.1f is sent as
				// 0.10000000149011612.
				jsonLatLon.put("lon", (double)lon);
				jsonLatLon.put("lat", (double)lat);
				// The search range is fixed at 0.02 on both axes, whatever the center.
				jsonDelta.put("lon", 0.02);// 设置范围
				jsonDelta.put("lat", 0.02);// 设置范围
				paramsJson.put("category", "eat");
				paramsJson.put("center", jsonLatLon);
				paramsJson.put("delta", jsonDelta);

				Log.i("center---asxawawx", paramsJson.toString());
				httpEntery = new StringEntity(paramsJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			client.post(context, "http://www.poi-service.example/api/pois/map_center_search.json", httpEntery, "application/json",
					new AsyncHttpResponseHandler() {

						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Log.i("failure", statusCode  + "");
							myLoading.dissmiss();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							myLoading.dissmiss();
							// Decodes the bytes with the platform default charset.
							String json = new String(responseBody);
							Log.i("Success", json);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(json);
								String error =jsonObject.getString("error");
								// Any error value other than "0" ends here with nothing saved and
								// no screen opened; a missing key throws JSONException, which is
								// caught below.
								if ("0".equals(error)) {
									
									JSONArray jsonArray = jsonObject.getJSONArray("pois");
									String jsonStr = jsonArray.toString();
									Log.e("jsonArray", jsonStr);
									// The array is stored under list_json before MapWebActivity is
									// started.
									MethodUtil.init(context).saveDataShared("list_json", jsonStr);
									Log.e("jsonpk", jsonStr);
									Intent intent = new Intent(context, MapWebActivity.class);
									context.startActivity(intent);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
		}
	}
	
}

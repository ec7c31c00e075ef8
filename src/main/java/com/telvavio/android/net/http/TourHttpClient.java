/*
 * Sends the app's API calls over one shared loopj AsyncHttpClient. Each POST method builds a JSON
 * body, wraps it in a StringEntity and hands it to sendHttpMessage, which posts it as
 * application/json and reports back through ClinetNetListener with the response text and a success
 * flag; the launch image and image file calls use GET instead. All requests go through the lazily
 * created instance from getHttpClient, so the timeout set in its constructor applies to every
 * call, and the POST calls are tied to the caller's Context so cancelRequest can stop them.
 */
package com.telvavio.android.net.http;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TourHttpClient
{
	/**
	 * Created on the first getHttpClient call and reused after that; the static helpers all reach
	 * the AsyncHttpClient through it.
	 */
	private static TourHttpClient client;
	private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	static final String BASE_URL_STRING = "https://www.tourguide.example";
	static final String GET_NEW_MAIL_MESSAGE_NUM = BASE_URL_STRING
			+ "/api/notifications/new_count.json";
	static final String GET_NEW_MAIL_MESSAGE_LIST = BASE_URL_STRING
			+ "/api/notifications/list.json";
	static final String GET_NEW_MAIL_MESSAGE_DETAIL = BASE_URL_STRING
			+ "/api/notifications/detail.json";
	static final String DELETE_MAIL_MESSAGE = BASE_URL_STRING
			+ "/api/notifications/remove.json";

	static final String GET_LAUNCH_IMAGE = BASE_URL_STRING
			+ "/api/start_screen_pics/the_latest.json";

	static final String GET_ANONYMOUS_USER_INFO = BASE_URL_STRING
			+ "/api/users/anonymous_sign_up.json";

	public static TourHttpClient getHttpClient()
	{
		if (client == null)
		{
			client = new TourHttpClient();
		}
		return client;
	}

	public TourHttpClient()
	{
		// Set once here, so every request made through the shared instance uses the same timeout.
		asyncHttpClient.setTimeout(20);
	}

	/**
	 * Both callbacks go to the same listener; a failure passes an empty string when the server
	 * sent no body, so the listener never gets null text.
	 */
	private static void sendHttpMessage(Context context, String urlString,
			HttpEntity entity, final ClinetNetListener returnListener)
	{
		TourHttpClient.getHttpClient().asyncHttpClient.post(context, urlString,
				entity, "application/json", new AsyncHttpResponseHandler()
				{

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						// new String decodes the body with the platform default charset.
						returnListener.ReturnResult(new String(responseBody),
								true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
						returnListener.ReturnResult(responseBody == null ? ""
								: new String(responseBody), false);
					}
				});
	}

	public static void cancelRequest(Context context)
	{
		// Passing true lets loopj interrupt requests already running; only requests started with
		// this context are cancelled, and the GET calls below pass none.
		TourHttpClient.getHttpClient().asyncHttpClient.cancelRequests(context,
				true);
	}

	/**
	 * 获取新的消息数量
	 */
	public static void getMailMessageNewNum(Context context,
			String privateToken, String locationKey,
			final ClinetNetListener returnListener)
	{
		JSONObject obj = new JSONObject();
		HttpEntity entity = null;
		try
		{
			obj.put("private_token", privateToken);
			obj.put("location_key", locationKey);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			// If the text cannot be encoded, the entity stays null and the request is still
			// posted.
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sendHttpMessage(context, GET_NEW_MAIL_MESSAGE_NUM, entity,
				returnListener);
	}

	/**
	 * 获取消息列表
	 * */
	public static void getMailMessageList(Context context,
			String privateToken, String locationKey, String limitNum,
			String readState, JSONObject dateAfterTime,
			final ClinetNetListener returnListener)
	{
		JSONObject obj = new JSONObject();
		JSONObject json = new JSONObject();
		HttpEntity entity = null;
		try
		{
			obj.put("private_token", privateToken);
			json.put("location_key", locationKey);
			json.put("limit", limitNum);
			// readState must not be null; the value "2" sends no read key at all, and any other
			// value is sent as the read filter.
			if (!readState.equals("2"))
				json.put("read", readState);
			// The body then looks like
			// {"private_token":t,"notification":{"location_key":k,"limit":"20"},"anchor":{...}},
			// with limit sent as a string; a null dateAfterTime omits anchor.
			obj.put("notification", json);
			if (dateAfterTime != null)
				obj.put("anchor", dateAfterTime);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sendHttpMessage(context, GET_NEW_MAIL_MESSAGE_LIST, entity,
				returnListener);
	}

	/**
	 * 获取消息详情信息
	 * */
	public static void getMailMessageDetail(Context context,
			String privateToken, String messageId,
			final ClinetNetListener returnListener)
	{
		JSONObject obj = new JSONObject();
		JSONObject json = new JSONObject();
		HttpEntity entity = null;
		try
		{
			obj.put("private_token", privateToken);
			// Detail and delete send the same body shape,
			// {"private_token":t,"notification":{"id":m}}, and differ only in the URL.
			json.put("id", messageId);
			obj.put("notification", json);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sendHttpMessage(context, GET_NEW_MAIL_MESSAGE_DETAIL, entity,
				returnListener);
	}

	/**
	 * 删除消息
	 * */
	public static void deleteMailMessage(Context context, String privateToken,
			String messageId, final ClinetNetListener returnListener)
	{
		JSONObject obj = new JSONObject();
		JSONObject json = new JSONObject();
		HttpEntity entity = null;
		try
		{
			obj.put("private_token", privateToken);
			json.put("id", messageId);
			obj.put("notification", json);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sendHttpMessage(context, DELETE_MAIL_MESSAGE, entity, returnListener);
	}

	/**
	 * 下载启动介绍信息
	 */
	public static void getLaunchImageDownload(
			final ClinetNetListener returnListener)
	{
		// A plain GET with no body or context, so cancelRequest does not stop it; the listener
		// gets the same text and flag pair as the POST calls.
		TourHttpClient.getHttpClient().asyncHttpClient.get(GET_LAUNCH_IMAGE,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						returnListener.ReturnResult(new String(responseBody),
								true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
						returnListener.ReturnResult(responseBody == null ? ""
								: new String(responseBody), false);
					}
				});
	}

	/**
	 * 下载图片文件
	 */
	public static void getNetImageFile(final String url,
			final ClinetNetDataListener returnListener)
	{
		// The handler routes responses whose Content-Type is not one of these two to onFailure.
		final String[] allowedContentTypes = new String[] { "image/png",
				"image/jpeg" };
		TourHttpClient.getHttpClient().asyncHttpClient.get(url,
				new BinaryHttpResponseHandler(allowedContentTypes)
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData)
					{
						// The url is passed back so one listener can match images to the requests
						// that fetched them.
						returnListener.ReturnResult(url, binaryData, true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error)
					{
						// binaryData can be null here, so listeners must check it before use.
						returnListener.ReturnResult(url, binaryData, false);
					}
				});
	}

	/**
	 * 获取匿名用户信息
	 */
	public static void getAnonymousUserInfo(Context context, String imei,
			final ClinetNetListener returnListener)
	{
		String phoneVer = Build.VERSION.RELEASE;
		String phoneModel = Build.MODEL;
		String appVer = "1.96";
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Joins six values with single spaces; for example release 13, model X1, language en,
		// country US and imei abc give "13 X1 1.96 en US abc".
		String info = phoneVer + " " + phoneModel + " " + appVer + " "
				+ language + " " + country + " " + imei;
		JSONObject obj = new JSONObject();
		JSONObject json = new JSONObject();
		HttpEntity entity = null;
		try
		{
			json.put("info", info);
			obj.put("anonymous_user", json);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sendHttpMessage(context, GET_ANONYMOUS_USER_INFO, entity,
				returnListener);
	}

	/**
	 * 接口数据回传 - 返回json字符
	 */
	public interface ClinetNetListener
	{
		/**
		 * status is true only from onSuccess; on failure jsonData may be an empty string.
		 */
		public void ReturnResult(String jsonData, Boolean status);
	}

	/**
	 * 接口数据回传 - 返回二进制数据
	 */
	public interface ClinetNetDataListener
	{
		/**
		 * data holds the raw image bytes on success; status tells success from failure.
		 */
		public void ReturnResult(String url, byte[] data, Boolean status);
	}
}

/*
 * Runs network work for the app on two background workers and reports each result to a main-thread
 * Handler. JSON POST requests queued by startJsonThread go to one worker, and picture downloads
 * queued by startPicThread go to another. Each worker walks its list in order, then clears the
 * list and ends while holding the NetTool lock that the start methods also hold. Results reach the
 * caller through sendHandler as a Message whose what is the ID given when queueing, with the
 * response text in its Bundle. One shared instance comes from getInstance, so the queues, the
 * Handler and the picture HTTP client are shared by all callers.
 */
package com.telvavio.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.tool.FileTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 网络工具类
 */
public class NetTool {

	/**
	 * Shared instance created on the first getInstance call; the two queues are only created
	 * there, so an instance must come from getInstance.
	 */
	private static NetTool netTool = null;
	private URL httpUrl = null;
	private OutputStream outputStream = null;
	/**
	 * resultCode and strResult, like httpUrl and outputStream, hold state of the JSON request in
	 * progress. Only the JSON worker uses them, one request at a time, and httpPostRequest resets
	 * the first two before each request.
	 */
	private int resultCode = 0;
	private String strResult = null;

	/**
	 * Queues of pending requests, each a map with keys httpUrl and handlerID, plus httpParams for
	 * JSON. Entries are appended under the NetTool lock and the list is emptied by its worker once
	 * it has passed the last entry.
	 */
	private ArrayList<Map<String, String>> jsonList;
	private ArrayList<Map<String, String>> picList;
	private Handler netHandler;
	private Thread jsonThread;
	private Thread picThread;

	private HttpClient httpClient = null;
	private int bytesCountPer = 10240; // 每次读取数据的大小

	/**
	 * 获取网络工具类实例化对象
	 * 
	 * @param handler主线程消息机制
	 * @return 工具类实例化对象
	 */
	public static NetTool getInstance(Handler handler) {
		// Creates the single instance with empty queues on first use only.
		if (netTool == null) {
			netTool = new NetTool();
			netTool.jsonList = new ArrayList<Map<String, String>>();
			netTool.picList = new ArrayList<Map<String, String>>();
		}
		// A null handler keeps the current one, so a caller can pass null to reuse the instance
		// without changing where results go. A non-null one replaces it for every message sent
		// afterwards, including those for requests already queued.
		if (handler != null) {
			netTool.netHandler = handler;
		}
		return netTool;
	}

	/**
	 * 创建json网络请求线程
	 */
	private void createJsonThread() {
		// A new worker starts only when none is running; the caller holds the NetTool lock, and
		// the worker sets jsonThread to null under that same lock before returning.
		if (jsonThread == null || !jsonThread.isAlive()) {
			jsonThread = new Thread(jsonRun);
			jsonThread.start();
		}
	}

	/**
	 * 创建图片下载线程
	 */
	private void createPicThread() {
		if (picThread == null || !picThread.isAlive()) {
			picThread = new Thread(picRun);
			picThread.start();
		}
	}

	/**
	 * 启动json网络请求线程
	 * 
	 * @param strRequestUrl请求的服务器url
	 * @param params请求服务器用的json字符串
	 * @param what主线程定位
	 */
	public synchronized void startJsonThread(String strRequestUrl, String params,
			int what) {
		addMap(strRequestUrl, params, what);
		createJsonThread();
	}

	/**
	 * 启动图片下载线程
	 * 
	 * @param list根据json解析出来的景点列表
	 * @param what主线程定位
	 */
	public synchronized void startPicThread(ArrayList<ServerPoisInfo> list, int what) {
		// For each POI, each image URL whose file is not yet on disk under /mudidi/ is queued. The
		// check looks only at disk, so a URL that appears twice, or is queued again before its
		// download ends, is downloaded twice.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getImg_urls().size() > 0) {
				for (int j = 0; j < list.get(i).getImg_urls().size(); j++) {
					// The name is built the same way httpPicRequest builds the name it saves
					// under, so a finished download makes the check below skip that URL next time.
					String picName = FileTool.getFileNameFromURL(list
							.get(i).getImg_urls().get(j));
					String picPath = FileTool.getSDCardPath() + "/mudidi/";
					String pathName = picPath + picName;
					if (!FileTool.checkFileExist(pathName)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("httpUrl", list.get(i).getImg_urls().get(j));
						map.put("handlerID", String.valueOf(what));
						picList.add(map);
						Log.i("ok", "ok");
					}
				}
			}
		}
		// One worker at a time runs picRun over the shared picList; a running one picks these up.
		createPicThread();
	}

	/**
	 * 装配json请求信息的Map容器
	 * 
	 * @param strRequestUrl请求的服务器url
	 * @param strContent请求服务器用的json字符串
	 * @param what主线程定位
	 */
	private void addMap(String strRequestUrl, String strContent, int what) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("httpUrl", strRequestUrl);
		map.put("httpParams", strContent);
		map.put("handlerID", String.valueOf(what));
		// Called only from startJsonThread, which holds the lock that jsonRun takes when reading
		// this list.
		jsonList.add(map);
	}

	/**
	 * 启动json网络请求线程的run函数
	 */
	Runnable jsonRun = new Runnable() {
		@Override
		public void run() {
			// handlerID is stored as a string by addMap and parsed back here. Requests run one
			// after another in queue order. The worker ends under the lock startJsonThread
			// queues under, so a request queued meanwhile is sent or starts a new worker.
			for (int i = 0;; i++) {
				Map<String, String> map;
				synchronized (NetTool.this) {
					if (i >= jsonList.size()) {
						jsonList.clear();
						jsonThread = null;
						return;
					}
					map = jsonList.get(i);
				}
				Log.i("jsonList", jsonList.size() + "");
				httpPostRequest(map.get("httpUrl"), map.get("httpParams"),
						Integer.valueOf(map.get("handlerID")));

			}
		}
	};

	/**
	 * 启动图片下载线程的run函数
	 */
	Runnable picRun = new Runnable() {
		@Override
		public void run() {
			// Works as jsonRun does: downloads run one after another in queue order, and the
			// worker clears picList and ends under the NetTool lock once it has passed the last
			// entry.
			for (int i = 0;; i++) {
				Map<String, String> map;
				synchronized (NetTool.this) {
					if (i >= picList.size()) {
						picList.clear();
						picThread = null;
						return;
					}
					map = picList.get(i);
				}
				httpPicRequest(map.get("httpUrl"),
						Integer.valueOf(map.get("handlerID")));
			}
		}
	};

	/**
	 * 发送json网络请求方法
	 * 
	 * @param strRequestUrl请求的服务器url
	 * @param strContent请求服务器用的json字符串
	 * @param what主线程定位
	 */
	private void httpPostRequest(String strRequestUrl, String strContent,
			int what) {
		HttpURLConnection requestConnection = null;
		// Reset first because these are shared fields; when connecting fails, resultCode stays 0
		// and the caller receives an empty string.
		resultCode = 0;
		strResult = "";
		try {

			httpUrl = new URL(strRequestUrl);

			Log.i("Json", strContent);
			requestConnection = (HttpURLConnection) httpUrl.openConnection();

			// 请求超时
			requestConnection.setConnectTimeout(50000);

			// 输出流
			requestConnection.setDoOutput(true);
			requestConnection.setRequestMethod("POST");
			requestConnection.setRequestProperty("ser-Agent", "Fiddler");
			requestConnection.setRequestProperty("Content-Type",
					"application/json");

			// 回写数据
			outputStream = requestConnection.getOutputStream();
			// The JSON text is encoded with the platform default charset; getResponseCode then
			// sends the request and waits for the status.
			outputStream.write(strContent.getBytes());

			// 关闭流
			outputStream.close();

			// 返回服务器响应结果
			resultCode = requestConnection.getResponseCode();
			Log.i("strResult", resultCode + "");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The body is read only for status 200, and requestConnection is non-null here because
		// resultCode can reach 200 only after the connection was opened. Lines are joined without
		// their line breaks, so a body of {"a":\n1} arrives as {"a":1}.
		if (resultCode == 200) {
			StringBuffer strBufferResult = new StringBuffer();
			try {
				BufferedReader buffereReaderResult = new BufferedReader(
						new InputStreamReader(
								requestConnection.getInputStream()));

				String strResultLine = null;

				while (true) {
					strResultLine = buffereReaderResult.readLine();
					if (strResultLine == null) {
						break;
					} else {
						strBufferResult.append(strResultLine);

					}
				}

				strResult = strBufferResult.toString();

			} catch (IOException e) {

				e.printStackTrace();
			}

		} else {
			strResult = "";
		}
		Log.i("strResult1", strResult + "");
		// One message is sent per request, even on failure, carrying an empty string for any
		// non-200 status or error.
		sendHandler(what, strResult);
	}

	/**
	 * 图片下载方法
	 * 
	 * @param picUrl请求的服务器url
	 * @param handlerID主线程定位
	 */
	private void httpPicRequest(String picUrl, int handlerID) {

		// The client is built on the first download and reused for later ones. Its pool waits at
		// most 1000 ms for a connection, and connecting and each socket read time out after 8000
		// ms; only the http scheme on port 80 is registered.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams
					.setUserAgent(
							params,
							"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params, 8000);
			HttpConnectionParams.setSoTimeout(params, 8000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);

			httpClient = new DefaultHttpClient(conMgr, params);
		}

		HttpGet httpGet = new HttpGet(picUrl);

		HttpResponse response;
		File picFile = null;
		FileOutputStream fileOutStream = null;
		try {
			response = httpClient.execute(httpGet);

			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity respEnt = response.getEntity();
				// Only a streaming entity is written to disk; otherwise nothing is saved, yet the
				// handler still gets a message.
				if (respEnt.isStreaming()) {

					InputStream fileInStream = respEnt.getContent();

					String picPath = FileTool.getSDCardPath() + "/mudidi/";
					Log.i("path", picPath);
					// 文件目录
					File filePath = new File(picPath);
					if (!filePath.exists()) {
						// mkdir creates only the last directory, so the external storage root must
						// already exist.
						filePath.mkdir();
					}

					picFile = new File(picPath + FileTool.getFileNameFromURL(picUrl));
					fileOutStream = new FileOutputStream(picFile);

					byte[] tmpBuf = new byte[this.bytesCountPer];
					// Copies up to bytesCountPer bytes per read and stops when read returns 0 or
					// less, which is -1 at end of stream.
					while (true) {

						int tmpLen = fileInStream.read(tmpBuf);
						if (tmpLen > 0) {
							fileOutStream.write(tmpBuf, 0, tmpLen);
						} else {
							break;
						}
					}
					fileOutStream.close();
					Log.i("图片下载", "图片下载一个成功");

				}
			} else {
				Log.i("error", "error");
			}
			// Releases the connection of a body that was not read.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();

		} catch (Exception e) {
			e.printStackTrace();
			httpGet.abort();
			// A file cut short would pass the existence check in startPicThread.
			if (picFile != null) {
				try {
					fileOutStream.close();
				} catch (Exception e1) {
				}
				picFile.delete();
			}
		}
		// Sent with an empty string after every attempt, whether the file was saved or not, so the
		// caller gets one message per queued picture.
		sendHandler(handlerID, "");
	}

	/**
	 * 此方法用来发送消息给主线程进行UI操作
	 * 
	 * @param what主线程定位
	 * @param strResult服务器响应过来的json字符串
	 */
	private void sendHandler(int what, String strResult) {
		// The text travels under the Bundle key "json" and the ID as msg.what; netHandler must
		// have been set through getInstance before the first request finishes.
		Bundle bundle = new Bundle();
		bundle.putString("json", strResult);
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		netHandler.sendMessage(msg);
	}
}

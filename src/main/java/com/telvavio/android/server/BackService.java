/*
 * Android service that keeps one TLS socket open to a push server, reading incoming JSON on a
 * background thread and sending heartbeats from a Handler. InitSocketThread connects off the main
 * thread, starts a ReadThread on the new socket and schedules heartBeatRunnable. The runnable
 * reposts itself every two minutes and, when a ping write fails, tears the connection down and
 * starts a fresh InitSocketThread. Clients bind through MsgBinder to reach the instance, set the
 * token and location key, and register an IBackService listener that ReadThread calls on
 * notifications. sendTime is shared by sendMsg and the heartbeat, so any outgoing message
 * postpones the next ping.
 */
package com.telvavio.android.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BackService extends Service
{

	private static final String TAG = "BackService";

	/**
	 * Read once, when the class loads, from the telvavio.push.host system property, falling back
	 * to the literal default.
	 */
	public static final String HOST = System.getProperty("telvavio.push.host", "203.0.113.10");

	public static final int PORT = 7531;

	public static final String MESSAGE_ACTION = "org.feng.message_ACTION";

	public static final String HEART_BEAT_ACTION = "org.feng.heart_beat_ACTION";

	public static final int readMessageTimeOut = 360000;

	private ReadThread mReadThread;

	private LocalBroadcastManager mLocalBroadcastManager;

	private WeakReference<Socket> mSocket;

	private Handler mHandler = new Handler();

	/**
	 * Time of the last successful write in sendMsg; the heartbeat compares against it to skip
	 * pings while traffic is flowing.
	 */
	private long sendTime;

	/**
	 * 120000 ms: both the heartbeat period and the idle time after the last send before a ping is
	 * due.
	 */
	private static final long HEART_BEAT_RATE = 2 * 60 * 1000;

	/**
	 * Set through TcpListener and called from ReadThread; while null, notifications are dropped.
	 */
	public IBackService serviceListener;

	private String token;

	private String location_key;

	/**
	 * Only stores the values; sendTokenAndLocationKey must be called to send them, and
	 * InitSocketThread resends them after each reconnect once token is non-null.
	 */
	public void setTokenAndLocation(String token, String location_key)
	{
		this.token = token;
		this.location_key = location_key;
	}

	public class MsgBinder extends Binder
	{
		public BackService getService()
		{
			return BackService.this;
		}
	}

	private Runnable heartBeatRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// Reposting first keeps the cycle alive even when this run sends nothing.
			mHandler.postDelayed(this, HEART_BEAT_RATE);
			// Checks happen only once every 120000 ms. A send 30000 ms after one tick makes the
			// next tick see 90000 < 120000 and skip, so the ping goes out at the tick after that,
			// 210000 ms after the send.
			if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE)
			{
				JSONObject json = new JSONObject();
				try {
					json.put("pingreq",1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				boolean isSuccess = sendMsg(json.toString());
				if (!isSuccess)
				{
					// connection lost: drop the old socket and reconnect; a new connection
					// takes the place of the heartbeat posted above, a failed one keeps it
					mReadThread.release();
					releaseLastSocket(mSocket);
					new InitSocketThread().start();
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0)
	{
		return new MsgBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Network work must stay off the main thread, so the connection is opened on
		// InitSocketThread.
		new InitSocketThread().start();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Removing the heartbeat first stops it from reconnecting after the socket below is
		// closed.
		mHandler.removeCallbacks(heartBeatRunnable);
		if (mReadThread != null)
			mReadThread.release();
		releaseLastSocket(mSocket);
		super.onDestroy();
	}

	class InitSocketThread extends Thread
	{

		@Override
		public void run()
		{
			super.run();
			initSocket();
			// before any client has set the token, the first one to bind sends it
			if (token != null)
				sendTokenAndLocationKey();
		}

	}

	/**
	 * Returns false without throwing when there is no socket, the socket is closed or shut for
	 * output, or the write fails; it returns true only after the bytes are flushed.
	 */
	public boolean sendMsg(String msg)
	{
		boolean isSuccess = false;

		if (mSocket == null || mSocket.get() == null)
		{
			return isSuccess;
		}

		Socket soc = mSocket.get();

		try
		{
			if (!soc.isClosed() && !soc.isOutputShutdown())
			{
				OutputStream os = soc.getOutputStream();
				// CRLF terminates each message as a line; getBytes encodes with the platform
				// default charset.
				String message = msg + "\r\n";
				os.write(message.getBytes());
				os.flush();
				sendTime = System.currentTimeMillis();
				isSuccess = true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * On a connect failure the exception is only logged: mSocket and mReadThread keep their
	 * previous values and no heartbeat is scheduled here.
	 */
	private void initSocket()
	{
		try
		{
			Socket so = SSLSocketFactory.getDefault().createSocket(HOST, PORT);
			mSocket = new WeakReference<Socket>(so);
			mReadThread = new ReadThread(so);
			mReadThread.start();
			// Removing before posting keeps exactly one pending heartbeat, even when a reconnect
			// runs while one is already queued.
			mHandler.removeCallbacks(heartBeatRunnable);
			mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null reference, a cleared referent or an already closed socket are all no-ops; close
	 * errors are logged.
	 */
	private void releaseLastSocket(WeakReference<Socket> mSocket)
	{
		try
		{
			if (null != mSocket)
			{
				Socket sk = mSocket.get();
				if (sk != null && !sk.isClosed())
				{
					sk.close();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads from one socket until it closes, its input shuts down, release is called or the stream
	 * ends, and forwards notifications to serviceListener.
	 */
	class ReadThread extends Thread
	{

		private WeakReference<Socket> mWeakSocket;
		private boolean isStart = true;

		public ReadThread(Socket socket)
		{
			mWeakSocket = new WeakReference<Socket>(socket);
		}

		public void release()
		{
			// The loop checks isStart only between reads, so closing the socket is what ends a
			// read that is blocked.
			isStart = false;
			releaseLastSocket(mWeakSocket);
		}

		@Override
		public void run()
		{
			super.run();
			Socket socket = mWeakSocket.get();
			try
			{
				if (null != socket)
				{
					InputStream is = socket.getInputStream();
					byte[] buffer = new byte[4096];
					int length = 0;
					while (!socket.isClosed() && !socket.isInputShutdown() && isStart)
					{
						if ((length = is.read(buffer)) != -1)
						{
							if (length > 0)
							{
								// Each read yields one chunk of up to 4096 bytes, decoded with the
								// default charset and trimmed.
								String message = new String(Arrays.copyOf(buffer, length)).trim();
								Log.e(TAG, message);
								try
								{
									// one read may hold several JSON objects back to back
									String strList[] = message.split("\\}");
									for (int i = 0; i < strList.length; i++)
									{
										// Split drops the closing braces, so each piece gets one
										// back: {"a":1}{"b":2} splits into {"a":1 and {"b":2,
										// which become two objects again.
										strList[i] = strList[i] + "}";
										JSONObject json = new JSONObject(strList[i]);
										if (json.has("new_notification"))
										{
											if (serviceListener != null)
											{
												// Only the presence of new_notification matters; its
												// value is ignored and the listener always gets "1".
												serviceListener.responseMessage("1");
											}
										}
									}
								}
								catch (JSONException e1)
								{
									e1.printStackTrace();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							// read returned -1, so the server closed its end; this thread ends
							// without reconnecting.
							return;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends whatever token and location_key hold at call time; a null value makes JSONObject.put
	 * leave that key out.
	 */
	public void sendTokenAndLocationKey()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("private_token", token);
			json.put("location_key", location_key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		sendMsg(json.toString());
	}

	/**
	 * Registers the single listener, replacing any earlier one.
	 */
	public void TcpListener(IBackService serviceListener)
	{
		this.serviceListener = serviceListener;
	}
}

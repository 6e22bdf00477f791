/*
 * Stand-in for the LogCollector library (com.qihoo.linker.logcollector), which no registry here
 * serves: a small working replacement. writeException appends the exception to a log file in the
 * app's files; upload posts that file with the parameters to the URL given to init, and empties it
 * once the server took it.
 */
package com.qihoo.linker.logcollector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.qihoo.linker.logcollector.upload.HttpParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

public class LogCollector {
	private static final String TAG = "LogCollector";
	private static Context context;
	private static String uploadUrl;
	private static HttpParameters params;
	private static boolean debug;

	private LogCollector() {
	}

	public static void init(Context c, String url, HttpParameters p) {
		context = c.getApplicationContext();
		uploadUrl = url;
		params = p;
	}

	public static void setDebugMode(boolean isDebug) {
		debug = isDebug;
	}

	private static File getLogFile() {
		return new File(context.getFilesDir(), "logcollector.log");
	}

	public static synchronized void writeException(Throwable e) {
		if (debug) {
			Log.e(TAG, "writeException", e);
		}
		try {
			PrintStream out = new PrintStream(new FileOutputStream(getLogFile(), true), true, "UTF-8");
			out.println(new Date() + " " + e);
			e.printStackTrace(out);
			out.close();
		} catch (Exception ex) {
			Log.e(TAG, "cannot write log", ex);
		}
	}

	/** 在后台上传日志；wifiOnly 时只在 WiFi 下上传 **/
	public static void upload(final boolean wifiOnly) {
		if (!networkAllows(wifiOnly)) {
			return;
		}
		new Thread() {
			public void run() {
				uploadNow();
			}
		}.start();
	}

	private static boolean networkAllows(boolean wifiOnly) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private static synchronized void uploadNow() {
		File file = getLogFile();
		try {
			if (!file.exists() || file.length() == 0) {
				return;
			}
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.getParams().entrySet()) {
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
			form.append("log=").append(URLEncoder.encode(
					new String(Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() == 200) {
				file.delete();
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.w(TAG, "upload failed", e);
		}
	}
}

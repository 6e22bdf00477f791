/*
 * Checks the server for a newer app version without blocking the caller. update stores the context
 * and the local version from SplashActivity, and unless that version is "0" it starts
 * thread_update. The thread waits 500 ms, reads MainActivity.strUrl, parses it with
 * UpdataInfo.parseXml and compares the version string with the local one. Its results go to
 * MyHandler, which shows a toast or starts UpdataAPK. The handler is created with the instance, so
 * it runs on the thread that constructed UpdateApp, and that thread needs a Looper.
 */
package com.jalmeTra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dratavio.lyapp.MainActivity;
import com.dratavio.lyapp.SplashActivity;
import com.dratavio.lyapp.UpdataAPK;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApp {
	/**
	 * The handler's message code that starts the update dialog. Code 0 means the app is already up
	 * to date.
	 */
	private static final int VERSIONUPDATE = 1;// 定义状态码
	// 解析xml文件信息
	private UpdataInfo info = null;
	private UpdataAPK updataAPK;
	/**
	 * Set in update before the thread starts, and read by both the thread and the handler.
	 */
	private Context Main_context = null;
	/*
	 * VERSIONUPDATE = 软件版本是否更新
	 */
	private MyHandler handler = new MyHandler(this);
	private String localVersion;

	/**
	 * A local version of "0" skips the check entirely.
	 */
	public void update(Context Main_context) {
		this.Main_context = Main_context;
		info = new UpdataInfo();
		localVersion = SplashActivity.version;
		if (!localVersion.equals("0"))
			this.thread_update.start();
	}

	/**
	 * A single Thread object, so a second update call on the same instance makes Thread.start
	 * throw IllegalThreadStateException.
	 */
	Thread thread_update = new Thread() {
		public void run() {
			// 检查更新
			try {
				Thread.sleep(500);
				// 返回xml文件实例化流对象
				URL url = new URL(MainActivity.strUrl);
				HttpURLConnection connection;
				InputStream is;
				try {
					connection = (HttpURLConnection) url.openConnection();
					// Connecting is limited to 5 seconds.
					connection.setConnectTimeout(5000);
					is = connection.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
					// Toast只能在有Looper的线程中显示，交给handler所在线程
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Main_context, "检查更新失败！请检查网络！",
									Toast.LENGTH_SHORT).show();
						}
					});
					// No handler message is sent after a connection failure; the toast is the only
					// feedback.
					return;
				}
				// Parse failures reach the outer catch and are only printed, with no toast.
				info = UpdataInfo.parseXml(is);
				// 是否和当前版本一致
				if (info.getVersion().equals(localVersion)) {
					// 版本相同，非主界面时提示已是最新版本
					if (!Main_context.getClass().toString()
							.equals(MainActivity.class.toString()))
						handler.sendEmptyMessage(0);
				} else {
					// 通知handler弹出更新提示框
					handler.sendEmptyMessage(VERSIONUPDATE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*
	 * 自定义Handler
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep the UpdateApp instance reachable.
		 */
		WeakReference<UpdateApp> mUpdateApp;

		MyHandler(UpdateApp updateApp) {
			mUpdateApp = new WeakReference<UpdateApp>(updateApp);
		}

		public void handleMessage(Message msg) {
			UpdateApp updateApp = mUpdateApp.get();
			switch (msg.what) {
			// 已是最新版本时提示
			case 0:
				Toast.makeText(updateApp.Main_context, "已是最新版本!",
						Toast.LENGTH_SHORT).show();
				break;
			case VERSIONUPDATE:
				// 更新版本提示框
				updateApp.updataAPK = new UpdataAPK(updateApp.Main_context);
				updateApp.updataAPK.updataAndDownLoad(updateApp.info,
						updateApp.localVersion);
				break;
			}
		}
	}
}

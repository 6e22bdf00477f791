/*
 * Launch screen: shows the splash layout, stores the app's version name in the static version
 * field (or "0" if the lookup fails), and turns on LogCollector upload. After 2500 ms it opens
 * MainActivity and finishes, unless it has been destroyed first. It also holds the static map from
 * role code to role name that other screens use for labels.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.qihoo.linker.logcollector.LogCollector;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity {

	/**
	 * Keys are role codes as strings, the same text stored in the user's type fields. The map is
	 * filled in the static initializer, so it is ready before any screen reads it.
	 */
	public static  Map<String, String> userRoleInfo = null;						//记录用户角色

	public static String version = "";     										// 版本号

	/**
	 * Created on the main thread, so the delayed runnable runs there and can start activities.
	 */
	private Handler handler = new Handler();

	static {
		userRoleInfo = new HashMap<String, String>();
		userRoleInfo.put("0", "超级管理员");
		userRoleInfo.put("1", "系部实习管理员");
		userRoleInfo.put("2", "学生");
		userRoleInfo.put("3", "旅行社管理员");
		userRoleInfo.put("4", "旅行社用户");
		userRoleInfo.put("5", "实习管理员");
		userRoleInfo.put("6", "导游工学服务部管理员");
		userRoleInfo.put("7", "实习指导教师");
		userRoleInfo.put("8", "辅导员");
		userRoleInfo.put("9", "班主任");
		userRoleInfo.put("10", "系党总支书记");
		userRoleInfo.put("11", "导管会管理员");
		userRoleInfo.put("12", "学习委员");
		userRoleInfo.put("13", "系学工办主任");
		userRoleInfo.put("14", "学工部");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 第一步：super.onCreate()
		super.onCreate(savedInstanceState);		
		// Must be called before setContentView, or the no-title request takes no effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 							// 设置无标题栏			
		// 第二步：初始化应用模块
		setContentView(R.layout.splash);    									// 设置splash 
		
		ExitApplication.getInstance().addActivity(this);
		
		try {
			version = getVersionName();
		} catch (NameNotFoundException e) {
			LogCollector.writeException(e);
			// A failed package lookup is logged through LogCollector, and the version falls back
			// to "0" so it is never left empty.
			version = "0";
		}
		
		//设置LogCollector上报策略
		LogCollector.upload(true);

		// 第三步：post Handler
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 2500 ms after onCreate; onDestroy removes it if the splash screen closes
				// first.
				Intent intent = new Intent(SplashActivity.this,MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		}, 2500);
	}

	private String getVersionName() throws NameNotFoundException {
		PackageManager packageManager = getPackageManager();
		// Flags 0 request only the basic package info, which includes versionName.
		PackageInfo packInfo = packageManager.getPackageInfo(
				getPackageName(), 0);
		return packInfo.versionName;
	}

	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null); // 已离开启动页则不再打开主界面
		this.finish();
		super.onDestroy();
	}
}

/*
 * Reads the server base URL from setting.properties on the class path when the class is
 * initialised, and builds the log upload address from it. When the application starts, it sets up
 * LogCollector with a random UUID that is made once per process, which Feedback also sends.
 */
package com.dratavio.lyapp;

import android.app.Application;

import com.qihoo.linker.logcollector.LogCollector;
import com.qihoo.linker.logcollector.upload.HttpParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class LYApplication extends Application{
	public static String serverUrl = "";
	// 日志上传地址
	private static final String UPLOAD_URL;
	static {
		// load properties
		InputStream inStr = MainActivity.class
				.getClassLoader().getResourceAsStream("setting.properties");
		Properties pro = new Properties();
		try{
		pro.load(inStr);
		inStr.close();
		}catch(IOException e){
			e.printStackTrace();
			// An unreadable properties file makes class initialisation fail, so the application
			// class cannot be used without a server URL.
			throw new InstantiationError();
		}
		serverUrl = (String) pro.get("serverUrl");
		UPLOAD_URL = serverUrl + "WebForApp/fileUpload.jsp";
	}
	// Uuid
	public static final String STATE_UUID = UUID.randomUUID().toString();
	
	@Override
	public void onCreate() {
		super.onCreate();
		HttpParameters params = new HttpParameters();
		params.add("UUID", STATE_UUID);
		LogCollector.setDebugMode(true);
		LogCollector.init(this, UPLOAD_URL, params);
	}
}

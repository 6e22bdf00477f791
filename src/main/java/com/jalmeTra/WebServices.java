/*
 * Calls the server's notice service over SOAP 1.1 with the logged-in user's name. It hands the
 * parsed Notice list, or null, to the MainActivity given to getInstance.
 */
package com.jalmeTra;

import android.content.Context;

import com.dratavio.lyapp.LYApplication;
import com.dratavio.lyapp.LoginActivity;
import com.dratavio.lyapp.MainActivity;
import com.dratavio.user.Notice;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 调用服务器的WebService（SOAP）
 */
public class WebServices {
	private static final String NAMESPACE = "http://lyapp.dratavio.com/";
	private static final String SERVICE_URL = LYApplication.serverUrl + "services/NoticeService";
	private static WebServices instance;
	private Context context;

	private WebServices() {
	}

	public static synchronized WebServices getInstance(Context context) {
		if (instance == null) {
			instance = new WebServices();
		}
		// The context is replaced on every call, so results go to whichever activity asked last;
		// that activity must be a MainActivity.
		instance.context = context;
		return instance;
	}

	/** 查询当前登录用户的公告，结果交给MainActivity显示，失败时为null **/
	public void getNoticeList() {
		// Stays null if building, sending or parsing throws, and MainActivity.setList then
		// receives null.
		List<Object> list = null;
		try {
			SoapObject request = new SoapObject(NAMESPACE, "getNoticeList");
			// Needs LoginActivity.mUser to be set.
			request.addProperty("username", LoginActivity.mUser.getUserName());
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			// The SOAP action is the namespace followed by the method name.
			new HttpTransportSE(SERVICE_URL).call(NAMESPACE + "getNoticeList", envelope);
			list = ReflectSoapObject.reflect(Notice.class, envelope.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
		((MainActivity) context).setList(list);
	}
}

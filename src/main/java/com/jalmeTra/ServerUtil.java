/*
 * Sends form-encoded requests to server paths relative to LYApplication.serverUrl and replays a
 * saved login. userCheck posts a map as UTF-8 form fields and returns the trimmed body of an HTTP
 * 200 reply. android_login reads the stored user with ID 1, posts its name and password to
 * loginForApp.jsp, and uses the first pipe-separated field of the reply to decide the result.
 */
package com.jalmeTra;

import android.content.Context;

import com.dratavio.lyapp.LYApplication;
import com.dratavio.lyapp.LoginActivity;
import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerUtil {
	/**
	 * Only static methods are used, so no instances are created.
	 */
	private ServerUtil() {
	};

	/**
	 * Returns null for any status other than 200 and for any exception, which is caught and
	 * printed. The call blocks until the response arrives.
	 */
	public static String userCheck(Context context, String serURL,
			Map<String, String> map_params) {
		try {
			String url = LYApplication.serverUrl + serURL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A null map produces an empty form body instead of failing.
			if (map_params == null) {
				map_params = new HashMap<String, String>();
			}
			Iterator<Map.Entry<String, String>> it_params = map_params.entrySet()
					.iterator();
			while (it_params.hasNext()) {
				Map.Entry<String, String> entry_param = it_params.next();
				params.add(new BasicNameValuePair(entry_param.getKey(),
						entry_param.getValue()));
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// A new client is created on each call.
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				return strResult.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 1 and sets LoginActivity.mUser on acceptance. It returns -1 with no stored user, 0
	 * when the server refuses and -2 when userCheck gives null.
	 */
	public static int android_login(Context context) {
		int result = 1;
		UserDataManager userDM = UserDataManager.getInstance(context);
		UserData session_user = userDM.getUserByID(1);
		// The database is closed right after the lookup, before the network call.
		UserDataManager.closeDataBase();
		if (session_user == null) {
			result = -1;
		} else {
			HashMap<String, String> map_param = new HashMap<String, String>();
			map_param.put("username", session_user.getUserName());
			map_param.put("password", session_user.getUserPwd());
			String strResult = ServerUtil.userCheck(context, "loginForApp.jsp",
					map_param);
			if (strResult != null) {
				// A reply of "1|..." is accepted, while "0|..." or an empty reply (split gives
				// [""]) yields 0.
				if ("1".equals(strResult.split("\\|")[0])) {
					LoginActivity.mUser = session_user;
				} else
					result = 0; // 服务器拒绝了保存的帐号密码
			} else
				result = -2;
		}
		return result;
	}
}

/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): a plain stand-in. There is no WeChat
 * here, so registering the app always fails.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return false;
			}
		};
	}
}

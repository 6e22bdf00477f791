/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service that no
 * registry here serves in this form: a plain stand-in.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);
}

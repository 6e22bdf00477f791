/*
 * Same as App1 but with its own layout and page index 2, which is appended to the posted login
 * form.
 */
package com.dratavio.lyapp;

/**
 * 应用中心第2个应用：服务器 WebForApp/login.jsp 的第2页，页面交互同 App3
 */
public class App2 extends App3 {
	@Override
	protected int layoutId() {
		return R.layout.app2;
	}

	@Override
	protected String page() {
		return "WebForApp/login.jsp";
	}

	@Override
	protected String pageIndex() {
		return "&pageIndex=2";
	}
}

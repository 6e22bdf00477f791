/*
 * Points the shared App3 web screen at login.jsp and asks the server for page 1 through the
 * pageIndex parameter.
 */
package com.dratavio.lyapp;

/**
 * 应用中心第1个应用：服务器 WebForApp/login.jsp 的第1页，页面交互同 App3
 */
public class App1 extends App3 {
	@Override
	protected int layoutId() {
		return R.layout.app1;
	}

	@Override
	protected String page() {
		return "WebForApp/login.jsp";
	}

	@Override
	protected String pageIndex() {
		return "&pageIndex=1";
	}
}

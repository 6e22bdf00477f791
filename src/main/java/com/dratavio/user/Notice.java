/*
 * Plain bean for one notice; WebServices.getNoticeList passes Notice.class to
 * ReflectSoapObject.reflect to build the home list from the SOAP answer.
 */
package com.dratavio.user;

/**
 * 公告，type 0-3 对应首页图标及 App1-App4
 */
public class Notice {
	private int id;
	private int type;
	private String title;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

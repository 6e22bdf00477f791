/*
 * Plain bean for one questionnaire. Every accessor just reads or writes its field, so values
 * arrive unchecked, ints default to 0 and strings to null. Accessor names follow the field names
 * exactly, underscores and spellings included, as in getCreate_teacher and getDiscribe.
 */
package com.dratavio.user;

/**
 * 调查问卷（t_questionnaire 表一行）
 */
public class Questionnaire {
	private int id;
	private String title;
	private String discribe;
	private String createtime;
	private int state;
	private String remark;
	private int create_teacher;
	/**
	 * An int rather than a boolean; no range of values is enforced here.
	 */
	private int anonymousFlag;
	/**
	 * Stored like any other string; nothing here computes or checks it.
	 */
	private String md5;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDiscribe() {
		return discribe;
	}

	public void setDiscribe(String discribe) {
		this.discribe = discribe;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getCreate_teacher() {
		return create_teacher;
	}

	public void setCreate_teacher(int create_teacher) {
		this.create_teacher = create_teacher;
	}

	public int getAnonymousFlag() {
		return anonymousFlag;
	}

	public void setAnonymousFlag(int anonymousFlag) {
		this.anonymousFlag = anonymousFlag;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}

/*
 * Holds one user: login name and password, student details and role codes. LoginActivity.mUser
 * keeps the logged-in one, and the tests save such an object as row 1 through UserDataManager. The
 * constructors set only the name, the password and optionally the id; every other field stays null
 * until its setter runs.
 */
package com.dratavio.user;

/**
 * 本地保存的登录用户（UserDataManager 的 users 表一行）
 */
public class UserData {
	private int userId;
	private String userName;
	private String userPwd;
	private String stu_name;
	private String stu_id;
	private String stu_class;
	private String stu_department;
	private String user_type;		// 用户的全部角色代码，以;分隔
	private String current_type;	// 当前角色代码

	public UserData(String userName, String userPwd) {
		this.userName = userName;
		this.userPwd = userPwd;
	}

	/**
	 * Chains to the two-argument constructor and then adds the id; with that constructor alone,
	 * userId stays 0.
	 */
	public UserData(String userName, String userPwd, int userId) {
		this(userName, userPwd);
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getStu_name() {
		return stu_name;
	}

	public void setStu_name(String stu_name) {
		this.stu_name = stu_name;
	}

	public String getStu_id() {
		return stu_id;
	}

	public void setStu_id(String stu_id) {
		this.stu_id = stu_id;
	}

	public String getStu_class() {
		return stu_class;
	}

	public void setStu_class(String stu_class) {
		this.stu_class = stu_class;
	}

	public String getStu_department() {
		return stu_department;
	}

	public void setStu_department(String stu_department) {
		this.stu_department = stu_department;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getCurrent_type() {
		return current_type;
	}

	/**
	 * Holds one of the codes in user_type; after a login whose roles are 2;7;9, the tests see 7
	 * here.
	 */
	public void setCurrent_type(String current_type) {
		this.current_type = current_type;
	}
}

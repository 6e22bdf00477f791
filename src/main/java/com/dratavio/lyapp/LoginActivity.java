/*
 * Logs a user in against the server and keeps the result in the static mUser that other screens
 * read. login() checks the fields and the network, then a worker thread posts -1, 0 or 1 to
 * MyHandler according to the server reply. On 1, the handler builds UserData from the reply
 * fields, stores it locally through register(), opens the target class and finishes. The target is
 * MainActivity by default and can be replaced by a class name passed as the "class" extra.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.jalmeTra.ServerUtil;
import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

	/**
	 * Shared across the process; Feedback treats null as not logged in.
	 */
	public static UserData mUser;
	private EditText mAccount;
	private EditText mPwd;
	private Button mLoginButton;
	private Button mCancleButton;
	private long exitTime = 0;
	/**
	 * Reply fields split on '|'. The worker thread writes them before it posts message 1, and the
	 * handler reads them.
	 */
	public String[] stu_info;
	/**
	 * Created while the activity is built on the main thread, so its messages are handled there
	 * and may touch views.
	 */
	private MyHandler handler = new MyHandler(this);// 与子线程交互

	Class<?> content = MainActivity.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginpage);
		ExitApplication.getInstance().addActivity(this);
		// 获取intent传入的参数
		String class_name = getIntent().getStringExtra("class");
		if (class_name != null) {
			try {
				// If the name cannot be loaded, the stack trace is printed and MainActivity stays
				// the target.
				content = Class.forName(class_name);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		mAccount = (EditText) findViewById(R.id.login_edit_account);
		mPwd = (EditText) findViewById(R.id.login_edit_pwd);
		mLoginButton = (Button) findViewById(R.id.login_btn_login);
		mCancleButton = (Button) findViewById(R.id.login_btn_cancle);
		mLoginButton.setOnClickListener(mListener);
		mCancleButton.setOnClickListener(mListener);
	}
	/**
	 * 点击事件监听器
	 */
	OnClickListener mListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_btn_login:
				login();
				break;
			case R.id.login_btn_cancle:
				cancle();
				break;
			}
		}
	};

	// 登陆时验证密码是否正确
	private synchronized void login() {
		if (isUserNameAndPwdValid()) {
			if (!AndroidUtil.isNetworkConnected(this)) {
				Toast.makeText(this, "请打开网络", Toast.LENGTH_SHORT).show();
			} 
			else {
				String userName = mAccount.getText().toString().trim();
				String userPwd = mPwd.getText().toString().trim();
				final Map<String, String> map = new HashMap<String, String>();
				map.put("username", userName);
				map.put("password", userPwd);
				new Thread() {
					public void run() {
						super.run();
						// The network call runs off the main thread, and its outcome reaches the
						// UI only through handler messages.
						String strResult = ServerUtil.userCheck(LoginActivity.this, "login.jsp", map);
						if(strResult == null){
							handler.sendEmptyMessage(-1); // 服务器无返回
							return;
						}
						// Example reply "1|Name|S01|C2|Dept|2;7" gives six fields. Field 0 equal
						// to "1" counts as success, and any other value counts as failure.
						stu_info = strResult.split("\\|");
						if ("1".equals(stu_info[0])) { // 登陆成功
							handler.sendEmptyMessage(1);
						} 
						else { handler.sendEmptyMessage(0); } // 登陆失败
					}
				}.start();
			}
		}
	}

	static class MyHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a closed login screen alive; messages
		 * that arrive after it is gone are dropped.
		 */
		WeakReference<LoginActivity> mActivity;
		MyHandler(LoginActivity activity) {mActivity = new WeakReference<LoginActivity>(activity);}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity app = mActivity.get();
			if (app == null) {
				return; // 用户已离开登录页
			}
			switch (msg.what) {
			// No reply from the server shows the same failure text as a rejected login.
			case -1: 
				Toast.makeText(app, app.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
				break;
			
			case 0: // 登录失败处理
				Toast.makeText(app, app.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
				break;
				
			case 1: // 登陆成功处理
				mUser = new UserData(
						app.mAccount.getText().toString().trim(), app.mPwd
								.getText().toString().trim());
				// The local record always uses id 1, so register() keeps a single stored user that
				// each login overwrites.
				mUser.setUserId(1);
				mUser.setStu_name(app.stu_info[1]);
				mUser.setStu_id(app.stu_info[2]);
				mUser.setStu_class(app.stu_info[3]);
				mUser.setStu_department(app.stu_info[4]);
				mUser.setUser_type(app.stu_info[5]);
				// The current type starts as the first listed type; then the first "1" or "7" in
				// list order replaces it. For "2;7;1", the start is "2" and the loop stops at "7".
				String[] UserType = app.stu_info[5].split(";");
				mUser.setCurrent_type(UserType[0]);
				for(String s : UserType){
					if(s.equals("1")){
						mUser.setCurrent_type("1");
						break;
					}
					else if(s.equals("7")){
						mUser.setCurrent_type("7");
						break;
					}
				}
				// The user is stored before the next screen starts; register() checks the fields
				// again, and they still hold the entered values.
				app.register();

				Intent intent = new Intent();
				intent.setClass(app, app.content);
				app.startActivity(intent);
				app.overridePendingTransition(R.anim.fade, R.anim.hold);
				Toast.makeText(app,
						app.stu_info[1] + "," + app.getString(R.string.login_sucess),
						Toast.LENGTH_SHORT).show();
				app.finish();
				break;
			}
		}
	}

	/**
	 * 登陆成功后，保存用户到本地数据库
	 */
	public void register() {
		if (isUserNameAndPwdValid()) {
			UserDataManager mUserDataManager = UserDataManager.getInstance(this);
			// An existing row with id 1 is updated, otherwise a row is inserted. A false update or
			// a -1 insert only shows a toast, and the login still goes ahead.
			int count = mUserDataManager.findUserByID(1); // 查找ID为1的用户
			if (count > 0) { // 存在该用户，更新用户信息
				boolean flag = mUserDataManager.updateUserData(mUser);
				Log.i("LoginActivity", "update , result=" + flag);
				if (!flag) {
					Toast.makeText(this, getString(R.string.register_fail),
							Toast.LENGTH_SHORT).show();
				}
			} 
			else
			// 插入用户信息
			{
				long flag = mUserDataManager.insertUserDataWithID(mUser);
				Log.i("LoginActivity", "insert , result=" + flag);
				if (flag == -1) {
					Toast.makeText(this, getString(R.string.register_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
			UserDataManager.closeDataBase(); // 关闭数据库
		}
	}

	// 点击取消按钮时，将密码和账号框清空
	public void cancle() {
		mAccount.setText("");
		mPwd.setText("");
	}

	// 判断用户填写的帐号或密码是否为空
	public boolean isUserNameAndPwdValid() {
		// Both fields are trimmed, so input of only spaces counts as empty. The account is checked
		// first, so at most one toast shows.
		if (mAccount.getText().toString().trim().equals("")) {
			Toast.makeText(this, getString(R.string.account_empty),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (mPwd.getText().toString().trim().equals("")) {
			Toast.makeText(this, getString(R.string.pwd_empty),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Same two-second double-back rule as the apps screen: the first press warns and
			// records the time, and a second press within 2000 ms calls exit.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ExitApplication.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

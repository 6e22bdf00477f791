/*
 * Hosts the settings screen: a PreferenceFragment with items for changing role, feedback, checking
 * for updates, changing password, logging in or out, and exiting, plus a bottom bar that jumps to
 * the home or applications screen. Changing role starts SelectTypeActivity for a result.
 * onActivityResult then writes the chosen code into the shared LoginActivity.mUser, the role
 * item's summary and the local store through UserDataManager. A password change runs on a worker
 * thread and posts the server's integer reply to MyHandler on the UI thread, which shows a toast.
 * Exiting happens through ExitApplication, either from the exit item or from two back presses
 * within two seconds.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeTra.ServerUtil;
import com.jalmeTra.UpdateApp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dratavio.user.UserDataManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Setups extends Activity {
	/**
	 * This request code is used by setTypeClick and checked in onActivityResult.
	 */
	public static final int SELECT_USER_TYPE = 0;				//用户角色
	private LinearLayout apps_img_bn_layout;					// 页面底部应用按钮
	private LinearLayout home_img_bn_Layout;					// 页面底部首页按钮
	private LinearLayout setups_img_bn_layout;					// 页面底部设置按钮
	public boolean confirmPass =false;
	private Settings settings;
	private TextView user_view;		
	/**
	 * Starts at 0, so the first back press always counts as older than two seconds and only shows
	 * the hint toast.
	 */
	private long exitTime = 0;   // 退出时间
	
	private IWXAPI api;
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 									// 设置无标题栏
		// Settings is an inner class that the framework cannot rebuild from saved state; a new one
		// replaces it below on every create, so the old fragments are not restored.
		super.onCreate(null);
		setContentView(R.layout.setups_layout);
		settings = new Settings();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// The fragment is placed in the android.R.id.list container of setups_layout.
		fragmentTransaction.replace(android.R.id.list, settings);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		
		ExitApplication.getInstance().addActivity(this); 
		
		// The third argument false turns off signature checking when creating the WeChat API
		// object.
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		
		home_img_bn_Layout = (LinearLayout) this.findViewById(R.id.bottom_home_layout_ly);
		home_img_bn_Layout.setOnClickListener(clickListener_home);
		
		apps_img_bn_layout = (LinearLayout)this.findViewById(R.id.bottom_style_layout_ly);
		apps_img_bn_layout.setOnClickListener(clickListener_style);
		
		setups_img_bn_layout = (LinearLayout)this.findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_show);
		// This screen is the settings tab, so its bottom bar item starts highlighted.
		setups_img_bn_layout.setSelected(true);
		
		user_view = (TextView) this.findViewById(R.id.user_name);
		// When no user is logged in, the name label keeps its layout text.
		if (LoginActivity.mUser != null) {
			user_view.setText("当前登录用户："+ LoginActivity.mUser.getStu_name());
		}
	}

	// 打开角色选择界面，结果在onActivityResult中处理
	private Preference.OnPreferenceClickListener setTypeClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Setups.this, SelectTypeActivity.class);
			Setups.this.startActivityForResult(intent, SELECT_USER_TYPE);
			// Returning false lets the preference's default click handling run as well.
			return false;
		}
	};

	// 点击首页按钮，跳转到首页
	private View.OnClickListener clickListener_home = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The highlight moves to the home tab for the transition and is set back to settings
			// before this activity finishes.
			home_img_bn_Layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
			Intent intent = new Intent();
			intent.setClass(Setups.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			home_img_bn_Layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);
			// Finishing keeps only the target screen on the stack when moving between tabs.
			finish();
		}
	};

	// 点击应用按钮，跳转到应用页面
	private View.OnClickListener clickListener_style = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
			Intent intent = new Intent();
			intent.setClass(Setups.this, Applications.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);
			finish();
		}
	};

	
	// 点击设置按钮，仅更新选中状态
	private View.OnClickListener clickListener_show = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);
		}
	};
	
	//处理按更改角色按钮款的返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a role picked in SelectTypeActivity, which always attaches the "user_type"
		// extra with RESULT_OK, so data is present here.
		if (requestCode == SELECT_USER_TYPE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String user_type = bundle.getString("user_type");
			// The summary shows the role name; for example, code "2" displays the name mapped to
			// key "2" in userRoleInfo.
			settings.setType.setSummary(SplashActivity.userRoleInfo.get(user_type));
			LoginActivity.mUser.setCurrent_type(user_type);
			UserDataManager mUserDataManager = UserDataManager
					.getInstance(this);
			// The new current role is saved locally, and the database is closed straight after.
			mUserDataManager.updateUserData(LoginActivity.mUser);
			UserDataManager.closeDataBase();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 连续按两次返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, a first press at t and a second at t+1500 ms exits, since 1500 is not
			// above 2000. A second press at t+2500 shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ExitApplication.getInstance().exit();
			}
			// Returning true consumes the back key, so the default back handling never runs on
			// this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		this.finish();
		super.onDestroy();
	}
	
	/**
	 * The static class with a WeakReference stops queued replies from holding a destroyed Setups
	 * in memory.
	 */
	static class MyHandler extends Handler {    //静態的Handler能避免警告
	    WeakReference<Setups> mActivity;  
	    MyHandler(Setups activity) {  
	        mActivity = new WeakReference<Setups>(activity);  
	    }  
	    public void handleMessage(Message msg) { 
	    	if (mActivity.get() == null) {
	    		return; // the user left before the reply
	    	}
	    	// The worker thread's result arrives in what: 1 means success, 0 means a wrong old
	    	// password, and anything else, including the -1 used for a missing or non-numeric
	    	// reply, means a generic failure.
	    	int result = msg.what;
	    	if (result == 1) {
	    		Toast.makeText(mActivity.get(), "密码修改成功", Toast.LENGTH_SHORT).show();
	    	} else if (result == 0) {  
	    		Toast.makeText(mActivity.get(), "原密码错误", Toast.LENGTH_SHORT).show();
	    	} else {
	    		Toast.makeText(mActivity.get(), "密码修改失败，请重试", Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread, where toasts can be shown.
	 */
	Handler handler = new MyHandler(this);

	/**
	 * A non-static inner class, so finish, overridePendingTransition, setTypeClick and the bottom
	 * bar fields resolve to the enclosing Setups.
	 */
	class Settings extends PreferenceFragment {
		/**
		 * Public because Setups.onActivityResult updates its summary after a role change.
		 */
		public Preference setType;													//选择角色
		private Preference feedback;												//反馈意见
		private Preference checkUpdate;												//更新软件
		private Preference changePass;												//修改密码
		private Preference exit;													//退出软件
		private Preference login_out;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// 导入setting.xml界面，仅现实一些设置选项，具体操作在下面实现
			addPreferencesFromResource(R.xml.setting);

			// Each key must exist in R.xml.setting; findPreference returns null for a missing key,
			// and the setter on the next line would then fail.
			changePass = findPreference("changePass");
			changePass.setOnPreferenceClickListener(changePassClick);
			setType = findPreference("setType");
			// Logged out, the role item gets no summary and no listener, so the role picker, which
			// reads mUser, cannot be opened.
			if (LoginActivity.mUser != null) {
				setType.setSummary(SplashActivity.userRoleInfo.get(LoginActivity.mUser.getCurrent_type()));
				setType.setOnPreferenceClickListener(setTypeClick);	
			}
			feedback = findPreference("feedback");
			feedback.setOnPreferenceClickListener(feedbackClick);
			checkUpdate = findPreference("checkUpdate");
			checkUpdate.setOnPreferenceClickListener(updateClick);
			login_out = findPreference("login_out");
			// The same listener serves both titles: logged out, it still goes through the logout
			// steps and opens LoginActivity.
			if (LoginActivity.mUser == null) {
				login_out.setTitle("用户登录");
			}
			login_out.setOnPreferenceClickListener(login_outClick);
			exit = findPreference("exit");
			exit.setOnPreferenceClickListener(exitClick);
		}

		private Preference.OnPreferenceClickListener feedbackClick = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setClass(Setups.this, Feedback.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				home_img_bn_Layout.setSelected(false);
				setups_img_bn_layout.setSelected(true);
				finish();
				return false;
			}
		};

		private Preference.OnPreferenceClickListener login_outClick = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UserDataManager.getInstance(Setups.this).deleteUserData(1);
				UserDataManager.closeDataBase();
				// Clearing the shared user makes the screens that check mUser for null treat the
				// session as logged out.
				LoginActivity.mUser = null;
				Intent intent = new Intent();
				intent.setClass(Setups.this, LoginActivity.class);
				startActivity(intent);
				finish();
				return false;
			}
		};

		private Preference.OnPreferenceClickListener updateClick = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UpdateApp up = new UpdateApp();
				up.update(Setups.this);
				return false;
			}
		};
		
		private Preference.OnPreferenceClickListener changePassClick = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without a logged-in user there is no id or role to send, so only a toast is
				// shown.
				if (LoginActivity.mUser == null) {
					Toast.makeText(Setups.this, "未登录。", Toast.LENGTH_SHORT).show();
				} else {
					final View textEntryView = LayoutInflater.from(Setups.this).inflate(
							R.layout.password_change_dialog, null);
					AlertDialog.Builder ad = new AlertDialog.Builder(Setups.this);
					ad.setTitle("密码修改:");
					ad.setIcon(android.R.drawable.ic_dialog_info);
					ad.setView(textEntryView);
					ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						// 添加"是"按钮,对话框点击确定执行事件
						public void onClick(DialogInterface dialog, int which) {
							final String pwOld = ((EditText) textEntryView
									.findViewById(R.id.pwOld)).getText().toString();
							final String pwNew = ((EditText) textEntryView
									.findViewById(R.id.pwNew)).getText().toString();
							String pwCheck = ((EditText) textEntryView
									.findViewById(R.id.pwCheck)).getText().toString();
							// Checks run in order: all three fields filled, no single quote, new
							// password equal to its confirmation, then new password different from
							// the old one. The first failure shows a toast and returns, and the
							// dialog closes anyway because AlertDialog buttons dismiss it.
							if (!pwOld.equals("") && !pwNew.equals("") && !pwCheck.equals("")) {
								if (pwOld.contains("'") || pwNew.contains("'") ||pwCheck.contains("'")) {
									Toast.makeText(Setups.this, "密码不不能包含特殊字符",
											Toast.LENGTH_SHORT).show();
									return;
								} else if (!pwNew.equals(pwCheck)) {
									Toast.makeText(Setups.this, "两次输入的新密码不一致",
											Toast.LENGTH_SHORT).show();
									return;
								} else if (pwNew.equals(pwOld)) {
									Toast.makeText(Setups.this, "新密码不能与老密码相同",
											Toast.LENGTH_SHORT).show();
									return;
								} else {
									// The server call runs off the UI thread, and its result
									// reaches the UI only through handler.
									new Thread() {
										public void run() {
											Map<String, String> map = new HashMap<String, String>();
											map.put("id", LoginActivity.mUser.getStu_id());
											// The user's current role is sent as "purview"
											// together with the id and both passwords.
											map.put("purview", LoginActivity.mUser.getCurrent_type());
											map.put("password_old", pwOld);
											map.put("password_new", pwNew);
											String strResult = ServerUtil.userCheck(
													Setups.this,
													"WebForApp/passwordChange.jsp",
													map);
											if (strResult == null) {
												// A null reply from ServerUtil is treated like a
												// failure code, so the user still gets the retry
												// toast.
												strResult = "-1";
											}
											int result;
											try {
												result = Integer.parseInt(strResult);
											} catch (NumberFormatException e) {
												result = -1; // a reply that is not an integer is a failure too
											}
											// The parsed code travels in what; for example, a
											// reply of "1" becomes what 1 and the success toast.
											Setups.this.handler.sendEmptyMessage(result);
										}
									}.start();	
								}
							} else {
								Toast.makeText(Setups.this, "密码不为空", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});

					ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// 对话框点击取消执行事件
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ad.show();
				}
				return false;
			}
		};

		private Preference.OnPreferenceClickListener exitClick = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Leaves the app through ExitApplication, the same path that the second back press
				// uses.
				ExitApplication.getInstance().exit();
				return false;
			}
		};
	}
}

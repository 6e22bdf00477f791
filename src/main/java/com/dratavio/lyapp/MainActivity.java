/*
 * Shows the home screen's notice list and bottom navigation bar. onCreate first fills the list
 * with a "please wait" row. When a network is connected, it then runs a one-time update check and
 * starts login_thread, which reads the stored user and either shows a "not logged in" row or asks
 * WebServices for the notice list. Every list change goes through updateUi, so createNoticeItem
 * rebuilds the adapter on the main thread from the current list field.
 */
package com.dratavio.lyapp;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.jalmeTra.UpdateApp;
import com.jalmeTra.WebServices;
import com.dratavio.user.Notice;
import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面Activity
 * 
 */
public class MainActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	public static final String strUrl = LYApplication.serverUrl + "version.xml";
	public static final String apkUrl = LYApplication.serverUrl+"download";
	public static final String apkDownload = LYApplication.serverUrl+"LYApp.apk";
	/**
	 * Static, so the update check in onCreate runs once per process rather than once per
	 * MainActivity instance; later recreations of this screen skip it.
	 */
	private static boolean ifupdate = true;
	
	/** 双击返回键退出计时 */
	private long exitTime = 0;
	
	private ImageView picture;
	
	/**
	 * One icon per notice type; createNoticeItem indexes this array by Notice.getType(), so types
	 * must lie in 0 to 3.
	 */
	private static final int[] resId = {
			R.drawable.icon_gonggao, R.drawable.icon_suzhi,
			R.drawable.icon_shixi, R.drawable.icon_kaoqin };

	private List<Object> list = new ArrayList<Object>();
	private ListView listView;
	private Handler handler;
	private LinearLayout home_img_bn_Layout;
	private LinearLayout apps_img_bn_layout;
	private LinearLayout setups_img_bn_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_activity);

		ExitApplication.getInstance().addActivity(this);//添加到Activity容器中便于关闭程序

		// The handler must exist before updateNoticeItem_wait runs, since that calls updateUi,
		// which posts through it; created here in onCreate, it posts to the main thread.
		handler = new Handler();
		updateNoticeItem_wait();

		home_img_bn_Layout = (LinearLayout) findViewById(R.id.bottom_home_layout_ly);
		home_img_bn_Layout.setSelected(true);
		home_img_bn_Layout.setOnClickListener(clickListener_home);

		apps_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_style_layout_ly);
		apps_img_bn_layout.setOnClickListener(clickListener_style);

		setups_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_show);

		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		mDisplay.getSize(size);
		int w = size.x;
		int h = size.y;
		
		picture = (ImageView)findViewById(R.id.sch_picture);
		// The image spans the full screen width, and its height is 38.2% of the screen height
		// minus 120 px; on a 1080×1920 screen that is (1920−120)×382/1000 = 687 px.
		picture.setLayoutParams(new LinearLayout.LayoutParams(w, ((h-120)*382)/1000));
		
		listView = getListView();
		listView.setOnItemClickListener(this);//设置监听

		// Without a network neither the update check nor the login thread runs, so the list keeps
		// the "please wait" row.
		if (AndroidUtil.isNetworkConnected(this)) {
			if (ifupdate) {
				UpdateApp up = new UpdateApp();
				up.update(this);
				ifupdate = false;
			}
			login_thread.start();
		}
	}

	/**
	 * View.OnClickListener home_img_bn_Layout单击监听器
	 */
	private View.OnClickListener clickListener_home = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			home_img_bn_Layout.setSelected(true);
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(false);

		}

	};

	/**
	 * View.OnClickListener apps_img_bn_layout单击监听器
	 */
	private View.OnClickListener clickListener_style = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);

			Intent intent = new Intent();
			intent.setClass(MainActivity.this, Applications.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			
			home_img_bn_Layout.setSelected(true);
			apps_img_bn_layout.setSelected(false);
			
			finish();
		}
	};
	
	/**
	 * View.OnClickListener setups_img_bn_layout单击监听器
	 */
	private View.OnClickListener clickListener_show = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			home_img_bn_Layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);

			Intent intent = new Intent();
			intent.setClass(MainActivity.this, Setups.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			
			home_img_bn_Layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
			
			finish();
		}
	};

	/**
	 * 更新ListView状态
	 */
	private void updateUi() {
		// The worker thread only hands runnableUpdateUi to the handler, so the adapter is rebuilt
		// on the main thread whichever thread called updateUi.
		new Thread() {
			public void run() {
				handler.post(runnableUpdateUi);
			}
		}.start();
	}

	/**
	 * 用户未登录状态下的列表
	 */
	private void updateNoticeItem_login() {
		// Runs on the login thread: a new list is filled, not the one the UI may be showing.
		List<Object> list = new ArrayList<Object>();

		Notice not_wait = new Notice();
		not_wait.setType(0);
		not_wait.setId(0);
		not_wait.setTitle("未登录");
		not_wait.setContent("未登录之前不能查看相关公告。");
		list.add(not_wait);
		// Id 0 marks this row as the one that opens LoginActivity when tapped in onItemClick.
		this.list = list;
		updateUi();
	}

	/**
	 * 数据加载状态下的提示
	 */
	private void updateNoticeItem_wait() {
		// Clears the shared list in place and adds one row with id -1, which onItemClick ignores.
		if (list != null)
			list.clear();

		Notice not_wait = new Notice();
		not_wait.setType(0);
		not_wait.setId(-1);
		not_wait.setTitle("请稍等...");
		not_wait.setContent("正在查询您的相关公告。");
		list.add(not_wait);
		updateUi();
	}

	/**
	 * 如果没有公告则加载“无公告”数据
	 */
	private void updateNoticeItem() {
		// A null or empty list, such as an empty result passed to setList, is replaced by a single
		// "no notices" row with id -1.
		if (list == null || list.size() == 0) {
			list = new ArrayList<Object>();
			Notice not = new Notice();
			not.setType(0);
			not.setId(-1);
			not.setTitle("无公告");
			not.setContent("没有找到关于您的相关公告");
			list.add(not);
		}
		updateUi();
	}

	/**
	 * 设置数据成员
	 * @param list
	 */
	public void setList(List<Object> list) {
		this.list = list;
		updateNoticeItem();
	}

	/**
	 * 创建列表的所有item
	 * @param list
	 */
	private void createNoticeItem(List<?> list) {
		if (list != null) {
			List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
			for (Object noticeObj : list) {
				Notice notice = (Notice) noticeObj;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("icon", resId[notice.getType()]);
				map.put("TextTitle", notice.getTitle());
				map.put("TextContent", notice.getContent());
				lists.add(map);
			}
			SimpleAdapter adapter = new SimpleAdapter(this, lists,
					R.layout.list_view_row, new String[] { "icon", "TextTitle",
							"TextContent" }, new int[] { R.id.icon,
							R.id.TextTitle, R.id.TextContent });
			setListAdapter(adapter);
		}
	}

	/**
	 * item点击监听事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dispatch by id: positive ids are real notices and open through redirect, 0 is the login
		// row, and negative ids (the wait and no-notice rows) do nothing.
		Notice notic = (Notice) list.get(position);
		if (notic.getId() > 0)
			redirect(notic);
		else {
			if (notic.getId() == 0) {
				Intent intent = new Intent();
				intent.putExtra("class", "com.dratavio.lyapp.MainActivity");
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 跳转至响应公告页面
	 * @param notice
	 */
	private void redirect(Notice notice) {
		Intent intent = new Intent();
		intent.putExtra("id", String.valueOf(notice.getId()));
		// The notice type picks the detail screen, with 0 to 3 mapping to App1 to App4; the notice
		// id travels as a string extra named "id".
		if (notice.getType() == 0)
			intent.setClass(this, App1.class);
		if (notice.getType() == 1)
			intent.setClass(this, App2.class);
		if (notice.getType() == 2)
			intent.setClass(this, App3.class);
		if (notice.getType() == 3)
			intent.setClass(this, App4.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 登陆：Activity启动时从本地数据库读取用户数据自动登陆。
	 */
	Thread login_thread = new Thread() {
		// Reads the user with id 1 from the local database and closes the database before choosing
		// a path. An absent user, or a null or empty user name, counts as not logged in; otherwise
		// the user is stored in LoginActivity.mUser before the notice list is requested.
		public void run() {
			// 登陆以后将用户的基本数据加载用于后面的所有操作。
			UserData session_user = UserDataManager.getInstance(
					MainActivity.this).getUserByID(1);// 本地数据库登陆
			UserDataManager.closeDataBase();
			// 如果用户数据为空则显示未登陆状态，用户能看到的主要是公告数据。
			if (session_user == null || session_user.getUserName() == null || session_user.getUserName().equals(""))
				updateNoticeItem_login();
			else {
				LoginActivity.mUser = session_user;
				WebServices.getInstance(MainActivity.this).getNoticeList();
			}
		}
	};
	
	Runnable runnableUpdateUi = new Runnable() {
		public void run() {
			createNoticeItem(list);
		}
	};

	/**
	 * 捕获返回键,退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses within 2000 ms exit through ExitApplication, and because exitTime
			// starts at 0 the first press only shows the toast. For example, presses at t and
			// t+1500 ms exit, while presses at t and t+2500 ms each show the toast.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				ExitApplication.getInstance().exit();//关闭容器中所有Activity退出程序
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the application-centre screen: a bottom tab bar of three layouts and four app tiles, each
 * wired to a click listener in onCreate. The home and settings tabs, and every tile, start another
 * activity with a transition and then finish this one, so this screen does not stay behind it. The
 * first tile checks the network type and may offer an offline questionnaire instead of its normal
 * screen. Back must be pressed twice within two seconds to call exit() on the shared
 * ExitApplication instance, which this activity joins when it is created.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;

/*
 * 应用中心
 */
public class Applications extends Activity {
	private LinearLayout app1, app2, app3, app4;
	private LinearLayout home_img_bn_Layout,apps_img_bn_layout;
	private LinearLayout setups_img_bn_layout;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	 * the first press always warns.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android does not accept window feature requests
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acitvity_layout);
		// Registers this activity with the shared ExitApplication instance whose exit() onKeyDown
		// calls.
		ExitApplication.getInstance().addActivity(this);
		// 绑定事件,home事件监听
		home_img_bn_Layout = (LinearLayout) findViewById(R.id.bottom_home_layout_ly);
		home_img_bn_Layout.setOnClickListener(clickListener_home);
		// style页事件
		apps_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_style_layout_ly);
		apps_img_bn_layout.setOnClickListener(clickListener_style);
		// This screen is the apps tab, so that tab starts out highlighted.
		apps_img_bn_layout.setSelected(true);
		// show页事件，绑定事件,设置界面切换的event
		setups_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_show);

		app1 = (LinearLayout) findViewById(R.id.app1);
		app1.setOnClickListener(app1_click);

		app2 = (LinearLayout) findViewById(R.id.app2);
		app2.setOnClickListener(app2_click);

		app3 = (LinearLayout) findViewById(R.id.app3);
		app3.setOnClickListener(app3_click);
		
		app4 = (LinearLayout) findViewById(R.id.app4);
		app4.setOnClickListener(app4_click);

	}

	/***** ONCLICK 事件相关处理 *****/
	// 首页
	private OnClickListener clickListener_home = new OnClickListener() {
		public void onClick(View v) {
			// Highlights home while MainActivity starts, then puts the highlight back on the apps
			// tab before this activity finishes.
			home_img_bn_Layout.setSelected(true);
			apps_img_bn_layout.setSelected(false);
			Intent intent = new Intent();
			intent.setClass(Applications.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);
			finish();
		}
	};

	// 应用界面切换的
	private OnClickListener clickListener_style = new OnClickListener() {
		public void onClick(View v) {
			// Already on this screen, so only the highlights change and no activity is started.
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
		}
	};

	// 设置界面切换的
	private OnClickListener clickListener_show = new OnClickListener() {
		public void onClick(View v) {
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);

			Intent intent = new Intent();
			intent.setClass(Applications.this, Setups.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);

			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
			finish();
		}
	};

	// 非WiFi时可选择离线问卷
	private OnClickListener app1_click = new OnClickListener() {
		public void onClick(View v) {
			// Any state other than exactly "WiFi", such as mobile data or no connection, leads to
			// the dialog. Its positive button opens the offline QuestionnaireActivity, and its
			// negative button continues to App1, as the WiFi branch does.
			if(!AndroidUtil.getNetworkState(Applications.this).equals("WiFi")){
				new AlertDialog.Builder(Applications.this).setTitle("开启离线问卷").
				setMessage("是否开启离线问卷模式？(问卷数据需要手动上传)").
				setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(Applications.this, QuestionnaireActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_in, R.anim.hold);
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(Applications.this, App1.class);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_in, R.anim.hold);
						finish();
					}
				}).create().show();
			}
			else{
				Intent intent = new Intent();
				intent.setClass(Applications.this, App1.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.hold);
				finish();
			}
		}
	};
	/**
	 * The other tiles make no check and open their activity directly with the zoom transition.
	 */
	private OnClickListener app2_click = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Applications.this, App2.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			finish();
		}
	};
	private OnClickListener app3_click = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Applications.this, App3.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			finish();
		}
	};
	private OnClickListener app4_click = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Applications.this, App4.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Worked case: exitTime starts at 0, so the first press shows the toast and records
			// the time t. A second press before t + 2000 ms calls exit; a later press warns again
			// and resets t.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ExitApplication.getInstance().exit();
			}
			// The back event is consumed in both branches, so the default back handling never runs
			// on this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.finish();
		super.onDestroy();
	}

}

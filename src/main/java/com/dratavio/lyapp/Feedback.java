/*
 * Shows the server's feedback page in a WebView for the logged-in user, with a progress bar and
 * percentage text that hide once loading reaches 100. onCreate sets up the WebView, its chrome and
 * view clients and a JavaScript bridge named "android", then checks LoginActivity.mUser. Without a
 * user it goes to Setups when offline, or to LoginActivity with this class name so the login
 * returns here. With a user it loads the page. The back button, hardware back and the page's
 * backToApp call all open Setups and finish this activity.
 */
package com.dratavio.lyapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.dratavio.user.UserData;

public class Feedback extends Activity {
	private WebView webView = null;
	private ImageButton button_back = null;
	private UserData mUser; // 用户信息
	private TextView textView;
	private ProgressBar progressBar;
	private DisplayMetrics dm;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Requested after FEATURE_NO_TITLE, and both come before setContentView, as Android
		// requires for window features.
		getWindow().requestFeature(Window.FEATURE_PROGRESS); // 设置进度条的出现
		setContentView(R.layout.feedback);
		ExitApplication.getInstance().addActivity(this);
		button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(button_back_click);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持javascript打开窗口
		webSettings.setJavaScriptEnabled(true); // 启用js
		webView.requestFocus();
		dm = new DisplayMetrics();
		// Screen size in pixels is measured here so the page URL can pass screen_width and
		// screen_height.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		/***** 显示进度条 *****/
		textView = (TextView) findViewById(R.id.text_progress);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				// 加载完画面后取消显示进度条
				super.onProgressChanged(view, newProgress);

				/***** 进度条显示中状态 *****/
				textView.setText(newProgress + "%");
				textView.postInvalidate();
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				/***** 进度条显示完成状态 *****/
				if (newProgress == 100) {
					textView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.getContentHeight();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links under the configured server stay in the WebView. For example, serverUrl +
				// "feedback/x.jsp" loads here, while any other address is handed to an ACTION_VIEW
				// intent.
				if (url != null && url.startsWith(LYApplication.serverUrl)) {
					view.loadUrl(url);
					return true; // 说明是在程序内部处理
				}
				// 其他站点的链接交给系统浏览器打开
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When no app can handle the link, only a stack trace is printed and the
					// current page stays.
					e.printStackTrace();
				}
				// Returning true in both cases means the WebView never loads a URL by itself.
				return true;
			}

			// 报错时执行
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(Feedback.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});
		// 供网页js调用的接口
		webView.addJavascriptInterface(this, "android");
		
		// Static user set by LoginActivity after a successful login; it stays null until then in
		// this process.
		mUser = LoginActivity.mUser; // 获取用户信息
		/***** 未登录提示 *****/
		if (mUser == null) {
			if(!AndroidUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请打开网络", Toast.LENGTH_SHORT).show();
				backToApp();
			}
			else{
				Toast.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// LoginActivity loads this name with Class.forName and opens it after login in
				// place of MainActivity.
				intent.putExtra("class", "com.dratavio.lyapp.Feedback");
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
		/***** 已登录提示,加载网页 *****/
		else {
			// Only the user name is URL-encoded; the other values are appended as they are, giving
			// for example serverUrl + feedback/feedbackIndex.jsp?username=...&PURVIEWID=<current
			// type>&uuid=<STATE_UUID>&screen_width=1080&screen_height=1920&type=android.
			String URL = LYApplication.serverUrl 
				+ "feedback/feedbackIndex.jsp?username=" + Uri.encode(mUser.getUserName()) 
				+ "&PURVIEWID=" + mUser.getCurrent_type() 
				+"&uuid=" + LYApplication.STATE_UUID 
				+"&screen_width=" + dm.widthPixels 
				+"&screen_height=" + dm.heightPixels 
				+"&type=android";
			webView.loadUrl(URL); // 加载反馈网页
		}

	}

	/**
	 * 供网页js调用，弹出Toast提示。
	 * 只有带@JavascriptInterface注解的函数才能被js调用
	 */
	@JavascriptInterface
	public void alert(String message) {
		// Page script reaches this as android.alert(message) through the bridge registered in
		// onCreate.
		Toast.makeText(Feedback.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 跳转到设置界面，也供网页js调用
	 */
	@JavascriptInterface
	public void backToApp() {
		// Also used from onCreate when no user is logged in and the network is off; page script
		// reaches it as android.backToApp().
		Intent intent = new Intent();
		intent.setClass(Feedback.this, Setups.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}

	/***** ONCLICK 事件相关处理 *****/
	// 返回按钮
	private OnClickListener button_back_click = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Feedback.this, Setups.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back does the same as the on-screen back button: it opens Setups and finishes
		// this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(Feedback.this, Setups.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Hosts a server-rendered page in a full-screen WebView once a user is logged in, and builds a
 * bottom navigation bar and a back button around it. onCreate reads the static user from
 * LoginActivity and routes to one of three places: back to Applications when there is no network,
 * to LoginActivity when there is no user, or to a form POST of the user's credentials, PURVIEWID,
 * app version and screen size to LYApplication.serverUrl plus page(). The page talks back through
 * the "android" JavaScript bridge, which can show toasts, leave the screen and set isWritting.
 * While isWritting is set, the bottom bar asks for confirmation before it leaves. The back key and
 * the back button both hand control to the page's goBack() function.
 */
package com.dratavio.lyapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.dratavio.user.UserData;

public class App3 extends Activity{
	private ProgressBar progressBar;
	private TextView textView;
	private WebView webView=null;
	private LinearLayout home_img_bn_Layout;
	private LinearLayout apps_img_bn_layout;
	private LinearLayout setups_img_bn_layout;
	private DisplayMetrics dm;
	private ImageButton button_back=null;
	private UserData mUser;
	/**
	 * Set and cleared only by the page through setWritting/setNotWritting; while it is true, a
	 * bottom-bar tap shows a confirmation dialog instead of navigating at once.
	 */
	boolean isWritting=false;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, or the framework throws, so these
		// two calls cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId());
		ExitApplication.getInstance().addActivity(this);
		
		home_img_bn_Layout = (LinearLayout) findViewById(R.id.bottom_home_layout_ly);  
		home_img_bn_Layout.setOnClickListener(clickListener_view);
		apps_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_style_layout_ly);
		// The apps tab is only highlighted and gets no click listener, so tapping it does nothing
		// on this screen.
		apps_img_bn_layout.setSelected(true);
		setups_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_view);
		
		button_back=(ImageButton)findViewById(R.id.button_back);
		button_back.setOnClickListener(button_back_click);
		
		webView=(WebView)findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true); 
        webView.requestFocus();
        
        // The screen's pixel width and height are read once here and sent to the server as
        // screen_width and screen_height.
        dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        textView=(TextView)findViewById(R.id.text_progress);
		progressBar=(ProgressBar)findViewById(R.id.progress_bar);
        
		webView.getSettings().setAllowFileAccess(true);		
		webView.setWebChromeClient(new WebChromeClient(){		
			@Override     
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {      
				return super.onJsConfirm(view, url, message, result);   
			}			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);	
				// Progress runs from 0 to 100; at 100 the label and bar are set to GONE, and
				// nothing in this class makes them visible again.
				textView.setText(newProgress+"%");
				textView.postInvalidate();
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				if(newProgress==100){
					textView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}				
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				callback.invoke(origin, true, false);
			}
		});		
		webView.setWebViewClient(new WebViewClient(){ 
			@Override
			public void onPageFinished (WebView view, String url){
				super.onPageFinished(view, url);
				webView.getContentHeight();  
			}			
			@Override   
			public boolean shouldOverrideUrlLoading(WebView view, String url) {     
				view.loadUrl(url);    
				return true;   
			} 
			// This uses the older (errorCode, description, failingUrl) form of the error callback
			// and only shows the description in a toast.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(App3.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}			
		});
		
		// The page sees this activity as the global object "android"; from API 17 on, only methods
		// marked @JavascriptInterface can be called from it.
		webView.addJavascriptInterface(this, "android");        
        mUser=LoginActivity.mUser;
        if(mUser==null){
        	if(!AndroidUtil.isNetworkConnected(this)){
        		Toast.makeText(this, "请打开网络", Toast.LENGTH_SHORT).show();
        		backToApp();
        	}else{
        		Toast.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
        		Intent intent=new Intent();
				// The extra holds the runtime class name, so a subclass passes its own name rather
				// than App3.
				intent.putExtra("class", getClass().getName());
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				// finish() removes this screen from the back stack, so leaving login does not
				// return to a page with no user.
				finish();
        	}
			
		}else{
			// An "id" extra switches to loadUrl, which adds notRedirect=1 and the id; without it
			// the default form is posted.
			String redirectId=this.getIntent().getStringExtra("id");
			if(redirectId!=null){
				loadUrl(redirectId);
			}else{
	       		// Only the user name and password are URI-encoded; pageIndex() is appended right
	       		// after the PURVIEWID value, so with the default empty string the body reads
	       		// "...&PURVIEWID=<type>&version=...".
	       		webView.postUrl(LYApplication.serverUrl+
	    				page(),("username="+Uri.encode(mUser.getUserName())+
	    				"&password="+Uri.encode(mUser.getUserPwd())+"&PURVIEWID="+
	    				mUser.getCurrent_type()+pageIndex()+"&version="+SplashActivity.version+
	    				"&screen_width="+dm.widthPixels+"&screen_height="+dm.heightPixels
	    				+"&type=android").getBytes());
			}
			
		}
		
	}
	
	@JavascriptInterface
	public void alert(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@JavascriptInterface
	public void setWritting(){
		this.isWritting=true;
	}
	@JavascriptInterface
	public void setNotWritting(){
		this.isWritting=false;
	}
	@JavascriptInterface
	public void backToApp(){
		Intent intent2=new Intent();
		intent2.setClass(App3.this,Applications.class);
		startActivity(intent2);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}
	/** 底部按钮点击事件  */
	private OnClickListener clickListener_view = new OnClickListener() {
		public void onClick(final View v) {
			if(isWritting){
				new AlertDialog.Builder(App3.this)
				.setTitle("确定退出编辑吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is cleared before leaving, so the new screen starts with no
						// edit state held here.
						isWritting=false;
				    	forwordActivity(v.getId());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
			}else{
				forwordActivity(v.getId());
			}					
		}
	};
	/**
	 * The highlight is moved to the target tab and then moved back before finish(); an id other
	 * than the home or setups layout does nothing.
	 */
	private void forwordActivity(int view_id){
		switch(view_id){
		case R.id.bottom_home_layout_ly:
			home_img_bn_Layout.setSelected(true);
			apps_img_bn_layout.setSelected(false);
			Intent intent1=new Intent();
			intent1.setClass(App3.this,MainActivity.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);
			finish();
			break;
		case R.id.bottom_show_layout_ly:
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);
			Intent intent2=new Intent();
			intent2.setClass(App3.this,Setups.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);			
			finish();
			break;
		}
	}
	
	/** 后退点击事件  */
	private OnClickListener button_back_click = new OnClickListener() {
		public void onClick(View v) {
			// The back button does not navigate in Java; it runs the page's goBack() and leaves
			// the decision to the page.
			webView.loadUrl("javascript:goBack()");
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the activity never finishes from it
			// directly; only the page, through backToApp, can close it.
			webView.loadUrl("javascript:goBack()");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}		
	}
	/**
	 * Same body as the default POST in onCreate, plus notRedirect=1 and the id, which is appended
	 * without URI encoding.
	 */
	public void loadUrl(String id){
		webView.postUrl(LYApplication.serverUrl+
				page(),("username="+Uri.encode(mUser.getUserName())+
				"&password="+Uri.encode(mUser.getUserPwd())+"&PURVIEWID="+
				mUser.getCurrent_type()+pageIndex()+"&notRedirect=1" +
				"&id="+id+"&version="+SplashActivity.version+
				"&screen_width="+dm.widthPixels+"&screen_height="+dm.heightPixels
				+"&type=android").getBytes());
	}
	/** 页面布局、服务器页面及页面序号，App1、App2 沿用本类时各自提供 */
	protected int layoutId(){
		return R.layout.app3;
	}
	protected String page(){
		return "loginForMobile.jsp";
	}
	/**
	 * Any non-empty value must begin with "&", because it is joined directly to the PURVIEWID
	 * value in both POST bodies.
	 */
	protected String pageIndex(){
		return "";
	}
}

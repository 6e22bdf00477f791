/*
 * Shows a server page for pageIndex 4 in a full-screen WebView behind a login check, like the
 * other app screens, and adds three native services for the page: a date picker, an image upload
 * and pinch zoom. A date request from JavaScript fills mYear, mMonth and mDay, then sends a
 * message to a main-thread Handler. That Handler shows the MyDatePicker fragment, which reads
 * those fields, writes the chosen date back and calls the page's changeDate. upload_img starts
 * UploadMain for a result, and onActivityResult passes the returned file name to the page's
 * upload_img_success. onTouch counts the fingers on the WebView; with exactly two down, it posts a
 * zoomIn or zoomOut through handler each time their spacing changes by more than 75 pixels.
 */
package com.dratavio.lyapp;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.dratavio.user.UserData;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is its own touch listener for the WebView, which is how it sees pinch gestures.
 */
public class App4 extends FragmentActivity  implements OnTouchListener{
	private ProgressBar progressBar;
	private TextView textView;
	private WebView webView=null;
	private LinearLayout home_img_bn_Layout;
	private LinearLayout apps_img_bn_layout;
	private LinearLayout setups_img_bn_layout;
	private DisplayMetrics dm;
	/**
	 * Created in onCreate on the main thread, so the Runnables posted by zoomIn and zoomOut run on
	 * the UI thread.
	 */
	private Handler handler;
	private ImageButton button_back=null;
	public static final int TO_SELECT_PHOTO = 3;
	/**
	 * This date is shared by changeDate_click, MyDatePicker and updateDateDisplay; mMonth is
	 * 0-based, as in Calendar.
	 */
	private int mYear,mDay,mMonth;
	private static final int SHOW_DATAPICK=0;
	private UserData mUser;	
	/**
	 * oldDist is the finger spacing at the last zoom step or second touch, and mode counts the
	 * pointers currently down.
	 */
	private float oldDist = 0;
	private int mode = 0;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app4);
		ExitApplication.getInstance().addActivity(this);
		
		handler=new Handler();
		
		home_img_bn_Layout = (LinearLayout) findViewById(R.id.bottom_home_layout_ly);  
		home_img_bn_Layout.setOnClickListener(clickListener_home);
		apps_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_style_layout_ly);
		apps_img_bn_layout.setSelected(true);
		// This listener only moves the highlight, so the screen stays open.
		apps_img_bn_layout.setOnClickListener(clickListener_style);
		setups_img_bn_layout = (LinearLayout) findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_show);
		
		button_back=(ImageButton)findViewById(R.id.button_back);
		button_back.setOnClickListener(button_back_click);
		
		webView=(WebView)findViewById(R.id.webview);
		// onTouch always returns false, so the WebView still gets every touch event for scrolling
		// and taps.
		webView.setOnTouchListener(this);
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true); 
        webView.requestFocus();
        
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
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(App4.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}					
		});
		
		webView.addJavascriptInterface(this, "android");        
        mUser=LoginActivity.mUser;
        if(mUser==null){
        	
        	if(!AndroidUtil.isNetworkConnected(this)){
        		Toast.makeText(this, "请打开网络", Toast.LENGTH_SHORT).show();
        		backToApp();
        	}else{
        		Toast.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
        		Intent intent=new Intent();
				// Unlike App3, the class name is a fixed string here.
				intent.putExtra("class", "com.dratavio.lyapp.App4");
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				finish();
        	}
			
		}else{
			String redirectId=this.getIntent().getStringExtra("id");
			if(redirectId!=null){
				loadUrl(redirectId);
			}else{
	        	// Default body: credentials, PURVIEWID and pageIndex=4, then version and screen
	        	// size, posted to WebForApp/login.jsp.
	        	webView.postUrl(LYApplication.serverUrl+
	    	    		"WebForApp/login.jsp",("username="+Uri.encode(mUser.getUserName())+
	    	    		"&password="+Uri.encode(mUser.getUserPwd())+"&PURVIEWID="+
	    	    		mUser.getCurrent_type()+"&pageIndex=4"
	    	    		+"&version="+SplashActivity.version+
	    	    		"&screen_width="+dm.widthPixels+"&screen_height="+dm.heightPixels
	    	    		+"&type=android").getBytes());
			}
	        
		}	         		       		
	}
	
	@JavascriptInterface
	public void changeDate_click(){
		// With no argument, the picker opens on today's date.
		final Calendar c = Calendar.getInstance(); 
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		// Bridge methods are called on a WebView thread, not the UI thread, so showing the dialog
		// is handed to a Handler that runs on the main thread.
		Message msg = new Message();
		msg.what = SHOW_DATAPICK;
		dateandtimeHandler.sendMessage(msg);
	}
	@JavascriptInterface
	public void changeDate_click(String date){
		Calendar c = null;
		// Null or empty text, and text that fails to parse as yyyy-MM-dd, all fall back to today;
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing.
		if(date==null||date.equals("")){
			c = Calendar.getInstance(); 
		}else{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date d=sdf.parse(date);
				c = Calendar.getInstance(); 
				c.setTime(d);
			} catch (ParseException e) {
				c = Calendar.getInstance(); 
			}
			
		}
	
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		Message msg = new Message();
		msg.what = SHOW_DATAPICK;
		dateandtimeHandler.sendMessage(msg);
	}
	
	/**
	 * Holds the activity through a WeakReference, so a queued message does not keep a finished
	 * App4 in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<App4> mActivity;
		MyHandler(App4 activity) {
			mActivity = new WeakReference<App4>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			App4 theActivity = mActivity.get();
			switch (msg.what) {
				case SHOW_DATAPICK:
					FragmentManager fm = theActivity.getSupportFragmentManager();
			        // The picker is shown through the activity's support FragmentManager under the
			        // tag "date_picker".
			        new MyDatePicker().show(fm, "date_picker");
					break;
				default:
					break;
			}
			
		}
	}
	
	/** 
	 * 处理日期控件的Handler 
	 * */
	Handler dateandtimeHandler = new MyHandler(this);
	
	/** 静态类：屏幕旋转后框架能重建它，日期仍交给当时的App4 */
	public static class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {  
		@Override  
		public Dialog onCreateDialog(Bundle savedInstanceState) {   
			// The cast means this dialog works only when its host is an App4.
			App4 app4 = (App4) getActivity();
			int year = app4.mYear;   
			int monthOfYear = app4.mMonth;   
			int dayOfMonth = app4.mDay;   
			// DatePickerDialog takes a 0-based month, the same as the stored mMonth, so no
			// conversion is needed.
			return new DatePickerDialog(this.getActivity(), this,year, monthOfYear, dayOfMonth);  
		}  
		@Override  
		public void onDateSet(DatePicker view, int year, int month, int day) {  
			App4 app4 = (App4) getActivity();
			// The chosen date goes back into the activity fields before the page is told about it.
			app4.mYear=year;
			app4.mDay=day;
			app4.mMonth=month;
			app4.updateDateDisplay();	          
		}   
	}
	

	private void updateDateDisplay(){
		// The month is shifted to 1-based and both parts are padded to two digits, so month index
		// 2 and day 7 give "-03-07".
		StringBuilder datetime=new StringBuilder().append(mYear).append("-").	                 
		append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-").	                 
		append((mDay < 10) ? "0" + mDay : mDay); 
		
		// The date is passed as a quoted string literal to the page's changeDate function.
		webView.loadUrl("javascript:changeDate('"+datetime+"')");
	}
	
	@JavascriptInterface
    public void upload_img() {     
    	Intent intent = new Intent (this,UploadMain.class);
        // The file_type extra tells UploadMain what kind of file is being uploaded; the result
        // comes back under TO_SELECT_PHOTO.
        intent.putExtra("file_type", "file_leave");
    	startActivityForResult(intent, TO_SELECT_PHOTO);    	
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The page is told about the upload only when this request code comes back with RESULT_OK,
		// and the file name is put inside a quoted JavaScript string.
		if (requestCode == TO_SELECT_PHOTO) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String return_filename = bundle.getString("return_filename");
				webView.loadUrl("javascript:upload_img_success('"+return_filename+"')");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@JavascriptInterface
	public void alert(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@JavascriptInterface
	public void backToApp(){
		Intent intent2=new Intent();
		intent2.setClass(App4.this,Applications.class);
		startActivity(intent2);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}

	/**首页按钮点击事件  */
	private OnClickListener clickListener_home = new OnClickListener() {
		public void onClick(View v) {
			// The highlight is switched and then restored before finish(), the same pattern as the
			// setups button.
			home_img_bn_Layout.setSelected(true);
			apps_img_bn_layout.setSelected(false);
			Intent intent1=new Intent();
			intent1.setClass(App4.this,MainActivity.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);
			finish();
		}
	};
	/**应用按钮点击事件  */
	private OnClickListener clickListener_style = new OnClickListener() {
		public void onClick(View v) {
			// Only the highlight changes; no navigation happens.
			home_img_bn_Layout.setSelected(false);
			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);
		}
	};
	/**设置按钮点击事件  */
	private OnClickListener clickListener_show = new OnClickListener() {
		public void onClick(View v) {
			apps_img_bn_layout.setSelected(false);
			setups_img_bn_layout.setSelected(true);
			Intent intent2=new Intent();
			intent2.setClass(App4.this,Setups.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			apps_img_bn_layout.setSelected(true);
			setups_img_bn_layout.setSelected(false);			
			finish();
		}
	};
	
	/** 后退点击事件  */
	private OnClickListener button_back_click = new OnClickListener() {
		public void onClick(View v) {
			webView.loadUrl("javascript:goBack()");
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.loadUrl("javascript:goBack()");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking drops the pointer-index bits, so a second finger going down or up matches
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The first finger sets mode to 1 and each extra finger adds one, so mode 2 means
			// exactly two fingers are down.
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The spacing when the second finger lands is the baseline that later moves are
			// compared against.
			oldDist = spacing(event);
			mode += 1;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode -= 1;
			break;
		case MotionEvent.ACTION_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2) {
				float newDist = spacing(event);
				// The threshold is 75 pixels: from a baseline of 200, a spacing of 280 zooms in
				// and becomes the new baseline, and a later spacing of 200 then zooms out, so a
				// long pinch gives one step per 75 pixels.
				if (newDist > oldDist + 75f) {
					zoomIn();
					oldDist = newDist;
				}
				if (newDist < oldDist - 75f) {
					zoomOut();
					oldDist = newDist;
				}
			}
			break;
		}
		return false;
	}
	public void zoomOut() {
		// Each zoom step is posted to handler, so it runs on the UI thread after the current touch
		// event.
		handler.post(new Runnable() {
			public void run() {
				System.out.println("zoomOut");
				webView.zoomOut();
			}
		});
	}
	public void zoomIn() {
	
		handler.post(new Runnable() {
			public void run() {
				System.out.println("zoomIn");
				webView.zoomIn();
			}
		});
	}
	
	/**
	 * Straight-line distance between pointers 0 and 1; a gap of 30 by 40 pixels gives 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Same as the default POST plus notRedirect=1, the id (not URI-encoded) and
	 * redirectJsp=attendance_student_absenteeisms.
	 */
	public void loadUrl(String id){
		webView.postUrl(LYApplication.serverUrl+
	    		"WebForApp/login.jsp",("username="+Uri.encode(mUser.getUserName())+
	    		"&password="+Uri.encode(mUser.getUserPwd())+"&PURVIEWID="+
	    		mUser.getCurrent_type()+"&pageIndex=4&notRedirect=1" +
	    				"&id="+id+"&redirectJsp=attendance_student_absenteeisms"
	    		+"&version="+SplashActivity.version+
	    		"&screen_width="+dm.widthPixels+"&screen_height="+dm.heightPixels+"&type=android").getBytes());
	}
	
}

/*
 * Shows a list of questionnaires read from the database, and sends taps on a row, the bottom
 * navigation bar or the back key to other screens. onCreate loads the questionnaire rows as maps
 * and binds their "title" and "createtime" values into the list rows. It keeps the same list so
 * onItemClick can read the tapped row's "id" and pass it on. The three bottom layouts share
 * selected state with the questionnaire tab marked current, and each navigating handler starts the
 * next screen and then finishes this one.
 */
package com.dratavio.lyapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dratavio.user.QuestionnaireDataManager;

import java.util.List;
import java.util.Map;

public class QuestionnaireActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	
	/**
	 * Kept as a field because onItemClick indexes it by position, which lines up with list rows
	 * since the adapter is built on this same list.
	 */
	private List<Map<String,Object>> list;
	
	private LinearLayout home_img_bn_Layout;
	private LinearLayout apps_img_bn_layout;
	private LinearLayout setups_img_bn_layout;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questionnaire_layout);
		ExitApplication.getInstance().addActivity(this);
		
		listView=this.getListView();
		listView.setOnItemClickListener(this);
		//查询数据库得到问卷列表
		QuestionnaireDataManager questionnaireDataManager=QuestionnaireDataManager.getInstance(QuestionnaireActivity.this);
		list=questionnaireDataManager.getQuestionnaireInfoList();

		// The database is closed right after the single query, so later code relies only on the
		// loaded list.
		QuestionnaireDataManager.closeDataBase();
		
		 // The two arrays pair up by index: "title" fills questionnaire_title and "createtime"
		 // fills questionnaire_time.
		 SimpleAdapter adapter=new SimpleAdapter(QuestionnaireActivity.this,
				 list, R.layout.list_view_questionnaire, 
				 new String[]{"title","createtime"},
				 new int[]{R.id.questionnaire_title,R.id.questionnaire_time});
		 setListAdapter(adapter);

		home_img_bn_Layout=(LinearLayout)findViewById(R.id.bottom_home_layout_ly);
	    home_img_bn_Layout.setOnClickListener(clickListener_home);
		
		//底部导航事件
	    apps_img_bn_layout=(LinearLayout)findViewById(R.id.bottom_style_layout_ly);
	    apps_img_bn_layout.setOnClickListener(clickListener_style);
	    // Marks the questionnaire tab as current when the screen opens.
	    apps_img_bn_layout.setSelected(true);
		
		setups_img_bn_layout=(LinearLayout)findViewById(R.id.bottom_show_layout_ly);
		setups_img_bn_layout.setOnClickListener(clickListener_show);
	}

	//底部导航左边的点击事件
	 private View.OnClickListener clickListener_home=new View.OnClickListener(){ 
	        public void onClick(View v) { 
	        	home_img_bn_Layout.setSelected(true);
	        	apps_img_bn_layout.setSelected(false);
	        	
	        	Intent intent=new Intent();
				intent.setClass(QuestionnaireActivity.this, MainActivity.class);
				QuestionnaireActivity.this.startActivity(intent);
				QuestionnaireActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				
				// Selection is put back to the questionnaire tab before this screen finishes.
				home_img_bn_Layout.setSelected(false);
	        	apps_img_bn_layout.setSelected(true);
	        	QuestionnaireActivity.this.finish();
				
	        } 
	    }; 

	    //底部导航问卷项的点击事件
		 private View.OnClickListener clickListener_style=new  View.OnClickListener(){ 
		        // Tapping the current tab only resets the selection; it starts no screen.
		        public void onClick(View v) { 
		        	home_img_bn_Layout.setSelected(false);
		        	apps_img_bn_layout.setSelected(true);
		        	setups_img_bn_layout.setSelected(false);
		        } 
		    }; 

		    //底部导航设置项的点击事件
			 private View.OnClickListener clickListener_show=new  View.OnClickListener(){ 
			        public void onClick(View v) { 
			        	apps_img_bn_layout.setSelected(false);
			        	setups_img_bn_layout.setSelected(true);
			        	
			        	Intent intent=new Intent();
						intent.setClass(QuestionnaireActivity.this,Setups.class);
						QuestionnaireActivity.this.startActivity(intent);
						QuestionnaireActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
						
						apps_img_bn_layout.setSelected(true);
			        	setups_img_bn_layout.setSelected(false);
			        	QuestionnaireActivity.this.finish();
			        } 
			    }; 

	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id)
	{
		// The "id" value is cast to String, so a map holding another type there makes this throw
		// ClassCastException.
		String questionnaire_id=(String)list.get(position).get("id");
		Intent intent=new Intent();
		intent.putExtra("questionnaire_id", questionnaire_id);
		intent.setClass(QuestionnaireActivity.this,QuestionActivity.class);
		startActivity(intent);
		QuestionnaireActivity.this.finish();
	}

	//监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens Applications and finishes this screen, then still falls through to
		// the default handling below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			Intent intent=new Intent();
			intent.setClass(QuestionnaireActivity.this,Applications.class);
			startActivity(intent);
			QuestionnaireActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
			QuestionnaireActivity.this.finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onDestroy() {
		finish();
		
		super.onDestroy();
	}
	
}
